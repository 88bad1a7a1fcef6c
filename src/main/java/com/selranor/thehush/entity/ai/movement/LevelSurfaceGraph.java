/*
 * Answers the surface search's block questions against a live level: whether cells are loaded,
 * solid or standable, whether they are wall or ceiling anchors, and where the hush can hang. Every
 * query reuses two mutable positions held by the instance, so a position passed on to
 * HushGoalUtils is overwritten by the next query.
 */
package com.selranor.thehush.entity.ai.movement;

import com.selranor.thehush.entity.ai.HushGoalUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelSurfaceGraph implements HushSurfaceGraph {

    private final Level level;
    private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos scratch2 = new BlockPos.MutableBlockPos();

    public LevelSurfaceGraph(Level level) {
        this.level = level;
    }

    @Override
    public boolean isLoaded(int x, int y, int z) {
        scratch.m_122178_(x, y, z);
        return level.m_46749_(scratch);
    }

    @Override
    public boolean isSolid(int x, int y, int z) {
        // Cells that fail the loaded check count as not solid.
        scratch.m_122178_(x, y, z);
        return level.m_46749_(scratch)
                && HushGoalUtils.hasCollisionAt(level, scratch);
    }

    @Override
    public boolean isStandable(int x, int y, int z) {
        // Both the cell and the one below must pass the same loaded check isLoaded uses before
        // HushGoalUtils decides.
        scratch.m_122178_(x, y, z);
        if (!level.m_46749_(scratch)) {
            return false;
        }
        scratch2.m_122178_(x, y - 1, z);
        if (!level.m_46749_(scratch2)) {
            return false;
        }
        return HushGoalUtils.isStandable(level, scratch, scratch2);
    }

    @Override
    public boolean isCeilingAnchor(int x, int y, int z) {
        // Unlike the other queries, no loaded check is made before HushGoalUtils is asked.
        scratch.m_122178_(x, y, z);
        return HushGoalUtils.isValidCeilingBlock(level, scratch);
    }

    @Override
    public boolean isWallAnchor(int x, int y, int z, Direction faceTowardBody) {
        scratch.m_122178_(x, y, z);
        if (!level.m_46749_(scratch)) {
            return false;
        }
        BlockState state = level.m_8055_(scratch);
        // Needs a collidable block whose face toward the body is sturdy.
        return !state.m_60812_(level, scratch).m_83281_()
                && state.m_60783_(level, scratch, faceTowardBody);
    }

    @Override
    public boolean isCeilingHangable(int x, int hangY, int z) {
        // For hangY 70 this needs a valid ceiling block at 71 and loaded cells at 70 and 69 that
        // fail the collidable test isWallAnchor requires.
        scratch.m_122178_(x, hangY + 1, z);
        if (!HushGoalUtils.isValidCeilingBlock(level, scratch)) {
            return false;
        }
        scratch.m_122178_(x, hangY, z);
        if (!level.m_46749_(scratch)
                || !level.m_8055_(scratch).m_60812_(level, scratch).m_83281_()) {
            return false;
        }
        // The same scratch position is moved to the second cell below the anchor.
        scratch.m_142448_(hangY - 1);
        return level.m_46749_(scratch)
                && level.m_8055_(scratch).m_60812_(level, scratch).m_83281_();
    }
}
