/*
 * Holds Hush still near a player who is not watching it, then launches it at that player once they
 * come within six blocks. canUse picks a target within 20 blocks while attention is in the 35–80
 * band and no top-out, squeeze, hunt or enrage is active. start resets the counters and halts
 * navigation. Each tick keeps Hush facing the target and stationary until the trigger distance
 * calls burst, which sets hasBurst so canContinueToUse ends the goal. stop clears the goal
 * velocity and adds a cooldown only after a timeout.
 */
package com.selranor.thehush.entity.ai.stalking;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.init.ModSounds;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * HushAmbushGoal — dormant near player, explodes when close.
 *
 * Adds: ambush-specific distances, hasBurst reset, dormant posture.
 */
public class HushAmbushGoal extends HushBaseGoal {

    /**
     * Burst fires at 6 blocks but only strikes within 3.5, so a trigger from between the two
     * launches Hush at the target without landing a hit.
     */
    private static final double AMBUSH_RANGE  = 20.0;
    private static final double TRIGGER_RANGE = 6.0;
    private static final double LUNGE_RANGE   = 3.5;
    /**
     * The goal gives up once ambushTicks exceeds this, which is on the 101st tick, and stop then
     * adds an 80-tick cooldown.
     */
    private static final int    MAX_AMBUSH_TICKS = 100;

    private int     ambushTicks = 0;
    /**
     * Set only by burst; it ends the goal at the next continue check and is cleared in both start
     * and stop.
     */
    private boolean hasBurst    = false;

    public HushAmbushGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    // ── canUse ─────────────────────────────────────────────────────────────────

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null)                          return false;
        if (tickCooldown())                                  return false;
        if (!isAvailable())                                  return false;
        if (hush.isTopOutInProgress())                       return false;
        // squeeze must override ambush
        if (hush.hasCommittedSqueeze())                      return false;
        if (isHuntingOrEnraged())                            return false;
        if (!attentionInRange(35, 80))                       return false;

        Player p = getValidTarget();
        if (p == null) return false;
        if (hush.m_20270_(p) > AMBUSH_RANGE) return false;
        // A watched Hush never starts an ambush, and the same check in canContinueToUse breaks the
        // ambush off as soon as the player turns toward it.
        if (hush.isPlayerLookingAtMe(p))     return false;

        setGoalTarget(p);
        return true;
    }

    // ── canContinueToUse ───────────────────────────────────────────────────────

    @Override
    public boolean m_8045_() {
        if (hush.m_9236_() == null)             return false;
        if (getGoalTarget() == null
                || !getGoalTarget().m_6084_()
                || getGoalTarget().m_7500_()
                || getGoalTarget().m_5833_())   return false;
        if (!isAvailable())                     return false;
        if (hush.isTopOutInProgress())          return false;
        if (hush.hasCommittedSqueeze())         return false;
        if (isHuntingOrEnraged())               return false;
        if (!attentionInRange(35, 80))          return false;
        if (hush.m_20270_(getGoalTarget()) > AMBUSH_RANGE) return false;
        if (ambushTicks > MAX_AMBUSH_TICKS)     return false;
        if (hush.isPlayerLookingAtMe(getGoalTarget()))   return false;
        return !hasBurst;
    }

    // ── start ──────────────────────────────────────────────────────────────────

    @Override
    public void m_8056_() {
        ambushTicks = 0;
        hasBurst    = false;
        // Stopping navigation here keeps a path left over from another goal from carrying Hush
        // away from its dormant spot.
        hush.m_21573_().m_26573_();
    }

    // ── tick ───────────────────────────────────────────────────────────────────

    @Override
    public void m_8037_() {
        if (getGoalTarget() == null) return;
        ambushTicks++;

        hush.m_21563_().m_24960_(getGoalTarget(), 30.0f, 30.0f);
        hush.m_21573_().m_26573_(); // rigid dormant posture

        double dist = hush.m_20270_(getGoalTarget());
        if (dist <= TRIGGER_RANGE) burst();
    }

    private void burst() {
        if (getGoalTarget() == null) return;
        hush.m_6710_(getGoalTarget());

        hush.m_5496_(ModSounds.HUSH_LUNGE.get(), 1.2f,
                0.75f + hush.m_9236_().f_46441_.m_188501_() * 0.15f);

        double dx         = getGoalTarget().m_20185_() - hush.m_20185_();
        // The vertical part is clamped to at least 0.1, so the launch never points downward and
        // always lifts a little, even toward a lower target.
        double dy         = Math.max(getGoalTarget().m_20186_() - hush.m_20186_(), 0.1);
        double dz         = getGoalTarget().m_20189_() - hush.m_20189_();
        double length     = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Skips the launch when Hush stands almost on the target, where it would go nearly straight
        // up.
        if (Math.sqrt(dx * dx + dz * dz) > 0.001) {
            // Horizontal direction is scaled by 1.1 and vertical by 0.55; for a target 4 blocks
            // east at equal height, dy becomes 0.1, length is about 4.001, and the velocity is
            // about (1.10, 0.014, 0).
            hush.getVelocityPipeline().setGoalVelocity(new Vec3(
                    dx / length * 1.1,
                    dy / length * 0.55,
                    dz / length * 1.1
            ), this);
        }

        // The hit and fear effects need all three checks, including the stricter 3.5-block range
        // measured after the launch velocity was set.
        if (hush.m_20270_(getGoalTarget()) <= LUNGE_RANGE
                && hush.m_142582_(getGoalTarget())
                && hush.canDoSmartAttack(getGoalTarget())) {
            hush.m_7327_(getGoalTarget());
            hush.applyFearEffects(getGoalTarget());
        }

        // This 100-tick cooldown covers the burst path; the timeout cooldown in stop does not
        // apply here because ambushTicks has not passed 100.
        setCooldown(100);
        hasBurst = true;
    }

    // ── stop ───────────────────────────────────────────────────────────────────

    @Override
    public void m_8041_() {
        // Soft stop only: clears the goal velocity and local state, no cleanup().
        hush.getVelocityPipeline().clearGoalVelocity(this);
        if (ambushTicks > MAX_AMBUSH_TICKS) setCooldown(80);
        setGoalTarget(null);
        ambushTicks = 0;
        hasBurst    = false;
    }
}
