/*
 * Runs a bounded A* search over (block, surface) nodes, so a crawling body can move across ground,
 * the four wall faces and ceilings. findPathToAny expands each node through expandGround,
 * expandWall or expandCeiling, depending on its surface. These query the HushSurfaceGraph for
 * solidity, standing, hanging and wall-anchor support, and any neighbour the graph reports as
 * unloaded is skipped. Nodes are stored as long keys packed relative to the start node, so every
 * map and set in one search shares that origin. The result runs from the start to the first goal
 * popped, or is null when no goal is reached within maxNodes expansions.
 */
package com.selranor.thehush.entity.ai.movement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.Direction;

public final class HushSurfaceAStar {
    /**
     * Costs steer the search: vertical wall climbing at 1.4 and height-changing ground steps at
     * 1.2 cost more than flat moves, and drops add 0.15 per block.
     */
    private static final double GROUND_STEP_COST = 1.0;
    private static final double GROUND_STEP_UPDOWN_COST = 1.2;
    private static final double WALL_VERTICAL_COST = 1.4;
    private static final double WALL_LATERAL_COST = 1.0;
    private static final double MOUNT_COST = 1.0;
    private static final double TOP_OUT_COST = 1.5;
    private static final double CEILING_STEP_COST = 1.0;
    private static final double CEILING_DIAGONAL_COST = 1.414;
    private static final double DROP_COST_PER_BLOCK = 0.15;
    private static final double GROUND_DROP_ENTRY_COST = 1.0;
    /**
     * Default expansion cap. MAX_SAFE_DROP bounds every downward scan for a landing, both when
     * walking off a ledge and when letting go of a ceiling.
     */
    public static final int DEFAULT_MAX_NODES = 2048;
    public static final int MAX_SAFE_DROP = 64;

    /**
     * Wall variants name the direction from the body toward its supporting wall, as checked by
     * hasWallInDirection; GROUND and CEILING have no wall facing, so wallFacing returns null for
     * them.
     */
    public enum Surface {
        GROUND,
        WALL_NORTH,
        WALL_SOUTH,
        WALL_EAST,
        WALL_WEST,
        CEILING;

        public Direction wallFacing() {
            return switch (this) {
                case WALL_NORTH -> Direction.NORTH;
                case WALL_SOUTH -> Direction.SOUTH;
                case WALL_EAST -> Direction.EAST;
                case WALL_WEST -> Direction.WEST;
                default -> null;
            };
        }

        /**
         * Inverse of wallFacing for the four horizontal directions; UP and DOWN throw.
         */
        static Surface wall(Direction facing) {
            return switch (facing) {
                case NORTH -> WALL_NORTH;
                case SOUTH -> WALL_SOUTH;
                case EAST -> WALL_EAST;
                case WEST -> WALL_WEST;
                default -> throw new IllegalArgumentException("Not a horizontal direction: " + facing);
            };
        }

        public boolean isWall() {
            return this == WALL_NORTH || this == WALL_SOUTH || this == WALL_EAST || this == WALL_WEST;
        }
    }

    /**
     * The same block on the ground and on a wall are distinct nodes because the surface is part of
     * the identity; facing() is null for GROUND and CEILING.
     */
    public record SNode(int x, int y, int z, Surface surface) {
        public Direction facing() {
            return surface.wallFacing();
        }
    }

    private final HushSurfaceGraph graph;

    public HushSurfaceAStar(HushSurfaceGraph graph) {
        this.graph = graph;
    }

    public List<SNode> findPath(SNode start, SNode goal, int maxNodes) {
        return findPathToAny(start, List.of(goal), maxNodes);
    }

