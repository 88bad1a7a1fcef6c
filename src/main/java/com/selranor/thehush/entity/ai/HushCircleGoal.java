package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Hush walks in an arc around the player near its preferred distance.
 * Picks new waypoints at 40-tick intervals, advancing the orbit angle with a
 * small random tweak per waypoint.
 */
public class HushCircleGoal extends HushBaseGoal {

    private static final int WAYPOINT_INTERVAL = 40; // 2 seconds between waypoints
    private static final double ANGLE_STEP = 35.0; // degrees per waypoint
    private static final double CIRCLE_SPEED = 0.85;

    private double orbitAngle = 0.0; // current angle around player (degrees, 0 = east)
    private int waypointAge = 0;

    public HushCircleGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!isAvailable()) return false;
        // Runs only while attention is between 30 and 56 and the player is within 30 blocks.
        if (!attentionInRange(30, 56)) return false;
        if (!isNotHuntingOrEnraged()) return false;

        Player player = getValidTarget();
        if (player == null) return false;
        if (hush.m_20270_(player) > 30) return false;

        this.target = player;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (target == null || !target.m_6084_()) return false;
        if (!isAvailable()) return false;
        if (hush.m_20270_(target) > 30) return false;
        if (!attentionInRange(30, 56)) return false;
        if (hush.isRepositioning()) return false;
        if (!isNotHuntingOrEnraged()) return false;
        return true;
    }

    @Override
    public void m_8056_() {
        waypointAge = WAYPOINT_INTERVAL; // force immediate first waypoint

        // Compute initial angle from current position relative to player
        Vec3 toHush = new Vec3(
            hush.m_20185_() - target.m_20185_(),
            0,
            hush.m_20189_() - target.m_20189_()
        );
        if (toHush.m_82556_() > 0.001) {
            // atan2(z, x) matches the cos/sin use in pickOrbitWaypoint, so 0 degrees is +X. A Hush
            // exactly on the player keeps the old angle.
            orbitAngle = Math.toDegrees(Math.atan2(toHush.f_82481_, toHush.f_82479_));
        }
    }

    @Override
    public void m_8037_() {
        if (target == null) return;

        // Look at player
        hush.m_21563_().m_24960_(target, 20.0F, 20.0F);

        waypointAge++;
        if (waypointAge >= WAYPOINT_INTERVAL) {
            waypointAge = 0;
            // Advance angle: mostly consistent direction, small random tweak
            orbitAngle += ANGLE_STEP + hush.m_9236_().f_46441_.m_188500_() * 20.0
                * (hush.m_9236_().f_46441_.m_188499_() ? 1 : -1);
            // Keeps the angle under 360 in size; a negative start angle stays negative, which cos
            // and sin handle alike.
            orbitAngle = orbitAngle % 360.0;

            BlockPos wp = pickOrbitWaypoint();
            // Moves only if the navigator accepts the block as a destination; otherwise it waits
            // for the next interval.
            if (wp != null && hush.m_21573_().m_6342_(wp)) {
                tryMoveToBlock(wp, CIRCLE_SPEED);
            }
        }
    }

    @Override
    public void m_8041_() {
        cleanup();
    }

    // --- Helpers ---

    /**
     * Find a ground-level block at orbitAngle around the player,
     * at a random distance within 2 blocks of the preferred distance.
     */
    private BlockPos pickOrbitWaypoint() {
        double rad = Math.toRadians(orbitAngle);
        // Random radius within 2 blocks of the preferred distance
        double centerDist = hush.getPreferredDistance();
        double orbitMin = centerDist - 2.0;
        double orbitMax = centerDist + 2.0;
        // Example: a preferred distance of 8 gives a radius anywhere from 6 to 10.
        double radius = orbitMin + hush.m_9236_().f_46441_.m_188500_() * (orbitMax - orbitMin);

        double tx = target.m_20185_() + Math.cos(rad) * radius;
        double tz = target.m_20189_() + Math.sin(rad) * radius;
        int ty = target.m_20183_().m_123342_();

        // Scan down from the player's height for ground
        BlockPos candidate = BlockPos.m_274561_(tx, ty, tz);
        boolean foundGround = false;
        // Scans five cells down from the player's feet row and stops on the first non-empty one,
        // then steps back up into the space above it.
        for (int i = 0; i < 5; i++) {
            if (!hush.m_9236_().m_46859_(candidate)) {
                candidate = candidate.m_7494_();
                foundGround = true;
                break;
            }
            candidate = candidate.m_7495_();
        }

        // Solid ground at the player's own row lifts the candidate above that row, so the spot is
        // rejected.
        if (!foundGround || candidate.m_123342_() > ty) return null;
        // Needs two empty cells for the body and a non-empty floor below them.
        if (!hush.m_9236_().m_46859_(candidate)) return null;
        if (!hush.m_9236_().m_46859_(candidate.m_7494_())) return null;
        if (hush.m_9236_().m_46859_(candidate.m_7495_())) return null;

        return candidate;
    }
}
