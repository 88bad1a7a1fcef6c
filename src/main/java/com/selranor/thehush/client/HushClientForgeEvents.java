/*
 * Client-side Forge event handlers that turn the shared HushClientState into what the player sees
 * and hears, and report the player's view settings to the server. Each end-of-tick pass advances
 * client state and drains skill-check key presses into result packets. It then sends seven view
 * and accessibility flags to the server, but only when one changes or no report has gone out yet
 * this session. After that it runs the audio engines, computes a 0..1 acoustic noise level, and
 * plays heartbeats and shadow particles. Render-time handlers read the same state to thin and
 * darken fog, pulse the FOV, shake and roll the camera, and rewrite tooltips of glitched items;
 * login and logout clear the state, and block clicks and local-player kills feed noise impulses
 * and mirror-state counters.
 */
package com.selranor.thehush.client;

import com.mojang.logging.LogUtils;
import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.block.HushLandmarkBlock;
import com.selranor.thehush.block.IllusionBlock;
import com.selranor.thehush.client.audio.HushAudioBusManager;
import com.selranor.thehush.client.audio.HushPsychoacousticEngine;
import com.selranor.thehush.config.ClientConfig;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.network.HushClientStatusPacket;
import com.selranor.thehush.util.HushModCompat;

import java.io.IOException;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "thehush", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class HushClientForgeEvents {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * These fields hold the flag values from the last HushClientStatusPacket, compared each tick
     * so a packet goes out only on change. While clientStatusSent is false the next tick sends
     * whatever it sees, which is how every new connection gets an initial report.
     */
    private static boolean lastHitboxState = false;
    private static boolean lastThirdPersonState = false;
    private static boolean lastGammaState = false;
    private static boolean lastSubtitlesState = false;
    private static boolean lastDebugScreenState = false;
    private static boolean lastMinimapState = false;
    private static boolean lastEntityOverlayState = false;
    private static boolean clientStatusSent = false;

    /**
     * Replaces the sun and moon textures registered under the vanilla locations with
     * SanitySwappingTexture wrappers that also hold a weird variant. Only the sun is checked with
     * instanceof, and that check decides for both, so repeat calls on each login do nothing once
     * the wrappers are in place. It returns early while m_91097_ is still null.
     */
    public static void ensureSkyTexturesWrapped() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91097_() == null) return;

        ResourceLocation sunLoc = ResourceLocation.m_135820_("minecraft:textures/environment/sun.png");
        ResourceLocation moonLoc = ResourceLocation.m_135820_("minecraft:textures/environment/moon_phases.png");

        AbstractTexture sunTex = mc.m_91097_().m_118506_(sunLoc);
        if (!(sunTex instanceof SanitySwappingTexture)) {
            ResourceLocation weirdSun = TheHushMod.loc("textures/environment/sun_weird.png");
            ResourceLocation weirdMoon = TheHushMod.loc("textures/environment/moon_phases_weird.png");

            SanitySwappingTexture sunWrapper = new SanitySwappingTexture(sunLoc, weirdSun);
            SanitySwappingTexture moonWrapper = new SanitySwappingTexture(moonLoc, weirdMoon);

            try {
                sunWrapper.m_6704_(mc.m_91098_());
                moonWrapper.m_6704_(mc.m_91098_());
            } catch (IOException e) {
                LOGGER.error("Failed to load sanity sky textures", e);
            }

            // Because the wrappers are registered under the vanilla locations, anything that looks
            // up the sun or moon texture gets the wrapper without further hooks.
            mc.m_91097_().m_118495_(sunLoc, sunWrapper);
            mc.m_91097_().m_118495_(moonLoc, moonWrapper);
        }
    }

    @SubscribeEvent
    public static void onClientLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Status tracking is reset at once on the event's thread. Clearing state and wrapping
        // textures are queued through mc.m_18707_, so they run later on the client's own loop.
        resetClientStatusTracking();
        Minecraft mc = Minecraft.m_91087_();
        mc.m_18707_(() -> {
            HushClientState.clearAll();
            ensureSkyTexturesWrapped();
        });
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears effect state and both audio managers. Resetting status tracking makes the next
        // connection receive a full status packet.
        HushClientState.clearAll();
        HushPsychoacousticEngine.reset();
        HushAudioBusManager.reset(); 
        resetClientStatusTracking();
    }

    @SubscribeEvent
    public static void onClientRespawn(ClientPlayerNetworkEvent.Clone event) {
        // A respawn clears only HushClientState. Audio engines and status tracking carry over, so
        // no status packet is sent unless a flag actually changes.
        HushClientState.clearAll();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so everything below advances once per tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) return;

        HushClientState.clientTick();
        HushClientState.tickRitualState();
        HushMirrorState.clientTick();

        // The loop drains every queued press of the skill-check key. Only a press while a check is
        // open (id >= 0, not yet resolved) sends a result, carrying the check id and the level's
        // m_46467_ value cast to int. Marking the check resolved before sending makes any further
        // presses in the same loop do nothing.
        if (HushKeyBindings.RITUAL_SKILL_CHECK != null) {
            while (HushKeyBindings.RITUAL_SKILL_CHECK.m_90859_()) {
                Minecraft clientInst = Minecraft.m_91087_();
                if (clientInst.f_91073_ != null && HushClientState.getSkillCheckId() >= 0 && !HushClientState.isSkillCheckResolved()) {
                    HushClientState.markSkillCheckResolved();
                    TheHushMod.NETWORK.sendToServer(
                            new com.selranor.thehush.network.HushSkillCheckResultPacket(
                                    HushClientState.getSkillCheckId(),
                                    (int) clientInst.f_91073_.m_46467_()));
                }
            }
        }

        Minecraft mc = Minecraft.m_91087_();
        // Status is evaluated only while m_91403_ is non-null, so nothing is sent before a
        // connection exists.
        if (mc.m_91403_() != null) {
            boolean hitboxesOn = mc.m_91290_() != null && mc.m_91290_().m_114377_();
            boolean thirdPerson = mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON;
            // The gamma option value is compared against the configured punishment threshold, so
            // this flag means brightness above the limit, not the raw setting.
            boolean gammaActive = (double)((Double)mc.f_91066_.m_231927_().m_231551_()).doubleValue() > HushConfig.gammaPunishmentThreshold();
            boolean subtitlesActive = isSubtitlesActive(mc);
            boolean debugScreenActive = mc.f_91066_.f_92063_;
            // Both overlay flags are forced false when their punishment is disabled in config, so
            // a disabled check never reports as active.
            boolean minimapActive = HushConfig.minimapPunishmentEnabled() && HushMinimapDetector.isMinimapActive();
            boolean entityOverlayActive = HushConfig.entityOverlayPunishmentEnabled() && HushMinimapDetector.isEntityOverlayActive();

            // A change in any single flag, or no packet yet this session, resends all seven flags.
            // The cached copies are updated first, so next tick compares against exactly what was
            // just sent.
            if (!clientStatusSent
                || hitboxesOn != lastHitboxState
                || thirdPerson != lastThirdPersonState
                || gammaActive != lastGammaState
                || subtitlesActive != lastSubtitlesState
                || debugScreenActive != lastDebugScreenState
                || minimapActive != lastMinimapState
                || entityOverlayActive != lastEntityOverlayState) {

                lastHitboxState = hitboxesOn;
                lastThirdPersonState = thirdPerson;
                lastGammaState = gammaActive;
                lastSubtitlesState = subtitlesActive;
                lastDebugScreenState = debugScreenActive;
                lastMinimapState = minimapActive;
                lastEntityOverlayState = entityOverlayActive;
                clientStatusSent = true;
                TheHushMod.NETWORK.sendToServer(new HushClientStatusPacket(
                    hitboxesOn, thirdPerson, gammaActive, subtitlesActive,
                    debugScreenActive, minimapActive, entityOverlayActive
                ));
            }
        }

        HushAudioBusManager.clientTick();
        HushPsychoacousticEngine.clientTick(mc);

        tickAcousticState(mc);

        if (ClientConfig.enableHeartbeatCache) {
            // consumeHeartbeat is evaluated before the null checks, so a pending beat is used up
            // even when there is no player or sound manager to play it.
            if (HushClientState.consumeHeartbeat() && mc.f_91074_ != null && mc.f_91073_ != null && mc.m_91106_() != null) {
                float volume = HushClientState.getHbVolume() * ClientConfig.heartbeatVolumeMultiplierCache;
                if (volume > 0.001f) {
                    float sanity = HushClientState.getSanity();
                    // Low sanity raises the pitch: sanity 100 gives a scale of 1.0, sanity 0 gives
                    // 1.3, and negative sanity counts as 0. For example, a base pitch of 1.2 at
                    // sanity 0 gives 1.56, which is clamped to 1.4.
                    float sanityPitchScale = 1.0f + ((100.0f - Math.max(0.0f, sanity)) * 0.003f);
                    float finalPitch = Math.min(1.4f, HushClientState.getHbPitch() * sanityPitchScale);
                    mc.m_91106_().m_120367_(
                            net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119755_(
                                    com.selranor.thehush.init.ModSounds.HUSH_HEARTBEAT.get(),
                                    finalPitch,
                                    volume
                            )
                    );
                }
            }
        }

        ClientPacketHandler.tickCrackles();

        if (ClientConfig.enableShadowParticlesCache && mc.f_91074_ != null && mc.f_91073_ != null) {
            float sanity = HushClientState.getSanity();
            // Below 50 sanity, a 1-in-30 roll per tick tries one shadow particle, about every 1.5
            // seconds at 20 ticks per second.
            if (sanity < 50.0f && mc.f_91073_.f_46441_.m_188503_(30) == 0) {
                spawnAmbientShadowParticle(mc);
            }
        }
    }

    private static void resetClientStatusTracking() {
        lastHitboxState = false;
        lastThirdPersonState = false;
        lastGammaState = false;
        lastSubtitlesState = false;
        lastDebugScreenState = false;
        lastMinimapState = false;
        lastEntityOverlayState = false;
        clientStatusSent = false;
    }

    /**
     * Picks a random cell within ±4 blocks horizontally and ±1 vertically of the player's block.
     * The attempt is dropped when m_46803_ at that cell exceeds 4 or the block there fails
     * m_60795_, so each call spawns at most one particle. The particle sits at the cell's
     * horizontal centre, 0.1 above its floor.
     */
    private static void spawnAmbientShadowParticle(Minecraft mc) {
        net.minecraft.util.RandomSource random = mc.f_91073_.f_46441_;
        int dx = random.m_188503_(9) - 4;
        int dz = random.m_188503_(9) - 4;
        int dy = random.m_188503_(3) - 1; 
        BlockPos pos = mc.f_91074_.m_20183_().m_7918_(dx, dy, dz);
        if (mc.f_91073_.m_46803_(pos) > 4) return;
        if (!mc.f_91073_.m_8055_(pos).m_60795_()) return;
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 0.1;
        double z = pos.m_123343_() + 0.5;
        mc.f_91073_.m_7106_((ParticleOptions) ModParticles.HUSH_DARKNESS.get(), x, y, z, 0.0, 0.0, 0.0);
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        // Helper tooltips are appended before any glitch check, so they appear even when glitching
        // is off or an accessibility preset suppresses it.
        HushTooltipHelper.appendTooltips(event.getItemStack(), event.getToolTip());
        if (!ClientConfig.enableTooltipGlitchesCache) return;
        if (ClientConfig.accessibilityPresetCache == ClientConfig.AccessibilityPreset.MINIMAL_DISTORTION
                || ClientConfig.accessibilityPresetCache == ClientConfig.AccessibilityPreset.PHOTOSENSITIVE_SAFE) {
            return;
        }

        Item item = event.getItemStack().m_41720_();
        if (!HushClientState.isGlitched(item)) return;

        java.util.List<Component> tooltip = event.getToolTip();
        if (tooltip == null || tooltip.isEmpty()) return;

        try {
            if (HushClientState.isInFlickerPhase(item)) {
                tooltip.set(0, Component.m_237115_("glitch.thehush.obfuscated")
                        .m_130944_(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.OBFUSCATED));
            } else {
                tooltip.set(0, Component.m_237115_(HushClientState.getDisturbingName(item))
                        .m_130944_(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.ITALIC));
            }
        } catch (UnsupportedOperationException | IndexOutOfBoundsException ignored) {
        }
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!ClientConfig.enableSanityFogCache) return;
        float sanity = HushClientState.getSanity();
        if (sanity >= 50.0f) return;
        Minecraft mc = Minecraft.m_91087_();
        // The same four exclusions appear in onComputeFogColor: either of the two fluid tags, the
        // f_146808_ flag, or the f_19610_ effect. They stop both fog handlers from acting.
        if (mc.f_91074_ != null && (mc.f_91074_.m_204029_(net.minecraft.tags.FluidTags.f_13131_)
                || mc.f_91074_.m_204029_(net.minecraft.tags.FluidTags.f_13132_)
                || mc.f_91074_.f_146808_
                || mc.f_91074_.m_21023_(net.minecraft.world.effect.MobEffects.f_19610_))) return;

        long ms = System.currentTimeMillis() % 1000000L;
        // breathe moves between 0 and 1 on wall-clock time, with a period of 2π/0.0006 ≈ 10.5
        // seconds. t rises linearly from 0 at sanity 50 to 1 at sanity 0.
        float breathe = (float) (Math.sin(ms * 0.0006) * 0.5 + 0.5); 
        float t = Math.min(1.0f, (50.0f - sanity) / 50.0f);
        if (t * breathe > 0.01f) {
            // Example: at sanity 20 t is 0.6, and at peak breathe the far plane is scaled by 1 -
            // 0.6*0.35 = 0.79. Cancelling the event is what makes Forge use the changed distance.
            event.setFarPlaneDistance(event.getFarPlaneDistance() * (1.0f - t * breathe * 0.35f));
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        if (!ClientConfig.enableSanityFogCache) return;
        float sanity = HushClientState.getSanity();
        if (sanity >= 50.0f) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && (mc.f_91074_.m_204029_(net.minecraft.tags.FluidTags.f_13131_)
                || mc.f_91074_.m_204029_(net.minecraft.tags.FluidTags.f_13132_)
                || mc.f_91074_.f_146808_
                || mc.f_91074_.m_21023_(net.minecraft.world.effect.MobEffects.f_19610_))) return;

        long ms = System.currentTimeMillis() % 1000000L;
        float breathe = (float) (Math.sin(ms * 0.0006) * 0.5 + 0.5);

        float t = Math.min(1.0f, (50.0f - sanity) / 50.0f);
        // darken falls to 0.6 at full t and peak breathe. Tension bands 2 and 3 take off a further
        // 10% or 20% at peak breathe, and any higher band takes off 30%. Example: sanity 0, peak
        // breathe, band 3 gives 0.6 * 0.8 = 0.48. Green and blue are scaled down a little more
        // than red, tinting the fog toward red.
        float darken = 1.0f - (t * breathe * 0.40f);

        byte tensionFog = HushClientState.getTensionBand();
        if (tensionFog >= 2) {
            float fogExtra = tensionFog == 2 ? 0.10f : tensionFog == 3 ? 0.20f : 0.30f;
            darken *= (1.0f - fogExtra * breathe);
        }

        event.setRed(event.getRed() * darken);
        event.setGreen(event.getGreen() * darken * 0.9f);
        event.setBlue(event.getBlue() * darken * 0.95f);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Draws only at the AFTER_TRANSLUCENT_BLOCKS stage. It passes the projection, the current
        // pose matrix and the camera position so the debug renderer can place world geometry
        // relative to the camera.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        com.mojang.blaze3d.vertex.PoseStack poseStack = event.getPoseStack();
        net.minecraft.world.phys.Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        HushPathfindingDebugRenderer.render(event.getProjectionMatrix(), poseStack.m_85850_().m_252922_(), cameraPos);
    }

    @SubscribeEvent
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        net.minecraft.client.gui.GuiGraphics g = event.getGuiGraphics();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        HushParanoiaOverlayRenderer.renderOverlays(g, w, h, mc);
    }


    /**
     * Works out a noise level from 0 to 1 for this tick and stores it in HushClientState with the
     * vertical motion and ground state. Nothing is updated while paused or without a player and
     * level. When m_5833_ or m_7500_ holds, it reports silence and on-ground.
     */
    private static void tickAcousticState(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91104_()) return;
        LocalPlayer player = mc.f_91074_;
        if (player.m_5833_() || player.m_7500_()) {
            HushClientState.updateAcousticState(0.0f, 0.0, true);
            return;
        }

        float rawNoise = 0.0f;
        double speedSqr = player.m_20184_().m_165925_();
        boolean isMoving = speedSqr > 0.0005;
        boolean onGround = player.m_20096_();
        double currMotionY = player.m_20184_().f_82480_; 

        // The first matching movement mode sets the base: 0.85, 0.65, or while moving 0.45, or
        // 0.12 when m_6047_. Later checks only raise the level through max, except armor, which
        // adds, and the block below, which multiplies.
        if (player.m_20142_()) {
            rawNoise = 0.85f;
        } else if (player.m_21255_()) {
            rawNoise = 0.65f;
        } else if (isMoving) {
            rawNoise = player.m_6047_() ? 0.12f : 0.45f;
        }

        if (player.m_20069_() || player.m_20077_()) {
            if (isMoving) rawNoise = Math.max(rawNoise, 0.55f);
        }

        if (player.f_20911_) rawNoise = Math.max(rawNoise, 0.55f);
        if (player.m_6117_()) rawNoise = Math.max(rawNoise, 0.40f); 
        if (player.f_20916_ > 0) rawNoise = Math.max(rawNoise, 0.80f); 

        boolean prevGround = HushClientState.isPrevOnGround();
        double prevY = HushClientState.getPrevPlayerMotionY();
        // A landing after falling faster than 0.15 per tick scores 1.8 × |prevY|: prevY -0.4 gives
        // 0.72, and anything at or beyond about -0.56 reaches 1.0. Leaving the ground with upward
        // motion above 0.1 counts as a jump at 0.35.
        if (!prevGround && onGround && prevY < -0.15) {
            float landImpact = (float) Math.min(1.0, Math.abs(prevY) * 1.8);
            rawNoise = Math.max(rawNoise, landImpact);
        } else if (prevGround && !onGround && currMotionY > 0.1) {
            rawNoise = Math.max(rawNoise, 0.35f);
        }

        // Each non-empty armor slot adds 0.04 unless it holds leather ArmorItem, and non-armor
        // items in those slots count too. Four iron pieces while walking give 0.45 + 0.16 = 0.61.
        // None of this applies when not moving or when m_6047_ holds.
        if (isMoving && !player.m_6047_()) {
            int metalArmorCount = 0;
            for (net.minecraft.world.item.ItemStack armorStack : player.m_6168_()) {
                if (!armorStack.m_41619_() && armorStack.m_41720_() instanceof net.minecraft.world.item.ArmorItem armorItem) {
                    if (armorItem.m_40401_() != net.minecraft.world.item.ArmorMaterials.LEATHER) {
                        metalArmorCount++;
                    }
                } else if (!armorStack.m_41619_()) {
                    metalArmorCount++; 
                }
            }
            if (metalArmorCount > 0) {
                rawNoise += metalArmorCount * 0.04f; 
            }
        }

        // Any open menu other than the player's own inventory counts as handling a container, at
        // 0.40.
        if (player.f_36096_ != null && !(player.f_36096_ instanceof net.minecraft.world.inventory.InventoryMenu)) {
            rawNoise = Math.max(rawNoise, 0.40f); 
        }

        if (isVoiceChatSpeaking()) {
            rawNoise = Math.max(rawNoise, 0.85f);
        }

        net.minecraft.core.BlockPos belowPos = player.m_20183_().m_7495_();
        // If the block under the player's feet is in either tag, the whole total is quartered
        // after every addition and before the clamp. For example, sprinting drops from 0.85 to
        // about 0.21.
        if (mc.f_91073_.m_8055_(belowPos).m_204336_(net.minecraft.tags.BlockTags.f_215838_) 
                || mc.f_91073_.m_8055_(belowPos).m_204336_(net.minecraft.tags.BlockTags.f_13089_)) {
            rawNoise *= 0.25f;
        }

        rawNoise = Math.min(1.0f, rawNoise);
        HushClientState.updateAcousticState(rawNoise, currMotionY, onGround);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Handled only in client-side levels. Opening containers, doors, trapdoors, gates,
        // landmark or illusion blocks each emits a 0.7 noise impulse.
        if (!event.getLevel().m_5776_() || event.getEntity() == null) return;
        net.minecraft.world.level.block.state.BlockState state = event.getLevel().m_8055_(event.getPos());
        net.minecraft.world.level.block.Block block = state.m_60734_();

        if (block instanceof net.minecraft.world.level.block.ChestBlock
                || block instanceof net.minecraft.world.level.block.EnderChestBlock
                || block instanceof net.minecraft.world.level.block.BarrelBlock
                || block instanceof net.minecraft.world.level.block.ShulkerBoxBlock
                || block instanceof net.minecraft.world.level.block.DoorBlock
                || block instanceof net.minecraft.world.level.block.TrapDoorBlock
                || block instanceof net.minecraft.world.level.block.FenceGateBlock
                || block instanceof HushLandmarkBlock
                || block instanceof IllusionBlock) {

            HushClientState.triggerAcousticImpulse(0.7f);
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!event.getLevel().m_5776_() || event.getEntity() == null) return;
        net.minecraft.world.level.block.state.BlockState state = event.getLevel().m_8055_(event.getPos());

        // Hits on blocks that pass m_60795_ are ignored. Any other hit gives a 0.65 impulse and
        // counts once per event as mining for the mirror state.
        if (state.m_60795_()) return;

        HushClientState.triggerAcousticImpulse(0.65f);
        HushMirrorState.onBlockMined();
    }

    @SubscribeEvent
    public static void onLivingDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        if (!event.getEntity().m_9236_().m_5776_()) return;
        // Only deaths caused directly by the local player count as kills. On the client the death
        // carries a generic source, so the killer is read from the last damage the mob took.
        net.minecraft.world.damagesource.DamageSource lastDamage = event.getEntity().m_21225_();
        if (lastDamage != null && lastDamage.m_7639_() == Minecraft.m_91087_().f_91074_) {
            HushMirrorState.onMobKilled();
        }
    }

    private static boolean isSubtitlesActive(Minecraft mc) {
        // The subtitle option is read defensively: a null client or options object, or any
        // exception during the read, reports false.
        if (mc == null || mc.f_91066_ == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(mc.f_91066_.m_231825_().m_231551_());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reflective handles into the voice chat mod, resolved once and reused. The initialized flag
     * is set only when all three methods resolve, so a partial lookup is tried again on the next
     * query.
     */
    private static boolean voiceChatReflectionInitialized = false;
    private static java.lang.reflect.Method cachedGetClientMethod;
    private static java.lang.reflect.Method cachedGetMicThreadMethod;
    private static java.lang.reflect.Method cachedIsSpeakingMethod;

    // Speaking state is re-queried via reflection only every third call
    private static boolean cachedVoiceSpeakingState = false;
    private static int voiceSpeakingCacheTicks = 0;

    /**
     * Returns false unless the mod is loaded and both the client and common integration options
     * are on. Setting the countdown to 2 before querying makes this result hold for this call and
     * the next two. cachedVoiceSpeakingState is cleared first, so any failure path also caches not
     * speaking.
     */
    private static boolean isVoiceChatSpeaking() {
        if (!HushModCompat.isVoiceChatLoaded()) {
            return false;
        }
        if (!ClientConfig.enableVoiceChatIntegrationCache) {
            return false;
        }
        if (!HushConfig.voiceChatIntegrationEnabled()) {
            return false;
        }
        if (voiceSpeakingCacheTicks > 0) {
            voiceSpeakingCacheTicks--;
            return cachedVoiceSpeakingState;
        }
        voiceSpeakingCacheTicks = 2;
        cachedVoiceSpeakingState = false;
        try {
            if (!voiceChatReflectionInitialized) {
                Class<?> clientManager = Class.forName("de.maxhenkel.voicechat.voice.client.ClientManager");
                cachedGetClientMethod = clientManager.getMethod("getClient");
                Class<?> clientClass = cachedGetClientMethod.getReturnType();
                if (clientClass != null) {
                    cachedGetMicThreadMethod = clientClass.getMethod("getMicThread");
                    Class<?> micThreadClass = cachedGetMicThreadMethod.getReturnType();
                    if (micThreadClass != null) {
                        cachedIsSpeakingMethod = micThreadClass.getMethod("isSpeaking");
                    }
                }
                if (cachedGetClientMethod != null && cachedGetMicThreadMethod != null && cachedIsSpeakingMethod != null) {
                    voiceChatReflectionInitialized = true;
                }
            }
            if (cachedGetClientMethod == null || cachedGetMicThreadMethod == null || cachedIsSpeakingMethod == null) {
                return false;
            }
            // Walks getClient, then getMicThread, then isSpeaking. A null at any step, a result
            // that is not true, or any Throwable reports not speaking.
            Object client = cachedGetClientMethod.invoke(null);
            if (client == null) return false;
            Object micThread = cachedGetMicThreadMethod.invoke(client);
            if (micThread == null) return false;
            Object speaking = cachedIsSpeakingMethod.invoke(micThread);
            if (!(Boolean.TRUE.equals(speaking))) return false;
            cachedVoiceSpeakingState = true;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (!ClientConfig.enableHeartbeatFovPulseCache) return;
        float sanity = HushClientState.getSanity();
        int heartbeatInterval = HushClientState.getHeartbeatInterval();
        boolean lowSanity = sanity < 25.0f;
        boolean heartbeatActive = heartbeatInterval > 0;
        if (!lowSanity && !heartbeatActive) return;

        // intensity is the larger of two terms. sanityTerm goes from 0 at sanity 25 to 1 at sanity
        // 0. proximityTerm is 1 for heartbeat intervals of 5 or less and 0 at 45 or more, so an
        // interval of 25 gives 0.5.
        float sanityTerm = lowSanity ? Math.min(1.0f, (25.0f - sanity) / 25.0f) : 0.0f;
        float proximityTerm = heartbeatActive
                ? Math.min(1.0f, Math.max(0.0f, (45.0f - heartbeatInterval) / 40.0f))
                : 0.0f;
        float intensity = Math.max(sanityTerm, proximityTerm);
        if (intensity <= 0.01f) return;

        long now = net.minecraft.Util.m_137550_();
        long lastBeat = HushClientState.getLastHeartbeatMs();
        long elapsedMs = now - lastBeat;

        float pulsePhase = 0.0f;
        if (heartbeatActive && lastBeat > 0L) {
            float pitch = HushClientState.getHbPitch();
            float effectivePitch = pitch > 0.1f ? pitch : 1.0f;
            // The pulse lasts 380 ms divided by pitch, and a pitch at or below 0.1 is treated as
            // 1.0. It is a full half-sine over the first 45% followed by a 0.6-height half-sine
            // over the rest. Example: pitch 1.0, 100 ms after the beat gives progress 0.263 and
            // phase sin(0.585π) ≈ 0.97. lastBeat 0 means no beat has been recorded.
            long pulseDurationMs = (long) (380.0f / effectivePitch);

            if (elapsedMs >= 0L && elapsedMs <= pulseDurationMs) {
                float progress = (float) elapsedMs / (float) pulseDurationMs;
                if (progress <= 0.45f) {
                    pulsePhase = (float) Math.sin((progress / 0.45f) * Math.PI);
                } else {
                    pulsePhase = 0.6f * (float) Math.sin(((progress - 0.45f) / 0.55f) * Math.PI);
                }
            }
        } else if (!heartbeatActive && lowSanity) {
            // With no heartbeat, low sanity alone pulses on a clock whose period shrinks from 1100
            // ms at sanity 25 to 700 ms at sanity 0. Only the positive half of the sine is kept.
            double periodMs = 1100.0 - (sanityTerm * 400.0);
            float phase = (float) Math.sin((now % (long) periodMs) / periodMs * Math.PI * 2.0);
            pulsePhase = Math.max(0.0f, phase);
        }

        if (pulsePhase <= 0.0f) return;

        // At a full pulse this widens the FOV by 1.5 degrees at the lowest intensity and 2.3 at
        // the highest.
        float degrees = (1.5f + 0.8f * intensity) * pulsePhase;
        event.setFOV(event.getFOV() + degrees);
    }

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (ClientConfig.enableScreechShakeCache) {
            int shakeTicks = HushClientState.getCameraShakeTicks();
            if (shakeTicks > 0) {
                // Shake strength is the remaining shake ticks divided by 69, so it fades as the
                // counter runs down. The three axes use different frequencies of the player's tick
                // count so they do not move in lockstep. At strength 1 the offsets reach 0.65 yaw,
                // 0.40 pitch and 0.35 roll.
                float shakeIntensity = (float) shakeTicks / 69.0f;
                long tick = net.minecraft.client.Minecraft.m_91087_().f_91074_ != null
                        ? net.minecraft.client.Minecraft.m_91087_().f_91074_.f_19797_ : 0L;
                float yawShake   = (float) Math.sin(tick * 1.3) * 0.65f * shakeIntensity;
                float pitchShake = (float) Math.cos(tick * 1.7) * 0.40f * shakeIntensity;
                float rollShake  = (float) Math.sin(tick * 1.5) * 0.35f * shakeIntensity;
                event.setYaw(event.getYaw() + yawShake);
                event.setPitch(event.getPitch() + pitchShake);
                event.setRoll(event.getRoll() + rollShake);
            }
        }

        if (ClientConfig.enableCameraRollCache) {
            int score = HushClientState.getRoutineScore();
            if (score >= 80) {
                // A routine score of 80 maps to 0 and 100 or more to full strength. The roll sways
                // up to ±1.5 with a period of 2π/0.05 ≈ 126 player ticks, added on top of any
                // shake roll.
                float t = Math.min(1.0f, (score - 80) / 20.0f);
                net.minecraft.client.Minecraft mc =
                        net.minecraft.client.Minecraft.m_91087_();
                long tick = mc.f_91074_ != null ? mc.f_91074_.f_19797_ : 0L;
                float roll = (float)(Math.sin(tick * 0.05) * 1.5f * t);
                event.setRoll(event.getRoll() + roll);
            }
        }
    }
}