    /**
     * A null start, null or empty goals, or a non-positive maxNodes returns null at once. Null
     * goals are skipped, and goals with the same packed key collapse to one. A goal counts only
     * when both its block and its surface match.
     */
    public List<SNode> findPathToAny(SNode start, Collection<SNode> goals, int maxNodes) {
        if (start == null || goals == null || goals.isEmpty() || maxNodes <= 0) {
            return null;
        }

        // Keys are offsets from the start, so every node a search reaches must lie within 32767
        // blocks of it on each axis, or packKey throws ArithmeticException.
        long originX = start.x();
        long originY = start.y();
        long originZ = start.z();
        long startKey = packKey(start, originX, originY, originZ);
        Map<Long, SNode> goalsByKey = new HashMap<>();
        for (SNode goal : goals) {
            if (goal == null) continue;
            goalsByKey.put(packKey(goal, originX, originY, originZ), goal);
        }
        if (goalsByKey.isEmpty()) return null;
        Collection<SNode> uniqueGoals = goalsByKey.values();

        Map<Long, Long> cameFrom = new HashMap<>();
        Map<Long, Double> gScore = new HashMap<>();
        Set<Long> closed = new HashSet<>();
        // Entries are never updated in place: a cheaper route pushes a duplicate entry, and the
        // stale one is skipped by the closed check when it is popped.
        PriorityQueue<QueueEntry> open = new PriorityQueue<>();

        gScore.put(startKey, 0.0);
        open.add(new QueueEntry(startKey, heuristic(start, uniqueGoals)));

        int explored = 0;
        // explored counts only nodes actually closed, so maxNodes limits expansions rather than
        // pushes; hitting the cap returns null even if a goal was pushed but not yet popped.
        while (!open.isEmpty() && explored < maxNodes) {
            QueueEntry current = open.poll();
            if (closed.contains(current.key)) {
                continue;
            }
            closed.add(current.key);
            explored++;

            if (goalsByKey.containsKey(current.key)) {
                return reconstruct(cameFrom, startKey, current.key, originX, originY, originZ);
            }

            SNode currentNode = unpackKey(current.key, originX, originY, originZ);
            double currentG = gScore.getOrDefault(current.key, Double.MAX_VALUE);
            for (Edge edge : neighbors(currentNode)) {
                // Only neighbours are checked for being loaded; the start node is used as given.
                if (!graph.isLoaded(edge.to.x(), edge.to.y(), edge.to.z())) {
                    continue;
                }

                long nextKey = packKey(edge.to, originX, originY, originZ);
                if (closed.contains(nextKey)) {
                    continue;
                }

                double tentativeG = currentG + edge.cost;
                if (tentativeG < gScore.getOrDefault(nextKey, Double.MAX_VALUE)) {
                    cameFrom.put(nextKey, current.key);
                    gScore.put(nextKey, tentativeG);
                    open.add(new QueueEntry(nextKey, tentativeG + heuristic(edge.to, uniqueGoals)));
                }
            }
        }

        return null;
    }

    private List<Edge> neighbors(SNode n) {
        List<Edge> out = new ArrayList<>(6);
        switch (n.surface()) {
            case GROUND -> expandGround(n, out);
            case CEILING -> expandCeiling(n, out);
            default -> expandWall(n, out);
        }
        return out;
    }

    private void expandGround(SNode n, List<Edge> out) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            int nx = n.x() + dir.m_122429_();
            int nz = n.z() + dir.m_122431_();

            // Flat/narrow-step walking. Prefer current Y, then +1, then -1 using shared standable support.
            boolean foundGroundStep = false;
            for (int dy : GROUND_STEP_Y_ORDER) {
                int ny = n.y() + dy;
                if (graph.isStandable(nx, ny, nz)) {
                    double cost = dy == 0 ? GROUND_STEP_COST : GROUND_STEP_UPDOWN_COST;
                    out.add(new Edge(new SNode(nx, ny, nz, Surface.GROUND), cost));
                    foundGroundStep = true;
                    break;
                }
            }

            // Downward walk-off fallback, bounded by MAX_SAFE_DROP and stopped by the first solid block.
            if (!foundGroundStep) {
                // The scan starts at 2 because a drop of 1 was already tried above. A landing 5
                // blocks down costs 1.0 + 0.15*5 = 1.75, and a solid block before any standable
                // cell ends the scan with no edge.
                for (int drop = 2; drop <= MAX_SAFE_DROP; drop++) {
                    int ny = n.y() - drop;
                    if (graph.isStandable(nx, ny, nz)) {
                        out.add(new Edge(new SNode(nx, ny, nz, Surface.GROUND), GROUND_STEP_COST + DROP_COST_PER_BLOCK * drop));
                        break;
                    }
                    if (graph.isSolid(nx, ny, nz)) {
                        break;
                    }
                }
            }

            // Mount: the body stays in the same block but switches to clinging toward dir, if that
            // wall node is valid.
            if (isValidWallNode(n.x(), n.y(), n.z(), dir)) {
                out.add(new Edge(new SNode(n.x(), n.y(), n.z(), Surface.wall(dir)), MOUNT_COST));
            }

