// Stand-in for the host (path): a list of nodes toward a target block, with a cursor that the navigation advances.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public int m_77398_() {
        return this.nodes.size();
    }

    public Node m_77375_(int index) {
        return this.nodes.get(index);
    }

    public int m_77399_() {
        return this.nextNodeIndex;
    }

    public void m_77374_() {
        this.nextNodeIndex++;
    }

    public boolean m_77392_() {
        return this.nextNodeIndex >= this.nodes.size();
    }

    public Node m_77401_() {
        return this.nextNodeIndex < this.nodes.size() ? this.nodes.get(this.nextNodeIndex) : null;
    }

    public BlockPos m_77406_() {
        return this.target;
    }

    public boolean m_77403_() {
        return this.reached;
    }

    /** Where the entity stands when centred on the node. */
    public Vec3 m_77382_(Entity entity, int index) {
        Node node = this.nodes.get(index);
        return new Vec3(node.f_77271_ + 0.5D, node.f_77272_, node.f_77273_ + 0.5D);
    }

}
