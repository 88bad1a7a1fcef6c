/*
 * Picks random blocks near a player, records each one that has a corrupted form in a per-dimension
 * queue with a future ready time, and later converts a few ready entries per call.
 * scheduleBlockCorruption only fills the queue. processCorruptions drains it and plays a sound,
 * particles and a one-time advancement for nearby players who can see the changed block.
 * applyInstantCorruption skips the queue entirely. All three paths use getCorruptedBlock to map a
 * state to its replacement. The queues are the only state they share, and clear empties every one
 * of them.
 */
package com.selranor.thehush.system;

import com.mojang.logging.LogUtils;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Manages block corruption. Blocks near players are scheduled for corruption and
 * converted later from a slow, per-dimension queue to keep server cost bounded.
 */
public class HushCorruptionManager implements HushManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Forge's cross-mod tag for torches. */
    private static final TagKey<Block> FORGE_TORCHES = BlockTags.create(ResourceLocation.m_135820_("forge:torches"));
    /** Forge's cross-mod tag for lanterns. */
    private static final TagKey<Block> FORGE_LANTERNS = BlockTags.create(ResourceLocation.m_135820_("forge:lanterns"));

    /**
     * Holds the game time at or after which the queued position may be converted.
     */
    private record CorruptionEntry(long readyAt) {}

    /** Per-dimension pending-corruption queues. */
    private final Map<ResourceKey<Level>, LinkedHashMap<BlockPos, CorruptionEntry>> pendingCorruptions
            = new ConcurrentHashMap<>();

    /**
     * Samples one candidate position around the player per call, so a caller needs repeated calls
     * to build up the queue. It does not check the corruption config; processCorruptions checks it
     * instead.
     */
    public void scheduleBlockCorruption(ServerLevel level, ServerPlayer player) {
        BlockPos center = player.m_20183_();
        // The x and z offsets are the draw minus 6, so draws of 0 and 11 give -6 and 5, and the y
        // offset is the draw minus 1.
        int ox = level.f_46441_.m_188503_(12) - 6;
        int oz = level.f_46441_.m_188503_(12) - 6;
        int oy = level.f_46441_.m_188503_(4) - 1;

        BlockPos target = center.m_7918_(ox, oy, oz);

        if (!level.m_46749_(target)) return;
        // Positions holding a block entity are never queued.
        if (level.m_7702_(target) != null) return;

        BlockState state = level.m_8055_(target);
        if (state.m_60795_()) return;

        BlockState corrupted = getCorruptedBlock(state);
        // A pillar state always differs from its result, because its axis is changed, so the
        // equality check only rejects states that map to themselves.
        if (corrupted != null && !state.equals(corrupted)) {
            LinkedHashMap<BlockPos, CorruptionEntry> queue = pendingCorruptions.computeIfAbsent(
                    level.m_46472_(), k -> new LinkedHashMap<>());
            // Cap per dimension (not globally) so a single overflowing dimension can't
            // silence corruption elsewhere.
            if (queue.size() < 256) {
                // Re-queueing a position already in the map replaces its ready time but keeps its
                // original place in the LinkedHashMap order. A full queue refuses even such a
                // refresh. Example: a game time of 10000 and a draw of 2500 give readyAt 18500.
                queue.put(target.m_7949_(),
                        new CorruptionEntry(level.m_46467_() + 6000L + level.f_46441_.m_188503_(6000)));
            } else {
                LOGGER.debug("[TheHush] Pending corruption queue full (256 entries) for dimension {}",
                        level.m_46472_().m_135782_());
            }
        }
    }

    /**
     * Walks the queue oldest-first and stops after 8 conversion attempts in one call.
     */
    public void processCorruptions(ServerLevel level) {
        if (!HushConfig.corruptionEnabled()) return;
        LinkedHashMap<BlockPos, CorruptionEntry> queue = pendingCorruptions.get(level.m_46472_());
        if (queue == null || queue.isEmpty()) return;

        long now = level.m_46467_();

        Iterator<Map.Entry<BlockPos, CorruptionEntry>> it = queue.entrySet().iterator();
        int processed = 0;
        // Only entries that reach the removal at the end of the body count toward the limit of 8.
        // Entries that are not yet ready, unloaded, or already in a result state are passed over
        // without counting, so one call may scan the whole queue.
        while (it.hasNext() && processed < 8) {
            Map.Entry<BlockPos, CorruptionEntry> entry = it.next();
            CorruptionEntry corruption = entry.getValue();

            // Not-ready entries stay queued and keep their place.
            if (now < corruption.readyAt()) continue;

            BlockPos pos = entry.getKey();

            if (!level.m_46749_(pos)) {
                // An unloaded entry is kept for 1200 ticks past its ready time and then dropped.
                // Example: readyAt 10000 keeps it through time 11200, and it is removed at 11201.
                if (now - corruption.readyAt() > 1200L) {
                    it.remove();
                }
                continue;
            }

            BlockState cur = level.m_8055_(pos);
            // These three states are the replacements produced by the first three branches of
            // getCorruptedBlock, so those entries are dropped without a world write.
            if (cur.m_60713_(Blocks.f_50033_)
                    || cur.m_60713_(Blocks.f_50599_)
                    || cur.m_60713_(Blocks.f_50546_)) {
                it.remove();
                continue;
            }

            BlockState corrupted = getCorruptedBlock(cur);
            if (corrupted != null) {
                // Feedback runs only when setBlockIfSafe reports that it placed the block. A
                // refused write still removes the entry below.
                if (HushWorldSafety.setBlockIfSafe(level, pos, corrupted, 3)) {
                    for (ServerPlayer nearby : level.m_6907_()) {
                        if (nearby.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64.0) continue;

                        Vec3 eye = nearby.m_146892_();
                        Vec3 target = Vec3.m_82512_(pos);
                        BlockHitResult hit = level.m_45547_(new ClipContext(
                                eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, nearby));
                        // The ray from the player's eye to the block centre must either hit
                        // nothing or hit this very block. Any other block in between skips this
                        // player.
                        if (hit.m_6662_() != HitResult.Type.MISS && !hit.m_82425_().equals(pos)) continue;

                        // Only for players within 8 blocks with an unobstructed line to the block.
                        level.m_5594_(null, pos, ModSounds.HUSH_CLICK.get(), SoundSource.BLOCKS, 0.3F, 1.0F);
                        level.m_8767_(ParticleTypes.f_123762_,
                                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                                2, 0.2, 0.2, 0.2, 0.01);

                        // Granted once per player; the flag lives in the player's persistent data.
                        if (!nearby.getPersistentData().m_128471_("thehush:granted_corruption_witness")) {
                            nearby.getPersistentData().m_128379_("thehush:granted_corruption_witness", true);
                            HushAdvancements.grant(nearby, "corruption_witness");
                        }
                    }
                }
            }

            // Each entry that gets this far is removed whether or not a replacement existed or the
            // write succeeded, so nothing is retried.
            it.remove();
            processed++;
        }
    }

    /**
     * Instantly corrupts a single block position if a transformation is defined.
     */
    public boolean applyInstantCorruption(ServerLevel level, BlockPos pos) {
        if (!HushConfig.corruptionEnabled()) return false;
        if (!level.m_46749_(pos)) return false;

        BlockState cur = level.m_8055_(pos);
        BlockState corrupted = getCorruptedBlock(cur);
        if (corrupted != null && !cur.equals(corrupted)) {
            return HushWorldSafety.setBlockIfSafe(level, pos, corrupted, 3);
        }
        return false;
    }

    /** Maps a block to its corrupted form, or null if it has none. Pillar blocks get their axis turned. */
    private BlockState getCorruptedBlock(BlockState state) {
        // Branches are tested top to bottom and the first match wins, so a state matching several
        // tests gets the earliest result.
        if (state.m_60713_(Blocks.f_50081_)
                || state.m_60713_(Blocks.f_50082_)
                || state.m_60713_(Blocks.f_50681_)
                || state.m_60713_(Blocks.f_50139_)
                || state.m_60713_(Blocks.f_50682_)
                || state.m_204336_(FORGE_TORCHES)
                || state.m_204336_(FORGE_LANTERNS)) {
            return Blocks.f_50033_.m_49966_();
        }
        if (state.m_60713_(Blocks.f_50440_)) {
            return Blocks.f_50599_.m_49966_();
        }
        if (state.m_60713_(Blocks.f_50493_) || state.m_204336_(BlockTags.f_144274_)) {
            return Blocks.f_50546_.m_49966_();
        }
        if (state.m_60713_(Blocks.f_50069_) || state.m_204336_(BlockTags.f_13061_)) {
            return Blocks.f_50652_.m_49966_();
        }
        // This branch's input is also the output of the stone and tag branch above and of the
        // later single-block branch, so a block corrupted twice moves one step further along the
        // chain.
        if (state.m_60713_(Blocks.f_50652_)) {
            return Blocks.f_50079_.m_49966_();
        }
        if ((state.m_204336_(BlockTags.f_13106_) || state.m_60713_(Blocks.f_49999_) || state.m_60713_(Blocks.f_50001_) || state.m_60713_(Blocks.f_50000_)) && state.m_61138_(RotatedPillarBlock.f_55923_)) {
            // Y becomes X and any other axis becomes Y. For example, a Z log becomes Y, and a
            // second pass turns it into X. The branch needs the axis property, so a tag match
            // without it falls through to the later tests.
            return state.m_61124_(RotatedPillarBlock.f_55923_,
                    state.m_61143_(RotatedPillarBlock.f_55923_) == Direction.Axis.Y
                            ? Direction.Axis.X : Direction.Axis.Y);
        }
        if (state.m_204336_(BlockTags.f_13035_) || state.m_60713_(Blocks.f_50050_) || state.m_60713_(Blocks.f_50052_) || state.m_60713_(Blocks.f_50051_)) {
            return Blocks.f_50036_.m_49966_();
        }
        if (state.m_60713_(Blocks.f_49992_) || state.m_204336_(BlockTags.f_13029_)) {
            return Blocks.f_49993_.m_49966_();
        }
        if (state.m_60713_(Blocks.f_49994_)) {
            return Blocks.f_50652_.m_49966_();
        }
        if (state.m_204336_(BlockTags.f_13090_) || state.m_60713_(Blocks.f_50705_) || state.m_60713_(Blocks.f_50742_) || state.m_60713_(Blocks.f_50741_)) {
            return Blocks.f_50745_.m_49966_();
        }

        // A null result means callers leave the block alone and never queue it.
        return null;
    }

    @Override
    public void clear() {
        // Drops every dimension's pending entries at once, so scheduled conversions that have not
        // run are lost.
        pendingCorruptions.clear();
    }
}
