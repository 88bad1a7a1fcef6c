/*
 * Supplies GeckoLib with the geometry, texture and animation files for the cassette player block
 * entity, and on each custom-animation pass shows or hides the cassette bone according to whether
 * the block entity reports holding a cassette. All three locations are static constants, so every
 * instance renders from the same files.
 */
package com.selranor.thehush.client.model.block;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.block.entity.CassettePlayerBlockEntity;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class CassettePlayerModel extends GeoModel<CassettePlayerBlockEntity> {
    private static final ResourceLocation MODEL = TheHushMod.loc("geo/cassette_player.geo.json");
    private static final ResourceLocation TEXTURE = TheHushMod.loc("textures/block/cassette_player.png");
    private static final ResourceLocation ANIMATION = TheHushMod.loc("animations/cassette_player.animation.json");

    @Override
    @NotNull
    public ResourceLocation getModelResource(CassettePlayerBlockEntity animatable) {
        return MODEL;
    }

    @Override
    @NotNull
    public ResourceLocation getTextureResource(CassettePlayerBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    @NotNull
    public ResourceLocation getAnimationResource(CassettePlayerBlockEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(CassettePlayerBlockEntity animatable, long instanceId, AnimationState<CassettePlayerBlockEntity> animationState) {
        // The base call runs first, so the visibility set below is the one that stands for this
        // pass.
        super.setCustomAnimations(animatable, instanceId, animationState);

        // Toggle cassette bone visibility based on animatable.hasCassette()
        CoreGeoBone cassetteBone = this.getAnimationProcessor().getBone("cassette");
        // The lookup yields null when the loaded geometry has no bone named cassette, and then
        // visibility is left as it was.
        if (cassetteBone != null) {
            cassetteBone.setHidden(!animatable.hasCassette());
        }
    }
}
