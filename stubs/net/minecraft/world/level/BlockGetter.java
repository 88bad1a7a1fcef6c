// Stand-in for the host (block getter): anything that answers block states and block entities by position.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);
    BlockEntity m_7702_(BlockPos pos);
    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /** Walks the cells on the line from start to end, returning the first non-null answer of the visitor, or the miss answer. */
    static <T, C> T m_151361_(Vec3 start, Vec3 end, C context, BiFunction<C, BlockPos, T> visitor, Function<C, T> miss) {
        if (start.equals(end)) return miss.apply(context);
        double dist = start.m_82554_(end);
        int steps = Math.max(1, (int) Math.ceil(dist / 0.05));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = start.m_82549_(end.m_82546_(start).m_82490_((double) i / steps));
            BlockPos bp = BlockPos.m_274446_(p);
            if (bp.equals(last)) continue;
            last = bp;
            T r = visitor.apply(context, bp);
            if (r != null) return r;
        }
        return miss.apply(context);
    }
}
