/*
 * Moves Hush to a dark, standable spot behind or beside a player while that player is looking at
 * it. canUse needs attention in the 50–80 band, no hunt or enrage, and a target 6–30 blocks away
 * who is watching Hush. It also needs a spot from findFlankPosition and backs off for 15 ticks
 * when none exists. tick re-picks the preferred stalk target and its flank spot every 25 ticks and
 * paths toward the spot. The goal ends on arrival, after 120 active ticks, or when the other
 * conditions lapse, and stop clears the spot and counters and sets a 40-tick cooldown.
 */
package com.selranor.thehush.entity.ai.stalking;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * HushFlankGoal — positions Hush in a dark spot behind/beside the player
 * while the player is looking at it.
 *
 * Adds: flank position finding with a downward ground scan, flankPos lifecycle.
 */
public class HushFlankGoal extends HushBaseGoal {

    private static final double FLANK_DIST_MIN   = 7.0;
    private static final double FLANK_DIST_MAX   = 14.0;
    /**
     * Spacing between target and flank-spot refreshes in tick.
     */
    private static final int    RECALC_INTERVAL  = 25;
    /**
     * Caps the walk at 120 ticks even if the spot is never reached.
     */
    private static final int    MAX_ACTIVE_TICKS = 120;

    private BlockPos flankPos    = null;
    private int      recalcTick  = 0;
    private int      activeTicks = 0;

