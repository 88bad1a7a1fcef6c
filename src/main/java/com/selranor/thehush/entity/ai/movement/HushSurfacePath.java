/*
 * Holds a planned climb route as an ordered list of typed segments, each an immutable run of
 * block-sized surface nodes, plus a validity flag that callers can clear. stitched builds a path
 * and invalidates it when the segment type sequence breaks the transition checks, while of and
 * empty build without checks. Cursor walks segments and nodes in order, skipping empty segments.
 * It reads the path's shared valid flag, so calling invalidate on the path ends every cursor over
 * it at once.
 */
package com.selranor.thehush.entity.ai.movement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class HushSurfacePath {

    public enum SurfaceType {
        GROUND,
        WALL,
        CEILING,
        TRANSITION;
    }

    public enum SegmentType {
        GROUND,
        WALL,
        CEILING,
        MANTLE,
        DROP
    }

    /**
     * Immutable cell on a surface, with the direction its surface normal faces; the factory
     * methods below pair each surface type with a fixed normal.
     */
    public static final class SurfaceNode {
        public final int x;
        public final int y;
        public final int z;
        public final SurfaceType surfaceType;
        public final Direction surfaceNormal;
        public final BlockPos pos;

        public SurfaceNode(int x, int y, int z, SurfaceType surfaceType, Direction surfaceNormal) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.surfaceType = surfaceType;
            this.surfaceNormal = surfaceNormal;
            // pos is built once here, so blockPos hands back the same instance on every call.
            this.pos = new BlockPos(x, y, z);
        }

        public BlockPos blockPos() {
            return pos;
        }

        public Vec3 center() {
            // Middle of the cell: node (3, 64, -2) gives (3.5, 64.5, -1.5).
            return new Vec3(x + 0.5, y + 0.5, z + 0.5);
        }

        @Override
        public String toString() {
            return "SurfaceNode{" + x + "," + y + "," + z
                    + " type=" + surfaceType
                    + " facing=" + surfaceNormal + "}";
        }
    }

    /**
     * Run of nodes of one segment type; the list is copied and then wrapped, so later changes to
     * the caller's list don't reach the segment.
     */
    public static final class Segment {
        public final SegmentType type;
        public final List<SurfaceNode> nodes;
        public final SurfaceNode startNode;
        public final SurfaceNode endNode;

        public Segment(SegmentType type, List<SurfaceNode> nodes) {
            this.type = type;
            this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
            // startNode and endNode are null for an empty segment, and the same node for a
            // one-node segment.
            this.startNode = nodes.isEmpty() ? null : nodes.get(0);
            this.endNode = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
        }

        public int size() {
            return nodes.size();
        }

        public boolean isEmpty() {
            return nodes.isEmpty();
        }
    }

    private final List<Segment> segments;
    /**
     * Summed once at construction over all segments, with empty ones adding zero.
     */
    private final int totalNodes;
    /**
     * Starts true only for a non-empty segment list and afterwards can only go from true to false.
     */
    private boolean valid;

    private HushSurfacePath(List<Segment> segments) {
        this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
        this.valid = !segments.isEmpty();
        int count = 0;
        for (Segment seg : segments) {
            count += seg.size();
        }
        this.totalNodes = count;
    }

    public static HushSurfacePath of(List<Segment> segments) {
        return new HushSurfacePath(segments);
    }

    public static HushSurfacePath stitched(List<Segment> segments) {
        HushSurfacePath path = new HushSurfacePath(segments);
        SegmentType previous = null;
        // Keeps the type of the last non-empty segment and invalidates on the first disallowed
        // transition: ground to ceiling or back, drop then ceiling, a mantle not directly after a
        // ceiling (a leading mantle included), or anything but ground after a mantle. WALL,
        // CEILING, MANTLE, GROUND passes, but GROUND, CEILING fails at the second segment. Empty
        // segments don't update previous, so GROUND, empty WALL, CEILING still fails. A path
        // ending in MANTLE passes.
        for (Segment segment : segments) {
            if (segment.isEmpty()) {
                continue;
            }
            if (previous == SegmentType.GROUND && segment.type == SegmentType.CEILING
                    || previous == SegmentType.CEILING && segment.type == SegmentType.GROUND
                    || previous == SegmentType.DROP && segment.type == SegmentType.CEILING
                    || segment.type == SegmentType.MANTLE && previous != SegmentType.CEILING
                    || previous == SegmentType.MANTLE && segment.type != SegmentType.GROUND) {
                path.invalidate();
                return path;
            }
            previous = segment.type;
        }
        // A list holding only empty segments starts valid because the list itself is non-empty, so
        // it is caught here.
        if (path.totalNodes == 0) {
            path.invalidate();
        }
        return path;
    }

    public static HushSurfacePath empty() {
        return new HushSurfacePath(Collections.emptyList());
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public int getTotalNodes() {
        return totalNodes;
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        // Cannot be undone; cursors consult this flag on every move, so they report done right
        // after it is cleared.
        this.valid = false;
    }

    // ── Completion queries ──────────────────────────────────────────

    /** First non-empty segment — its startNode is the path's entry point. */
    public SurfaceNode getStartNode() {
        // Does not consult the valid flag, so it still answers after invalidate; the same holds
        // for getEndNode.
        for (Segment seg : segments) {
            if (!seg.isEmpty()) {
                return seg.startNode;
            }
        }
        return null;
    }

    /** Last non-empty segment — its endNode is the final waypoint / goal. */
    public SurfaceNode getEndNode() {
        for (int i = segments.size() - 1; i >= 0; i--) {
            if (!segments.get(i).isEmpty()) {
                return segments.get(i).endNode;
            }
        }
        return null;
    }

    // ── Node creation ──────────────────────────────────────────────

    public static SurfaceNode nodeOf(int x, int y, int z, SurfaceType type, Direction normal) {
        return new SurfaceNode(x, y, z, type, normal);
    }

    /**
     * Ground and transition nodes get UP as their normal and ceiling nodes get DOWN; wall nodes
     * take the facing passed in.
     */
    public static SurfaceNode groundNode(int x, int y, int z) {
        return new SurfaceNode(x, y, z, SurfaceType.GROUND, Direction.UP);
    }

    public static SurfaceNode wallNode(int x, int y, int z, Direction facing) {
        return new SurfaceNode(x, y, z, SurfaceType.WALL, facing);
    }

    public static SurfaceNode ceilingNode(int x, int y, int z) {
        return new SurfaceNode(x, y, z, SurfaceType.CEILING, Direction.DOWN);
    }

    public static SurfaceNode transitionNode(int x, int y, int z) {
        return new SurfaceNode(x, y, z, SurfaceType.TRANSITION, Direction.UP);
    }

    // ── Cursor ──────────────────────────────────────────────────────

    public Cursor cursor() {
        return new Cursor(this);
    }

    /**
     * Position is a segment index plus a node index within that segment. Every public move ends in
     * normalize, so when not done the pair points at an existing node. The cursor reads the path's
     * segments and valid flag live rather than copying them.
     */
    public static final class Cursor {
        private final HushSurfacePath path;
        private int segmentIndex;
        private int nodeIndex;

        private Cursor(HushSurfacePath path) {
            this.path = path;
            // Skips leading empty segments so a fresh cursor sits on the first real node.
            normalize();
        }

        public Segment currentSegment() {
            normalize();
            return isDone() ? null : path.segments.get(segmentIndex);
        }

        public SegmentType currentSegmentType() {
            Segment segment = currentSegment();
            return segment == null ? null : segment.type;
        }

        public SurfaceNode currentNode() {
            Segment segment = currentSegment();
            // nodeIndex is in range here because normalize ran inside currentSegment.
            return segment == null ? null : segment.nodes.get(nodeIndex);
        }

        public SurfaceNode nextNode() {
            Segment segment = currentSegment();
            // Looks only within the current segment: on its last node this returns null even when
            // later segments follow.
            if (segment == null || nodeIndex + 1 >= segment.nodes.size()) {
                return null;
            }
            return segment.nodes.get(nodeIndex + 1);
        }

        public void advanceNode() {
            if (isDone()) {
                return;
            }
            nodeIndex++;
            // Stepping past a segment's last node rolls over to node 0 of the next non-empty
            // segment; with sizes [2, 0, 3], position (0, 1) moves to (2, 0).
            normalize();
        }

        public void finishSegment() {
            if (isDone()) {
                return;
            }
            // Drops whatever nodes remain in the current segment.
            segmentIndex++;
            nodeIndex = 0;
            normalize();
        }

        public boolean beginSegment(SegmentType type) {
            normalize();
            // If the current segment already has the type, the cursor stays on its current node
            // rather than resetting to 0. Otherwise it skips forward segment by segment. When no
            // later segment matches, the cursor ends done and false is returned.
            while (!isDone()) {
                if (path.segments.get(segmentIndex).type == type) {
                    return true;
                }
                segmentIndex++;
                nodeIndex = 0;
                normalize();
            }
            return false;
        }

        public boolean isDone() {
            // An invalidated path counts as done whatever the indices hold.
            return !path.valid || segmentIndex >= path.segments.size();
        }

        private void normalize() {
            // A segment is current only when it is non-empty and nodeIndex falls inside it;
            // otherwise move on with nodeIndex 0. Does nothing once the path is invalid, which
            // isDone then reports.
            while (path.valid && segmentIndex < path.segments.size()) {
                Segment segment = path.segments.get(segmentIndex);
                if (!segment.isEmpty() && nodeIndex < segment.size()) {
                    return;
                }
                segmentIndex++;
                nodeIndex = 0;
            }
        }
    }
}
