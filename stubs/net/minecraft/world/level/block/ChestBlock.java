// Stand-in for the host (ChestBlock): a chest facing one horizontal direction.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class ChestBlock extends AbstractChestBlock {
    public static final DirectionProperty f_51478_ = BlockStateProperties.f_61374_;

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_51478_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Only facing here; Minecraft's chest also has a single/left/right type and a waterlogged
        // state.
        builder.m_61104_(f_51478_);
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return this == Blocks.f_50325_ ? new TrappedChestBlockEntity(pos, state) : new ChestBlockEntity(pos, state); }
}
