// Stand-in for the host (Minecraft): a small A* search over block cells; the mob's node evaluator types each cell and the mob's malus for that type is its cost.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    /**
     * Only the four horizontal neighbours are tried, so paths never cut corners; the game's
     * walking evaluator also offers diagonal steps.
     */
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /**
     * A path from the mob's block to the target, or to the closest cell reached when the target
     * cannot be; null when the mob has nowhere to go.
     */
    public Path findPath(PathNavigationRegion region, Mob mob, BlockPos target, int accuracy, float maxRange) {
        this.nodeEvaluator.m_6028_(region, mob);
        try {
            return this.search(region, mob, target, accuracy, maxRange);
        } finally {
            this.nodeEvaluator.m_6802_();
        }
    }

    private Path search(PathNavigationRegion region, Mob mob, BlockPos target, int accuracy, float maxRange) {
        BlockPos start = mob.m_20183_();
        int height = Math.max(1, (int) Math.ceil(mob.m_20206_()));
        Node first = new Node(start.m_123341_(), start.m_123342_(), start.m_123343_());
        first.f = dist(first, target);
        Map<Long, Node> seen = new HashMap<>();
        seen.put(first.key(), first);
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Float.compare(a.f, b.f));
        open.add(first);
        Node best = first;
        float bestH = dist(first, target);
        int visited = 0;
        while (!open.isEmpty() && visited++ < this.maxVisitedNodes) {
            Node n = open.poll();
            float h = dist(n, target);
            if (h <= Math.max(accuracy, 0) + 0.01F) {
                return build(n, target, true);
            }
            if (h < bestH) {
                best = n;
                bestH = h;
            }
            for (int[] side : SIDES) {
                Node next = this.step(region, mob, n, n.f_77271_ + side[0], n.f_77273_ + side[1], height);
                if (next == null) continue;
                // The range is a square on x and z around the start block, with height ignored;
                // the game limits the distance walked along the path so far instead.
                if (Math.abs(next.f_77271_ - start.m_123341_()) > maxRange || Math.abs(next.f_77273_ - start.m_123343_()) > maxRange) continue;
                float g = n.g + n.m_77293_(next) + Math.max(0.0F, mob.m_21439_(next.f_77282_));
                Node known = seen.get(next.key());
                if (known != null && known.g <= g) continue;
                if (known != null) open.remove(known);
                next.g = g;
                next.f = g + dist(next, target);
                next.cameFrom = n;
                seen.put(next.key(), next);
                open.add(next);
            }
        }
        return best == first ? null : build(best, target, false);
    }

    /** The cell a walker reaches by stepping sideways from n: level, one up, or down a drop. */
    private Node step(PathNavigationRegion region, Mob mob, Node from, int x, int z, int height) {
        int y = from.f_77272_;
        if (this.clear(region, mob, x, y, z, height)) {
            int maxDrop = mob.m_6056_();
            for (int drop = 0; drop <= maxDrop; drop++) {
                int fy = y - drop;
                if (drop > 0 && !this.clear(region, mob, x, fy, z, height)) return null;
                BlockPathTypes type = this.nodeEvaluator.m_8086_(region, x, fy, z);
                if (type != BlockPathTypes.OPEN) {
                    Node node = new Node(x, fy, z);
                    node.f_77282_ = type;
                    return mob.m_21439_(type) < 0.0F ? null : node;
                }
            }
            return null;
        }
        if (this.clear(region, mob, x, y + 1, z, height) && this.clear(region, mob, from.f_77271_, y + height, from.f_77273_, 1)) {
            BlockPathTypes type = this.nodeEvaluator.m_8086_(region, x, y + 1, z);
            if (type == BlockPathTypes.OPEN || mob.m_21439_(type) < 0.0F) return null;
            Node node = new Node(x, y + 1, z);
            node.f_77282_ = type;
            return node;
        }
        return null;
    }

    /** Whether the cells from y up to y + height - 1 all let the mob in. */
    private boolean clear(PathNavigationRegion region, Mob mob, int x, int y, int z, int height) {
        for (int i = 0; i < height; i++) {
            if (mob.m_21439_(this.nodeEvaluator.m_8086_(region, x, y + i, z)) < 0.0F) return false;
        }
        return true;
    }

    private static float dist(Node n, BlockPos target) {
        float dx = n.f_77271_ - target.m_123341_();
        float dy = n.f_77272_ - target.m_123342_();
        float dz = n.f_77273_ - target.m_123343_();
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static Path build(Node end, BlockPos target, boolean reached) {
        List<Node> nodes = new ArrayList<>();
        for (Node n = end; n != null; n = n.cameFrom) nodes.add(n);
        Collections.reverse(nodes);
        return new Path(nodes, target, reached);
    }
}
