package com.selranor.thehush.client.renderer.block;

import com.selranor.thehush.block.entity.HushShadowTripwireBlockEntity;
import com.selranor.thehush.client.model.block.HushShadowTripwireModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Draws the shadow tripwire from its GeckoLib model; the block itself has no baked model.
 */
public class HushShadowTripwireRenderer extends GeoBlockRenderer<HushShadowTripwireBlockEntity> {

    public HushShadowTripwireRenderer(BlockEntityRendererProvider.Context context) {
        super(new HushShadowTripwireModel());
    }
}
