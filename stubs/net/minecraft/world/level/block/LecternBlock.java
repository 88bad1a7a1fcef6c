// Stand-in for the host (LecternBlock): a lectern, with a book or not.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * No powered state or block entity here, unlike Minecraft's lectern.
 */
public class LecternBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty f_54467_ = BlockStateProperties.f_61436_;

    public LecternBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54467_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(f_54467_);
    }
}
