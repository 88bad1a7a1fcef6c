// Stand-in for the host (GeckoLib): renders an animated block entity by running its model's animation pass and recording
// the draw (model, texture, animation, colour) on Minecraft.calls; nothing is drawn.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements BlockEntityRenderer<T> {
    protected final GeoModel<T> model;

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    public Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.WHITE;
    }

    @Override
    public void m_6922_(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // GeckoLib also puts the tick and the block entity on this state as data before animating;
        // this stub sets no data on it.
        AnimationState<T> state = new AnimationState<>(blockEntity, 0, 0, partialTick, false);
        long instanceId = System.identityHashCode(blockEntity);
        model.getBakedModel(model.getModelResource(blockEntity));
        model.handleAnimations(blockEntity, instanceId, state);
        model.setCustomAnimations(blockEntity, instanceId, state);
        Minecraft.m_91087_().record("render geo block " + blockEntity.getClass().getSimpleName() + " model " + model.getModelResource(blockEntity)
                + " texture " + model.getTextureResource(blockEntity) + " animation " + model.getAnimationResource(blockEntity)
                + " color #" + Integer.toHexString(getRenderColor(blockEntity, partialTick, packedLight).argbInt()));
    }
}
