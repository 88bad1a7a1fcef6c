// Stand-in for the host (clip context): a ray from one point to another and which blocks stop it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 m_45702_() { return from; }
    public Vec3 m_45693_() { return to; }

    /** Whether this ray stops in the given cell. */
    public boolean blocks(BlockState state, BlockGetter level, BlockPos pos) {
        if (fluid != Fluid.NONE && !state.m_60819_().m_76178_()) return true;
        if (state.m_60795_()) return false;
        return block == Block.OUTLINE || !state.m_60812_(level, pos).m_83281_();
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL }
    public enum Fluid { NONE, SOURCE_ONLY, ANY }
}
