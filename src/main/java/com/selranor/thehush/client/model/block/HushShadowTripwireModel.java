/*
 * Points GeckoLib at one fixed geometry file and one texture for the shadow tripwire block entity;
 * each getter ignores its argument, so every tripwire shares them, and no animation file is given.
 */
package com.selranor.thehush.client.model.block;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.block.entity.HushShadowTripwireBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class HushShadowTripwireModel extends GeoModel<HushShadowTripwireBlockEntity> {
    private static final ResourceLocation MODEL = TheHushMod.loc("geo/hush_shadow_tripwire.geo.json");
    private static final ResourceLocation TEXTURE = TheHushMod.loc("textures/block/hush_shadow_tripwire.png");

    @Override
    public ResourceLocation getModelResource(HushShadowTripwireBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(HushShadowTripwireBlockEntity animatable) {
        return TEXTURE;
    }

    /**
     * The same null comes back for every instance, as no per-instance state is read.
     */
    @Override
    public ResourceLocation getAnimationResource(HushShadowTripwireBlockEntity animatable) {
        return null; // No animations
    }
}
