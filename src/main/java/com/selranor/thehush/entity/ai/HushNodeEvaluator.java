package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Walk node evaluator that blocks open or walkable nodes lacking enough
 * head clearance for The Hush.
 */
public class HushNodeEvaluator extends WalkNodeEvaluator {

    /**
     * Reused for every check to avoid allocation. The instance is therefore not shared between
     * evaluators.
     */
    private final BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos();

    @Override
    public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        BlockPathTypes base = super.m_8086_(level, x, y, z);
        // Only OPEN and WALKABLE nodes are tested. Every other type passes through unchanged.
        if (base == BlockPathTypes.OPEN || base == BlockPathTypes.WALKABLE) {
            // Require two blocks of clearance above, or one while squeezing.
            boolean squeezing = this.f_77313_ instanceof HushEntity h && h.isSqueezing();
            int clearNeeded = squeezing ? 1 : 2;
            for (int dy = 1; dy <= clearNeeded; ++dy) {
                checkPos.m_122178_(x, y + dy, z);
                BlockState above = level.m_8055_(checkPos);
                // Air or a block with an empty collision shape counts as clear. Any solid block in
                // range blocks the node.
                if (!above.m_60795_() && !above.m_60812_(level, checkPos).m_83281_()) {
                    return BlockPathTypes.BLOCKED;
                }
            }
        }
        return base;
    }
}
