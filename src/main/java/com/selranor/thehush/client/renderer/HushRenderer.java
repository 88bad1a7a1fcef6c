/*
 * Renders the Hush entity through GeckoLib's GeoEntityRenderer, pairing it with a new HushModel
 * and setting the inherited field f_114477_ to 0.9.
 */
package com.selranor.thehush.client.renderer;

import com.selranor.thehush.client.model.HushModel;
import com.selranor.thehush.entity.HushEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class HushRenderer extends GeoEntityRenderer<HushEntity> {

    public HushRenderer(EntityRendererProvider.Context context) {
        super(context, new HushModel());
        this.f_114477_ = 0.9f;
    }
}
