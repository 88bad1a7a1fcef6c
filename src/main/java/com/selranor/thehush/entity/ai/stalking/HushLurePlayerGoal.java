/*
 * A one-shot goal: it places an illusion block where the target faces but cannot see it, then
 * sends the Hush on a forced reposition run. It starts only when illusions are allowed, the Hush
 * is not itself an illusion, attention is between 50 and 80, and the target is 10 to 30 blocks
 * away. No player may be looking at the Hush. Success sets a 2400-tick cooldown and failing to
 * find a spot sets a 100-tick one.
 */
package com.selranor.thehush.entity.ai.stalking;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.HushGoalUtils;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * HushLurePlayerGoal.
 * Places an illusion block in the player's field of view but hidden from them,
 * then starts a forced reposition run.
 */
public class HushLurePlayerGoal extends HushBaseGoal {

    public HushLurePlayerGoal(HushEntity hush) {
        // Claims no control flags, so it never blocks movement or look goals.
        super(hush, EnumSet.noneOf(Flag.class));
        setCooldown(600);
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        if (tickCooldown()) return false;
        if (!HushConfig.canPlaceIllusions()) return false;
        if (hush.isIllusion()) return false;
        if (!attentionInRange(50, 80)) return false;
        if (!isAvailable()) return false;
        if (isHuntingOrEnraged()) return false;

        Player player = getValidTarget();
        if (player == null || hush.m_20270_(player) < 10.0 || hush.m_20270_(player) > 30.0) return false;
        if (hush.isPlayerLookingAtMe(player)) return false;
        if (hush.isAnyPlayerLooking(15.0D, player)) return false;

        setGoalTarget(player);
        return true;
    }

    @Override
    public boolean m_8045_() {
        // All work happens in start, so the goal ends right after one run.
        return false;
    }

    @Override
    public void m_8056_() {
        if (hush.m_9236_() == null) return;
        if (getGoalTarget() == null) return;

        Level level = hush.m_9236_();

        BlockPos lurePos = findLurePlacementSpot(getGoalTarget());
        if (lurePos != null) {
            HushGoalUtils.placeIllusionBlock(level, lurePos);
            hush.startRepositionRunForced(getGoalTarget());
            setCooldown(2400);
        } else {
            setCooldown(100);
        }
    }

    private BlockPos findLurePlacementSpot(Player player) {
        Vec3 playerLook = player.m_20154_().m_82541_();
        for (int i = 0; i < 20; i++) {
            double angle = hush.m_9236_().f_46441_.m_188500_() * Math.PI * 2.0;
            // Samples a ring 8 to 18 blocks from the player in a random direction.
            double distance = 8.0 + hush.m_9236_().f_46441_.m_188500_() * 10.0;
            double x = player.m_20185_() + Math.cos(angle) * distance;
            double z = player.m_20189_() + Math.sin(angle) * distance;
            // The random bound of 5 minus 2 gives a height offset of -2 to +2.
            int y = player.m_20183_().m_123342_() + hush.m_9236_().f_46441_.m_188503_(5) - 2;

            BlockPos candidate = BlockPos.m_274561_(x, y, z);
            if (!HushConfig.canPlaceIllusionAt(hush.m_9236_(), candidate)) continue;
            if (!HushGoalUtils.isIllusionBase(hush.m_9236_(), candidate)) continue;

            // Skips candidates with no air on any of their four horizontal sides.
            if (!hush.m_9236_().m_46859_(candidate.m_122012_())
                && !hush.m_9236_().m_46859_(candidate.m_122019_())
                && !hush.m_9236_().m_46859_(candidate.m_122029_())
                && !hush.m_9236_().m_46859_(candidate.m_122024_())) continue;

            // Direction from the player's eyes to the block centre; a dot product above 0.2 with
            // their look means within about 78 degrees of where they face.
            Vec3 toCand = Vec3.m_82512_(candidate).m_82546_(player.m_146892_()).m_82541_();
            if (playerLook.m_82526_(toCand) > 0.2D && hush.isSpotHiddenFrom(player, candidate)) {
                return candidate;
            }
        }
        return null;
    }
}
