/*
 * Plants a fake ore block as bait at a spot ahead of the player's view but hidden from them, then
 * sends the entity on a reposition run. It can be picked only when its cooldown, the illusion
 * config, attention between 50 and 80 and not hunting or enraged allow it. The target must also be
 * 10 to 30 away and not looking at the entity. All the work happens in start, and the cooldown set
 * there decides when it can try again.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.block.IllusionBlock;
import com.selranor.thehush.block.IllusionVariant;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Places an illusion ore block near the player as a lure, then starts a
 * reposition run. Only triggers when The Hush is 10 to 30 blocks away and
 * the player isn't looking at it.
 */
public class HushLurePlayerGoal extends HushBaseGoal {

    public HushLurePlayerGoal(HushEntity hush) {
        // Claims no flags, so it can start alongside goals that hold movement or look.
        super(hush, EnumSet.noneOf(Goal.Flag.class));
        // Starting value of the shared cooldown counter read by tickCooldown.
        this.cooldown = 600;
    }

    @Override
    public boolean m_8036_() {
        if (tickCooldown()) return false;
        if (!HushConfig.canPlaceIllusions()) return false;
        if (hush.isIllusion()) return false;
        if (!attentionInRange(50, 80)) return false;
        if (!isAvailable()) return false;
        if (isHuntingOrEnraged()) return false;

        Player target = getValidTarget();
        if (target == null) return false;
        // The 10 to 30 band keeps the lure from firing when the entity is already close or far
        // off.
        if (hush.m_20270_(target) < 10.0) return false;
        if (hush.m_20270_(target) > 30.0) return false;
        if (hush.isPlayerLookingAtMe(target)) return false;

        this.target = target;
        return true;
    }

    @Override
    public boolean m_8045_() { return false; }

    @Override
    public void m_8056_() {
        if (target == null) return;
        Level level = hush.m_9236_();

        BlockPos lurePos = findLurePlacementSpot(target);
        if (lurePos != null) {
            // Choose variant based on depth and a coin flip between iron and diamond
            boolean isDeepslate = lurePos.m_123342_() < 0;
            boolean isIron = level.f_46441_.m_188501_() < 0.5f;
            IllusionVariant variant;
            if (isDeepslate) {
                variant = isIron ? IllusionVariant.DEEPSLATE_IRON : IllusionVariant.DEEPSLATE_DIAMOND;
            } else {
                variant = isIron ? IllusionVariant.STONE_IRON : IllusionVariant.STONE_DIAMOND;
            }

            // The block is placed only on a ServerLevel, through HushWorldSafety.setBlockIfSafe
            // with flag 3. The reposition run and the long cooldown follow whatever that call
            // does.
            if (level instanceof ServerLevel sl) {
                HushWorldSafety.setBlockIfSafe(sl, lurePos,
                    ModBlocks.ILLUSION_BLOCK.get().m_49966_().m_61124_(
                        IllusionBlock.VARIANT, variant), 3);
            }

            hush.startRepositionRun(target, true);
            // A found spot waits 2400, while a failed search retries after only 100.
            cooldown = 2400;
        } else {
            cooldown = 100;
        }
    }

    private BlockPos findLurePlacementSpot(Player target) {
        // The player's look vector, normalised once and then compared against every candidate.
        Vec3 playerLook = target.m_20154_().m_82541_();

        // Makes up to 20 random tries and returns null if none pass.
        for (int i = 0; i < 20; i++) {
            double angle = hush.m_9236_().f_46441_.m_188500_() * Math.PI * 2;
            // Candidates lie 8 to 18 horizontally from the player at a random angle. The vertical
            // offset is shifted down by 2 around the player's block Y.
            double dist = 8 + hush.m_9236_().f_46441_.m_188500_() * 10;
            double x = target.m_20185_() + Math.cos(angle) * dist;
            double z = target.m_20189_() + Math.sin(angle) * dist;
            int yOffset = target.m_20183_().m_123342_()
                + hush.m_9236_().f_46441_.m_188503_(5) - 2;
            BlockPos candidate = BlockPos.m_274561_(x, yOffset, z);

            if (!HushConfig.canPlaceIllusionAt(hush.m_9236_(), candidate)) continue;
            // The candidate's current block must match one of the six listed Blocks, otherwise
            // this try is skipped.
            if (!hush.m_9236_().m_8055_(candidate).m_60713_(Blocks.f_152550_)
                    && !hush.m_9236_().m_8055_(candidate).m_60713_(Blocks.f_50069_)
                    && !hush.m_9236_().m_8055_(candidate).m_60713_(Blocks.f_50334_)
                    && !hush.m_9236_().m_8055_(candidate).m_60713_(Blocks.f_50122_)
                    && !hush.m_9236_().m_8055_(candidate).m_60713_(Blocks.f_50228_)
                    && !hush.m_9236_().m_8055_(candidate).m_60713_(Blocks.f_152496_)) continue;
            // At least one of the four neighbours from m_122012_, m_122019_, m_122029_ and
            // m_122024_ must pass m_46859_.
            if (!(hush.m_9236_().m_46859_(candidate.m_122012_())
                    || hush.m_9236_().m_46859_(candidate.m_122019_())
                    || hush.m_9236_().m_46859_(candidate.m_122029_())
                    || hush.m_9236_().m_46859_(candidate.m_122024_()))) continue;

            // The unit vector from the target's m_146892_ to the block centre is compared with the
            // look vector through m_82526_. A result above 0.2, together with isSpotHiddenFrom,
            // accepts the spot.
            Vec3 toCand = Vec3.m_82512_(candidate).m_82546_(target.m_146892_()).m_82541_();
            if (playerLook.m_82526_(toCand) > 0.2 && hush.isSpotHiddenFrom(target, candidate)) {
                return candidate;
            }
        }
        return null;
    }
}
