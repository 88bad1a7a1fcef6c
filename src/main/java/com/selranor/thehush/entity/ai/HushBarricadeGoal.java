/*
 * Sends the entity to a narrow standable gap between itself and its target player and keeps it
 * there for a limited hold. Starting needs attention of at least 70 and a gap from findChokePoint.
 * Start paths to the gap and sets holdTicks; tick counts it down and the continue check reads it.
 * So the goal ends when the hold runs out, attention falls below 50, the target is more than 20
 * blocks away or no valid target remains. While holding, the gap is searched again and the path
 * switches to a different reachable one. Stop clears the gap and sets a rest of at least 180
 * ticks.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;

public class HushBarricadeGoal extends HushBaseGoal {

    /**
     * Set by the start check and read by start and tick; null means there is nothing to hold.
     */
    private BlockPos chokePoint = null;
    private int       holdTicks  = 0;
    /**
     * Reused scratch positions for the many block probes in findChokePoint; a chosen candidate is
     * copied into a new BlockPos so later probes cannot overwrite it.
     */
    private final BlockPos.MutableBlockPos testPos = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos neighborPos = new BlockPos.MutableBlockPos();

    public HushBarricadeGoal(HushEntity hush) {
        super(hush, EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (tickCooldown()) return false;
        if (!isAvailable()) return false;
        if (hush.getAttentionLevel() < 70) return false;
        Player player = getValidTarget();
        if (player == null) return false;

        chokePoint = findChokePoint(player);
        // A failed search backs off 40 ticks before the next attempt.
        if (chokePoint == null) { cooldown = 40; return false; }

        return true;
    }

    @Override
    public boolean m_8045_() {
        if (!isAvailable()) return false;
        if (hush.getAttentionLevel() < 50) return false;
        Player player = getValidTarget();
        if (player == null) return false;
        if (hush.m_20270_(player) > 20) return false;
        // holdTicks is left at 0 when start cannot path, so the goal drops out on the first
        // continue check.
        return holdTicks > 0;
    }

    @Override
    public void m_8056_() {
        // Only a gap that navigation accepts as a destination is pathed to; otherwise the hold is
        // zero and the goal ends at once.
        if (chokePoint != null && hush.m_21573_().m_6342_(chokePoint)) {
            // Try to path there
            Path path = hush.m_21573_().m_7864_(chokePoint, 0);
            if (path != null) {
                hush.m_21573_().m_26536_(path, 1.35);
                holdTicks = 120; // commit to the choke point for 6 seconds
            } else {
                holdTicks = 0;
                // An unreachable gap raises the cooldown to at least 600 ticks without shortening
                // a longer one already set.
                cooldown = Math.max(cooldown, 600);
            }
        } else {
            holdTicks = 0;
        }
    }

    @Override
    public void m_8037_() {
        holdTicks--;
        Player player = getValidTarget();
        if (player != null) hush.m_21563_().m_24960_(player, 30, 30);

        if (chokePoint == null) return;

        // Periodically refresh the choke point while holding.
        if (holdTicks > 40 && holdTicks % 20 == 0) {
            BlockPos updated = findChokePoint(player);
            if (updated != null && !updated.equals(chokePoint)) {
                Path path = hush.m_21573_().m_7864_(updated, 0);
                if (path != null) {
                    chokePoint = updated;
                    hush.m_21573_().m_26536_(path, 1.35);
                }
            }
        }

        // Don't actually attack while barricading — the AI just lingers at the choke point
        double distToChoke = hush.m_20275_(chokePoint.m_123341_() + 0.5, chokePoint.m_123342_(), chokePoint.m_123343_() + 0.5);
        // Squared distance is compared with 1.5 squared, which avoids a square root: within 1.5
        // blocks of the gap centre, navigation stops.
        if (distToChoke < 1.5 * 1.5) {
            // Hold position once at the choke point.
            hush.m_21573_().m_26573_();
        }
    }

    @Override
    public void m_8041_() {
        chokePoint = null;
        holdTicks  = 0;
        // Math.max keeps any longer cooldown, such as the 600 set for an unreachable gap.
        cooldown   = Math.max(cooldown, 180); // long rest after barricading
        hush.m_21573_().m_26573_();
    }

    /**
     * Walks the horizontal line toward the player in 0.75-block steps, from 2 blocks out to 1.5
     * short of the player. At each step it takes the lowest of five heights where two empty blocks
     * sit over a non-empty one. It then keeps the candidate with the fewest empty side neighbours
     * at foot level. Example: at len 10 it samples reach 2.0, 2.75 … 8.0, which is nine steps.
     */
    private BlockPos findChokePoint(Player player) {
        double dx = player.m_20185_() - hush.m_20185_();
        double dz = player.m_20189_() - hush.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // A player closer than 3 blocks horizontally yields no gap, so the start check fails.
        if (len < 3.0) return null;
        dx /= len; dz /= len;

        double hx = hush.m_20185_(), hy = hush.m_20186_(), hz = hush.m_20189_();
        BlockPos best = null;
        int minOpen = Integer.MAX_VALUE;

        for (double reach = 2.0; reach < len - 1.5; reach += 0.75) {
            int cx = Mth.m_14107_(hx + dx * reach);
            int cz = Mth.m_14107_(hz + dz * reach);
            BlockPos candidate = null;
            for (int yOff = -2; yOff <= 2; yOff++) {
                int cy = Mth.m_14107_(hy + yOff);
                testPos.m_122178_(cx, cy, cz);
                if (hush.m_9236_().m_46859_(testPos)) {
                    testPos.m_122178_(cx, cy + 1, cz);
                    if (hush.m_9236_().m_46859_(testPos)) {
                        testPos.m_122178_(cx, cy - 1, cz);
                        if (!hush.m_9236_().m_46859_(testPos)) {
                            // Standable gap: two air blocks above a solid floor
                            candidate = new BlockPos(cx, cy, cz);
                            break;
                        }
                    }
                }
            }
            if (candidate != null) {
                // Count open horizontal neighbours; fewer means a tighter choke
                int openNeighbours = 0;
                neighborPos.m_122178_(candidate.m_123341_(), candidate.m_123342_(), candidate.m_123343_() - 1);
                if (hush.m_9236_().m_46859_(neighborPos)) openNeighbours++;
                neighborPos.m_122178_(candidate.m_123341_(), candidate.m_123342_(), candidate.m_123343_() + 1);
                if (hush.m_9236_().m_46859_(neighborPos)) openNeighbours++;
                neighborPos.m_122178_(candidate.m_123341_() + 1, candidate.m_123342_(), candidate.m_123343_());
                if (hush.m_9236_().m_46859_(neighborPos)) openNeighbours++;
                neighborPos.m_122178_(candidate.m_123341_() - 1, candidate.m_123342_(), candidate.m_123343_());
                if (hush.m_9236_().m_46859_(neighborPos)) openNeighbours++;

                double distToPlayer = Math.sqrt(candidate.m_123331_(player.m_20183_()));
                // Candidates closer than 3 or farther than 14 blocks from the player's block are
                // skipped, however tight they are.
                if (distToPlayer < 3.0 || distToPlayer > 14.0) continue;

                // The strict comparison means ties keep the earlier candidate, the one nearer the
                // entity.
                if (openNeighbours < minOpen) {
                    minOpen = openNeighbours;
                    best = candidate;
                }
            }
        }
        return best;
    }
}
