package com.selranor.thehush.entity.ai.sabotage;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.system.HushLightSabotage;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Locate a nearby light source and extinguish or break it while the player
 * isn't watching.
 *
 * Concept:
 *   - Scan around Hush for valid targets via {@link HushLightSabotage}.
 *   - When found, walk to the spot and perform a swing delay of
 *     {@link #SWING_TICKS} ticks (~0.6s), then extinguish or break it.
 *
 * Suppressed when:
 *   - Hush is hunting or enraged.
 *   - The player is observing Hush.
 *   - Attention is too low, or the target is no longer a light.
 *
 */
public class HushExtinguishGoal extends HushBaseGoal {

    /** Horizontal scan radius around Hush. */
    private static final int SCAN_RADIUS = 5;

    /**
     * 6.25 is 2.5 squared, so the light must be within 2.5 blocks before the swing starts.
     */
    private static final double REACH_SQR = 6.25;
    private static final int SWING_TICKS = 12;
    /**
     * 100 ticks (5 s) of activity before the attempt is abandoned.
     */
    private static final int MAX_ACTIVE_TICKS = 100;

    /** Scan bounds from (-R,-2,-R) to (R,3,R). */
    private static final BlockPos SCAN_MIN = new BlockPos(-SCAN_RADIUS, -2, -SCAN_RADIUS);
    /**
     * The scan box holds 11 x 6 x 11 = 726 positions around Hush.
     */
    private static final BlockPos SCAN_MAX = new BlockPos(SCAN_RADIUS, 3, SCAN_RADIUS);

    @Nullable private BlockPos lightTarget;
    private int swingTimer = 0;
    private int activeTicks = 0;
    private int startAttention = 60;

    public HushExtinguishGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        if (tickCooldown()) return false;
        if (!HushConfig.canBreakBlocks()) return false;
        if (!isAvailable()) return false;
        if (isHuntingOrEnraged()) return false;

        Player player = getValidTarget();
        if (player == null) return false;

        // Player must be looking AWAY: never extinguish in front of them.
        if (!isUnobserved(player, 12.0)) return false;

        // When the player's profile says they depend on light, lower the
        // attention threshold so we act even at moderate attention levels.
        float lightDep = hush.getBlackboard().getProfile(player.m_20148_()).getLightDependency();
        // This evaluates to 45 when lightDep exceeds 0.4, otherwise 60.
        int minAttention = lightDep > 0.4f ? Math.max(10, 45) : 60;
        if (hush.getAttentionLevel() < minAttention) return false;
        startAttention = minAttention;

        lightTarget = findNearestLight();
        if (lightTarget == null) {
            // With no light found, the goal retries after 20 ticks for light-dependent players and
            // 40 otherwise.
            setCooldown(lightDep > 0.4f ? 20 : 40);
            return false;
        }

        setGoalTarget(player);
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (hush.m_9236_() == null) return false;
        if (lightTarget == null) return false;
        if (!isAvailable()) return false;
        if (isHuntingOrEnraged()) return false;
        if (!HushGoalUtils.isValidVictim(getGoalTarget(), hush.m_9236_())) return false;
        if (!isUnobserved(getGoalTarget(), 12.0)) return false;
        if (hush.getAttentionLevel() < Math.min(50, startAttention)) return false;
        if (activeTicks >= MAX_ACTIVE_TICKS) return false;

        BlockState s = hush.m_9236_().m_8055_(lightTarget);
        // The block is re-read on every check, so a light removed by anything else ends the goal.
        return HushLightSabotage.isTarget(s);
    }

    @Override
    public void m_8056_() {
        swingTimer = 0;
        activeTicks = 0;
        tryMoveToBlock(lightTarget, 1.0);
    }

    @Override
    public void m_8037_() {
        if (hush.m_9236_() == null) { m_8041_(); return; }
        if (lightTarget == null) return;

        activeTicks++;
        hush.m_21563_().m_24950_(
                lightTarget.m_123341_() + 0.5, lightTarget.m_123342_() + 0.5, lightTarget.m_123343_() + 0.5, 30f, 30f);

        double distSqr = hush.m_20275_(
                lightTarget.m_123341_() + 0.5, lightTarget.m_123342_() + 0.5, lightTarget.m_123343_() + 0.5);

        if (distSqr <= REACH_SQR) {
            hush.m_21573_().m_26573_();
            // swingTimer counts only consecutive in-reach ticks, since leaving reach resets it
            // below. The swing therefore needs 12 uninterrupted ticks.
            swingTimer++;
            if (swingTimer >= SWING_TICKS) {
                smashLight(lightTarget, hush.m_9236_().m_8055_(lightTarget));
                setCooldown(60);
                // Clearing the target makes m_8045_ fail on its next check. m_8041_ then sees no
                // timeout and keeps this 60-tick cooldown.
                lightTarget = null;
            }
        } else {
            swingTimer = 0;
            // Re-issue the path every 15 ticks, or when navigation has stopped.
            if (hush.f_19797_ % 15 == 0 || !hush.m_21573_().m_26572_()) {
                tryMoveToBlock(lightTarget, 1.0);
            }
        }
    }

    @Override
    public void m_8041_() {
        boolean timedOut = activeTicks >= MAX_ACTIVE_TICKS && lightTarget != null;
        lightTarget = null;
        swingTimer = 0;
        activeTicks = 0;
        hush.m_21573_().m_26573_();
        // A timeout only raises the cooldown to 60 ticks; a longer cooldown already set is kept.
        if (timedOut && getCooldown() < 60) setCooldown(60);
    }


    @Nullable
    private BlockPos findNearestLight() {
        BlockPos center = hush.m_20183_();
        return HushLightSabotage.findBest(hush, center, SCAN_MIN, SCAN_MAX,
                Double.MAX_VALUE, true, null);
    }

    private void smashLight(BlockPos pos, BlockState state) {
        HushLightSabotage.extinguishOrBreak(hush, pos, state, 14, 0.22f, 0.012);
    }
}
