/*
 * Walks the Hush to a light block near it and, after it has stayed within reach for a set number
 * of ticks, hands the block to HushLightSabotage.extinguishOrBreak. m_8036_ scans for a light and
 * stores it in lightTarget, which m_8056_, m_8037_ and m_8045_ all read, so m_8056_ depends on
 * m_8036_ having succeeded first. Attention must reach 60 to start but only needs to stay at 50 or
 * above to continue, and activeTicks caps a run at 100 ticks.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushLightSabotage;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds a nearby light source and extinguishes or breaks it when
 * attention is high.
 */
public class HushExtinguishGoal extends HushBaseGoal {

    private static final int    SCAN_RADIUS              = 5;
    /**
     * Compared against a squared distance, so reach is 2.5 blocks from the block centre and no
     * square root is needed.
     */
    private static final double REACH_SQR                = 2.5 * 2.5;
    private static final int    SWING_TICKS              = 12;
    private static final int    MAX_ACTIVE_TICKS         = 100;

    @Nullable private BlockPos lightTarget;
    private int swingTimer    = 0;
    private int activeTicks   = 0;

    public HushExtinguishGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (tickCooldown())                                return false;
        if (!HushConfig.canBreakBlocks())               return false;
        if (!isAvailable())                                return false;
        if (hush.getAttentionLevel() < 60)                  return false;

        lightTarget = findNearestLight();
        if (lightTarget == null) {
            // An empty scan stores a cooldown of 40 for tickCooldown() to act on before the box is
            // scanned again.
            cooldown = 40;
            return false;
        }
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (lightTarget == null)                           return false;
        if (!isAvailable())                                return false;
        if (hush.getAttentionLevel() < 50)                  return false;
        if (activeTicks >= MAX_ACTIVE_TICKS)            return false;

        // The block is read again on each check, so the goal ends once HushLightSabotage.isTarget
        // stops accepting it, for example after the light has already been removed.
        BlockState state = hush.m_9236_().m_8055_(lightTarget);
        return HushLightSabotage.isTarget(state);
    }

    @Override
    public void m_8056_() {
        swingTimer  = 0;
        activeTicks = 0;
        hush.m_21573_().m_26519_(lightTarget.m_123341_() + 0.5, lightTarget.m_123342_(),
                lightTarget.m_123343_() + 0.5, 1.0);
    }

    @Override
    public void m_8037_() {
        if (lightTarget == null) return;
        activeTicks++;

        hush.m_21563_().m_24950_(
                lightTarget.m_123341_() + 0.5,
                lightTarget.m_123342_() + 0.5,
                lightTarget.m_123343_() + 0.5,
                30F, 30F);

        double distSqr = hush.m_20275_(lightTarget.m_123341_() + 0.5,
                lightTarget.m_123342_() + 0.5,
                lightTarget.m_123343_() + 0.5);

        // swingTimer counts consecutive ticks within reach: twelve in a row smash the light, while
        // a single tick out of reach resets it to 0 in the else branch.
        if (distSqr <= REACH_SQR) {
            hush.m_21573_().m_26573_();
            swingTimer++;
            if (swingTimer >= SWING_TICKS) {
                smashLight(lightTarget, hush.m_9236_().m_8055_(lightTarget));
                cooldown     = 60;
                // Clearing lightTarget makes m_8045_ return false on its next check, and m_8041_
                // then records no timeout because lightTarget is null.
                lightTarget  = null;
            }
        } else {
            swingTimer = 0;
            if (hush.f_19797_ % 15 == 0 || !hush.m_21573_().m_26572_()) {
                hush.m_21573_().m_26519_(lightTarget.m_123341_() + 0.5,
                        lightTarget.m_123342_(), lightTarget.m_123343_() + 0.5, 1.0);
            }
        }
    }

    @Override
    public void m_8041_() {
        // A timeout means the 100-tick cap was reached with the light still standing; it forces a
        // cooldown of at least 60, the same as after a smash.
        boolean timedOut = activeTicks >= MAX_ACTIVE_TICKS && lightTarget != null;
        lightTarget  = null;
        swingTimer   = 0;
        activeTicks  = 0;
        hush.m_21573_().m_26573_();
        if (timedOut && cooldown < 60) cooldown = 60;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    @Nullable
    private BlockPos findNearestLight() {
        BlockPos center = hush.m_20183_();
        return HushLightSabotage.findBest(hush, center,
                new BlockPos(-SCAN_RADIUS, -2, -SCAN_RADIUS),
                new BlockPos(SCAN_RADIUS, 3, SCAN_RADIUS),
                Double.MAX_VALUE, true, null);
    }

    private void smashLight(BlockPos pos, BlockState state) {
        HushLightSabotage.extinguishOrBreak(hush, pos, state, 14, 0.22F, 0.012);
    }

}
