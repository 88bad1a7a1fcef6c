// Stand-in for the host (chest block entity): 27 slots with a lid.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BaseContainerBlockEntity implements LidBlockEntity {
    protected ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state, 27); }
    public ChestBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.f_58918_, pos, state); }

    @Override public float m_6683_(float partialTicks) { return 0.0F; }
}
