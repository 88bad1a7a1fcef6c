package com.selranor.thehush.entity.ai.movement;

import net.minecraft.core.Direction;

/**
 * Block queries used by HushSurfaceAStar. Only edge targets are checked with isLoaded first, so
 * the other predicates are also called on cells that were never checked with isLoaded.
 */
public interface HushSurfaceGraph {

    boolean isLoaded(int x, int y, int z);

    boolean isSolid(int x, int y, int z);

    boolean isStandable(int x, int y, int z);

    boolean isCeilingAnchor(int x, int y, int z);

    // The facing is unused by the default predicate.
    default boolean isWallAnchor(int x, int y, int z, Direction faceTowardBody) {
        return isSolid(x, y, z);
    }

    // Requires an anchor above hangY and air at hangY and hangY-1.
    default boolean isCeilingHangable(int x, int hangY, int z) {
        return isCeilingAnchor(x, hangY + 1, z)
                && !isSolid(x, hangY, z)
                && !isSolid(x, hangY - 1, z);
    }
}
