/*
 * Points GeckoLib at one fixed geometry file and one texture for the silence altar block entity;
 * each getter ignores its argument, so every altar shares them, and no animation file is given.
 */
package com.selranor.thehush.client.model.block;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.block.entity.HushSilenceAltarBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class HushSilenceAltarModel extends GeoModel<HushSilenceAltarBlockEntity> {
    private static final ResourceLocation MODEL = TheHushMod.loc("geo/silence_altar.geo.json");
    private static final ResourceLocation TEXTURE = TheHushMod.loc("textures/block/silence_altar.png");

    @Override
    public ResourceLocation getModelResource(HushSilenceAltarBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(HushSilenceAltarBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(HushSilenceAltarBlockEntity animatable) {
        return null;
    }
}
