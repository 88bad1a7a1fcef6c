/*
 * Places an illusion block in the area a player visits most, then sends the hush on a reposition
 * run. It fires only when the player's routine score is at least 60, illusions are enabled,
 * attention is between 30 and 80, the hush is free and not hunting, and the player is not looking
 * at it. m_8045_ always returns false, so all the work happens once in m_8056_. The empty flag set
 * keeps it from competing with movement or look goals.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.block.IllusionBlock;
import com.selranor.thehush.block.IllusionVariant;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class HushCorruptFamiliarPathGoal extends HushBaseGoal {

    public HushCorruptFamiliarPathGoal(HushEntity hush) {
        super(hush, EnumSet.noneOf(Goal.Flag.class));
        this.cooldown = 400;
    }

    @Override
    public boolean m_8036_() {
        if (tickCooldown()) return false;
        Player player = getValidTarget();
        if (player == null || hush.isIllusion()) return false;
        
        int routineScore = HushMemory.getRoutineScore(player);
        if (routineScore < 60) return false;
        if (!HushConfig.canPlaceIllusions()) return false;
        if (!attentionInRange(30, 80)) return false;
        if (!isAvailable() || isHuntingOrEnraged()) return false;
        if (hush.isPlayerLookingAtMe(player)) return false;
        
        this.target = player;
        return true;
    }

    @Override
    public boolean m_8045_() { return false; }

    @Override
    public void m_8056_() {
        if (target == null) return;
        BlockPos lurePos = findLurePlacementSpot(target);
        if (lurePos != null) {
            Level level = hush.m_9236_();
            // The chosen spot sets the variant: a y below 0 picks the deepslate pair, and a coin
            // flip on the level random picks iron or diamond.
            boolean isDeepslate = lurePos.m_123342_() < 0;
            boolean isIron = level.f_46441_.m_188501_() < 0.5f; 
            IllusionVariant variant = isDeepslate ? (isIron ? IllusionVariant.DEEPSLATE_IRON : IllusionVariant.DEEPSLATE_DIAMOND) : (isIron ? IllusionVariant.STONE_IRON : IllusionVariant.STONE_DIAMOND);
            
            // Flag 3 updates neighbours and sends the change to clients. The block is placed only
            // on a server level, but the reposition run and cooldown below apply either way.
            if (level instanceof ServerLevel serverLevel) HushWorldSafety.setBlockIfSafe(serverLevel, lurePos, ((Block) ModBlocks.ILLUSION_BLOCK.get()).m_49966_().m_61124_(IllusionBlock.VARIANT, variant), 3);
            hush.startRepositionRun(target, true);
            // After a placement the goal rests 3000 ticks, while a failed search retries after
            // only 200.
            cooldown = 3000;
        } else {
            cooldown = 200;
        }
    }

    private BlockPos findLurePlacementSpot(Player player) {
        int mostVisits = HushMemory.getMostVisitedCellVisits(player);
        // At least 10 visits to the busiest cell are needed, so a lure is placed only where the
        // player keeps coming back.
        if (mostVisits < 10) return null;
        long highestVisitedCellLong = HushMemory.getHighestVisitedCell(player);
        if (highestVisitedCellLong == 0L) return null;
        
        BlockPos cellPos = BlockPos.m_122022_(highestVisitedCellLong);
        // Cells are 8 by 4 by 8 blocks, so cell (2, -3, 5) gives a base corner of (16, -12, 40).
        int cellX = cellPos.m_123341_() * 8;
        int cellY = cellPos.m_123342_() * 4;
        int cellZ = cellPos.m_123343_() * 8;

        // First search inside the cell, then in a wider area around it.
        for (int i = 0; i < 24; i++) {
            // Tries inside the cell draw offsets of 0 to 7, 0 to 3 and 0 to 7 from the base
            // corner.
            int x = cellX + hush.m_9236_().f_46441_.m_188503_(8);
            int y = cellY + hush.m_9236_().f_46441_.m_188503_(4);
            int z = cellZ + hush.m_9236_().f_46441_.m_188503_(8);
            BlockPos candidate = new BlockPos(x, y, z);
            // A candidate must pass the config check, be one of the two listed block types, and
            // have at least one of its four side neighbours pass m_46859_.
            if (HushConfig.canPlaceIllusionAt(hush.m_9236_(), candidate) && (hush.m_9236_().m_8055_(candidate).m_60713_(Blocks.f_50069_) || hush.m_9236_().m_8055_(candidate).m_60713_(Blocks.f_152550_)) && (hush.m_9236_().m_46859_(candidate.m_122012_()) || hush.m_9236_().m_46859_(candidate.m_122019_()) || hush.m_9236_().m_46859_(candidate.m_122029_()) || hush.m_9236_().m_46859_(candidate.m_122024_()))) return candidate;
        }
        for (int i = 0; i < 24; i++) {
            // The wider pass spans x and z from the base minus 4 to plus 11, and y from minus 2 to
            // plus 5. After 48 failed draws in all, the method returns null.
            int x = cellX + hush.m_9236_().f_46441_.m_188503_(16) - 4;
            int y = cellY + hush.m_9236_().f_46441_.m_188503_(8) - 2;
            int z = cellZ + hush.m_9236_().f_46441_.m_188503_(16) - 4;
            BlockPos candidate = new BlockPos(x, y, z);
            if (HushConfig.canPlaceIllusionAt(hush.m_9236_(), candidate) && (hush.m_9236_().m_8055_(candidate).m_60713_(Blocks.f_50069_) || hush.m_9236_().m_8055_(candidate).m_60713_(Blocks.f_152550_)) && (hush.m_9236_().m_46859_(candidate.m_122012_()) || hush.m_9236_().m_46859_(candidate.m_122019_()) || hush.m_9236_().m_46859_(candidate.m_122029_()) || hush.m_9236_().m_46859_(candidate.m_122024_()))) return candidate;
        }
        return null;
    }
}
