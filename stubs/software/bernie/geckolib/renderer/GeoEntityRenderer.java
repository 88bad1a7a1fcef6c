// Stand-in for the host (GeckoLib): renders an animated entity by running its model's animation pass (controllers and
// custom bone work) and recording the draw (model, texture, animation, render type, colour) on Minecraft.calls; nothing is drawn.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    protected final GeoModel<T> model;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public ResourceLocation m_5478_(T animatable) {
        return model.getTextureResource(animatable);
    }

    public RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.m_110473_(texture);
    }

    public Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.WHITE;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        double speedSq = entity.m_20184_().m_165925_();
        float limbSwingAmount = (float) Math.min(1.0, Math.sqrt(speedSq) * 4.0);
        // GeckoLib takes limb swing and its amount from the entity's walk animation and counts it
        // as moving only when that amount reaches 0.15; this stub uses tick time and velocity
        // instead.
        AnimationState<T> state = new AnimationState<>(entity, entity.f_19797_ + partialTick, limbSwingAmount, partialTick, speedSq > 1.0E-6);
        // GeckoLib derives net head yaw from head and body rotation and interpolates pitch; here
        // yaw is always zero.
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(0.0f, entity.m_146909_()));
        long instanceId = entity.m_19879_();
        model.getBakedModel(model.getModelResource(entity));
        model.handleAnimations(entity, instanceId, state);
        model.setCustomAnimations(entity, instanceId, state);
        ResourceLocation texture = m_5478_(entity);
        Minecraft.m_91087_().record("render geo entity " + entity.m_19879_() + " model " + model.getModelResource(entity)
                + " texture " + texture + " animation " + model.getAnimationResource(entity) + " "
                + getRenderType(entity, texture, bufferSource, partialTick)
                + " color #" + Integer.toHexString(getRenderColor(entity, partialTick, packedLight).argbInt()));
    }
}
