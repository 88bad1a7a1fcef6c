/*
 * Draws the ward candle block entity through GeckoLib using HushWardCandleModel. The only custom
 * step is tinting the whole model by the candle's flame type, and GeckoLib applies that colour to
 * every vertex it renders.
 */
package com.selranor.thehush.client.renderer.block;

import com.selranor.thehush.block.entity.HushWardCandleBlockEntity;
import com.selranor.thehush.client.model.block.HushWardCandleModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class HushWardCandleRenderer extends GeoBlockRenderer<HushWardCandleBlockEntity> {

    public HushWardCandleRenderer(BlockEntityRendererProvider.Context context) {
        super(new HushWardCandleModel());
    }

    @Override
    public Color getRenderColor(HushWardCandleBlockEntity animatable, float partialTick, int packedLight) {
        // Three flame types get a fixed opaque tint: bluish for SOULFIRE, warm yellow for VIGIL
        // and red for BEACON. Any other type falls back to GeckoLib's default colour, so a new
        // flame type renders untinted until a case is added here.
        return switch (animatable.getFlameType()) {
            case SOULFIRE -> Color.ofRGBA(0.55f, 0.70f, 1.0f, 1.0f);
            case VIGIL -> Color.ofRGBA(1.0f, 0.88f, 0.45f, 1.0f);
            case BEACON -> Color.ofRGBA(1.0f, 0.20f, 0.15f, 1.0f);
            default -> super.getRenderColor(animatable, partialTick, packedLight);
        };
    }
}
