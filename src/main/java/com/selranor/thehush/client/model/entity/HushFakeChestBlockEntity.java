package com.selranor.thehush.client.model.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client-only fake ChestBlockEntity for the Hush Fake Chest.
 *
 * Openness is set externally to create the lid-opening illusion:
 *   0.0 = closed (lid flat)
 *   1.0 = fully open
 */
public class HushFakeChestBlockEntity extends ChestBlockEntity {
    // Current openness: 0.0=closed, 1.0=fully open
    private float openness = 0.0f;

    public HushFakeChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /**
     * Stored as given with no clamping. The renderer receives exactly this value, and it stays 0.0
     * (closed) until the first call.
     */
    public void setOpenness(float value) { this.openness = value; }

    /**
     * Override to return our custom openness value.
     * The renderer calls this to animate the lid.
     * Plain chests: openness 0.0 = closed, 1.0 = open.
     */
    @Override
    public float m_6683_(float partialTick) { // getOpenNess mapping
        // partialTick is ignored, so the lid holds one value per setOpenness call with no
        // smoothing between frames.
        return this.openness;
    }
}
