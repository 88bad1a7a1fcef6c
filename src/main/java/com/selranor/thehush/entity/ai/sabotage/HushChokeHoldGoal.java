package com.selranor.thehush.entity.ai.sabotage;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.movement.HushNavigation;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Corner the player by occupying a chokepoint.
 * The choke point is an open, standable cell with the fewest open horizontal
 * neighbours on the line between Hush and the player, 3-14 blocks from the
 * player.
 *
 * If the choke point is not a usable destination, start() marks the start as
 * failed and stop() applies a short cooldown.
 *
 * Gates:
 *   - attention >= 70 to start, >= 50 to continue
 *   - player within 20 blocks while holding
 */
public class HushChokeHoldGoal extends HushBaseGoal {

    /**
     * chokePoint is chosen in m_8036_ and reused by m_8056_, so the search is not run twice
     * between the two calls.
     */
    private BlockPos chokePoint = null;
    private int holdTicks = 0;
    private boolean startFailed = false;

    private final BlockPos.MutableBlockPos testPos = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos neighborPos = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos candidatePos = new BlockPos.MutableBlockPos();

    public HushChokeHoldGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        if (tickCooldown()) return false;
        if (!HushConfig.canChokeHold()) return false;
        if (!isAvailable()) return false;
        if (isHuntingOrEnraged()) return false;
        if (hush.getAttentionLevel() < 70) return false;

        Player player = getValidTarget();
        if (player == null) return false;

        chokePoint = findChokePoint(player);
        // No choke point (player under 3 blocks away, no standable cell, or none 3-14 blocks from
        // the player) means a retry after 40 ticks.
        if (chokePoint == null) {
            setCooldown(40);
            return false;
        }

