/*
 * Points GeckoLib at one fixed geometry file and the wax texture for the ward candle block entity;
 * each getter ignores its argument, so every candle shares them, and no animation file is given.
 */
package com.selranor.thehush.client.model.block;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.block.entity.HushWardCandleBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class HushWardCandleModel extends GeoModel<HushWardCandleBlockEntity> {
    private static final ResourceLocation MODEL = TheHushMod.loc("geo/hush_ward_candle.geo.json");
    private static final ResourceLocation TEXTURE = TheHushMod.loc("textures/block/hush_ward_candle_wax.png");

    @Override
    public ResourceLocation getModelResource(HushWardCandleBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(HushWardCandleBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(HushWardCandleBlockEntity animatable) {
        return null;
    }
}
