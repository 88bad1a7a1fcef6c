// Stand-in for the host (StairBlock): stairs: facing and half.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class StairBlock extends Block {
    public static final DirectionProperty f_56841_ = BlockStateProperties.f_61374_;
    public static final EnumProperty<Half> f_56842_ = BlockStateProperties.f_61402_;

    public StairBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_56841_, Direction.NORTH).m_61124_(f_56842_, Half.BOTTOM));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Only facing and half are registered; Minecraft's stairs also have shape and waterlogged.
        builder.m_61104_(f_56841_, f_56842_);
    }
}
