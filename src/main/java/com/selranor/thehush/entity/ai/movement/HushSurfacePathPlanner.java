/*
 * Plans a surface route toward a target player. It collects goal cells around the target by mode,
 * runs the surface A* from a start node to any of them, then converts the raw node list into typed
 * segments that HushSurfacePath.stitched checks. Successful plans are cached under the target
 * UUID, target block position, start node and mode, and reused until an age limit that depends on
 * the hush's state. createStartNode picks the start surface from the climb state. The staleness
 * queries compare the target with the cached key, and invalidatePath clears that key and ends
 * cursors on the cached path.
 */
package com.selranor.thehush.entity.ai.movement;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.movement.HushSurfaceAStar.SNode;
import com.selranor.thehush.entity.ai.movement.HushSurfaceAStar.Surface;
import com.selranor.thehush.entity.ai.movement.HushSurfacePath.Segment;
import com.selranor.thehush.entity.ai.movement.HushSurfacePath.SegmentType;
import com.selranor.thehush.entity.ai.movement.HushSurfacePath.SurfaceNode;
import com.selranor.thehush.util.HushPathfindingProfiler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class HushSurfacePathPlanner {

    /** Selects which anchor set / scoring profile should drive collectGoalNodes. */
    public enum GoalMode {
        /** Ceiling anchors near the target only. */
        CEILING,
        /** A single ground cell in the target's column. */
        PURSUIT,
        /** Ceiling anchors plus nearby ground cells. */
        ANY_SURFACE
    }

    // ── Ceiling-goal search tuning ─────────────────────────────────
    /** Horizontal block radius scanned around the player for ceiling anchors. */
    private static final int CEILING_GOAL_SEARCH_RADIUS = 10;
    /** Vertical floor (inclusive) of the search band relative to player Y. */
    private static final int CEILING_GOAL_MIN_DY = -1;
    /** Vertical ceiling (inclusive) of the search band relative to player Y. */
    private static final int CEILING_GOAL_MAX_DY = 8;
    /** Cap on ceiling candidates passed to A*. */
    private static final int CEILING_CANDIDATE_LIMIT = 32;
    /** Horizontal block radius scanned around the player for ground goals. */
    private static final int GROUND_GOAL_SEARCH_RADIUS = 3;
    /**
     * Cap on the ground candidates appended after the ceiling ones in ANY_SURFACE mode.
     */
    private static final int GROUND_CANDIDATE_LIMIT = 12;
    /**
     * Tried in order for each column, and the first standable one wins, so nearer heights are
     * preferred, with up before down at equal distance.
     */
    private static final int[] GROUND_GOAL_DY_ORDER = {0, 1, -1, 2, -2, 3, -3};
    /** Vertical offsets tried, in order, for the pursuit goal. */
    private static final int[] PURSUIT_GOAL_DY_ORDER = {0, -1, 1, -2, 2, -3, 3, -4, 4};

    private final HushEntity hush;
    private final HushSurfaceAStar search;
    /**
     * One graph over the hush's level, shared with the A* search built from it, and also queried
     * directly here for goals and start nodes.
     */
    private final LevelSurfaceGraph graph;
    private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

    /**
     * Last successful plan together with the key it was made under; invalidatePath clears them all
     * together.
     */
    private HushSurfacePath cachedPath;
    /**
     * -1 marks that nothing is cached.
     */
    private long cachedAtGameTime = -1L;
    private UUID cachedTarget;
    private BlockPos cachedTargetPos;
    private SNode cachedStart;
    private GoalMode cachedMode;

    public HushSurfacePathPlanner(HushEntity hush) {
        this.hush = hush;
        this.graph = new LevelSurfaceGraph(hush.m_9236_());
        this.search = new HushSurfaceAStar(graph);
    }

    private Level level() {
        return hush.m_9236_();
    }

    // ── Public API ──────────────────────────────────────────────────

    @Nullable
    public HushSurfacePath planSurfacePath(BlockPos startPos, Player target) {
        // Treats the given position as a ground node and plans in CEILING mode.
        SNode start = new SNode(startPos.m_123341_(), startPos.m_123342_(), startPos.m_123343_(),
                Surface.GROUND);
        return planSurfacePath(start, target, GoalMode.CEILING);
    }

    @Nullable
    public HushSurfacePath planSurfacePath(SNode startNode, Player target, GoalMode mode) {
        // The finally block records the duration on every exit, including early null returns and
        // exceptions.
        long started = System.nanoTime();
        try {
            return planSurfacePathTimed(startNode, target, mode);
        } finally {
            HushPathfindingProfiler.recordDuration("surface.plan_duration_us", System.nanoTime() - started);
        }
    }

    @Nullable
    private HushSurfacePath planSurfacePathTimed(SNode startNode, Player target, GoalMode mode) {
        // A failed guard returns null without touching the cache.
        if (startNode == null || target == null || target.m_213877_()
                || target.m_9236_() != level()) {
            return null;
        }

        long gameTime = level().m_46467_();
        BlockPos targetPos = target.m_20183_();

        // Reuse needs a still-valid cached path and an exact match on target UUID, target block
        // position, start node and mode; any difference falls through to a fresh search.
        if (cachedPath != null && cachedPath.isValid()
                && target.m_20148_().equals(cachedTarget)
                && targetPos.equals(cachedTargetPos)
                && startNode.equals(cachedStart)
                && mode == cachedMode) {
            HushEntity.HushState state = hush.getHushState();
            // With a hunting or enraged hush a plan cached at game time 100 is reused at 111 and
            // replanned at 112; in other states the limit is 30 instead of 12.
            int maxAge = (state == HushEntity.HushState.HUNTING || state == HushEntity.HushState.ENRAGED)
                    ? 12 : 30;
            if (gameTime - cachedAtGameTime < maxAge) {
                return cachedPath;
            }
        }

        List<SNode> goals = collectGoalNodes(target, mode);
        // No goal candidates means there is nothing to aim for, so there is no plan.
        if (goals.isEmpty()) {
            return null;
        }

        List<SNode> raw = search.findPathToAny(startNode, goals, 2048);
        // A null or empty search result is treated as no route.
        if (raw == null || raw.isEmpty()) {
            return null;
        }

        HushSurfacePath path = toSurfacePath(raw);
        // Conversion can yield an invalid path, for instance a ceiling run reached after a drop;
        // that also returns null and leaves the old cache as it was.
        if (!path.isValid()) {
            return null;
        }
        // Only valid paths get here, so the cache never holds a rejected route.
        cachedPath = path;
        cachedAtGameTime = gameTime;
        cachedTarget = target.m_20148_();
        cachedTargetPos = targetPos.m_7949_();
        cachedStart = startNode;
        cachedMode = mode;
        return path;
    }

    public SNode createStartNode(BlockPos fallbackPos) {
        int x = fallbackPos.m_123341_();
        int y = fallbackPos.m_123342_();
        int z = fallbackPos.m_123343_();

        // Picks the surface from the climb state and falls back to ground at fallbackPos when the
        // state matches neither case or no surface is found.
        if (hush.getClimbState() == HushEntity.ClimbState.ON_CEILING) {
            int headY = (int) Math.floor(hush.m_20191_().f_82292_ + 0.1);
            // Tries hang cells from headY - 1 up to headY + 2, keeping fallbackPos's x and z, and
            // takes the first one isCeilingHangable accepts.
            for (int dy = 0; dy <= 3; dy++) {
                int hangY = headY + dy - 1;
                if (graph.isCeilingHangable(x, hangY, z)) {
                    return new SNode(x, hangY, z, Surface.CEILING);
                }
            }
        }

        if (hush.getClimbState() == HushEntity.ClimbState.CLIMBING_WALL) {
            // Takes the first horizontal direction in which the neighbouring column has wall
            // anchors at y and y + 1 on the face toward the body, and the body's own two cells are
            // not solid; the node records that direction as its facing.
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                int wx = x + facing.m_122429_();
                int wz = z + facing.m_122431_();
                Direction faceTowardBody = facing.m_122424_();
                if (graph.isWallAnchor(wx, y, wz, faceTowardBody)
                        && graph.isWallAnchor(wx, y + 1, wz, faceTowardBody)
                        && !graph.isSolid(x, y, z)
                        && !graph.isSolid(x, y + 1, z)) {
                    return new SNode(x, y, z, Surface.wall(facing));
                }
            }
        }

        return new SNode(x, y, z, Surface.GROUND);
    }

    // ── Multi-goal collection ────────────────────────────────────────

    /** Collects a scored, bounded set of weighted A* goal candidates for the given mode. */
    private List<SNode> collectGoalNodes(Player target, GoalMode mode) {
        // PURSUIT skips ceiling anchors and yields at most one goal, or none.
        if (mode == GoalMode.PURSUIT) {
            List<SNode> goals = new ArrayList<>();
            collectPursuitGoal(target, goals);
            return goals;
        }
        List<ScoredNode> scored = new ArrayList<>();
        collectCeilingGoals(target, scored);
        // Ascending score puts the closest anchors first, so the cap keeps the best 32.
        scored.sort(Comparator.comparingDouble(ScoredNode::score));

        List<SNode> goals = new ArrayList<>();
        int ceilingCount = Math.min(CEILING_CANDIDATE_LIMIT, scored.size());
        for (int i = 0; i < ceilingCount; i++) {
            goals.add(scored.get(i).node());
        }

        // Ground goals are appended after the ceiling ones and capped separately, so ANY_SURFACE
        // yields at most 32 + 12 = 44 goals.
        if (mode == GoalMode.ANY_SURFACE) {
            List<ScoredNode> ground = new ArrayList<>();
            collectGroundGoals(target, ground);
            ground.sort(Comparator.comparingDouble(ScoredNode::score));
            int groundCount = Math.min(GROUND_CANDIDATE_LIMIT, ground.size());
            for (int i = 0; i < groundCount; i++) {
                goals.add(ground.get(i).node());
            }
        }
        return goals;
    }

    /**
     * Adds the first standable cell in the target's column, trying the offsets
     * of PURSUIT_GOAL_DY_ORDER in turn.
     */
    private void collectPursuitGoal(Player target, List<SNode> out) {
        int x = target.m_146903_();
        int y = target.m_146904_();
        int z = target.m_146907_();
        // Heights go down before up: y, y - 1, y + 1, and so on to y + 4; nothing is added when
        // none of the nine is standable.
        for (int dy : PURSUIT_GOAL_DY_ORDER) {
            int candidateY = y + dy;
            if (graph.isStandable(x, candidateY, z)) {
                out.add(new SNode(x, candidateY, z, Surface.GROUND));
                return;
            }
        }
    }

    /**
     * Scans a bounded cube around the target for hangable ceiling anchors.
     */
    private void collectCeilingGoals(Player target, List<ScoredNode> out) {
        int px = target.m_146903_();
        int py = target.m_146904_();
        int pz = target.m_146907_();
        // Square rings of growing radius with interior cells skipped, so each column is visited
        // once, radius 0 being the target's own column; 21 × 21 columns in all.
        for (int radius = 0; radius <= CEILING_GOAL_SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    int x = px + dx;
                    int z = pz + dz;
                    // anchorY runs from py - 1 to py + 8, so hang cells run from py - 2 to py + 7;
                    // unlike the ground scan, every hangable height in a column is kept.
                    for (int dy = CEILING_GOAL_MIN_DY; dy <= CEILING_GOAL_MAX_DY; dy++) {
                        int anchorY = py + dy;
                        int hangY = anchorY - 1;
                        if (graph.isCeilingHangable(x, hangY, z)) {
                            // Squared horizontal distance plus a light vertical term: dx = 2, dz =
                            // 1, dy = 4 gives 4 + 1 + 3 = 8.
                            double score = dx * dx + dz * dz + Math.abs(dy) * 0.75;
                            out.add(new ScoredNode(new SNode(x, hangY, z, Surface.CEILING), score));
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects standable cells around the target, at most one per column,
     * preferring offsets closest to the target's Y.
     */
    private void collectGroundGoals(Player target, List<ScoredNode> out) {
        int px = target.m_146903_();
        int py = target.m_146904_();
        int pz = target.m_146907_();
        for (int radius = 0; radius <= GROUND_GOAL_SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    for (int dy : GROUND_GOAL_DY_ORDER) {
                        int x = px + dx;
                        int y = py + dy;
                        int z = pz + dz;
                        if (graph.isStandable(x, y, z)) {
                            // Height weighs more here than for ceilings: dx = 1, dz = 0, dy = -1
                            // gives 1 + 0 + 2 = 3.
                            double score = dx * dx + dz * dz + Math.abs(dy) * 2.0;
                            out.add(new ScoredNode(new SNode(x, y, z, Surface.GROUND), score));
                            // Only the first standable height per column is kept.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the ceiling block above the best-scoring hang cell near the target,
     * without applying the A* candidate cap.
     */
    @Nullable
    public BlockPos findCeilingGoalNear(Player target) {
        if (target == null || target.m_9236_() != level()) {
            return null;
        }
        List<ScoredNode> candidates = new ArrayList<>();
        collectCeilingGoals(target, candidates);
        // Takes the minimum over all candidates and maps the hang cell back up to y + 1, the block
        // isCeilingHangable tested as the anchor; returns null when there are no candidates.
        return candidates.stream()
                .min(Comparator.comparingDouble(ScoredNode::score))
                .map(c -> new BlockPos(c.node().x(), c.node().y() + 1, c.node().z()))
                .orElse(null);
    }

    public boolean isTargetStale(Player target, int maxBlockDrift) {
        // Always stale when nothing is cached (for instance after invalidatePath) or when the
        // target differs from the cached one.
        if (target == null || cachedTarget == null || cachedTargetPos == null) {
            return true;
        }
        if (!target.m_20148_().equals(cachedTarget)) {
            return true;
        }
        BlockPos now = target.m_20183_();
        int dx = now.m_123341_() - cachedTargetPos.m_123341_();
        int dy = now.m_123342_() - cachedTargetPos.m_123342_();
        int dz = now.m_123343_() - cachedTargetPos.m_123343_();
        // Squared block distance: with maxBlockDrift 4, a move of (3, 0, 3) gives 18 > 16, so
        // stale, while (2, 2, 2) gives 12, so not stale.
        return dx * dx + dy * dy + dz * dz > maxBlockDrift * maxBlockDrift;
    }

    public boolean isTargetVerticallyStale(Player target, int maxVerticalDrift) {
        if (target == null || cachedTarget == null || cachedTargetPos == null
                || !target.m_20148_().equals(cachedTarget)) {
            return true;
        }
        int dy = target.m_20183_().m_123342_() - cachedTargetPos.m_123342_();
        // Only vertical drift counts: with maxVerticalDrift 2, a three-block climb makes the
        // target stale.
        return Math.abs(dy) > maxVerticalDrift;
    }

    // ── Conversion to HushSurfacePath ───────────────────────────────

    static HushSurfacePath toSurfacePath(List<SNode> raw) {
        List<Segment> segments = new ArrayList<>();
        boolean seenCeiling = false;
        SegmentType previousType = null;
        int i = 0;

        // Splits the raw nodes into runs of one surface kind. Ground runs get a type by context:
        // MANTLE for a top-out from a ceiling, GROUND right after a mantle or before any ceiling,
        // and DROP otherwise. Ground, wall, ceiling, higher ground, ground becomes GROUND, WALL,
        // CEILING, MANTLE, GROUND, which stitched then accepts.
        while (i < raw.size()) {
            SNode first = raw.get(i);
            SegmentType type;
            if (first.surface() == Surface.CEILING) {
                type = SegmentType.CEILING;
                seenCeiling = true;
            } else if (first.surface().isWall()) {
                type = SegmentType.WALL;
            } else {
                SNode previousNode = i > 0 ? raw.get(i - 1) : null;
                // A top-out is a ground node whose raw predecessor is a ceiling node lower than
                // it.
                boolean capTopOut = previousNode != null
                        && previousNode.surface() == Surface.CEILING
                        && first.y() > previousNode.y();
                if (capTopOut) {
                    type = SegmentType.MANTLE;
                } else if (previousType == SegmentType.MANTLE) {
                    type = SegmentType.GROUND;
                } else if (seenCeiling) {
                    // Any other ground run after a ceiling becomes DROP, even when a wall run lies
                    // between them.
                    type = SegmentType.DROP;
                } else {
                    type = SegmentType.GROUND;
                }
            }

            List<SurfaceNode> nodes = new ArrayList<>();
            // A mantle holds exactly one node; the rest of that ground run becomes a GROUND
            // segment on the next pass because previousType is then MANTLE.
            if (type == SegmentType.MANTLE) {
                nodes.add(toSurfaceNode(first));
                i++;
            } else {
                while (i < raw.size() && sameSegmentKind(raw.get(i), type)) {
                    nodes.add(toSurfaceNode(raw.get(i)));
                    i++;
                }
            }
            segments.add(new Segment(type, nodes));
            previousType = type;
        }
        return HushSurfacePath.stitched(segments);
    }

    private static boolean sameSegmentKind(SNode node, SegmentType type) {
        // GROUND and DROP runs both continue over ground nodes; walls match any facing, so one
        // wall segment may turn corners.
        return switch (type) {
            case WALL -> node.surface().isWall();
            case CEILING -> node.surface() == Surface.CEILING;
            case GROUND, DROP -> node.surface() == Surface.GROUND;
            case MANTLE -> false;
        };
    }

    private static SurfaceNode toSurfaceNode(SNode node) {
        // Any surface other than ground or ceiling is built as a wall node carrying the raw node's
        // facing.
        return switch (node.surface()) {
            case GROUND -> HushSurfacePath.groundNode(node.x(), node.y(), node.z());
            case CEILING -> HushSurfacePath.ceilingNode(node.x(), node.y(), node.z());
            default -> HushSurfacePath.wallNode(node.x(), node.y(), node.z(), node.facing());
        };
    }

    public void invalidatePath() {
        // Invalidating the shared path object ends cursors already handed out; the cleared key
        // then forces a fresh search and makes both staleness queries report stale.
        if (cachedPath != null) {
            cachedPath.invalidate();
        }
        cachedPath = null;
        cachedAtGameTime = -1L;
        cachedTarget = null;
        cachedTargetPos = null;
        cachedStart = null;
        cachedMode = null;
    }

    /**
     * Goal candidate with its ranking score, where lower is better.
     */
    private record ScoredNode(SNode node, double score) {
    }
}