        return true;
    }

    @Override
    public boolean m_8045_() {
        if (hush.m_9236_() == null) return false;
        if (!isAvailable()) return false;
        if (isHuntingOrEnraged()) return false;
        if (hush.getAttentionLevel() < 50) return false;

        Player player = getValidTarget();
        if (player == null) return false;

        // Player fled too far abort.
        if (hush.m_20270_(player) > 20.0) return false;

        // The hold ends when holdTicks runs out. A successful start gives 120 ticks, about 6
        // seconds.
        return holdTicks > 0;
    }

    @Override
    public void m_8056_() {
        startFailed = false;
        hush.setNavSpeedMultiplier(1.35);

        // Hold time is granted only when the navigator accepts the destination. Otherwise
        // holdTicks stays 0 and m_8045_ ends the goal on its first check.
        if (chokePoint != null && hush.m_21573_().m_6342_(chokePoint)) {
            Path path = hush.m_21573_().m_7864_(chokePoint, 0);
            if (path != null) {
                // Navigation control is claimed only when a path was built, but m_8041_ releases
                // it on every stop.
                claimNavOwnership();
                hush.m_21573_().m_26536_(path, 1.0);
            } else {
                tryMoveToBlock(chokePoint, 1.0);
            }
            holdTicks = 120;
        } else {
            // No usable destination: mark the start as failed so the goal ends at once.
            holdTicks = 0;
            startFailed = true;
        }
    }

    @Override
    public void m_8037_() {
        // The decrement comes before any early return, so the hold still runs out while no valid
        // target is found.
        holdTicks--;

        Player player = getValidTarget();
        if (player == null) return;

        hush.m_21563_().m_24960_(player, 30f, 30f);

        if (chokePoint == null) return;

        // Every 20 ticks (~1 s), while more than 40 ticks of the hold remain,
        // re-evaluate the choke point and re-path if it moved.
        if (holdTicks > 40 && holdTicks % 20 == 0) {
            // Counting down from 120, this runs at 100, 80 and 60. The last 40 ticks keep the
            // current point.
            BlockPos updated = findChokePoint(player);
            if (updated != null && !updated.equals(chokePoint)) {
                chokePoint = updated;
                if (hush.m_21573_().m_6342_(chokePoint)) {
                    Path path = hush.m_21573_().m_7864_(chokePoint, 0);
                    if (path != null) hush.m_21573_().m_26536_(path, 1.0);
                    else tryMoveToBlock(chokePoint, 1.0);
                }
            }
        }

        // Once close enough, stop walking.
        double distToChoke = hush.m_20275_(chokePoint.m_123341_() + 0.5, chokePoint.m_123342_(), chokePoint.m_123343_() + 0.5);
        // 2.25 is 1.5 squared, so walking stops within 1.5 blocks of the cell centre.
        if (distToChoke < 2.25) {
            hush.m_21573_().m_26573_();
        }
    }

    @Override
    public void m_8041_() {
        chokePoint = null;
        holdTicks = 0;
        // A failed start retries after 40 ticks. A finished hold waits 180 ticks (9 s).
        setCooldown(startFailed ? 40 : 180);
        startFailed = false;
        hush.m_21573_().m_26573_();
        if (hush.m_21573_() instanceof HushNavigation hn) {
            hn.releaseControl(this);
        }
        hush.setNavSpeedMultiplier(1.0);
    }

    /** Claim navigation control. */
    private void claimNavOwnership() {
        if (hush.m_21573_() instanceof HushNavigation hn) hn.requestControl(this, 0);
    }


    /** Searches along the line from Hush toward the player for a standable open cell
     * with the fewest open horizontal neighbours. */
    private BlockPos findChokePoint(Player player) {
        if (player == null) return null;

        // Direction from Hush to the player (we place the chokepoint between them).
        double dx = player.m_20185_() - hush.m_20185_();
        double dz = player.m_20189_() - hush.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Under 3 blocks apart there is no room for a point between them. This also keeps len well
        // away from zero before the division below.
        if (len < 3.0) return null;
        dx /= len;
        dz /= len;

        double hx = hush.m_20185_(), hy = hush.m_20186_(), hz = hush.m_20189_();

        BlockPos best = null;
        int minOpen = Integer.MAX_VALUE; // prefer tile with fewest open neighbours (corridor)

        // Samples are taken every 0.75 blocks, from 2 blocks past Hush to 1.5 short of the player.
        // For len 10 that is reach 2.0 to 8.0, nine samples.
        for (double reach = 2.0; reach < len - 1.5; reach += 0.75) {
            int cx = Mth.m_14107_(hx + dx * reach);
            int cz = Mth.m_14107_(hz + dz * reach);

            // Skip unloaded columns, then scan hush Y +/- 2 for a standable cell.
            if (!hush.m_9236_().m_46749_(testPos.m_122178_(cx, Mth.m_14107_(hy), cz))) continue;

            BlockPos candidate = null;
            // Offsets run upward, so the lowest standable cell in the column is the one chosen.
            for (int yOff = -2; yOff <= 2; yOff++) {
                int cy = Mth.m_14107_(hy + yOff);
                testPos.m_122178_(cx, cy, cz);
                if (!hush.m_9236_().m_46859_(testPos)) continue;         // feet
                testPos.m_122178_(cx, cy + 1, cz);
                if (!hush.m_9236_().m_46859_(testPos)) continue;         // head
                testPos.m_122178_(cx, cy - 1, cz);
                if (hush.m_9236_().m_46859_(testPos)) continue;          // no floor
                // candidatePos is reused by every sample, so best is taken through m_7949_ instead
                // of holding this reference.
                candidate = candidatePos.m_122178_(cx, cy, cz);
                break;
            }

            if (candidate == null) continue;

            // Count open horizontal neighbours (fewer  chokepoint, not open room).
            int openNeighbours = 0;
            neighborPos.m_122178_(candidate.m_123341_(),candidate.m_123342_(),candidate.m_123343_() - 1);
            if (hush.m_9236_().m_46859_(neighborPos)) openNeighbours++;
            neighborPos.m_122178_(candidate.m_123341_(),candidate.m_123342_(),candidate.m_123343_() + 1);
            if (hush.m_9236_().m_46859_(neighborPos)) openNeighbours++;
            neighborPos.m_122178_(candidate.m_123341_() + 1,candidate.m_123342_(),candidate.m_123343_());
            if (hush.m_9236_().m_46859_(neighborPos)) openNeighbours++;
            neighborPos.m_122178_(candidate.m_123341_() - 1,candidate.m_123342_(),candidate.m_123343_());
            if (hush.m_9236_().m_46859_(neighborPos)) openNeighbours++;

            // Skip candidates too close to or too far from the player.
            double distToPlayer = Math.sqrt(candidate.m_123331_(player.m_20183_()));
            // This is measured from the candidate block to the player's block position.
            if (distToPlayer < 3.0 || distToPlayer > 14.0) continue;

            // Strict less-than keeps the earliest sample on ties, which is the one nearest Hush.
            if (openNeighbours < minOpen) {
                minOpen = openNeighbours;
                best = candidate.m_7949_();
            }
        }

        return best;
    }
}
