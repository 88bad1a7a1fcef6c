/*
 * Moves the Hush to a dark standing spot behind a player who is looking at it, while it keeps
 * facing that player. m_8036_ picks the player and a spot from findFlankSpot and stores them in
 * target and flankPos. m_8037_ refreshes both every 25 ticks and re-paths. m_8045_ ends the run on
 * arrival, after 120 ticks, when the target is lost, or when attention leaves the 50 to 80 band,
 * and m_8041_ then clears the spot and sets a cooldown of 40.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public class HushFlankGoal extends HushBaseGoal {

    private static final double FLANK_DIST_MIN = 7.0;
    private static final double FLANK_DIST_MAX = 14.0;
    private static final int    RECALC_INTERVAL = 25;
    private static final int    MAX_ACTIVE_TICKS= 120;

    private BlockPos flankPos;
    private int recalcTick = 0;
    private int activeTicks = 0;

    public HushFlankGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!attentionInRange(50, 80)) return false;
        if (!isAvailable())                        return false;
        if (isHuntingOrEnraged())                return false;

        Player p = getValidTarget();
        if (p == null) return false;

        double dist = hush.m_20270_(p);
        // Only players between 6 and 30 blocks away qualify, so the Hush neither flanks someone
        // already close nor chases a distant one.
        if (dist < 6.0 || dist > 30.0) return false;
        if (!hush.isPlayerLookingAtMe(p)) return false;

        BlockPos spot = findFlankSpot(p);
        if (spot == null) return false;

        this.target  = p;
        this.flankPos = spot;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (!attentionInRange(50, 80))               return false;
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_()) return false;
        if (!isAvailable())                        return false;
        if (isHuntingOrEnraged())                return false;
        if (flankPos == null)                    return false;
        if (activeTicks >= MAX_ACTIVE_TICKS)    return false;
        if (hush.m_20238_(Vec3.m_82512_(flankPos)) < 25) return false;
        return true;
    }

    @Override
    public void m_8056_() {
        recalcTick  = 0;
        activeTicks = 0;
    }

    @Override
    public void m_8037_() {
        if (target == null) return;
        activeTicks++;

        if (++recalcTick >= RECALC_INTERVAL) {
            recalcTick = 0;
            Player preferred = hush.getPreferredStalkTarget();
            // Retargets to the preferred stalk target. If no new spot is found, the old flankPos
            // is kept, and a null preferred player leaves target unchanged.
            if (preferred != null) {
                target = preferred;
                BlockPos updated = findFlankSpot(target);
                if (updated != null) flankPos = updated;
            }
        }

        hush.m_21563_().m_24960_(target, 30F, 30F);

        if (flankPos != null && hush.m_21573_().m_6342_(flankPos) && shouldRepath(15)) {
            tryMoveToBlock(flankPos, 0.85);
        }
    }

    @Override
    public void m_8041_() {
        flankPos    = null;
        recalcTick  = 0;
        activeTicks = 0;
        cooldown    = 40;
        cleanup();
    }

    private BlockPos findFlankSpot(Player player) {
        Vec3 playerLook = player.m_20154_().m_82541_();

        Vec3 backward = playerLook.m_82490_(-1.0);

        // baseAngle is the horizontal heading straight behind the player, measured from the x axis
        // in the xz plane.
        double baseAngle = Math.atan2(backward.f_82481_, backward.f_82479_);

        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        // 12 samples fanned across 120 degrees behind the player, cycling through three distances
        for (int i = 0; i < 12; i++) {
            // spread runs from -60 to +60 degrees in steps of 120/11, and dist cycles through 7,
            // 10.5 and 14. For i = 4, spread is about -16.4 degrees and dist is 10.5.
            double spread = Math.toRadians(-60 + (i / 11.0) * 120);
            double angle  = baseAngle + spread;
            double dist   = FLANK_DIST_MIN + i % 3 * 3.5;

            double cx = player.m_20185_() + Math.cos(angle) * dist;
            double cz = player.m_20189_() + Math.sin(angle) * dist;

            int cy = player.m_20183_().m_123342_();
            BlockPos candidate = BlockPos.m_274561_(cx, cy, cz);

            boolean foundGround = false;
            // Walks down up to 7 positions from the player's height to the first one that m_46859_
            // rejects, then takes the position above it. If the very first position is rejected,
            // the candidate ends up one above the player's level.
            for (int dy = 0; dy >= -7; dy--) {
                BlockPos check = candidate.m_6630_(dy);
                if (!hush.m_9236_().m_46859_(check)) {
                    candidate = check.m_7494_();
                    foundGround = hush.m_9236_().m_46859_(candidate);
                    break;
                }
            }

            if (!foundGround)                                        continue;
            // The spot needs two stacked positions that pass m_46859_ over one that does not.
            if (!hush.m_9236_().m_46859_(candidate))                continue;
            if (!hush.m_9236_().m_46859_(candidate.m_7494_()))      continue;
            if (hush.m_9236_().m_46859_(candidate.m_7495_()))       continue;

            int blockLight = hush.m_9236_().m_45517_(LightLayer.BLOCK, candidate);
            if (blockLight > 5) continue;

            Vec3 toCandidate = new Vec3(
                    candidate.m_123341_() + 0.5 - player.m_20185_(),
                    0,
                    candidate.m_123343_() + 0.5 - player.m_20189_()
            ).m_82541_();
            // behindDot is 1 for a spot straight behind a level gaze and -1 for one straight in
            // front, so rear spots gain up to 15 points.
            double behindDot = -playerLook.m_82526_(toCandidate);

            double darknessBonus = (5 - blockLight) * 4.0;

            double distToHush = Math.sqrt(hush.m_20275_(candidate.m_123341_() + 0.5,
                    candidate.m_123342_(),
                    candidate.m_123343_() + 0.5));
            // Worked score: a spot straight behind, with block light 2 and 8 blocks from the Hush,
            // scores 15 + (5 - 2) * 4 + (20 - 8) = 39. Anything 20 or more blocks away gets no
            // reach bonus.
            double reachBonus = 20.0 - Math.min(distToHush, 20.0);

            double score = (behindDot * 15.0) + darknessBonus + reachBonus;

            if (score > bestScore) {
                bestScore = score;
                best = candidate.m_7949_();
            }
        }
        // Null when none of the twelve samples passes the ground, space and light checks.
        return best;
    }

}
