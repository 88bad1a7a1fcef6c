/*
 * Client renderer for the cassette player block entity. The constructor hands a new
 * CassettePlayerModel to GeckoLib's GeoBlockRenderer, and the inherited code does all of the
 * drawing with that model.
 */
package com.selranor.thehush.client.renderer.block;

import com.selranor.thehush.block.entity.CassettePlayerBlockEntity;
import com.selranor.thehush.client.model.block.CassettePlayerModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import org.jetbrains.annotations.NotNull;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class CassettePlayerRenderer extends GeoBlockRenderer<CassettePlayerBlockEntity> {
    public CassettePlayerRenderer(@NotNull BlockEntityRendererProvider.Context ctx) {
        super(new CassettePlayerModel());
    }
}