            // Over-the-edge descent lands on the neighbour column two blocks down, clinging back
            // toward the current column. For example, from y=70 facing east, this gives a
            // WALL_WEST node at y=68 one block east.
            Direction descentFacing = dir.m_122424_();
            if (isValidWallNode(nx, n.y() - 2, nz, descentFacing)) {
                out.add(new Edge(new SNode(nx, n.y() - 2, nz, Surface.wall(descentFacing)), TOP_OUT_COST));
            }
        }
    }

    /**
     * The order matters because the loop breaks on the first standable height: flat walking wins
     * over stepping up, and stepping up wins over stepping down.
     */
    private static final int[] GROUND_STEP_Y_ORDER = {0, 1, -1};

    private void expandWall(SNode n, List<Edge> out) {
        Direction currentFacing = n.facing();

        for (Direction dir : Direction.values()) {
            int nx = n.x() + dir.m_122429_();
            int ny = n.y() + dir.m_122430_();
            int nz = n.z() + dir.m_122431_();
            boolean isVertical = dir.m_122434_() == Direction.Axis.Y;

            // The move keeps the current facing while a wall still backs the new cell there;
            // otherwise it takes the first horizontal direction with a wall. Vertical moves fall
            // back to the current facing and horizontal ones are dropped. Either way, the node
            // must still pass isValidWallNode.
            Direction nextFacing = hasWallInDirection(nx, ny, nz, currentFacing) ? currentFacing : findWallFacing(nx, ny, nz);
            if (nextFacing == null) {
                if (isVertical) {
                    nextFacing = currentFacing;
                } else {
                    continue;
                }
            }

            if (isValidWallNode(nx, ny, nz, nextFacing)) {
                double cost = isVertical ? WALL_VERTICAL_COST : WALL_LATERAL_COST;
                out.add(new Edge(new SNode(nx, ny, nz, Surface.wall(nextFacing)), cost));
            }
        }

        // Outer-corner wrap: the body steps sideways perpendicular to its facing, where both body
        // cells must be non-solid, then steps one block in the facing direction and clings back
        // toward its start column. On WALL_NORTH, going east then north gives a WALL_WEST node on
        // the same wall block.
        if (hasWallInDirection(n.x(), n.y(), n.z(), currentFacing)) {
            for (Direction lateral : Direction.Plane.HORIZONTAL) {
                if (lateral.m_122434_() == currentFacing.m_122434_()) continue;

                int tangentX = n.x() + lateral.m_122429_();
                int tangentZ = n.z() + lateral.m_122431_();
                int finalX = tangentX + currentFacing.m_122429_();
                int finalZ = tangentZ + currentFacing.m_122431_();
                Direction nextFacing = lateral.m_122424_();

                if (!graph.isSolid(tangentX, n.y(), tangentZ) && !graph.isSolid(tangentX, n.y() + 1, tangentZ)
                        && isValidWallNode(finalX, n.y(), finalZ, nextFacing)) {
                    out.add(new Edge(new SNode(finalX, n.y(), finalZ, Surface.wall(nextFacing)), 1.0));
                }
            }
        }

        // Wall corner onto ceiling.
        boolean attachedAtNode = hasWallInDirection(n.x(), n.y(), n.z(), currentFacing);
        // Only an attached node can move up one block into a ceiling hang, at cost 1.5.
        if (attachedAtNode && graph.isCeilingHangable(n.x(), n.y() + 1, n.z())) {
            out.add(new Edge(new SNode(n.x(), n.y() + 1, n.z(), Surface.CEILING), TOP_OUT_COST));
        }

        // Wall top mantle/capping to an explicit +2 ground landing on the wall column.
        int groundX = n.x() + currentFacing.m_122429_();
        int groundZ = n.z() + currentFacing.m_122431_();
        // The mantle landing sits on the wall column itself, one step in the facing direction and
        // two blocks above the node.
        if (attachedAtNode && graph.isStandable(groundX, n.y() + 2, groundZ)) {
            out.add(new Edge(new SNode(groundX, n.y() + 2, groundZ, Surface.GROUND), TOP_OUT_COST));
        }

        // A wall can lead down to its support floor.
        if (graph.isStandable(n.x(), n.y(), n.z())) {
            out.add(new Edge(new SNode(n.x(), n.y(), n.z(), Surface.GROUND), 1.0));
        }
    }

    private void expandCeiling(SNode n, List<Edge> out) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            int nx = n.x() + dir.m_122429_();
            int nz = n.z() + dir.m_122431_();
            // As on the ground, the first hangable height in the order same, +1, -1 wins, and a
            // change of height costs 1.414.
            for (int dy : CEILING_STEP_Y_ORDER) {
                int ny = n.y() + dy;
                if (graph.isCeilingHangable(nx, ny, nz)) {
                    out.add(new Edge(new SNode(nx, ny, nz, Surface.CEILING), dy == 0 ? CEILING_STEP_COST : CEILING_DIAGONAL_COST));
                    break;
                }
            }
        }

        // A diagonal is allowed only when both orthogonal cells are hangable too, so the path
        // never cuts across a corner where the ceiling is missing.
        for (int[] diag : DIAGONALS) {
            int nx = n.x() + diag[0];
            int nz = n.z() + diag[1];
            int ny = n.y();
            if (graph.isCeilingHangable(nx, ny, nz) && graph.isCeilingHangable(nx, ny, n.z()) && graph.isCeilingHangable(n.x(), ny, nz)) {
                out.add(new Edge(new SNode(nx, n.y(), nz, Surface.CEILING), CEILING_DIAGONAL_COST));
            }
        }

        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Drops one block onto any horizontal wall face that validates below the hang point.
            if (isValidWallNode(n.x(), n.y() - 1, n.z(), facing)) {
                out.add(new Edge(new SNode(n.x(), n.y() - 1, n.z(), Surface.wall(facing)), TOP_OUT_COST));
            }
        }

        // +2 cap-mantle requires standable at y+2 AND a loaded, clear column
        // from y-1 to y+3 on some outward side to prevent mantling into solids.
        if (graph.isStandable(n.x(), n.y() + 2, n.z())) {
            for (Direction outward : Direction.Plane.HORIZONTAL) {
                if (hasClearCapMantleOutside(n, outward)) {
                    out.add(new Edge(new SNode(n.x(), n.y() + 2, n.z(), Surface.GROUND), TOP_OUT_COST));
                    break;  // one cap per node
                }
            }
        }

        // Letting go scans straight down 1 to 64 blocks for a floor and stops at the first solid
        // block. The cost is only the drop term, so falling 4 blocks costs 0.6.
        for (int dy = 1; dy <= MAX_SAFE_DROP; dy++) {
            int ny = n.y() - dy;
            if (graph.isStandable(n.x(), ny, n.z())) {
                out.add(new Edge(new SNode(n.x(), ny, n.z(), Surface.GROUND), DROP_COST_PER_BLOCK * dy));
                break;
            }
            if (graph.isSolid(n.x(), ny, n.z())) {
                break;
            }
        }
    }

    private static final int[][] DIAGONALS = { {1, 1}, {1, -1}, {-1, 1}, {-1, -1} };
    private static final int[] CEILING_STEP_Y_ORDER = {0, 1, -1};

    /**
     * A cap-mantle via outward headroom: checks that the cap-side outward
     * column at x+dir is loaded and passable from y-1 through y+3.
     */
    private boolean hasClearCapMantleOutside(SNode ceiling, Direction outward) {
        int x = ceiling.x() + outward.m_122429_();
        int z = ceiling.z() + outward.m_122431_();
        for (int y = ceiling.y() - 1; y <= ceiling.y() + 3; y++) {
            if (!graph.isLoaded(x, y, z) || graph.isSolid(x, y, z)) return false;
        }
        return true;
    }

    /**
     * Support needs two stacked anchors in the adjacent column, at body Y and Y+1, each queried
     * with the face that points back at the body.
     */
    private boolean hasWallInDirection(int x, int y, int z, Direction facing) {
        int wallX = x + facing.m_122429_();
        int wallZ = z + facing.m_122431_();

        // Support means wall anchors in the facing column at both body Y levels.
        Direction faceTowardBody = facing.m_122424_();
        return graph.isWallAnchor(wallX, y, wallZ, faceTowardBody)
                && graph.isWallAnchor(wallX, y + 1, wallZ, faceTowardBody);
    }

    /**
     * The first match in horizontal-plane iteration order wins, so with walls on several sides the
     * chosen facing depends on that order, not on the route.
     */
    private Direction findWallFacing(int x, int y, int z) {
        // Check if we can attach to any horizontal direction
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (hasWallInDirection(x, y, z, dir)) {
                return dir;
            }
        }
        return null;
    }

    /**
     * A wall node needs support at both body heights and its own two cells, y and y+1, to be
     * non-solid.
     */
    private boolean isValidWallNode(int x, int y, int z, Direction facing) {
        if (!hasWallInDirection(x, y, z, facing)) return false;
        // Ensure hovering space is clear (2 blocks high)
        return !graph.isSolid(x, y, z) && !graph.isSolid(x, y + 1, z);
    }

    /**
     * Horizontal Euclidean distance plus 0.15 per block of height difference, minimized over all
     * goals. A goal 3 east, 4 north and 10 below gives 5 + 1.5 = 6.5.
     */
    private double heuristic(SNode node, Collection<SNode> goals) {
        double best = Double.MAX_VALUE;
        for (SNode goal : goals) {
            double dx = node.x() - goal.x();
            double dy = Math.abs(node.y() - goal.y());
            double dz = node.z() - goal.z();
            double estimate = Math.sqrt(dx * dx + dz * dz) + DROP_COST_PER_BLOCK * dy;
            if (estimate < best) best = estimate;
        }
        return best;
    }

    /**
     * Walks cameFrom back from the goal, adds the start and reverses, so the list runs from start
     * to goal inclusive. A broken link returns null, and a goal equal to the start gives a
     * one-node list.
     */
    private List<SNode> reconstruct(Map<Long, Long> cameFrom, long startKey, long goalKey, long originX, long originY, long originZ) {
        List<SNode> path = new ArrayList<>();
        long current = goalKey;
        while (current != startKey) {
            path.add(unpackKey(current, originX, originY, originZ));
            Long prev = cameFrom.get(current);
            if (prev == null) return null;
            current = prev;
        }
        path.add(unpackKey(startKey, originX, originY, originZ));
        Collections.reverse(path);
        return path;
    }

    private record Edge(SNode to, double cost) {}

    private static final class QueueEntry implements Comparable<QueueEntry> {
        final long key;
        final double fScore;

        QueueEntry(long key, double fScore) {
            this.key = key;
            this.fScore = fScore;
        }

        @Override
        public int compareTo(QueueEntry o) {
            // Ordering uses the f score only, so entries with equal scores pop in an unspecified
            // order.
            return Double.compare(this.fScore, o.fScore);
        }
    }

    /**
     * Each offset takes 16 bits: dx fills bits 35-50, dy bits 19-34 and dz bits 3-18, and the
     * surface ordinal takes bits 0-2, since six surfaces fit in three bits.
     */
    private static final int COORD_BITS = 16;
    private static final long COORD_MASK = (1L << COORD_BITS) - 1L;
    private static final long COORD_BOUND = 1L << (COORD_BITS - 1);

    private static long packKey(SNode n, long originX, long originY, long originZ) {
        long dx = boundedOffset(n.x() - originX);
        long dy = boundedOffset(n.y() - originY);
        long dz = boundedOffset(n.z() - originZ);
        return (dx << 35) | (dy << 19) | (dz << 3) | n.surface().ordinal();
    }

    private static SNode unpackKey(long key, long originX, long originY, long originZ) {
        int surfaceOrdinal = (int) (key & 0x7L);
        long dz = (key >>> 3) & COORD_MASK;
        long dy = (key >>> 19) & COORD_MASK;
        long dx = (key >>> 35) & COORD_MASK;
        int x = (int) (originX + signExtend(dx));
        int y = (int) (originY + signExtend(dy));
        int z = (int) (originZ + signExtend(dz));
        return new SNode(x, y, z, Surface.values()[surfaceOrdinal]);
    }

    /**
     * Accepts offsets from -32767 to 32767 and stores them as 16-bit two's complement, so -1
     * becomes 0xFFFF.
     */
    private static long boundedOffset(long delta) {
        if (delta <= -COORD_BOUND || delta >= COORD_BOUND) {
            throw new ArithmeticException("Surface search offset " + delta + " exceeds packed key bound " + COORD_BOUND);
        }
        return delta & COORD_MASK;
    }

    /**
     * Reverses that encoding: 0xFFFF ^ 0x8000 = 0x7FFF, and subtracting 0x8000 gives -1, while
     * 0x0005 gives 5.
     */
    private static long signExtend(long value) {
        long signBit = COORD_BOUND;
        return (value ^ signBit) - signBit;
    }
}
