/*
 * Finds and puts out light-source blocks around a HushEntity. isTarget decides which block states
 * count as lights, and isCueLight picks out the subset matched only by the two forge tags.
 * findBest scans a box around a center, filters candidates by distance and optionally by line of
 * sight, and scores them. extinguishOrBreak then handles one chosen position on the server: it
 * either switches the light off or removes it, and only when the world actually changed does it
 * play effects and grant advancements.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class HushLightSabotage {

    private HushLightSabotage() {
    }

    /**
     * The forge tags are created here, and isTarget and isCueLight are the code shown that reads
     * them.
     */
    private static final TagKey<Block> FORGE_TORCHES = BlockTags.create(new ResourceLocation("forge", "torches"));
    private static final TagKey<Block> FORGE_LANTERNS = BlockTags.create(new ResourceLocation("forge", "lanterns"));

    /**
     * Tags and BaseFireBlock match a state whatever its properties, while the f_50261_ block
     * counts only when the state carries RedstoneLampBlock.f_55654_ and m_61143_ returns true for
     * it.
     */
    public static boolean isTarget(BlockState state) {
        Block block = state.m_60734_();
        return state.m_204336_(FORGE_TORCHES)
                || state.m_204336_(FORGE_LANTERNS)
                || state.m_204336_(BlockTags.f_13087_)
                || state.m_204336_(BlockTags.f_144265_)
                || block instanceof BaseFireBlock
                || block == Blocks.f_50141_
                || block == Blocks.f_50386_
                || block == Blocks.f_50701_
                || block == Blocks.f_50144_
                || block == Blocks.f_220859_
                || block == Blocks.f_220860_
                || block == Blocks.f_220861_
                || (block == Blocks.f_50261_ && state.m_61138_(RedstoneLampBlock.f_55654_)
                    && state.m_61143_(RedstoneLampBlock.f_55654_));
    }

    public static boolean isCueLight(BlockState state) {
        return state.m_204336_(FORGE_TORCHES) || state.m_204336_(FORGE_LANTERNS);
    }

    @Nullable
    public static BlockPos findBest(HushEntity entity, BlockPos center,
                                    BlockPos minOffset, BlockPos maxOffset, double maxDistSq,
                                    boolean checkLineOfSight, @Nullable Set<Block> allowedBlocks) {
        BlockPos best = null;
        double bestScore = -999999;
        // An m_5448_ result that is a Player wins; any other result, null included, falls back to
        // selectPreferredStalkTarget, which may still leave target null.
        Player target = entity.m_5448_() instanceof Player p ? p : entity.selectPreferredStalkTarget();

        for (BlockPos pos : BlockPos.m_121940_(center.m_121955_(minOffset), center.m_121955_(maxOffset))) {
            BlockState state = entity.m_9236_().m_8055_(pos);
            // A non-null allowedBlocks replaces the isTarget test entirely, so a caller can aim at
            // blocks that are not lights.
            boolean match = allowedBlocks != null
                    ? allowedBlocks.contains(state.m_60734_())
                    : isTarget(state);
            if (!match) continue;

            // distSq is measured from center, not from the entity, and maxDistSq clips the corners
            // of the box.
            double distSq = pos.m_123331_(center);
            if (distSq > maxDistSq) continue;

            if (checkLineOfSight) {
                ClipContext context = new ClipContext(entity.m_146892_(), Vec3.m_82512_(pos),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity);
                var hit = entity.m_9236_().m_45547_(context);
                // A 0.5 tolerance keeps lights whose blocker sits right at the light, e.g. block
                // distance 6.0 and a hit at 5.7 on another block is kept, while a hit at 5.2
                // (below 5.5) skips the light.
                if (hit.m_6662_() != HitResult.Type.MISS) {
                    double hitDist = hit.m_82450_().m_82554_(entity.m_146892_());
                    double blockDist = Vec3.m_82512_(pos).m_82554_(entity.m_146892_());
                    // Something solid sits clearly in front of the light
                    if (!hit.m_82425_().equals(pos) && hitDist < blockDist - 0.5) continue;
                }
            }

            // Prefer lights close to the center, and slightly those close to the target
            double score = -distSq;
            // Example: distSq 4 with the target 10 away scores -4 - 0.5 = -4.5, beating distSq 9
            // with the target on the spot at -9.
            if (target != null) {
                score -= target.m_20183_().m_123331_(pos) * 0.05;
            }
            // Strict comparison keeps the first position scanned on a tie, and a score at or below
            // -999999 is never chosen, leaving null.
            if (score > bestScore) {
                bestScore = score;
                best = pos.m_7949_();
            }
        }
        return best;
    }

    /**
     * Does nothing off the server, when config forbids block breaking, or for an illusion.
     * smokeCount, soundVolume and smokeSpeed only shape the effects after a successful change.
     */
    public static void extinguishOrBreak(HushEntity hush, BlockPos pos, BlockState state,
                                         int smokeCount, float soundVolume, double smokeSpeed) {
        if (!(hush.m_9236_() instanceof ServerLevel serverLevel)) return;
        if (!HushConfig.canBreakBlocks()) return;
        if (hush.isIllusion()) return;
        Block block = state.m_60734_();
        // Campfire and candle states without the flag set fail these checks and fall through to
        // the final branch, which removes the block.
        boolean litCampfire = state.m_204336_(BlockTags.f_13087_)
                && state.m_61138_(CampfireBlock.f_51227_)
                && state.m_61143_(CampfireBlock.f_51227_);
        boolean litCandle = state.m_204336_(BlockTags.f_144265_)
                && state.m_61138_(CandleBlock.f_152791_)
                && state.m_61143_(CandleBlock.f_152791_);
        boolean litRedstone = block == Blocks.f_50261_
                && state.m_61138_(RedstoneLampBlock.f_55654_)
                && state.m_61143_(RedstoneLampBlock.f_55654_);
        boolean changed;
        if (litCampfire) {
            changed = HushWorldSafety.extinguishCampfireIfSafe(serverLevel, pos, state);
        } else if (litCandle) {
            changed = HushWorldSafety.setBlockIfSafe(serverLevel, pos,
                    state.m_61124_(CandleBlock.f_152791_, false), 3);
        } else if (litRedstone) {
            changed = HushWorldSafety.setBlockIfSafe(serverLevel, pos,
                    state.m_61124_(RedstoneLampBlock.f_55654_, false), 3);
        } else if (block == Blocks.f_50144_
                && state.m_61138_(BlockStateProperties.f_61374_)) {
            changed = HushWorldSafety.setBlockIfSafe(serverLevel, pos,
                    Blocks.f_50143_.m_49966_()
                            .m_61124_(BlockStateProperties.f_61374_,
                                    state.m_61143_(BlockStateProperties.f_61374_)), 3);
        } else {
            boolean wasTorch = state.m_204336_(FORGE_TORCHES);
            // Removal needs both canBreakBlock and setBlockIfSafe, and short-circuit evaluation
            // skips the set when the first test fails.
            changed = HushWorldSafety.canBreakBlock(serverLevel, pos, state)
                    && HushWorldSafety.setBlockIfSafe(serverLevel, pos, Blocks.f_50016_.m_49966_(), 3);
            if (changed && wasTorch) {
                BlockPos below = pos.m_7495_();
                // A removed torch standing on solid ground leaves a replacement block behind
                if (serverLevel.m_46859_(pos) && !serverLevel.m_46859_(below)) {
                    // This write goes straight through m_7731_ rather than HushWorldSafety, and it
                    // runs only after the removal succeeded.
                    serverLevel.m_7731_(pos, Blocks.f_50033_.m_49966_(), 3);
                }
            }
        }

        // All feedback below depends on a real change, so a refused or no-op attempt stays silent.
        if (!changed) return;

        if (HushConfig.canDropSoot()) {
            Block.m_49840_(serverLevel, pos, new ItemStack(Items.f_42414_));
        }

        // Both bursts are centered on the block at height 0.7; only the first takes its count and
        // speed from the caller.
        serverLevel.m_8767_(ParticleTypes.f_123762_,
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.7, pos.m_123343_() + 0.5, smokeCount, 0.15, 0.20, 0.15, smokeSpeed);
        serverLevel.m_8767_(ParticleTypes.f_123759_,
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.7, pos.m_123343_() + 0.5, 6, 0.10, 0.10, 0.10, 0.01);
        hush.m_5496_(ModSounds.HUSH_VANISH.get(), soundVolume, 1.5F);

        // Uses getPreferredStalkTarget, not the m_5448_ check made in findBest, so the player
        // rewarded may differ from the one used for scoring.
        Player player = hush.getPreferredStalkTarget();
        if (player instanceof ServerPlayer serverPlayer) {
            HushAdvancements.grant(serverPlayer, "first_encounter");
            // first_encounter is granted on every successful change, and lights_out only when the
            // m_20275_ value to the smoke point is at most 256.
            double dist = serverPlayer.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.7, pos.m_123343_() + 0.5);
            if (dist <= 256) {
                HushAdvancements.grant(serverPlayer, "lights_out");
            }
        }
    }
}
