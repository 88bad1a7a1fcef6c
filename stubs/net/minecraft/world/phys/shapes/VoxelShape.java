// Stand-in for the host (VoxelShape): a block's shape as boxes in block-local units (0..1).
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import java.util.List;

/**
 * A plain list of boxes, without Minecraft's voxel grid or shape combining.
 */
public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(AABB... boxes) { this.boxes = List.of(boxes); }

    public boolean m_83281_() { return boxes.isEmpty(); }

    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) {
            max = Math.max(max, switch (axis) { case X -> b.f_82291_; case Y -> b.f_82292_; case Z -> b.f_82293_; });
        }
        return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : max;
    }
}
