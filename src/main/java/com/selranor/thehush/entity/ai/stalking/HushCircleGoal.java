/*
 * Circles a nearby player at about Hush's preferred distance by walking between ground waypoints
 * on a turning angle. The goal starts when attention is in the 30–56 band, no hunt or enrage is
 * active and a valid player is within 30 blocks. It keeps running while those hold and Hush is not
 * repositioning. start seeds the orbit angle from Hush's current bearing to the target and primes
 * the timer so the first tick moves. Every 40 ticks the angle advances and pickOrbitWaypoint
 * supplies a standable block for navigation. stop sets a 60-tick cooldown and runs cleanup.
 */
package com.selranor.thehush.entity.ai.stalking;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * HushCircleGoal — circles player at preferred stalk distance.
 *
 * Adds: orbit angle management, waypoint interval, geometry-aware waypoint
 * selection via pickOrbitWaypoint().
 */
public class HushCircleGoal extends HushBaseGoal {

    private static final int    WAYPOINT_INTERVAL = 40;
    /**
     * This is the mean step per waypoint; tick adds a random offset of up to ±20 degrees, so each
     * step falls between 15 and 55 degrees.
     */
    private static final double ANGLE_STEP        = 35.0;
    private static final double CIRCLE_SPEED      = 0.85;

    private double orbitAngle  = 0.0;
    private int    waypointAge = 0;

    public HushCircleGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    // ── canUse ─────────────────────────────────────────────────────────────────

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null)                          return false;
        if (tickCooldown())                                  return false;
        if (!isAvailable())                                  return false;
        if (!attentionInRange(30, 56))                       return false;
        if (!isNotHuntingOrEnraged())                        return false;

        Player p = getValidTarget();
        if (p == null) return false;
        if (hush.m_20270_(p) > 30.0) return false;

        setGoalTarget(p);
        return true;
    }

    // ── canContinueToUse ───────────────────────────────────────────────────────

    @Override
    public boolean m_8045_() {
        if (hush.m_9236_() == null)        return false;
        if (getGoalTarget() == null || !getGoalTarget().m_6084_()) return false;
        if (!isAvailable())                return false;
        if (hush.m_20270_(getGoalTarget()) > 30.0) return false;
        if (!attentionInRange(30, 56))     return false;
        return !hush.isRepositioning() && isNotHuntingOrEnraged();
    }

    // ── start ──────────────────────────────────────────────────────────────────

    @Override
    public void m_8056_() {
        // Start at the interval so the first tick picks a waypoint
        waypointAge = WAYPOINT_INTERVAL;

        // Seed orbitAngle from current position relative to target
        Vec3 toHush = new Vec3(
                hush.m_20185_() - getGoalTarget().m_20185_(),
                0.0,
                hush.m_20189_() - getGoalTarget().m_20189_()
        );
        // When Hush is directly above or below the target there is no horizontal bearing, so the
        // earlier orbitAngle is kept instead of taking atan2 of zeros.
        if (toHush.m_82556_() > 0.001) {
            // atan2(z, x) matches the cos/sin use in pickOrbitWaypoint, so the orbit continues
            // from where Hush stands: Hush 5 blocks toward +z of the target gives 90 degrees.
            orbitAngle = Math.toDegrees(Math.atan2(toHush.f_82481_, toHush.f_82479_));
        }
    }

    // ── tick ───────────────────────────────────────────────────────────────────

    @Override
    public void m_8037_() {
        // Without a level the goal stops itself, which also applies the cooldown and cleanup.
        if (hush.m_9236_() == null) { m_8041_(); return; }
        if (getGoalTarget() == null)          return;

        hush.m_21563_().m_24960_(getGoalTarget(), 20.0f, 20.0f);
        waypointAge++;

        if (waypointAge >= WAYPOINT_INTERVAL) {
            waypointAge = 0;
            orbitAngle += ANGLE_STEP + (hush.m_9236_().f_46441_.m_188500_() - 0.5) * 40.0;
            // Java's % keeps the sign, so a negative angle seeded by atan2 stays negative; cos and
            // sin treat it the same as its positive equivalent.
            orbitAngle %= 360.0;

            BlockPos wp = pickOrbitWaypoint();
            // A rejected or missing waypoint is not retried; the angle has already moved on, so
            // the next attempt comes 40 ticks later at a new angle.
            if (wp != null && hush.m_21573_().m_6342_(wp)) {
                tryMoveToBlock(wp, CIRCLE_SPEED);
            }
        }
    }

    // ── stop ───────────────────────────────────────────────────────────────────

    @Override
    public void m_8041_() {
        setCooldown(60);
        cleanup();
    }

    // Scans downward from above the higher of target/Hush Y to find a spot
    // with ground below and two empty blocks to stand in.
    private BlockPos pickOrbitWaypoint() {
        double rad      = Math.toRadians(orbitAngle);
        double centerDist = hush.getPreferredDistance();
        double orbitMin = centerDist - 2.0;
        double orbitMax = centerDist + 2.0;
        // The radius is drawn uniformly within 2 blocks of the preferred distance, e.g. a
        // preferred distance of 10 gives a radius between 8 and 12.
        double radius   = orbitMin + hush.m_9236_().f_46441_.m_188500_() * (orbitMax - orbitMin);

        double tx = getGoalTarget().m_20185_() + Math.cos(rad) * radius;
        double tz = getGoalTarget().m_20189_() + Math.sin(rad) * radius;

        // Start scanning from the higher of target or Hush's own Y
        int ty         = getGoalTarget().m_20183_().m_123342_();
        int hy         = hush.m_20183_().m_123342_();
        // The scan starts 4 blocks above the higher of the two feet and takes 25 steps, reaching
        // 20 blocks below that higher Y.
        int startY     = Math.max(ty, hy) + 4;
        BlockPos candidate = BlockPos.m_274561_(tx, startY, tz);

        boolean foundGround = false;
        for (int i = 0; i < 25; i++) {
            // This stops at the first non-empty block that has an empty block above it, then moves
            // the candidate up onto that empty block.
            if (!hush.m_9236_().m_46859_(candidate) && hush.m_9236_().m_46859_(candidate.m_7494_())) {
                candidate   = candidate.m_7494_();
                foundGround = true;
                break;
            }
            candidate = candidate.m_7495_();
        }

        if (!foundGround) return null;
        if (!hush.m_9236_().m_46859_(candidate))           return null;
        // Of these checks, only this one adds a new condition, a second empty block for headroom;
        // the others restate what the scan already found.
        if (!hush.m_9236_().m_46859_(candidate.m_7494_())) return null;
        if (hush.m_9236_().m_46859_(candidate.m_7495_()))  return null;

        return candidate;
    }
}
