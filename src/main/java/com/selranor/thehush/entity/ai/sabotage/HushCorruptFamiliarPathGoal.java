package com.selranor.thehush.entity.ai.sabotage;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.util.HushMemory;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Corrupt a place near the player's routine path to redirect their movement.
 * * Concepts:
 *   - Hush uses Route memory to find the cell where the player spends most time
 *     (the centre of their routine). It then places an illusion block in or
 *     around that cell, next to open air, so the player walking their normal
 *     route may have to detour.
 *   - The goal targets a single illusion placement.
 *
 * Gates:
 *   - routineScore >= 60 (player follows predictable paths)
 *   - attention within 30..80
 *   - nobody is looking at Hush
 *
 * Cooldown: 150s after a placement, 10s when no spot was found.
 */
public class HushCorruptFamiliarPathGoal extends HushBaseGoal {

    // Scratch positions for placement search (no allocations per tick).
    private final BlockPos.MutableBlockPos candidateScratch = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos neighborScratch = new BlockPos.MutableBlockPos();

    public HushCorruptFamiliarPathGoal(HushEntity hush) {
        // No movement or look flags.
        super(hush, EnumSet.noneOf(Goal.Flag.class));
        setCooldown(400); // 20s initial cooldown on spawn
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        if (tickCooldown()) return false;
        Player player = getValidTarget();
        if (player == null) return false;
        if (hush.isIllusion()) return false;      // illusions don't place illusions

        int routineScore = HushMemory.getRoutineScore(player);
        if (routineScore < 60) return false;
        if (!HushConfig.canPlaceIllusions()) return false;
        if (!attentionInRange(30, 80)) return false;
        if (!isAvailable()) return false;
        if (isHuntingOrEnraged()) return false;

        // Don't act while observed.
        if (hush.isPlayerLookingAtMe(player)) return false;
        if (hush.isAnyPlayerLooking(15.0, player)) return false;

        // The target set here is read back by m_8056_, which does the placement.
        setGoalTarget(player);
        return true;
    }

    @Override
    public boolean m_8045_() {
        return false; // single-action goal
    }

    @Override
    public void m_8056_() {
        if (hush.m_9236_() == null) return;
        Player tgt = getGoalTarget();
        if (tgt == null) return;

        // m_8045_ is always false, so this runs once per start, and whether a spot is found
        // decides the cooldown.
        BlockPos lurePos = findLurePlacementSpot(tgt);

        if (lurePos != null) {
            HushGoalUtils.placeIllusionBlock(hush.m_9236_(), lurePos);
            hush.startRepositionRunForced(tgt);

            // Long cooldown this sabotage is persistent, no need to spam.
            // 3000 ticks = ~2.5 minutes.
            setCooldown(3000);
        } else {
            // Couldn't find a spot; short cooldown to retry soon.
            setCooldown(200);
        }
    }

    /**
     * Find a position in or around the player's highest-presence cell that is
     * a valid illusion base next to open air.
     */
    private BlockPos findLurePlacementSpot(Player player) {
        int mostVisits = HushMemory.getMostVisitedCellVisits(player);
        if (mostVisits < 10) return null; // not enough data

        long highestVisitedCellLong = HushMemory.getHighestVisitedCell(player);
        // -1L marks that no cell is recorded.
        if (highestVisitedCellLong == -1L) return null;

        // Reconstruct the cell origin (8x4x8 block region).
        BlockPos cellPos = BlockPos.m_122022_(highestVisitedCellLong);
        // Cell coordinates are scaled to blocks. Cell (3, 16, -2) has origin (24, 64, -16) and
        // covers x 24..31, y 64..67, z -16..-9.
        int cellX = cellPos.m_123341_() * 8;
        int cellY = cellPos.m_123342_() * 4;
        int cellZ = cellPos.m_123343_() * 8;

        // Find a solid block inside that cell adjacent to open air.
        // Pick random candidate positions within the cell.
        for (int i = 0; i < 24; i++) {
            // Random samples can repeat, so at most 24 distinct positions are tried out of the 256
            // in the cell.
            int x = cellX + hush.m_9236_().f_46441_.m_188503_(8);
            int y = cellY + hush.m_9236_().f_46441_.m_188503_(4);
            int z = cellZ + hush.m_9236_().f_46441_.m_188503_(8);

            candidateScratch.m_122178_(x,y,z);
            // Must be a position where an illusion may be placed.
            if (!HushConfig.canPlaceIllusionAt(hush.m_9236_(), candidateScratch)) continue;
            // Must be a valid illusion base.
            if (!HushGoalUtils.isIllusionBase(hush.m_9236_(), candidateScratch)) continue;
            // Need at least one horizontal air neighbour at the same Y.
            boolean n = hush.m_9236_().m_46859_(neighborScratch.m_122178_(x,y,z - 1));
            boolean s = hush.m_9236_().m_46859_(neighborScratch.m_122178_(x,y,z + 1));
            boolean e = hush.m_9236_().m_46859_(neighborScratch.m_122178_(x + 1,y,z));
            boolean w = hush.m_9236_().m_46859_(neighborScratch.m_122178_(x - 1,y,z));
            if (!n && !s && !e && !w) continue; // not in a corridor wall

            // candidateScratch is reused, so the result is taken through m_7949_ rather than
            // returned as this reference.
            return candidateScratch.m_7949_();
        }

        // Fallback: search a wider area.
        for (int i = 0; i < 24; i++) {
            // Offsets -4..11 and -2..5 widen the search to 4 blocks past each horizontal side of
            // the cell and 2 above and below it.
            int x = cellX + hush.m_9236_().f_46441_.m_188503_(16) - 4;
            int y = cellY + hush.m_9236_().f_46441_.m_188503_(8) - 2;
            int z = cellZ + hush.m_9236_().f_46441_.m_188503_(16) - 4;

            candidateScratch.m_122178_(x,y,z);
            if (!HushConfig.canPlaceIllusionAt(hush.m_9236_(), candidateScratch)) continue;
            if (!HushGoalUtils.isIllusionBase(hush.m_9236_(), candidateScratch)) continue;
            boolean n = hush.m_9236_().m_46859_(neighborScratch.m_122178_(x,y,z - 1));
            boolean s = hush.m_9236_().m_46859_(neighborScratch.m_122178_(x,y,z + 1));
            boolean e = hush.m_9236_().m_46859_(neighborScratch.m_122178_(x + 1,y,z));
            boolean w = hush.m_9236_().m_46859_(neighborScratch.m_122178_(x - 1,y,z));
            if (!n && !s && !e && !w) continue;
            return candidateScratch.m_7949_();
        }

        // Both passes failing gives null, which m_8056_ turns into a 200-tick retry.
        return null;
    }
}
