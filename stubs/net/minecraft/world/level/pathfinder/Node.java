// Stand-in for the host (path node): one block cell of a path, with the search bookkeeping of the path finder.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Node {
    public final int f_77271_;
    public final int f_77272_;
    public final int f_77273_;
    float g;
    float f;
    Node cameFrom;
    public BlockPathTypes f_77282_ = BlockPathTypes.BLOCKED;

    public Node(int x, int y, int z) {
        this.f_77271_ = x;
        this.f_77272_ = y;
        this.f_77273_ = z;
    }

    public float m_77293_(Node other) {
        float dx = other.f_77271_ - this.f_77271_;
        float dy = other.f_77272_ - this.f_77272_;
        float dz = other.f_77273_ - this.f_77273_;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    long key() {
        return BlockPos.m_121882_(this.f_77271_, this.f_77272_, this.f_77273_);
    }
}
