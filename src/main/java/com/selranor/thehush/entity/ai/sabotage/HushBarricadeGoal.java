package com.selranor.thehush.entity.ai.sabotage;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Sabotage goal — Barricade & Hold Chokepoint
 *
 * Hush moves to a chokepoint between itself and the target and holds it, denying passage.
 * Only starts when the attention level is at least 70.
 */
public class HushBarricadeGoal extends HushBaseGoal {

    private BlockPos chokePoint = null;
    private int      holdTicks  = 0;

    private final BlockPos.MutableBlockPos testPos      = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos neighborPos  = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos candidatePos = new BlockPos.MutableBlockPos();

    public HushBarricadeGoal(HushEntity hush) {
        super(hush, EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (tickCooldown()) return false;
        if (!isAvailable()) return false;
        // Starting needs attention 70 but m_8045_ keeps running down to 50, so the goal does not
        // toggle on small swings.
        if (hush.getAttentionLevel() < 70) return false;

        Player target = getValidTarget();
        if (target == null) return false;

        chokePoint = findChokePoint(target);
        if (chokePoint == null) {
            // When no choke point is found, wait 40 ticks before searching again instead of
            // scanning every tick.
            setCooldown(40);
            return false;
        }
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (!isAvailable()) return false;
        if (hush.getAttentionLevel() < 50) return false;

        Player target = getValidTarget();
        if (target == null) return false;

        if (hush.m_20270_(target) > 20) return false;

        // holdTicks is 0 when m_8056_ could not reach the choke point, so the goal then ends at
        // once.
        return holdTicks > 0;
    }

    @Override
    public void m_8056_() {
        if (chokePoint != null && hush.m_21573_().m_6342_(chokePoint)) {
            Path path = hush.m_21573_().m_7864_(chokePoint, 0);
            if (path != null) {
                hush.m_21573_().m_26536_(path, 1.35);
            } else {
                hush.m_21573_().m_26519_(
                        chokePoint.m_123341_() + 0.5,
                        chokePoint.m_123342_(),
                        chokePoint.m_123343_() + 0.5,
                        1.35
                );
            }
            // 120 ticks at 20 per second is 6 seconds.
            holdTicks = 120; // stand for 6 seconds
        } else {
            holdTicks = 0;
        }
    }

    @Override
    public void m_8037_() {
        // After this decrement, the re-check below runs at holdTicks 100, 80 and 60, and never in
        // the last 2 seconds.
        holdTicks--;

        Player target = getValidTarget();
        if (target != null) {
            hush.m_21563_().m_24960_(target, 30f, 30f);
        }

        if (chokePoint == null) return;

        // Re-evaluate choke point occasionally
        if (holdTicks > 40 && holdTicks % 20 == 0) {
            BlockPos newChoke = findChokePoint(target);
            if (newChoke != null && !newChoke.equals(chokePoint)) {
                chokePoint = newChoke;
                hush.m_21573_().m_26519_(
                        chokePoint.m_123341_() + 0.5,
                        chokePoint.m_123342_(),
                        chokePoint.m_123343_() + 0.5,
                        1.35
                );
            }
        }

        // Stay on the choke point
        double dist = hush.m_20275_(chokePoint.m_123341_() + 0.5, chokePoint.m_123342_(), chokePoint.m_123343_() + 0.5);
        // Navigation is stopped only within this threshold; farther out, the move set in m_8056_
        // or by the re-check keeps running.
        if (dist < 2.25) {
            hush.m_21573_().m_26573_();
        }
    }

    @Override
    public void m_8041_() {
        chokePoint = null;
        holdTicks  = 0;
        // 180 ticks is 9 seconds.
        setCooldown(180); // 9 seconds before again
        hush.m_21573_().m_26573_();
    }

    // ------------------------------------------------------------------
    // Choke point detection
    // ------------------------------------------------------------------

    /**
     * Finds a standable block position on the line between Hush and the target,
     * 3–14 blocks from the target, with the fewest open horizontal neighbours.
     */
    private BlockPos findChokePoint(Player target) {
        double dx = target.m_20185_() - hush.m_20185_();
        double dz = target.m_20189_() - hush.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Below 3 blocks there is nothing to block. The loop also needs len above 3.5 to take any
        // step.
        if (len < 3) return null;

        // len is at least 3 here, so the division is safe. For len 10, the steps are i = 2.0,
        // 2.75, … 8.0, which is nine samples.
        dx /= len;
        dz /= len;

        double hx = hush.m_20185_();
        double hy = hush.m_20186_();
        double hz = hush.m_20189_();

        BlockPos best = null;
        int bestScore = Integer.MAX_VALUE;

        // Step along the ray toward target from 2 blocks ahead to 1.5 blocks before target
        for (double i = 2.0; i < len - 1.5; i += 0.75) {
            int bx = Mth.m_14107_(hx + dx * i);
            int bz = Mth.m_14107_(hz + dz * i);

            BlockPos above = null;
            // Heights are tried from 2 below Hush to 2 above, and the lowest fitting one wins.
            for (int vy = -2; vy <= 2; vy++) {
                int by = Mth.m_14107_(hy + vy);

                // Must have air at this pos and above, and something solid below
                testPos.m_122178_(bx, by, bz);
                if (!hush.m_9236_().m_46859_(testPos)) continue;
                testPos.m_122178_(bx, by + 1, bz);
                if (!hush.m_9236_().m_46859_(testPos)) continue;
                testPos.m_122178_(bx, by - 1, bz);
                if (hush.m_9236_().m_46859_(testPos)) continue;

                candidatePos.m_122178_(bx, by, bz);
                // candidatePos is reused on every step, so above is valid only within this
                // iteration.
                above = candidatePos;
                break;
            }

            if (above == null) continue;

            // Count open neighbors horizontally — fewer = more chokable
            int openNeighbors = 0;
            neighborPos.m_122178_(above.m_123341_(), above.m_123342_(), above.m_123343_() - 1);
            if (hush.m_9236_().m_46859_(neighborPos)) openNeighbors++;
            neighborPos.m_122178_(above.m_123341_(), above.m_123342_(), above.m_123343_() + 1);
            if (hush.m_9236_().m_46859_(neighborPos)) openNeighbors++;
            neighborPos.m_122178_(above.m_123341_() + 1, above.m_123342_(), above.m_123343_());
            if (hush.m_9236_().m_46859_(neighborPos)) openNeighbors++;
            neighborPos.m_122178_(above.m_123341_() - 1, above.m_123342_(), above.m_123343_());
            if (hush.m_9236_().m_46859_(neighborPos)) openNeighbors++;

            // Skip positions too close to or too far from the player
            double distFromPlayer = Math.sqrt(above.m_123331_(target.m_20183_()));
            if (distFromPlayer < 3 || distFromPlayer > 14) continue;

            // The score ranges from 0 to 4. Strict < keeps the earliest, nearest-to-Hush position
            // on ties.
            if (openNeighbors < bestScore) {
                bestScore = openNeighbors;
                best = above.m_7949_();
            }
        }

        return best;
    }
}
