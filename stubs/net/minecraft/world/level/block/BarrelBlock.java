// Stand-in for the host (BarrelBlock): a barrel facing any direction, open or not.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Unlike Minecraft's barrel, this class defines none of the use, tick, rotation or placement
 * overrides.
 */
public class BarrelBlock extends BaseEntityBlock {
    public static final DirectionProperty f_49042_ = BlockStateProperties.f_61372_;
    public static final BooleanProperty f_49043_ = BlockStateProperties.f_61446_;

    public BarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_49042_, Direction.NORTH).m_61124_(f_49043_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(f_49042_, f_49043_);
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new BarrelBlockEntity(pos, state); }
}
