// Stand-in for the host (mirror): flips across the x or z axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The turn that mirrors a facing: half a turn for facings across the mirror line. */
    public Rotation m_54846_(Direction dir) {
        Direction.Axis axis = dir.m_122434_();
        if (this == LEFT_RIGHT && axis == Direction.Axis.Z) return Rotation.CLOCKWISE_180;
        if (this == FRONT_BACK && axis == Direction.Axis.X) return Rotation.CLOCKWISE_180;
        return Rotation.NONE;
    }
}
