// Stand-in for the host (AbstractFurnaceBlock): a furnace-like block, lit while burning.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class AbstractFurnaceBlock extends BaseEntityBlock {
    public static final DirectionProperty f_48683_ = BlockStateProperties.f_61374_;
    public static final BooleanProperty f_48684_ = BlockStateProperties.f_61443_;

    public AbstractFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_48683_, Direction.NORTH).m_61124_(f_48684_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(f_48683_, f_48684_);
    }

    /**
     * This is always a plain furnace entity. Minecraft leaves this class abstract, and each
     * furnace kind makes its own.
     */
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new FurnaceBlockEntity(pos, state); }
}
