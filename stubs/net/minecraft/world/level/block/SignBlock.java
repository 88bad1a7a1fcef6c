// Stand-in for the host (SignBlock): a sign.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Not abstract and has no waterlogged property, unlike Minecraft's SignBlock.
 */
public class SignBlock extends BaseEntityBlock {

    public SignBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new SignBlockEntity(pos, state); }
}
