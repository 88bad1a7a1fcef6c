/*
 * Client renderer for the silence altar block entity. It passes a new HushSilenceAltarModel to
 * GeckoLib's GeoBlockRenderer and adds no rendering logic of its own.
 */
package com.selranor.thehush.client.renderer.block;

import com.selranor.thehush.block.entity.HushSilenceAltarBlockEntity;
import com.selranor.thehush.client.model.block.HushSilenceAltarModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class HushSilenceAltarRenderer extends GeoBlockRenderer<HushSilenceAltarBlockEntity> {

    public HushSilenceAltarRenderer(BlockEntityRendererProvider.Context context) {
        super(new HushSilenceAltarModel());
    }
}
