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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Encapsulates ceiling graph traversal primitives:
 *
 * <ul>
 *   <li>{@link #isValidCeilingNode(int, int, int)} — a loaded ceiling cell with
 *       the 3 blocks below it free of collision.</li>
 *   <li>{@link #findCeilingEdge(BlockPos, Direction)} — find the last valid cell
 *       in a given direction (the drop point).</li>
 *   <li>{@link #scoreCeilingEdge(BlockPos, BlockPos, Player)} — heuristic scoring
 *       for choosing the best drop edge near a player (distance, player facing,
 *       darkness, landing standability).</li>
 *   <li>{@link #findCeilingPath(BlockPos, int, BlockPos, int)} — A* over ceiling
 *       cells with 4 cardinal + 4 diagonal neighbors, max 1024 nodes.</li>
 * </ul>
 *
 * Held as an instance; mutable scratch positions are instance-local.
 */
public final class HushCeilingPathfinder {
    /** Search node cap. */
    public static final int MAX_SEARCH_NODES = 1024;
    /** Edge-detection reach in blocks. */
    public static final int MAX_CEILING_SEARCH_RADIUS = 32;
    /** Number of blocks below a ceiling cell that must be collision-free. */
    public static final int CEILING_CLEARANCE_BELOW = 3;

    /** Diagonal step cost. */
    private static final double DIAGONAL_COST = 1.414;

    private final Level level;

    // Scratch positions — never allocate in hot paths.
    private final BlockPos.MutableBlockPos ceilScratch = new BlockPos.MutableBlockPos();
    /**
     * The scratch positions are reused across calls, so one instance must not serve two calls at
     * once. ceilScratch is shared by findCeilingY, isValidCeilingNode and findCeilingEdge.
     */
    private final BlockPos.MutableBlockPos belowScratch = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos standScratch = new BlockPos.MutableBlockPos();

    /**
     * The entity argument is not stored; only the level is kept.
     */
    public HushCeilingPathfinder(Level level, Entity entity) {
        this.level = level;
    }

    // ==================== Node validity ====================

    /**
     * A ceiling node is valid when the block at {@code (x, y, z)} is loaded and
     * is a valid ceiling block AND the {@link #CEILING_CLEARANCE_BELOW} cells
     * directly below it are free of collision.
     */
    public boolean isValidCeilingNode(int x, int y, int z) {
        // Unloaded cells are rejected before any block lookup.
        if (!level.m_46749_(ceilScratch.m_122178_(x, y, z))) return false;
        if (!HushGoalUtils.isValidCeilingBlock(level, ceilScratch)) return false;
        // Checks y-1, y-2 and y-3. Any collision among them rejects the cell.
        for (int dy = 1; dy <= CEILING_CLEARANCE_BELOW; dy++) {
            belowScratch.m_122178_(x, y - dy, z);
            if (HushGoalUtils.hasCollisionAt(level, belowScratch)) return false;
        }
        return true;
    }

    /**
     * Scan from 2 below to 4 above a preferred height at {@code (x, z)} for a
     * valid ceiling block.
     *
     * @return the absolute Y of the ceiling, or {@code -1} if none in range.
     */
    public int findCeilingY(int x, int z, int preferredY) {
        // The lowest valid block wins. For preferredY 64 this checks 62 through 68 in that order.
        // There is no loaded or clearance check here; callers pair it with isValidCeilingNode.
        for (int dy = -2; dy <= 4; dy++) {
            ceilScratch.m_122178_(x, preferredY + dy, z);
            if (HushGoalUtils.isValidCeilingBlock(level, ceilScratch)) {
                return preferredY + dy;
            }
        }
        return -1;
    }

    // ==================== Edge detection ====================

    /**
     * Step outward from {@code ceilingPos} along {@code direction} until the
     * last valid ceiling cell is reached and return it, or {@code null} when
     * the ceiling continues past {@link #MAX_CEILING_SEARCH_RADIUS}.
     */
    @Nullable
    public BlockPos findCeilingEdge(BlockPos ceilingPos, Direction direction) {
        int cx = ceilingPos.m_123341_();
        int cy = ceilingPos.m_123342_();
        int cz = ceilingPos.m_123343_();
        // The start cell itself is not checked. If the first step already fails, the start
        // position is returned as the edge. Going east from x=10 with x=14 first invalid returns
        // x=13.
        for (int i = 1; i <= MAX_CEILING_SEARCH_RADIUS; i++) {
            ceilScratch.m_122178_(
                cx + direction.m_122429_() * i,
                cy,
                cz + direction.m_122431_() * i);
            if (!HushGoalUtils.isValidCeilingBlock(level, ceilScratch)) {
                return new BlockPos(
                    cx + direction.m_122429_() * (i - 1),
                    cy,
                    cz + direction.m_122431_() * (i - 1));
            }
        }
        // The ceiling is still valid 32 cells out, so no edge lies within reach.
        return null;
    }

    // ==================== Edge scoring ====================

    /**
     * Score an edge cell for the drop decision. Components:
     * <ul>
     *   <li>+0.5*dist (capped at 20): further is better</li>
     *   <li>+15: player looking away from edge</li>
     *   <li>+10: landing light ≤ 3</li>
     *   <li>+8:  landing is standable</li>
     * </ul>
     * A distance to the player of {@code ~0} returns 0 early.
     *
     * @param ceilingNode the edge cell on the ceiling
     * @param floorTarget the (candidate or actual) landing position — used for
     *                    the standability check. If {@code null}, falls back to
     *                    {@code ceilingNode - 2 on Y}.
     * @param player the anchor player (or {@code null} to hard-return 0).
     * @return aggregate score.
     */
    public double scoreCeilingEdge(BlockPos ceilingNode, BlockPos floorTarget, Player player) {
        // The highest possible score is 10 + 15 + 10 + 8 = 43.
        if (player == null) return 0.0;
        double score = 0.0;

        double dx = ceilingNode.m_123341_() - player.m_20185_();
        double dy = ceilingNode.m_123342_() - player.m_20186_();
        double dz = ceilingNode.m_123343_() - player.m_20189_();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // At zero distance there is no direction for the facing test, so the cell scores 0.
        if (dist < 0.001) return 0.0;
        // The distance term tops out at 10 points, reached at 20 blocks times 0.5.
        score += Math.min(dist, 20.0) * 0.5;

        Vec3 playerLook = player.m_20154_();
        // Dot product of the look vector with the unit vector from the player to the edge. Only
        // its sign is used, so the look vector's length does not matter.
        double dot = playerLook.f_82479_ * (dx / dist)
            + playerLook.f_82480_ * (dy / dist)
            + playerLook.f_82481_ * (dz / dist);
        // A negative dot means the edge lies more than 90 degrees off the look direction.
        if (dot < 0) {
            score += 15.0;
        }

        // The light test always uses the cell two below the edge, even when floorTarget is given.
        // Only the standability test uses floorTarget.
        BlockPos landingPos = ceilingNode.m_6625_(2);
        // Light is read only when both checks pass; otherwise the darkness bonus is skipped.
        if (landingPos.m_123342_() > level.m_141937_() && level.m_46749_(landingPos)) {
            int light = level.m_46803_(landingPos);
            if (light <= 3) score += 10.0;
        }
        if (HushGoalUtils.isStandable(level, floorTarget != null ? floorTarget : landingPos,
                standScratch)) {
            score += 8.0;
        }

        return score;
    }

    // ==================== Drop point search ====================

    /**
     * Check four cardinals, score each edge, return the highest-scoring edge
     * node.
     */
    @Nullable
    public BlockPos findBestCeilingEdge(BlockPos currentCeilingPos, Player player) {
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // A direction whose ceiling runs past the search radius is skipped. The result is null if
        // all four are skipped.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos edge = findCeilingEdge(currentCeilingPos, dir);
            if (edge == null) continue;
            // Starts one step past the edge, off the ceiling, then drops up to 4 cells to the
            // first standable cell. If none is standable, the unshifted cell is scored.
            BlockPos dropPos = edge.m_121945_(dir);
            for (int dy = 0; dy <= 4; dy++) {
                BlockPos candidate = dropPos.m_6625_(dy);
                if (HushGoalUtils.isStandable(level, candidate, standScratch)) {
                    dropPos = candidate;
                    break;
                }
            }
            double score = scoreCeilingEdge(edge, dropPos, player);
            // Strict comparison, so on ties the earlier direction in horizontal order wins.
            if (score > bestScore) {
                bestScore = score;
                best = edge;
            }
        }
        return best;
    }

    // ==================== Pathfinding ====================

    /**
     * A* search from {@code startPos} at ceiling height {@code startCeilingY} to
     * {@code targetPos} at {@code targetCeilingY}:
     * <ul>
     *   <li>4 cardinal neighbors at cost 1.0</li>
     *   <li>4 diagonal neighbors at cost {@link #DIAGONAL_COST}; both
     *       orthogonal components must be valid (no corner-cutting)</li>
     *   <li>Up to {@link #MAX_SEARCH_NODES} nodes expanded</li>
     *   <li>Early termination when the current node is within 4 Y of the
     *       target ceiling at the same X,Z</li>
     * </ul>
     *
     * @return a list starting at {@code startPos} and ending at the reached
     *         target node; or {@code null} when no path was found within the
     *         node cap.
     */
    @Nullable
    public List<HushSurfacePath.SurfaceNode> findCeilingPath(
            BlockPos startPos, int startCeilingY, BlockPos targetPos, int targetCeilingY) {
        // The target key uses targetCeilingY, not targetPos's own Y.
        long startKey = BlockPos.m_121882_(startPos.m_123341_(), startCeilingY, startPos.m_123343_());
        long targetKey = BlockPos.m_121882_(targetPos.m_123341_(), targetCeilingY, targetPos.m_123343_());

        Map<Long, Long> cameFrom = new HashMap<>();
        Map<Long, Double> gScore = new HashMap<>();
        Set<Long> closedSet = new HashSet<>();
        PriorityQueue<CeilingAStarNode> openSet = new PriorityQueue<>();

        gScore.put(startKey, 0.0);
        // The start cell is not checked with isValidCeilingNode.
        openSet.add(new CeilingAStarNode(startKey, heuristic(startPos, targetPos)));

        int targetX = targetPos.m_123341_();
        int targetZ = targetPos.m_123343_();
        int explored = 0;

        // The cap counts polls, including stale duplicates skipped below, so fewer than 1024
        // distinct cells may be expanded.
        while (!openSet.isEmpty() && explored < MAX_SEARCH_NODES) {
            CeilingAStarNode current = openSet.poll();
            explored++;

            // A key can be queued several times with different f values. Only its first poll, the
            // cheapest, is expanded.
            if (closedSet.contains(current.key)) continue;
            closedSet.add(current.key);

            BlockPos cur = unpackPos(current.key);
            if (cur == null) continue;
            int cx = cur.m_123341_();
            int cz = cur.m_123343_();
            int cy = cur.m_123342_();

            // Any ceiling within 4 Y at the target column is accepted, because findCeilingY may
            // settle on a height other than targetCeilingY.
            if ((cx == targetX && cz == targetZ && Math.abs(cy - targetCeilingY) <= 4)
                    || current.key == targetKey) {
                return reconstructPath(cameFrom, startKey, current.key, targetX, targetZ, targetCeilingY);
            }

            // Every expanded key has a gScore entry, so the default is not reached in practice.
            double currentG = gScore.getOrDefault(current.key, Double.MAX_VALUE);

            for (Direction dir : Direction.Plane.HORIZONTAL) {
                int nx = cx + dir.m_122429_();
                int nz = cz + dir.m_122431_();
                // The neighbor height is searched relative to the current Y, so one move can rise
                // up to 4 or drop up to 2.
                int ny = findCeilingY(nx, nz, cy);
                if (ny < cy - 2 || ny > cy + 4 || !isValidCeilingNode(nx, ny, nz)) continue;

                long nextKey = BlockPos.m_121882_(nx, ny, nz);
                double tentativeG = currentG + 1.0;
                if (tentativeG < gScore.getOrDefault(nextKey, Double.MAX_VALUE)) {
                    cameFrom.put(nextKey, current.key);
                    gScore.put(nextKey, tentativeG);
                    // Uses horizontal straight-line distance, which never exceeds a path of 1.0
                    // and 1.414 steps, so it does not overestimate.
                    double h = heuristic(BlockPos.m_274561_(nx, ny, nz), targetPos);
                    openSet.add(new CeilingAStarNode(nextKey, tentativeG + h));
                }
            }

            // Diagonals also re-find their height. The corner checks below use that same ny.
            int[][] diagonals = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
            for (int[] diag : diagonals) {
                int nx = cx + diag[0];
                int nz = cz + diag[1];
                int ny = findCeilingY(nx, nz, cy);
                if (ny < cy - 2 || ny > cy + 4 || !isValidCeilingNode(nx, ny, nz)) continue;
                // Reject when either orthogonal component is invalid (no
                // diagonal-with-missing-neighbor corner-cutting).
                if (!isValidCeilingNode(cx + diag[0], ny, cz)
                        || !isValidCeilingNode(cx, ny, cz + diag[1])) continue;

                long nextKey = BlockPos.m_121882_(nx, ny, nz);
                double tentativeG = currentG + DIAGONAL_COST;
                if (tentativeG < gScore.getOrDefault(nextKey, Double.MAX_VALUE)) {
                    cameFrom.put(nextKey, current.key);
                    gScore.put(nextKey, tentativeG);
                    double h = heuristic(BlockPos.m_274561_(nx, ny, nz), targetPos);
                    openSet.add(new CeilingAStarNode(nextKey, tentativeG + h));
                }
            }
        }

        return null;
    }

    // ==================== Internals ====================

    private double heuristic(BlockPos a, BlockPos b) {
        int dx = a.m_123341_() - b.m_123341_();
        int dz = a.m_123343_() - b.m_123343_();
        // Y is ignored. Height changes cost nothing extra in the step costs either.
        return Math.sqrt(dx * dx + dz * dz);
    }

    private BlockPos unpackPos(long key) {
        return BlockPos.m_122022_(key);
    }

    private List<HushSurfacePath.SurfaceNode> reconstructPath(
            Map<Long, Long> cameFrom, long startKey, long endKey,
            int targetX, int targetZ, int targetCeilingY) {
        List<HushSurfacePath.SurfaceNode> path = new ArrayList<>();
        long current = endKey;
        // Walks cameFrom back from the end. A broken chain yields null rather than a partial path.
        // If end equals start, the list holds only the start.
        while (current != startKey) {
            BlockPos cur = unpackPos(current);
            if (cur != null) {
                path.add(HushSurfacePath.ceilingNode(cur.m_123341_(), cur.m_123342_(), cur.m_123343_()));
            }
            Long prev = cameFrom.get(current);
            if (prev == null) return null;
            current = prev;
        }
        BlockPos start = unpackPos(startKey);
        if (start != null) {
            path.add(HushSurfacePath.ceilingNode(start.m_123341_(), start.m_123342_(), start.m_123343_()));
        }
        // The path was built end to start, so it is reversed to run from the start.
        Collections.reverse(path);
        return path;
    }

    /**
     * Queue order uses f only. equals and hashCode use the key alone, and the queue does not
     * deduplicate, so copies of one key with different f coexist.
     */
    private static class CeilingAStarNode implements Comparable<CeilingAStarNode> {
        final long key;
        final double fScore;

        CeilingAStarNode(long key, double fScore) {
            this.key = key;
            this.fScore = fScore;
        }

        @Override
        public int compareTo(CeilingAStarNode o) {
            return Double.compare(this.fScore, o.fScore);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CeilingAStarNode other)) return false;
            return this.key == other.key;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(key);
        }
    }
}
