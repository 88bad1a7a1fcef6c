package com.selranor.thehush.entity.ai.movement;

import com.selranor.thehush.entity.ai.HushGoalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Encapsulates wall-surface graph traversal:
 *
 * <ul>
 *   <li>{@link #isValidWallNode(BlockPos, Direction)} — the two wall cells on
 *       the {@code facing} side must have collision and the cell and the one
 *       above it must be free.</li>
 *   <li>{@link #isWallClimbable(BlockPos, Direction, int)} — returns
 *       {@code true} when every wall cell up to the given height has
 *       collision.</li>
 *   <li>{@link #scanWallHeight(BlockPos, Direction)} — count solid wall cells
 *       upward, capped by {@link #MAX_WALL_SEARCH_HEIGHT}.</li>
 *   <li>{@link #findWallPath(BlockPos, Direction, BlockPos, Direction)} —
 *       A* on 6-way neighbors, max {@link #MAX_SEARCH_NODES} nodes. Vertical
 *       moves cost 1.4; horizontal moves cost 1.0.</li>
 * </ul>
 *
 * Packed keys use {@code long p * 6L + facing.ordinal()} to distinguish a
 * {@code (position, facing)} tuple — the same cell can be visited against
 * different walls.
 */
public final class HushWallPathfinder {
    public static final int MAX_WALL_SEARCH_DISTANCE = 30;
    /** Height cap for {@link #scanWallHeight}. */
    public static final int MAX_WALL_SEARCH_HEIGHT = 24;
    /** Node cap for A* traversal. */
    public static final int MAX_SEARCH_NODES = 1024;

    private final Level level;
    private final BlockPos.MutableBlockPos wallScratch = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos clearScratch = new BlockPos.MutableBlockPos();

    public HushWallPathfinder(Level level, Entity entity) {
        // The entity argument is not stored; only the level is kept.
        this.level = level;
    }

    // ==================== Node validity ====================

    /**
     * A wall node is valid when the wall cells at {@code pos} and
     * {@code pos.up()} offset in the facing direction have collision AND
     * {@code pos} and {@code pos.up()} themselves are collision-free.
     */
    public boolean isValidWallNode(BlockPos pos, Direction facing) {
        int px = pos.m_123341_();
        int py = pos.m_123342_();
        int pz = pos.m_123343_();
        int wallX = px + facing.m_122429_();
        int wallZ = pz + facing.m_122431_();
        wallScratch.m_122178_(wallX, py, wallZ);
        boolean baseSolid = HushGoalUtils.hasCollisionAt(level, wallScratch);
        wallScratch.m_122178_(wallX, py + 1, wallZ);
        boolean aboveSolid = HushGoalUtils.hasCollisionAt(level, wallScratch);
        if (baseSolid && aboveSolid) {
            return hasClearance(px, py, pz, facing);
        }
        return false;
    }

    /** Verify the cell and the one above it are free. */
    private boolean hasClearance(int px, int py, int pz, Direction facing) {
        // Checks y and y+1, so a node needs two free cells stacked.
        for (int dy = 0; dy <= 1; dy++) {
            clearScratch.m_122178_(px, py + dy, pz);
            if (HushGoalUtils.hasCollisionAt(level, clearScratch)) return false;
        }
        return true;
    }

    /**
     * Search the 4 horizontal neighbors of {@code pos} for a wall face:
     * the neighbor cell AND its {@code +1 Y} variant must both have collision.
     * Returns the first qualifying facing, or {@code null}.
     */
    @Nullable
    private Direction findWallFacing(BlockPos pos) {
        // The first match in horizontal order wins, so a cell in a corner between two walls always
        // takes the earlier direction.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos wall = pos.m_121945_(dir);
            if (HushGoalUtils.hasCollisionAt(level, wall)) {
                if (HushGoalUtils.hasCollisionAt(level, wall.m_7494_())) {
                    return dir;
                }
            }
        }
        return null;
    }

    // ==================== Climbability ====================

    /**
     * Returns {@code true} when every wall cell at
     * {@code (pos, facing, 0..minHeight-1)} has collision; stops at the first
     * failure.
     */
    public boolean isWallClimbable(BlockPos pos, Direction facing, int minHeight) {
        int px = pos.m_123341_();
        int py = pos.m_123342_();
        int pz = pos.m_123343_();
        int wallX = px + facing.m_122429_();
        int wallZ = pz + facing.m_122431_();
        // A minHeight of 0 or less returns true with nothing checked.
        for (int dy = 0; dy < minHeight; dy++) {
            wallScratch.m_122178_(wallX, py + dy, wallZ);
            if (!HushGoalUtils.hasCollisionAt(level, wallScratch)) return false;
        }
        return true;
    }

    /**
     * Scan upward until a cell fails collision, capped by
     * {@link #MAX_WALL_SEARCH_HEIGHT}. Returns the height of the wall.
     */
    public int scanWallHeight(BlockPos pos, Direction facing) {
        int px = pos.m_123341_();
        int py = pos.m_123342_();
        int pz = pos.m_123343_();
        int wallX = px + facing.m_122429_();
        int wallZ = pz + facing.m_122431_();
        int height = 0;
        // Counts from pos's own Y, so a missing wall block at that Y gives 0. The result is at
        // most 24.
        for (; height < MAX_WALL_SEARCH_HEIGHT; height++) {
            wallScratch.m_122178_(wallX, py + height, wallZ);
            if (!HushGoalUtils.hasCollisionAt(level, wallScratch)) break;
        }
        return height;
    }

    // ==================== Pathfinding ====================

    /** Positions and facings of the nodes seen during the current search, by key. */
    private final Map<Long, BlockPos> nodePosMap = new HashMap<>();
    private final Map<Long, Direction> nodeFacingMap = new HashMap<>();

    /**
     * A* search from {@code (startPos, startFacing)} to
     * {@code (targetPos, targetFacing)}:
     * <ul>
     *   <li>6-way neighbors (4 horizontal + up + down)</li>
     *   <li>Horizontal cost 1.0; vertical cost 1.4</li>
     *   <li>Vertical moves keep the current facing when no wall is found
     *       beside the next cell</li>
     *   <li>Up to {@link #MAX_SEARCH_NODES} expansions</li>
     * </ul>
     *
     * @return a list ending at {@code (targetPos, targetFacing)} or {@code null}
     *         when no path found.
     */
    @Nullable
    public List<HushSurfacePath.SurfaceNode> findWallPath(
            BlockPos startPos, Direction startFacing,
            BlockPos targetPos, @Nullable Direction targetFacing) {
        // A null target facing defaults to the start facing. The target is reached only on an
        // exact facing match.
        if (targetFacing == null) targetFacing = startFacing;

        // The maps are instance state cleared per search, so one instance must not run two
        // searches at once.
        nodePosMap.clear();
        nodeFacingMap.clear();

        long startKey = packWallKey(startPos, startFacing);
        nodePosMap.put(startKey, startPos.m_7949_());
        nodeFacingMap.put(startKey, startFacing);

        long targetKey = packWallKey(targetPos, targetFacing);
        // The target is registered up front so its position and facing can be read back when it is
        // reached.
        nodePosMap.put(targetKey, targetPos.m_7949_());
        nodeFacingMap.put(targetKey, targetFacing);

        Map<Long, Long> cameFrom = new HashMap<>();
        Map<Long, Double> gScore = new HashMap<>();
        Set<Long> closedSet = new HashSet<>();
        PriorityQueue<WallAStarNode> openSet = new PriorityQueue<>();

        gScore.put(startKey, 0.0);
        openSet.add(new WallAStarNode(startKey, heuristic(startPos, targetPos)));

        int explored = 0;

        while (!openSet.isEmpty() && explored < MAX_SEARCH_NODES) {
            WallAStarNode current = openSet.poll();
            explored++;

            if (closedSet.contains(current.key)) continue;
            closedSet.add(current.key);

            // Only an exact (position, facing) match ends the search; the same cell against
            // another wall does not.
            if (current.key == targetKey) {
                return reconstructPath(cameFrom, startKey, targetKey);
            }

            // Positions and facings are never decoded from the key. They are read from the maps
            // filled when the key was made.
            BlockPos currentPos = unpackWallPos(current.key);
            Direction currentFacing = unpackWallFacing(current.key);
            double currentG = gScore.getOrDefault(current.key, Double.MAX_VALUE);

            for (Direction dir : Direction.values()) {
                BlockPos nextPos = currentPos.m_121945_(dir);
                // Unloaded neighbors are skipped.
                if (!level.m_46749_(nextPos)) continue;

                boolean isVertical = dir.m_122434_() == Direction.Axis.Y;
                Direction nextFacing;

                if (isVertical) {
                    // Vertical moves keep the current facing when no wall is
                    // found beside the next cell.
                    nextFacing = findWallFacing(nextPos);
                    if (nextFacing == null) nextFacing = currentFacing;
                } else {
                    // A horizontal move needs a wall beside the next cell. A vertical move may
                    // keep the current facing instead.
                    nextFacing = findWallFacing(nextPos);
                    if (nextFacing == null) continue;
                }

                if (nextPos.equals(targetPos) && isValidWallNode(nextPos, targetFacing)) {
                    nextFacing = targetFacing;
                }

                // A kept facing still has to pass this check, so it needs a two-high wall on that
                // side.
                if (!isValidWallNode(nextPos, nextFacing)) continue;

                long nextKey = packWallKey(nextPos, nextFacing);
                // The maps are filled before the cost test, so they may also hold keys that were
                // never queued.
                nodePosMap.put(nextKey, nextPos.m_7949_());
                nodeFacingMap.put(nextKey, nextFacing);

                // The heuristic is 3D straight-line distance, which never exceeds steps costing
                // 1.0 or 1.4, so it does not overestimate.
                double cost = isVertical ? 1.4 : 1.0;
                double tentativeG = currentG + cost;
                if (tentativeG < gScore.getOrDefault(nextKey, Double.MAX_VALUE)) {
                    cameFrom.put(nextKey, current.key);
                    gScore.put(nextKey, tentativeG);
                    openSet.add(new WallAStarNode(nextKey, tentativeG + heuristic(nextPos, targetPos)));
                }
            }
        }

        return null;
    }

    // ==================== Internals ====================

    private double heuristic(BlockPos a, BlockPos b) {
        int dx = a.m_123341_() - b.m_123341_();
        int dy = a.m_123342_() - b.m_123342_();
        int dz = a.m_123343_() - b.m_123343_();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static long packWallKey(BlockPos pos, Direction facing) {
        long p = BlockPos.m_121882_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        // Adding the facing ordinal (0..5) after multiplying by 6 gives each facing of one cell
        // its own key.
        return p * 6L + facing.ordinal();
    }

    private BlockPos unpackWallPos(long key) {
        return nodePosMap.get(key);
    }

    private Direction unpackWallFacing(long key) {
        return nodeFacingMap.get(key);
    }

    private List<HushSurfacePath.SurfaceNode> reconstructPath(
            Map<Long, Long> cameFrom, long startKey, long targetKey) {
        List<HushSurfacePath.SurfaceNode> path = new ArrayList<>();
        long current = targetKey;
        while (current != startKey) {
            BlockPos pos = unpackWallPos(current);
            Direction facing = unpackWallFacing(current);
            if (pos != null && facing != null) {
                path.add(HushSurfacePath.wallNode(
                    pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), facing));
            }
            Long prev = cameFrom.get(current);
            // A broken chain yields null rather than a partial path.
            if (prev == null) return null;
            current = prev;
        }
        // Include the start node.
        BlockPos startPos = unpackWallPos(startKey);
        Direction startFacing = unpackWallFacing(startKey);
        if (startPos != null && startFacing != null) {
            path.add(HushSurfacePath.wallNode(
                startPos.m_123341_(), startPos.m_123342_(), startPos.m_123343_(), startFacing));
        }
        Collections.reverse(path);
        return path;
    }

    private static class WallAStarNode implements Comparable<WallAStarNode> {
        final long key;
        final double fScore;

        WallAStarNode(long key, double fScore) {
            this.key = key;
            this.fScore = fScore;
        }

        @Override
        public int compareTo(WallAStarNode o) {
            return Double.compare(this.fScore, o.fScore);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WallAStarNode other)) return false;
            return this.key == other.key;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(key);
        }
    }
}
