/*
 * Registers the mod's client-side hooks on the Forge mod event bus, and only in a client
 * distribution. Forge calls each static handler once when its event fires. Key mappings go to
 * HushKeyBindings. Client setup queues render-layer assignments for nine blocks and a model
 * property for the cracked compass. Two more handlers bind renderers for entities and block
 * entities, and sprite-set providers for particles. The handlers share no state; the only
 * computation is the compass property, which turns the stack's target and the holder's facing into
 * a value in steps of one eighth.
 */
package com.selranor.thehush.client;

import com.selranor.thehush.client.particle.HushBloodEmberParticle;
import com.selranor.thehush.client.particle.HushDarknessParticle;
import com.selranor.thehush.client.particle.HushDreadDripParticle;
import com.selranor.thehush.client.particle.HushGlowParticle;
import com.selranor.thehush.client.particle.HushScreechWaveParticle;
import com.selranor.thehush.client.particle.ParanoiaStaticParticle;
import com.selranor.thehush.client.particle.ShadowWispParticle;
import com.selranor.thehush.client.particle.SpiritLensFlashParticle;
import com.selranor.thehush.client.renderer.block.CassettePlayerRenderer;
import com.selranor.thehush.client.renderer.block.HushShadowTripwireRenderer;
import com.selranor.thehush.client.renderer.block.HushSilenceAltarRenderer;
import com.selranor.thehush.client.renderer.block.HushWardCandleRenderer;
import com.selranor.thehush.client.renderer.entity.DoppelgangerRenderer;
import com.selranor.thehush.client.renderer.entity.HushRenderer;
import com.selranor.thehush.init.ModBlockEntities;
import com.selranor.thehush.init.ModEntities;
import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.item.CrackedCompassItem;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only mod bus events.
 */
