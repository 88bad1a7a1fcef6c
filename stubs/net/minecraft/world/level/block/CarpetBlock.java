// Stand-in for the host (CarpetBlock): a carpet.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Lacks Minecraft's thin carpet shape and support check.
 */
public class CarpetBlock extends Block {

    public CarpetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
