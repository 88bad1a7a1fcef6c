/*
 * Draws the doppelganger as a player-shaped model wearing the skin of whichever player it copies.
 * Both overrides read the entity's copied-skin owner UUID and look that player up in the client
 * connection's player info. When the player is found, its model name and skin location are used;
 * otherwise DefaultPlayerSkin derives both from the UUID alone. An entity with no owner uses the
 * wide model and a bundled texture. Armor and held-item layers are attached once in the
 * constructor and are drawn on top of whichever model is active.
 */
package com.selranor.thehush.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.entity.DoppelgangerEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class DoppelgangerRenderer extends LivingEntityRenderer<DoppelgangerEntity, PlayerModel<DoppelgangerEntity>> {

    private static final ResourceLocation DEFAULT_TEXTURE = TheHushMod.loc("textures/entity/doppelganger_default.png");

    private final PlayerModel<DoppelgangerEntity> wideModel;
    private final PlayerModel<DoppelgangerEntity> slimModel;

    public DoppelgangerRenderer(EntityRendererProvider.Context context) {
        // The superclass receives the wide (non-slim) player model as its starting model and uses
        // a shadow size of 0.5.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5f);
        // This keeps a handle on the model the superclass stores, so the field can be switched
        // back to it after a slim render.
        this.wideModel = (PlayerModel<DoppelgangerEntity>) this.f_115290_;
        // The slim variant is built separately with the slim flag set to true, so both arm shapes
        // exist up front and switching between them is only a reference swap.
        this.slimModel = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);

        // The armor layer gets two separately baked humanoid models, and the item layer draws
        // whatever the entity holds.
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public void m_7392_(DoppelgangerEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // An entity with no copied owner keeps isSlim false and renders with the wide model.
        UUID targetUuid = entity.getCopiedSkinOwner().orElse(null);
        boolean isSlim = false;
        if (targetUuid != null) {
            Minecraft mc = Minecraft.m_91087_();
            PlayerInfo info = mc.m_91403_() != null
                    ? mc.m_91403_().m_104949_(targetUuid)
                    : null;
            if (info != null) {
                // The model name is only treated as slim when it is exactly "slim"; any other
                // value, including null, selects the wide model.
                isSlim = "slim".equals(info.m_105336_());
            } else {
                isSlim = "slim".equals(DefaultPlayerSkin.m_118629_(targetUuid));
            }
        }
        // The shared model field must be set on every call before delegating, because the
        // superclass draws whatever model it holds. The choice made for one entity would otherwise
        // stay in place for the next.
        this.f_115290_ = isSlim ? slimModel : wideModel;

        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(DoppelgangerEntity entity) {
        // The texture choice follows the same lookup as the model choice, so a found player's skin
        // is paired with that player's model name.
        UUID targetUuid = entity.getCopiedSkinOwner().orElse(null);
        if (targetUuid != null) {
            Minecraft mc = Minecraft.m_91087_();
            PlayerInfo info = mc.m_91403_() != null
                    ? mc.m_91403_().m_104949_(targetUuid)
                    : null;
            if (info != null) {
                return info.m_105337_();
            }
            return DefaultPlayerSkin.m_118627_(targetUuid);
        }
        // This default texture is used only when no copied owner is set.
        return DEFAULT_TEXTURE;
    }
}
