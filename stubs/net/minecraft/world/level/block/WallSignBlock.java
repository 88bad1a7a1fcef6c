// Stand-in for the host (WallSignBlock): a sign on a wall.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class WallSignBlock extends SignBlock {
    public static final DirectionProperty f_58064_ = BlockStateProperties.f_61374_;

    public WallSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_58064_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Only facing is registered; Minecraft's wall sign also has waterlogged and takes a wood
        // type.
        builder.m_61104_(f_58064_);
    }
}