@Mod.EventBusSubscriber(modid = "thehush", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientModEvents {

    /**
     * Key registration is delegated so that the mapping objects stay in HushKeyBindings; this
     * handler only passes the event through.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        HushKeyBindings.register(event);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the lambda to run on the main thread after the parallel setup
        // dispatch, so these registrations into the global ItemBlockRenderTypes and ItemProperties
        // tables run on that thread rather than inside the handler.
        event.enqueueWork(() -> {
            // Each of the nine blocks below gets the same layer from RenderType.m_110463_; a new
            // block that needs it must be added here, or it keeps its default layer.
            net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(com.selranor.thehush.init.ModBlocks.HUSH_SHADOW_TRIPWIRE.get(), net.minecraft.client.renderer.RenderType.m_110463_());
            net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(com.selranor.thehush.init.ModBlocks.HUSH_WARD_CANDLE.get(), net.minecraft.client.renderer.RenderType.m_110463_());
            net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(com.selranor.thehush.init.ModBlocks.SILENCE_ALTAR.get(), net.minecraft.client.renderer.RenderType.m_110463_());
            net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(com.selranor.thehush.init.ModBlocks.SHADOW_EPIGRAPH.get(), net.minecraft.client.renderer.RenderType.m_110463_());
            net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(com.selranor.thehush.init.ModBlocks.HUSH_SARCOPHAGUS.get(), net.minecraft.client.renderer.RenderType.m_110463_());
            net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(com.selranor.thehush.init.ModBlocks.HUSH_RITUAL_IDOL.get(), net.minecraft.client.renderer.RenderType.m_110463_());
            net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(com.selranor.thehush.init.ModBlocks.HUSH_VOID_SHARD.get(), net.minecraft.client.renderer.RenderType.m_110463_());
            net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(com.selranor.thehush.init.ModBlocks.HUSH_ANCHOR_RIG.get(), net.minecraft.client.renderer.RenderType.m_110463_());
            net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(com.selranor.thehush.init.ModBlocks.HUSH_RELIQUARY_WINDOW.get(), net.minecraft.client.renderer.RenderType.m_110463_());

                        // The float this function returns becomes the "relic_spin" property value,
                        // which item model overrides can match to choose a compass frame; it is
                        // evaluated whenever the stack is rendered.
                        net.minecraft.client.renderer.item.ItemProperties.register(
                            ModItems.CRACKED_COMPASS.get(),
                            com.selranor.thehush.TheHushMod.loc("relic_spin"),
                            (stack, level, entity, seed) -> {
                                // The target is read from the stack on every evaluation, so
                                // changing the stored position changes the next frame without any
                                // extra update.
                                BlockPos target = CrackedCompassItem.getTargetPos(stack);
                                // With no target or no holder, the value steps through 0, 0.125 …
                                // 0.875, advancing every 90 ms and repeating every 720 ms; at 1000
                                // ms, 1000/90 = 11, and 11 % 8 = 3, which gives 0.375.
                                if (target == null || entity == null) {
                                    // Slow idle spin when there is no target or holder.
                                    return (float) ((System.currentTimeMillis() / 90L) % 8L) / 8.0f;
                                }

                                // Adding 0.5 aims at the centre of the target block rather than
                                // its corner.
                                double dx = target.m_123341_() + 0.5 - entity.m_20185_();
                                double dz = target.m_123343_() + 0.5 - entity.m_20189_();
                                // atan2(dz, dx) gives the angle in degrees from the positive dx
                                // axis, and 90 is subtracted before Mth.m_14175_ so that the angle
                                // can be compared with the value from entity.m_146908_ on the next
                                // line.
                                double yawToTarget = Mth.m_14175_(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                                double relative = Mth.m_14175_(yawToTarget - entity.m_146908_());
                                // Dividing by 360 turns degrees into turns, and Mth.m_14109_ is
                                // applied with 1.0 before quantizing. For example, a normalized
                                // value of 0 gives round(0.5 × 8) = 4, then 4 % 8 = 4, so 0.5 is
                                // returned. A value of 0.25 gives round(6) = 6, so 0.75 is
                                // returned.
                                double normalized = Mth.m_14109_(relative / 360.0, 1.0);
                            // Quantize to 8 frames.
                            return (float) ((Math.round((normalized + 0.5) * 8.0) % 8L) / 8.0);
                            }
                        );
        });
    }

    /**
     * Only two entity types and four block-entity types get renderers here; any other type
     * registered in ModEntities or ModBlockEntities needs its own line.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.THE_HUSH.get(), HushRenderer::new);
        event.registerEntityRenderer(ModEntities.DOPPELGANGER.get(), DoppelgangerRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.CASSETTE_PLAYER.get(), CassettePlayerRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.HUSH_WARD_CANDLE.get(), HushWardCandleRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.HUSH_SHADOW_TRIPWIRE.get(), HushShadowTripwireRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.HUSH_SILENCE_ALTAR.get(), HushSilenceAltarRenderer::new);
    }

    /**
     * Each Provider constructor receives the sprite set loaded for its particle type, so the
     * matching particle JSON and textures must exist for all eight types.
     */
    @SubscribeEvent
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.HUSH_DARKNESS.get(), HushDarknessParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SHADOW_WISP.get(), ShadowWispParticle.Provider::new);
        event.registerSpriteSet(ModParticles.HUSH_GLOW.get(), HushGlowParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SPIRIT_LENS_FLASH.get(), SpiritLensFlashParticle.Provider::new);
        event.registerSpriteSet(ModParticles.HUSH_SCREECH_WAVE.get(), HushScreechWaveParticle.Provider::new);
        event.registerSpriteSet(ModParticles.HUSH_DREAD_DRIP.get(), HushDreadDripParticle.Provider::new);
        event.registerSpriteSet(ModParticles.HUSH_BLOOD_EMBER.get(), HushBloodEmberParticle.Provider::new);
        event.registerSpriteSet(ModParticles.PARANOIA_STATIC.get(), ParanoiaStaticParticle.Provider::new);
    }
}
