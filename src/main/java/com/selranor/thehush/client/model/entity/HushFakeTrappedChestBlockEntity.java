/*
 * Keeps a float that setOpenness stores unchecked and that m_6683_ returns for every partialTick,
 * so the value stays fixed between setOpenness calls.
 */
package com.selranor.thehush.client.model.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.TrappedChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fake trapped chest BlockEntity — functionally identical to the fake chest.
 */
public class HushFakeTrappedChestBlockEntity extends TrappedChestBlockEntity {
    private float openness = 0.0f;

    public HushFakeTrappedChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void setOpenness(float value) { this.openness = value; }

    @Override
    public float m_6683_(float partialTick) {
        return this.openness;
    }
}
