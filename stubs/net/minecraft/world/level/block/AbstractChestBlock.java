// Stand-in for the host (AbstractChestBlock): a chest-like block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public abstract class AbstractChestBlock extends BaseEntityBlock {

    /**
     * Minecraft's constructor also takes a block entity type supplier.
     */
    public AbstractChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
