// Stand-in for the host (AnvilBlock): an anvil; damage turns it into the next worn anvil.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class AnvilBlock extends Block {
    public static final DirectionProperty f_48764_ = BlockStateProperties.f_61374_;

    public AnvilBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_48764_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(f_48764_);
    }

    /** The next more damaged anvil with the same facing, or null when it breaks. */
    public static BlockState m_48824_(BlockState state) {
        if (state.m_60713_(Blocks.f_50322_)) return Blocks.f_50323_.m_49966_().m_61124_(f_48764_, state.m_61143_(f_48764_));
        return null;
    }
}
