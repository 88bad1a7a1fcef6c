// Stand-in for the host (LeverBlock): a lever, powered or not.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LeverBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty f_54622_ = BlockStateProperties.f_61448_;

    public LeverBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54622_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // No attach-face state, unlike Minecraft's lever.
        builder.m_61104_(f_54622_);
    }

    /** Flips the lever and returns the new state. */
    public BlockState m_54676_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos) {
        state = state.m_61122_(f_54622_);
        // Skips the neighbour updates Minecraft's lever sends after this.
        level.m_7731_(pos, state, 3);
        return state;
    }
}