    public HushFlankGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    // ── canUse ─────────────────────────────────────────────────────────────────

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null)                          return false;
        if (tickCooldown())                                  return false;
        if (!attentionInRange(50, 80))                       return false;
        if (!isAvailable())                                  return false;
        if (isHuntingOrEnraged())                            return false;

        Player p = getValidTarget();
        if (p == null)                          return false;
        double dist = hush.m_20270_(p);
        if (dist < 6.0 || dist > 30.0)         return false;
        // Unlike the ambush, this goal only starts while the player is watching Hush.
        if (!hush.isPlayerLookingAtMe(p))       return false;

        BlockPos spot = findFlankPosition(p);
        if (spot == null) {
            // A short cooldown, so a failed search repeats soon without rescanning every tick.
            setCooldown(15);
            return false;
        }

        setGoalTarget(p);
        flankPos = spot;
        return true;
    }

    // ── canContinueToUse ───────────────────────────────────────────────────────

    @Override
    public boolean m_8045_() {
        if (!attentionInRange(50, 80))              return false;
        if (getGoalTarget() == null || !getGoalTarget().m_6084_()
                || getGoalTarget().m_7500_()
                || getGoalTarget().m_5833_())       return false;
        if (!isAvailable())                         return false;
        if (isHuntingOrEnraged())                   return false;
        if (flankPos == null)                       return false;
        if (activeTicks >= MAX_ACTIVE_TICKS)        return false;
        // The 25 is a squared distance, so arrival means coming within 5 blocks of the centre of
        // flankPos.
        return !(hush.m_20238_(Vec3.m_82512_(flankPos)) < 25.0);
    }

    // ── start ──────────────────────────────────────────────────────────────────

    @Override
    public void m_8056_() {
        recalcTick  = 0;
        activeTicks = 0;
    }

    // ── tick ───────────────────────────────────────────────────────────────────

    @Override
    public void m_8037_() {
        if (getGoalTarget() == null) return;
        activeTicks++;
        recalcTick++;

        if (recalcTick >= RECALC_INTERVAL) {
            recalcTick = 0;
            Player preferred = hush.getPreferredStalkTarget();
            if (preferred != null) {
                setGoalTarget(preferred);
                BlockPos updated = findFlankPosition(getGoalTarget());
                // If the new search fails, Hush keeps heading to the old spot, even if the target
                // has just switched to the preferred player.
                if (updated != null) flankPos = updated;
            }
        }

        hush.m_21563_().m_24960_(getGoalTarget(), 30.0f, 30.0f);

        // The move is only issued when the navigation accepts the block and the 15-tick repath
        // gate allows it.
        if (flankPos != null && hush.m_21573_().m_6342_(flankPos) && shouldRepath(15)) {
            tryMoveToBlock(flankPos, 0.85D);
        }
    }

    // ── stop ───────────────────────────────────────────────────────────────────

    @Override
    public void m_8041_() {
        flankPos    = null;
        recalcTick  = 0;
        activeTicks = 0;
        setCooldown(40);
        cleanup();
    }

    // ── private: findFlankPosition ─────────────────────────────────────────────

    private BlockPos findFlankPosition(Player player) {
        Vec3 playerLook = player.m_20154_().m_82541_();
        Vec3 backward   = playerLook.m_82490_(-1.0);
        // This is the heading straight behind the player in the horizontal plane, taken from the
        // full look vector including pitch.
        double baseAngle = Math.atan2(backward.f_82481_, backward.f_82479_);

        BlockPos best      = null;
        double   bestScore = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < 12; i++) {
            // Twelve samples fan from 60 degrees left to 60 degrees right of that heading, about
            // 10.9 degrees apart: i = 0 gives −60 and i = 11 gives +60.
            double t     = i / 11.0;
            double spread = Math.toRadians(-60.0 + t * 120.0);
            double angle  = baseAngle + spread;
            // The sample distance cycles 7, 10.5, 14, so neighbouring angles test different rings.
            double dist   = FLANK_DIST_MIN + (i % 3) * 3.5;

            double cx = player.m_20185_() + Math.cos(angle) * dist;
            double cz = player.m_20189_() + Math.sin(angle) * dist;

            // Walk down from above the higher of player/Hush Y and stop at the
            // first solid block.
            int cy     = player.m_20183_().m_123342_();
            int hy     = hush.m_20183_().m_123342_();
            int startY = Math.max(cy, hy) + 3;
            // The scan runs from 3 above the higher of player or Hush down to 12 below the lower,
            // so it can find ground across large height gaps.
            int endY   = Math.min(cy, hy) - 12;

            BlockPos candidate = BlockPos.m_274561_(cx, startY, cz);
            boolean foundGround = false;
            for (int y = startY; y >= endY; y--) {
                BlockPos check = BlockPos.m_274561_(cx, y, cz);
                if (!hush.m_9236_().m_46859_(check)) {
                    // Found ground — candidate is the block just above it
                    candidate = BlockPos.m_274561_(cx, y + 1, cz);
                    // Ground only counts if the block right above it is empty; otherwise this
                    // column is dropped without scanning further down.
                    foundGround = hush.m_9236_().m_46859_(candidate);
                    break;
                }
            }
            if (!foundGround) continue;

            if (!hush.m_9236_().m_46859_(candidate))           continue;
            if (!hush.m_9236_().m_46859_(candidate.m_7494_())) continue;
            if (hush.m_9236_().m_46859_(candidate.m_7495_()))  continue;

            int blockLight = hush.m_9236_().m_45517_(LightLayer.BLOCK, candidate);
            // Only block light is tested, so a spot lit by the sky alone still passes.
            if (blockLight > 5) continue;

            Vec3 toCandidate = new Vec3(
                    candidate.m_123341_() + 0.5 - player.m_20185_(), 0.0,
                    candidate.m_123343_() + 0.5 - player.m_20189_()
            ).m_82541_();

            double behindDot    = -playerLook.m_82526_(toCandidate);
            double darknessBonus = (5 - blockLight) * 4.0;
            double distToHush   = Math.sqrt(hush.m_20275_(
                    candidate.m_123341_() + 0.5, candidate.m_123342_(), candidate.m_123343_() + 0.5
            ));
            double reachBonus   = 20.0 - Math.min(distToHush, 20.0);
            // A spot straight behind the player gives behindDot 1 (15 points), block light 0 adds
            // 20, and being 8 blocks from Hush adds 12, for a score of 47; spots in front of the
            // player score negative on the first term.
            double score        = behindDot * 15.0 + darknessBonus + reachBonus;

            if (score > bestScore) {
                bestScore = score;
                best      = candidate.m_7949_();
            }
        }
        return best;
    }
}
