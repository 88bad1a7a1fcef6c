package com.selranor.thehush.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.config.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Client renderer — full-screen HUD overlays for sanity, attention, noise and ritual state.
 *
 * <ul>
 *   <li>Low sanity: edge vignette, blackout flashes, optical noise dots and
 *       chromatic aberration (RGB channel offset).</li>
 *   <li>High routine score (80+): the vignette squeezes inward; with Shadow Tendrils
 *       enabled it is drawn as layered black bands with corner fingers.</li>
 * </ul>
 */
public final class HushParanoiaOverlayRenderer {

    private HushParanoiaOverlayRenderer() {}

    private static final Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    /**
     * Reused for every colour fill; beginBatch and endBatch decide when it holds data.
     */
    private static final BufferBuilder REUSABLE_BUFFER = new BufferBuilder(4096);
    private static final BufferBuilder TEXTURED_BUFFER = new BufferBuilder(256);
    /**
     * True only between beginBatch and endBatch. fillDirect uses it to decide whether it must open
     * and close a batch itself.
     */
    private static boolean isBuilding = false;

    private static final net.minecraft.resources.ResourceLocation SANITY_METER_TEX =
            TheHushMod.loc("textures/gui/sanity_meter.png");
    private static final net.minecraft.resources.ResourceLocation NOISE_METER_TEX =
            TheHushMod.loc("textures/gui/noise_meter.png");

    public static void renderOverlays(GuiGraphics g, int w, int h,
                                      Minecraft mc) {
        float sanity       = HushClientState.getSanity();
        int   routineScore = HushClientState.getRoutineScore();

        // Feature-flag gates, so the frame is not skipped while any single
        // enabled feature still has something to draw.
        boolean tendrilsActive = ClientConfig.enableShadowTendrilsCache && routineScore >= 80;
        // Enabling chromatic aberration alone is enough to stop the early return. The panic and
        // sanity thresholds are only checked later.
        boolean chromaticMayApply =
                ClientConfig.enableChromaticAberrationCache; // panic level is checked further below
        boolean metersEnabled =
                ClientConfig.enableNoiseMeterCache || ClientConfig.enableSanityMeterCache;
        boolean sealHudActive =
                ClientConfig.enableSealHudCache
                        && HushClientState.getRitualState() == 1
                        && HushClientState.getRitualPhase() == 1;
        // This mirrors the first checks in renderSkillCheck, so the early return never hides an
        // active skill check.
        boolean skillCheckActive = mc.f_91073_ != null
                && HushClientState.isSkillCheckActive(mc.f_91073_.m_46467_());

        // Nothing can render this frame.
        if (sanity >= 70f && !tendrilsActive && !chromaticMayApply
                && !metersEnabled && !sealHudActive && !skillCheckActive) return;

        long ms = System.currentTimeMillis();

        // ── Pulse factor (0 → 1 → 0) ─────────────────────────────────────────
        float pulse = (float)(Math.sin(ms * 0.003) * 0.5 + 0.5);

        // ── Sanity vignette (darkness around edges) ───────────────────────────
        // Squeeze grows from both low sanity (fear) AND high routine score
        // (attention/tension) — high attention should feel oppressive even
        // before sanity drops.
        float sanityT       = sanity < 70f ? Math.min(1f, (70f - sanity) / 60f) : 0f;
        float attentionT    = routineScore >= 80 ? Math.min(1f, (routineScore - 80) / 20f) : 0f;
        // Sanity 40 gives sanityT 0.5. Routine 90 gives attentionT 0.5, scaled to 0.3. The larger
        // value, 0.5, wins.
        float t             = Math.max(sanityT, attentionT * 0.6f); // attention contributes up to 60%
        
        // Tension band escalation for vignette
        byte band = HushClientState.getTensionBand();
        float tensionMult = switch (band) {
            case 0 -> 1.0f;
            case 1 -> 1.3f;
            case 2 -> 1.6f;
            case 3 -> 2.0f;
            default -> 2.5f;
        };
        // After this t can reach 2.5, so it is not limited to 0..1. Only the tendril path uses the
        // scaled t directly; the plain vignette only uses it as a gate.
        t *= tensionMult;

        g.m_280262_();
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);

        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();

        // The batch is opened once here so all fills up to the next flush go out in a single
        // upload.
        beginBatch();

        if (ClientConfig.enableVignetteCache && t > 0.01f) {
            if (ClientConfig.enableShadowTendrilsCache) {
                renderShadowTendrils(g, w, h, ms, t, pulse, mat);
            } else {
                // Plain vignette alpha follows sanityT alone. With sanityT 1 and pulse 1 it is 0.5
                // × 255 = 127, and it drops to 0 at the pulse trough.
                int vigA     = (int) ((0.2f + sanityT * 0.3f) * pulse * 255f);
                // The vignette is 16 px thick at sanityT 0 and 26 px at sanityT 1.
                int vigThick = 16 + (int)(sanityT * 10f); // 16–26 px depending on urgency
                int vigColor = vigA << 24;

                fillDirect(mat, 0,        0,          w,        vigThick,       vigColor);
                fillDirect(mat, 0,        h - vigThick, w,      h,              vigColor);
                fillDirect(mat, 0,        vigThick,   vigThick, h - vigThick,   vigColor);
                fillDirect(mat, w - vigThick, vigThick, w,      h - vigThick,   vigColor);
            }
        }

        // ── Blackout Flashes (Refinement) ─────────────────────────────────────
        if (ClientConfig.enableBlackoutFlashesCache && sanity < 30f && HushClientState.getBlackoutFlashTicks() > 0) {
            int ticks = HushClientState.getBlackoutFlashTicks();
            // Flash envelope (0 -> 1 -> 0)
            float env = (float) Math.sin((ticks / 4.0f) * Math.PI);
            // Only ticks 1–3 show a flash. Tick 1 gives sin(π/4) ≈ 0.71, so alpha is 144, and tick
            // 2 peaks at 205. Tick 4 gives about 0, and above 4 the sine is negative and is
            // clamped to 0.
            int alpha = Math.min(205, Math.max(0, (int)(205f * env))); // Up to ~0.8 alpha
            if (alpha > 0) {
                fillDirect(mat, 0, 0, w, h, alpha << 24);
            }
        }

        // ── Chromatic aberration (low sanity or screech) ──────────────────────
        // The accessibility preset PHOTOSENSITIVE_SAFE disables it. When it is
        // off, a static edge tint is drawn instead below 10 sanity.
        if (chromaticMayApply
                && ClientConfig.accessibilityPresetCache
                   != ClientConfig.AccessibilityPreset.PHOTOSENSITIVE_SAFE) {
            // Always apply chromatic aberration/edge pulse when sanity < 15 (or screeching)
            // regardless of tendril state — the RGB split is a sanity effect, not a routine one.
            float sanityAberT = sanity < 15f ? Math.min(1f, (15f - sanity) / 15f) : 0f;
            float screechPanic = HushClientState.getScreechPanic();
            // Screech panic can trigger the split at any sanity. Sanity 7.5 alone gives 0.5.
            float aberrationT = Math.max(sanityAberT, screechPanic);

            if (aberrationT > 0.02f) {
                renderChromaticAberration(g, w, h, aberrationT, mat);
            }
        } else if (sanity < 10f) {
            // Fallback red/blue edge tint — weaker than the RGB split.
            fillDirect(mat, w - 3, 0, w, h, 0x38FF0000);
            fillDirect(mat, 0, 0, 3, h, 0x380000FF);
        }

        // ── Whisper Echoes (Dialogue) ──────────────────────────────────────────
        HushClientState.HushFakeMessageEntry activeMsg = HushClientState.getActiveFakeMessage();
        if (activeMsg != null) {
            int textW = mc.f_91062_.m_92895_(activeMsg.text);
            int textH = mc.f_91062_.f_92710_;
            int pad = 4;
            int x = 10;
            int y = h - 40;
            
            // Draw simple translucent backdrop
            fillDirect(mat, x - pad, y - pad, x + textW + pad, y + textH + pad, 0xAA000000);
            
            // Draw text (breaks batch)
            endBatch();
            // The open fill batch is uploaded first so the backdrop lands under the text.
            // Reopening the batch afterwards keeps later fills batched.
            g.m_280056_(mc.f_91062_, activeMsg.text, x, y, 0xFFFFFFFF, false);
            beginBatch();
        }

        // ── Optical Noise & Sanity Meter ─────────────────────────────────────
        if (ClientConfig.enableOpticalNoiseCache && sanity < 40f) {
            // Escalate optical noise at high tension
            float noiseMult = band == 3 ? 1.5f : (band == 4 ? 2.0f : 1.0f);
            // Bands 3 and 4 multiply the dot count by 1.5 and 2; every other band uses 1.
            renderOpticalNoise(w, h, ms, sanity, mat, noiseMult);
        }
        
        // ── Zone Noise Meter ─────────────────────────────────────────────────
        if (ClientConfig.enableNoiseMeterCache) {
            renderNoiseMeter(g, w, h, mc, mat, sanity);
        }

        // This uses the same three checks on the player that renderNoiseMeter makes for itself.
        if (ClientConfig.enableSanityMeterCache && mc.f_91074_ != null && !mc.f_91074_.m_5833_() && !mc.f_91074_.m_7500_()) {
            renderSanityMeter(g, w, h, mc, mat, sanity, ms);
        }

        // ── Hunger Glitch HUD ────────────────────────────────────────────────
        // Drawn after the sanity vignette and optical noise so it sits on top of them.
        // Icons are dimmed (low alpha) to look haunted rather than obviously "wrong".
        if (ClientConfig.enableHungerGlitchCache
                && HushClientState.isHungerGlitchActive()
                && mc.f_91074_ != null
                && sanity < 30f) {
            renderHungerGlitchOverlay(g, w, h, mc, mat);
        }

        // ── Spirit Lens Flash ────────────────────────────────────────────────
        // Brief white expansion burst when using the Spirit Lens.
        renderSpiritLensFlash(w, h, mat);

        // ── Meta-Screen (Fourth Wall Breaks) ──────────────────────────────────
        renderMetaScreen(g, w, h, mc, mat);

        // ── Seal Focus HUD (Refinement) ───────────────────────────────────────
        if (ClientConfig.enableSealHudCache) {
            renderSealProgress(g, w, h, mat);
        }

        // ── Skill Check for Exorcize ──────────────────────────────────────────
        renderSkillCheck(g, w, h, mc, mat);

        // Everything still queued is uploaded before depth state is restored. Blend is left
        // enabled.
        endBatch();

        // Restores the depth state that was turned off at the start.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
    }

    // ── Hunger Glitch HUD ─────────────────────────────────────────────────────

    /**
     * At very low sanity the hunger bar intermittently shows wrong values.
     *
     * <p>Instead of redrawing the icons, we overdraw the hunger icon row with a
     * dark-tinted fill covering the "missing" drumsticks, as if the hunger meter
     * is dropping faster than expected.</p>
     *
     * <p>The fake food level comes from {@link HushClientState#getHungerGlitchLevel()};
     * the player's real food level is only read here.</p>
     */
    private static void renderHungerGlitchOverlay(GuiGraphics g, int w, int h, Minecraft mc, Matrix4f mat) {
        int  realFood  = mc.f_91074_.m_36324_().m_38702_();
        int  fakeFood  = HushClientState.getHungerGlitchLevel();

        // How many drumstick icons we need to "hide" (each icon = 2 food points)
        int missingHalf = realFood - fakeFood; // expressed in food points
        // The bar is only covered when the fake level is below the real one. Equal or higher fake
        // values draw nothing.
        if (missingHalf <= 0) return;

        // Vanilla: hunger bar anchor is at (w/2 + 91, h - 39), drawn right-to-left
        int hungerBarX = w / 2 + 91;
        int hungerBarY = h - 39;
        int iconW      = 8;

        // Flicker: dim the replacement area with a semi-transparent dark fill
        // that "overwrites" the icons the player thinks they have.
        long ms    = System.currentTimeMillis();
        float flicker = 0.75f + (float) Math.sin(ms * 0.008) * 0.25f;

        // realFood - missingHalf is fakeFood, at 4 px per food point. With real 20 and fake 14,
        // the fill runs from anchor -80 to anchor -56.
        int startX  = hungerBarX - (realFood) * iconW / 2;
        int endX    = hungerBarX - (realFood - missingHalf) * iconW / 2;
        // The flicker factor runs 0.5..1.0, so alpha ranges over 68..136.
        int flicAlpha = (int)(flicker * 0x88);
        fillDirect(mat, startX, hungerBarY, endX, hungerBarY + 9, (flicAlpha << 24) | 0x000000);
    }

    // ── Spirit Lens Flash ──────────────────────────────────────────────────────

    private static void renderSpiritLensFlash(int w, int h, Matrix4f mat) {
        int ticks = HushClientState.getSpiritLensFlashTicks();
        if (ticks <= 0) return;
        // Peak at tick 8, fading to 0 at tick 0
        float alpha = (ticks / 8.0f);
        // Alpha is quadratic in the remaining ticks: 8 ticks gives 180 and 4 ticks gives 45.
        int a = (int)(180 * alpha * alpha); // ease-in for punch
        fillDirect(mat, 0, 0, w, h, (a << 24) | 0x00FFFFFF);
    }

    /**
     * Dispatch the active meta-screen overlay based on type.
     */
    private static void renderMetaScreen(GuiGraphics g, int w, int h, Minecraft mc, Matrix4f mat) {
        if (ClientConfig.accessibilityPresetCache
                == ClientConfig.AccessibilityPreset.PHOTOSENSITIVE_SAFE) return;
        byte type = HushClientState.getActiveMetaScreen();
        // Types outside 0..3 draw nothing. Each value 0–3 maps to one case in the switch below.
        if (type < 0 || type > 3) return;
        int remaining = HushClientState.getMetaScreenRemainingTicks();
        if (remaining <= 0) return;
        String text = HushClientState.getMetaScreenText();

        // Fade out over the last 20 ticks (1 second)
        float fade = 1.0f;
        // With 10 ticks left, fade is 0.5. It scales every alpha in the meta screens.
        if (remaining < 20) fade = remaining / 20.0f;
        if (fade <= 0f) return;

        switch (type) {
            case 0 -> renderTerminalScreen(g, w, h, mc, mat, text, fade);
            case 1 -> renderFakeCrashScreen(g, w, h, mc, mat, text, fade);
            case 2 -> renderFakeExitScreen(g, w, h, mc, mat, text, fade);
            case 3 -> renderFakeToast(g, w, h, mc, mat, text, fade);
        }
    }

    /**
     * Fake terminal — full-screen dark overlay with centered text lines.
     */
    private static void renderTerminalScreen(GuiGraphics g, int w, int h, Minecraft mc,
                                              Matrix4f mat, String text, float fade) {
        // Full-screen black
        int bgAlpha = (int)(0xE0 * fade);
        fillDirect(mat, 0, 0, w, h, (bgAlpha << 24) | 0x000000);

        // Red first line, grey following lines
        endBatch();
        String[] lines = text.split("\n");
        int lineH = mc.f_91062_.f_92710_ + 2;
        int totalH = lines.length * lineH;
        // Lines are centred vertically as a block. An empty text still produces one line.
        int startY = h / 2 - totalH / 2;
        for (int i = 0; i < lines.length; i++) {
            int color = (i == 0) ? 0xFFFF5555 : (i == 1 ? 0xFFAAAAAA : 0xFF777777);
            // Line alpha is scaled by fade while the RGB stays the same, so all lines fade
            // together with the backdrop.
            int alpha = (int)(((color >> 24) & 0xFF) * fade);
            int finalColor = (alpha << 24) | (color & 0x00FFFFFF);
            int tw = mc.f_91062_.m_92895_(lines[i]);
            g.m_280056_(mc.f_91062_, lines[i], w / 2 - tw / 2, startY + i * lineH, finalColor, false);
        }
        beginBatch();
    }

    /**
     * Fake crash — dark overlay with a crash message and a fake progress bar.
     */
    private static void renderFakeCrashScreen(GuiGraphics g, int w, int h, Minecraft mc,
                                               Matrix4f mat, String text, float fade) {
        // Dark overlay (not full black — keeps the "crash report" feel)
        int bgAlpha = (int)(0xC0 * fade);
        fillDirect(mat, 0, 0, w, h, (bgAlpha << 24) | 0x000000);

        // Crash text
        int tw = mc.f_91062_.m_92895_(text);
        int ty = h / 2 - 6;
        int textAlpha = (int)(0xEE * fade);
        endBatch();
        g.m_280056_(mc.f_91062_, text, w / 2 - tw / 2, ty, (textAlpha << 24) | 0xFFFFAA, false);
        beginBatch();

        // Fake progress bar
        int barW = 120;
        int barH = 4;
        int barX = w / 2 - barW / 2;
        int barY = h / 2 + 8;
        int barBg = (int)(0x80 * fade);
        fillDirect(mat, barX, barY, barX + barW, barY + barH, (barBg << 24) | 0x333333);
        // Pseudo-animated progress based on wall-clock time
        long ms = System.currentTimeMillis();
        // (ms / 80) % 140 - 10 runs from -10 to 129. The bar stays empty for the first 11 steps,
        // fills over 120 px, then stays full for 10 steps. One cycle lasts 11.2 s.
        int barFill = (int)((ms / 80) % (barW + 20) - 10);
        if (barFill > 0) {
            int fillW = Math.min(barW, barFill);
            int barAlpha = (int)(0xCC * fade);
            fillDirect(mat, barX, barY, barX + fillW, barY + barH, (barAlpha << 24) | 0xAAAAAA);
        }
    }

    /**
     * Fake exit — black screen with centered message lines.
     */
    private static void renderFakeExitScreen(GuiGraphics g, int w, int h, Minecraft mc,
                                              Matrix4f mat, String text, float fade) {
        fillDirect(mat, 0, 0, w, h, (int)(0xFF * fade) << 24);
        endBatch();

        String[] lines = text.split("\n");
        int lineH = mc.f_91062_.f_92710_ + 3;
        int totalH = lines.length * lineH;
        int startY = h / 3 - totalH / 2;
        for (int i = 0; i < lines.length; i++) {
            // Lines naming a fake button are grey and all other lines are red. Matching is by
            // substring.
            int color = lines[i].contains("[Respawn]") || lines[i].contains("[Title Screen]")
                    ? 0xFF888888 : 0xFFCC3333;
            int alpha = (int)(((color >> 24) & 0xFF) * fade);
            int finalColor = (alpha << 24) | (color & 0x00FFFFFF);
            int tw = mc.f_91062_.m_92895_(lines[i]);
            g.m_280056_(mc.f_91062_, lines[i], w / 2 - tw / 2, startY + i * lineH, finalColor, false);
        }
        beginBatch();
    }

    /**
     * Fake advancement toast — drawn in the top-right corner.
     */
    private static void renderFakeToast(GuiGraphics g, int w, int h, Minecraft mc,
                                         Matrix4f mat, String text, float fade) {
        // The toast width follows the text, with 8 px padding each side, and its right edge stays
        // 8 px from the screen edge.
        int toastW = mc.f_91062_.m_92895_(text) + 16;
        int toastH = 24;
        int tx = w - toastW - 8;
        int ty = 8;

        // Background
        int bgA = (int)(0xD0 * fade);
        fillDirect(mat, tx, ty, tx + toastW, ty + toastH, (bgA << 24) | 0x1C1C1C);
        // Border
        int borderA = (int)(0x80 * fade);
        fillDirect(mat, tx, ty, tx + toastW, ty + 1, (borderA << 24) | 0x666666);
        fillDirect(mat, tx, ty + toastH - 1, tx + toastW, ty + toastH, (borderA << 24) | 0x666666);
        fillDirect(mat, tx, ty, tx + 1, ty + toastH, (borderA << 24) | 0x666666);
        fillDirect(mat, tx + toastW - 1, ty, tx + toastW, ty + toastH, (borderA << 24) | 0x666666);

        // Text
        int textA = (int)(0xFF * fade);
        endBatch();
        g.m_280056_(mc.f_91062_, text, tx + 8, ty + 8, (textA << 24) | 0xFFFF55, false);
        beginBatch();
    }

    private static void renderSealProgress(GuiGraphics g, int w, int h, Matrix4f mat) {
        // These are the same ritual state and phase checks as sealHudActive in renderOverlays. An
        // empty progress array draws nothing.
        if (HushClientState.getRitualState() != 1) return;
        if (HushClientState.getRitualPhase() != 1) return; // Only show in FOCUS
        
        int[] progress = HushClientState.getRitualSealProgress();
        if (progress.length == 0) return;
        
        int focusTime = HushClientState.getRitualSealFocusTimeTicks();
        
        // One meter per seal in a row, each filling from the bottom
        int iconW = 14;
        int iconH = 14;
        int gap = 4;
        int startX = 10;
        int startY = 10;
        
        for (int i = 0; i < progress.length; i++) {
            // Meters sit 18 px apart (14 wide plus a 4 px gap) in a single row from (10, 10).
            int x = startX + i * (iconW + gap);
            int y = startY;
            
            // Progress is capped at 1, so values past focusTime still draw a full gold meter. Half
            // progress gives a 7 px fill.
            float prog = Math.min(1.0f, (float)progress[i] / focusTime);
            boolean completed = prog >= 1.0f;
            
            // Core background
            fillDirect(mat, x, y, x + iconW, y + iconH, 0xAA000000);
            
            // Sand-like fill from bottom
            int fillH = (int)(iconH * prog);
            if (fillH > 0) {
                int fillColor = completed ? 0xFFFFD700 : 0xFF6699CC;
                fillDirect(mat, x, y + iconH - fillH, x + iconW, y + iconH, fillColor);
            }
            
            // Border
            fillDirect(mat, x, y, x + iconW, y + 1, 0xFF444444);
            fillDirect(mat, x, y + iconH - 1, x + iconW, y + iconH, 0xFF444444);
            fillDirect(mat, x, y, x + 1, y + iconH, 0xFF444444);
            fillDirect(mat, x + iconW - 1, y, x + iconW, y + iconH, 0xFF444444);
        }
    }

    private static void renderSkillCheck(GuiGraphics g, int w, int h, Minecraft mc, Matrix4f mat) {
        if (mc.f_91073_ == null) return;
        long gameTime = mc.f_91073_.m_46467_();
        if (!HushClientState.isSkillCheckActive(gameTime)) return;

        long startTick = HushClientState.getSkillCheckServerStartTick();
        int durationTicks = HushClientState.getSkillCheckDurationTicks();
        int zoneStart = HushClientState.getSkillCheckZoneStart();
        int zoneWidth = HushClientState.getSkillCheckZoneWidth();
        int greatWidth = HushClientState.getSkillCheckGreatWidth();
        int seed = HushClientState.getSkillCheckVisualSeed();

        // Calculate current progress of the needle (0.0 to 1.0)
        float progress = durationTicks <= 0 ? 1.0f : Math.max(0f, Math.min(1f, (float)(gameTime - startTick) / durationTicks));

        int barWidth = 200;
        int barHeight = 18;
        int barX = w / 2 - barWidth / 2;
        // Position it lower on the screen (or near center-bottom)
        int barY = h / 2 + 50;

        // Constant horizontal jitter of +/- 2 pixels, changing every 60 ms
        long ms = System.currentTimeMillis();
        // floorMod keeps the result in 0..4 even for a negative seed, so the shift is always
        // -2..2.
        int shakeAmount = (int) java.lang.Math.floorMod(seed + (ms / 60L), 5L) - 2;
        
        barX += shakeAmount;
        int finalBarX = barX;

        // Background
        fillDirect(mat, finalBarX, barY, finalBarX + barWidth, barY + barHeight, 0xCC101010);

        // Target Zone Calculation (0-100 to pixels)
        int targetStartX = finalBarX + (barWidth * zoneStart) / 100;
        // Zone values are percentages of the 200 px bar, so each percent is 2 px. A zone starting
        // at 40 with width 20 covers 80..120 px. The end is capped at 100 %.
        int targetEndX = finalBarX + (barWidth * Math.min(100, zoneStart + zoneWidth)) / 100;
        fillDirect(mat, targetStartX, barY, targetEndX, barY + barHeight, 0xAA55CC55);

        // Great Zone (inner highlight)
        int innerOffset = Math.max(0, (zoneWidth - greatWidth) / 2);
        // The great zone is centred in the target zone. Width 20 with great width 6 gives an
        // offset of 7, so it covers 47..53 %, which is 94..106 px.
        int greatStartX = finalBarX + (barWidth * (zoneStart + innerOffset)) / 100;
        int greatEndX = finalBarX + (barWidth * Math.min(100, zoneStart + innerOffset + greatWidth)) / 100;
        fillDirect(mat, greatStartX, barY, greatEndX, barY + barHeight, 0xCCFFD700);

        // Decoy zone
        int decoyStart = java.lang.Math.floorMod(seed / 7, 60);
        // The decoy starts at 0..59 % even for negative seeds and has the same width as the real
        // zone.
        int decoyEndX = finalBarX + (barWidth * Math.min(100, decoyStart + zoneWidth)) / 100;
        int decoyStartX = finalBarX + (barWidth * decoyStart) / 100;
        fillDirect(mat, decoyStartX, barY, decoyEndX, barY + barHeight, 0x5555CC55); // Faint green decoy

        // Needle
        int needleX = finalBarX + (int)(barWidth * progress);
        
        // Trailing ghost needle
        int trailStart = finalBarX + (int)(barWidth * Math.max(0, progress - 0.03f));
        // The ghost trails 3 % behind the needle (6 px) and never starts left of the bar.
        fillDirect(mat, trailStart - 1, barY, trailStart + 1, barY + barHeight, 0x66FFFFFF); // Motion blur

        fillDirect(mat, needleX - 1, barY - 3, needleX + 1, barY + barHeight + 3, 0xFFFFFFFF);

        // Border
        fillDirect(mat, finalBarX, barY, finalBarX + barWidth, barY + 1, 0xFF444444);
        fillDirect(mat, finalBarX, barY + barHeight - 1, finalBarX + barWidth, barY + barHeight, 0xFF444444);
        
        // Key hint text
        String keyName = HushKeyBindings.RITUAL_SKILL_CHECK != null ? "Press " + HushKeyBindings.RITUAL_SKILL_CHECK.m_90863_().getString() + "!" : "";
        if (!keyName.isEmpty()) {
            int tw = mc.f_91062_.m_92895_(keyName);
            int tx = finalBarX + barWidth / 2 - tw / 2;
            int ty = barY - 14;
            // Flashing white/gold text
            int flicker = (System.currentTimeMillis() / 250) % 2 == 0 ? 0xFFFFFFFF : 0xFFFFD700;
            // Without this flush, the bar, zones and needle already queued would be drawn after
            // the text and cover it.
            endBatch(); // ensure solid fills finish
            g.m_280056_(mc.f_91062_, keyName, tx, ty, flicker, true);
            beginBatch(); // resume
        }
    }

    // ── Sanity Meter ──────────────────────────────────────────────────────────

    /**
     * Pixel-art meter that tracks player sanity (0–100 static scale).
     *
     * Non-linear bar color progression:
     *   100–51: green (stable) → orange (tense)
     *   50–0:   orange → red (critical)
     *
     * Progressive visual degradation:
     *   below 70: crack overlay on the icon (heavier below 40 and below 15),
     *             static dots on the fill when meter glitches are enabled
     *   below 30: red border pulse timed to the heartbeat interval
     *
     * Position is user-configurable via {@link ClientConfig#sanityMeterPositionCache}.
     */
    private static void renderSanityMeter(GuiGraphics g, int w, int h, Minecraft mc,
                                           Matrix4f mat, float sanity, long ms) {
        // Clamp sanity to 0-100 so the meter fill stays in range.
        sanity = Math.max(0f, Math.min(100f, sanity));

        // ── 1. Positioning ───────────────────────────────────────────────────
        int widgetW = 56, widgetH = 16;
        int hotbarWidth = 182;
        int hotbarX = w / 2 - (hotbarWidth / 2);
        int basePosX = switch (ClientConfig.sanityMeterPositionCache) {
            // The widget moves 29 px further out when getOffhandPadding reports an item on that
            // side.
            case HOTBAR_LEFT  -> hotbarX - getOffhandPadding(mc, true) - widgetW - 3;
            case HOTBAR_RIGHT -> hotbarX + hotbarWidth + getOffhandPadding(mc, false) + 3;
            case TOP_LEFT     -> 10;
            case TOP_RIGHT    -> w - widgetW - 10;
            case BOTTOM_LEFT  -> 10;
            case BOTTOM_RIGHT -> w - widgetW - 10;
            case CUSTOM       -> w / 2 - widgetW / 2;
        };
        int basePosY = switch (ClientConfig.sanityMeterPositionCache) {
            case HOTBAR_LEFT, HOTBAR_RIGHT  -> h - 19;
            case TOP_LEFT,   TOP_RIGHT      -> 10;
            case BOTTOM_LEFT, BOTTOM_RIGHT  -> h - widgetH - 10;
            case CUSTOM                     -> h / 2 - widgetH / 2;
        };
        // The config offsets are added after the preset anchor, so they shift the widget in every
        // position mode.
        int posX = basePosX + ClientConfig.sanityMeterOffsetXCache;
        int posY = basePosY + ClientConfig.sanityMeterOffsetYCache;

        // ── 2. Damage tier ───────────────────────────────────────────────────
        // damage: 0.0 = fully stable/sane (100 static), 1.0 = fully broken (0 static)
        float damage = Math.max(0f, Math.min(1f, (100f - sanity) / 100f));

        // ── 3. Batch Management ──────────────────────────────────────────────
        endBatch();

        // ── 4. Container (base frame) ─────────────────────────────────────────
        g.m_280163_(SANITY_METER_TEX, posX, posY, 0, 0, 56, 16, 64, 64);

        // ── 5. Icon: normal at base, then crack overlay by damage band ────────
        int iconX = posX + 2, iconY = posY + 1;
        // Earlier fills were flushed just above so these textured draws sit on top of them. The
        // base icon always draws, and the crack is layered over it.
        g.m_280163_(SANITY_METER_TEX, iconX, iconY, 0, 16, 16, 14, 64, 64);  // base icon
        if (sanity < 70f) {
            // Alternate crack variants as sanity drops
            float crackU = sanity < 15f ? 48f : (sanity < 40f ? 32f : 16f);
            // The crack variant moves along the texture sheet. Below 70 it uses u=16, below 40
            // u=32, and below 15 u=48.
            g.m_280163_(SANITY_METER_TEX, iconX, iconY, crackU, 16, 16, 14, 64, 64); // overlay crack
        }

        // ── 6. Bar track (empty base) ─────────────────────────────────────────
        int barStartX = posX + 18, barTop = posY + 6, barBottom = posY + 10;
        int barWidth = 34;
        // Track background
        g.m_280163_(SANITY_METER_TEX, barStartX - 1, barTop - 1, 0, 32, 36, 6, 64, 64);

        // ── 7. Colored fill bar (direct draw) ────────────────────────────────
        beginBatch();

        // Non-linear color: green→orange (100-50), orange→red (50-0)
        int primaryR, primaryG, primaryB;
        if (sanity > 50f) {
            // 100→50: green (34,224,112) → orange (255,160,30)
            float t = (100f - sanity) / 50f;
            // Sanity 75 gives t 0.5, which yields (144, 192, 71).
            primaryR = (int)(34  * (1-t) + 255 * t);
            primaryG = (int)(224 * (1-t) + 160 * t);
            primaryB = (int)(112 * (1-t) + 30  * t);
        } else {
            // 50→0: orange (255,160,30) → red (255,30,30)
            float t = (50f - sanity) / 50f;
            // Red stays 255 and blue stays 30, so only green moves. Sanity 25 gives (255, 95, 30).
            primaryR = (int)(255 * (1-t) + 255 * t);
            primaryG = (int)(160 * (1-t) + 30 * t);
            primaryB = (int)(30  * (1-t) + 30 * t);
        }

        // Fill alpha rises as sanity drops
        int activeAlpha = (int)(0x90 + 0x5E * damage);
        // Alpha runs from 0x90 at full sanity to 0xEE at zero.
        int activeColor = (activeAlpha << 24) | (primaryR << 16) | (primaryG << 8) | primaryB;

        // ── Border pulse (below 30 sanity) ────────────────────────────────────
        if (sanity < 30f) {
            int hbInterval = HushClientState.getHeartbeatInterval();
            // The heartbeat interval counts 20-per-second ticks, so each tick is 50 ms; 16 ticks
            // gives 800 ms. Zero or negative falls back to 800 ms.
            double periodMs = hbInterval > 0 ? hbInterval * 50.0 : 800.0;
            double phase = (ms % (long) periodMs) / periodMs;
            float pulse01 = (float)(0.5 + 0.5 * Math.sin(phase * 2 * Math.PI));
            int pulseAlpha = (int)(pulse01 * 0xA0);
            int pulseBorder = (pulseAlpha << 24) | 0xFF1A20;
            // Draw border pulse over container edges
            fillDirect(mat, posX,          posY,               posX + widgetW, posY + 1,          pulseBorder);
            fillDirect(mat, posX,          posY + widgetH - 1, posX + widgetW, posY + widgetH,    pulseBorder);
            fillDirect(mat, posX,          posY,               posX + 1,       posY + widgetH,    pulseBorder);
            fillDirect(mat, posX + widgetW - 1, posY,          posX + widgetW, posY + widgetH,    pulseBorder);
        }

        // Fill band (main color fill)
        int fillWidth = Math.max(0, Math.min(barWidth, (int)(barWidth * sanity / 100f)));
        // The fill width is proportional to sanity: 34 px at 100 and 17 px at 50.
        if (fillWidth > 0) {
            fillDirect(mat, barStartX, barTop, barStartX + fillWidth, barBottom, activeColor);
            // Bright top highlight for depth
            int highlightColor = 0xFF000000
                    | (Math.min(255, primaryR + 40) << 16)
                    | (Math.min(255, primaryG + 40) << 8)
                    | Math.min(255, primaryB + 40);
            fillDirect(mat, barStartX, barTop, barStartX + fillWidth, barTop + 1, highlightColor);
        }

        // ── 8. Stage-specific static noise on fill ────────────────────────────
        if (ClientConfig.enableSanityMeterGlitchCache && sanity < 70f && fillWidth > 0) {
            float glitchT = Math.min(1f, (70f - sanity) / 70f);
            // Sanity 35 gives glitchT 0.5, so 5 dots.
            int dotCount = (int)(glitchT * 10);
            for (int i = 0; i < dotCount; i++) {
                // Each dot gets its own seed from the 60 ms time slot, so dots hold still within a
                // slot and differ from one another.
                RandomSource noiseRng = RandomSource.m_216335_(ms / 60L + i * 97L);
                int dx = barStartX + noiseRng.m_188503_(fillWidth);
                int dy = barTop + noiseRng.m_188503_(Math.max(1, barBottom - barTop));
                int noiseColor = noiseRng.m_188499_() ? 0xFF000000 : 0xFFFFFFFF;
                fillDirect(mat, dx, dy, dx + 1, dy + 1, noiseColor);
            }
        }
    }

    // ── Noise Meter (Zone Noise) ──────────────────────────────────────────────

    /**
     * Echo icon plus five animated bars, a threshold marker and a peak-hold line.
     * A red alert border pulses when the noise is high or an impact pulse is active;
     * below 30 sanity the bars become unreliable.
     */
    private static void renderNoiseMeter(GuiGraphics g, int w, int h, Minecraft mc, Matrix4f mat, float sanity) {
        // Spectators and the second player check skip the meter entirely. The same checks gate the
        // sanity meter.
        if (mc.f_91074_ == null || mc.f_91074_.m_5833_() || mc.f_91074_.m_7500_()) return;
        float noise  = HushClientState.getSmoothedNoiseLevel();
        float peak   = HushClientState.getPeakNoiseLevel();
        float impact = HushClientState.getImpactPulse();
        // The meter hides only when noise, peak and impact are all near zero.
        if (noise < 0.02f && peak < 0.02f && impact < 0.02f) return;

        long ms  = System.currentTimeMillis();
        int totalW = 48, totalH = 14;

        // ── 1. Positioning ───────────────────────────────────────────────────
        int hotbarWidth = 182;
        int hotbarX = w / 2 - (hotbarWidth / 2);
        int basePosX = switch (ClientConfig.noiseMeterPositionCache) {
            case HOTBAR_RIGHT -> hotbarX + hotbarWidth + getOffhandPadding(mc, false) + 3;
            case HOTBAR_LEFT  -> hotbarX - getOffhandPadding(mc, true) - totalW - 3;
            case TOP_LEFT     -> 10;
            case TOP_RIGHT    -> w - totalW - 10;
            case BOTTOM_LEFT  -> 10;
            case BOTTOM_RIGHT -> w - totalW - 10;
            case CUSTOM       -> w / 2 - totalW / 2;
        };
        int basePosY = switch (ClientConfig.noiseMeterPositionCache) {
            case HOTBAR_RIGHT, HOTBAR_LEFT -> h - 19;
            case TOP_LEFT,    TOP_RIGHT    -> 10;
            case BOTTOM_LEFT, BOTTOM_RIGHT -> h - totalH - 10;
            case CUSTOM                    -> h / 2 - totalH / 2;
        };
        int posX = basePosX + ClientConfig.noiseMeterOffsetXCache;
        int posY = basePosY + ClientConfig.noiseMeterOffsetYCache;

        // ── 2. Batch Management ──────────────────────────────────────────────
        endBatch();

        // ── 3. Container ─────────────────────────────────────────────────────
        g.m_280163_(NOISE_METER_TEX, posX, posY, 0, 0, 48, 14, 64, 48);

        // ── 4. Echo Icon ─────────────────────────────────────────────────────
        int iconX = posX + 3, iconY = posY + 3;
        g.m_280163_(NOISE_METER_TEX, iconX, iconY, 0, 14, 8, 8, 64, 48);

        // ── 5. Bars background ────────────────────────────────────────────────
        int barStartX = posX + 14, maxBarH = 8, barYBottom = posY + 11;
        g.m_280163_(NOISE_METER_TEX, barStartX, barYBottom - maxBarH, 0, 24, 28, 8, 64, 48);

        // ── 6. Color State ───────────────────────────────────────────────────
        beginBatch();
        int primaryR, primaryG, primaryB;
        // Above 0.65 the colour fades from orange to red. Between 0.25 and 0.65 it goes from green
        // to orange, so noise 0.45 gives (144, 202, 81). Below 0.25 it is solid green.
        if (noise > 0.65f) {
            float t = Math.min(1f, (noise - 0.65f) / 0.35f);
            primaryR = 255;
            primaryG = (int) (180 * (1 - t) + 40 * t);
            primaryB = (int) (50 * (1 - t) + 40 * t);
        } else if (noise > 0.25f) {
            float t = (noise - 0.25f) / 0.40f;
            primaryR = (int) (34 * (1 - t) + 255 * t);
            primaryG = (int) (224 * (1 - t) + 180 * t);
            primaryB = (int) (112 * (1 - t) + 50 * t);
        } else {
            primaryR = 34; primaryG = 224; primaryB = 112;
        }
        int activeColor = (0xE6 << 24) | (primaryR << 16) | (primaryG << 8) | primaryB;

        // Alert border
        if (noise >= 0.65f || impact > 0.4f) {
            float threatPulse = (float)(0.5 + 0.5 * Math.sin(ms * 0.015));
            // The alert alpha swings between 0x78 and 0xFF.
            int alertAlpha = (int)(0x78 + threatPulse * 0x87);
            int alertColor = (alertAlpha << 24) | 0xFF2020;
            fillDirect(mat, posX, posY, posX + totalW, posY + 1, alertColor);
            fillDirect(mat, posX, posY + totalH - 1, posX + totalW, posY + totalH, alertColor);
            fillDirect(mat, posX, posY, posX + 1, posY + totalH, alertColor);
            fillDirect(mat, posX + totalW - 1, posY, posX + totalW, posY + totalH, alertColor);
        }

        // 5 bars
        float[] barFreqs = { 0.85f, 1.15f, 1.30f, 1.05f, 0.75f };
        float[] barPhases = { 0.012f, 0.018f, 0.024f, 0.020f, 0.015f };
        float[] barOffsets = { 0.0f, 1.2f, 2.5f, 3.8f, 5.0f };

        for (int i = 0; i < 5; i++) {
            // Bars are 4 px wide on a 6 px pitch, so the five bars span the 28 px track.
            int barX = barStartX + i * 6;
            float jitter = noise > 0.04f ? (float)(Math.sin(ms * barPhases[i] + barOffsets[i]) * 0.18f * noise) : 0f;
            // Each bar is at least 5 % and at most 100 % of its height. Impact adds up to 30 %
            // scaled by that bar's factor.
            float target = Math.min(1f, Math.max(0.05f, noise * barFreqs[i] + jitter + impact * 0.3f * barFreqs[i]));
            int currentH = Math.max(1, (int)(maxBarH * target));

            if (sanity < 30f) {
                float damage = (30f - sanity) / 30f;
                // Every bar gets a new seed every 90 ms. At sanity 0 there is a 50 % chance its
                // height is replaced with a random 1..8 px.
                RandomSource rng = RandomSource.m_216335_(ms / 90L + i * 53L);
                if (rng.m_188501_() < damage * 0.5f) {
                    currentH = Math.max(1, rng.m_188503_(maxBarH) + 1);
                }
                // White pixel noise artifact on bar
                if (ClientConfig.enableSanityMeterGlitchCache && rng.m_188501_() < damage * 0.3f) {
                    int noiseY = barYBottom - maxBarH + rng.m_188503_(maxBarH);
                    fillDirect(mat, barX, noiseY, barX + 4, noiseY + 1, 0xFFFFFFFF);
                }
            }

            fillDirect(mat, barX, barYBottom - currentH, barX + 4, barYBottom, activeColor);
            int highlightColor = 0xFF000000 | (Math.min(255, primaryR + 40) << 16) | (Math.min(255, primaryG + 40) << 8) | Math.min(255, primaryB + 40);
            fillDirect(mat, barX, barYBottom - currentH, barX + 4, barYBottom - currentH + 1, highlightColor);
        }

        // Threshold marker
        int threshY = barYBottom - (int)(maxBarH * 0.70f);
        // The threshold line sits at 70 % of the 8 px height, which truncates to 5 px.
        fillDirect(mat, barStartX, threshY, barStartX + 28, threshY + 1, 0x66FF3030);

        // Peak hold indicator
        if (peak > 0.05f) {
            int peakH = Math.max(1, (int)(maxBarH * peak));
            int peakY = barYBottom - peakH;
            int peakColor = 0xEEFFFFD0;
            fillDirect(mat, barStartX, peakY, barStartX + 28, peakY + 1, peakColor);
        }
    }

    // ── Optical noise (random flying pixels) ──────────────────────────────────

    private static void renderOpticalNoise(int w, int h, long ms, float sanity, Matrix4f mat, float glitchMult) {
        float intensity = Math.min(1f, (40f - sanity) / 40f);
        // Sanity 20 gives intensity 0.5, so 12 dots; band 4 doubles this to 24.
        int dotCount = (int)(intensity * 24 * glitchMult);   // 24 dots at base, more at high tension

        // Use ms-based seeding so dots move every ~60ms, but not every frame
        RandomSource rng = RandomSource.m_216335_(ms / 60L);
        for (int i = 0; i < dotCount; i++) {
            int x   = rng.m_188503_(w);
            int y   = rng.m_188503_(h);
            int sz  = 1 + rng.m_188503_(3); // 1–3 px
            // The dot alpha peaks at (0.05 + 0.12) × 255 ≈ 43 even at sanity 0.
            int a   = (int)((0.05f + intensity * 0.12f) * rng.m_188501_() * 255f);
            fillDirect(mat, x, y, x + sz, y + sz, (a << 24) | 0xFFFFFF);
        }
    }

    // ── Shadow Tendrils ───────────────────────────────────────────────────────

    /**
     * Black border creep whose size follows {@code squeeze}.
     *
     * <ul>
     *   <li>Five layered bands along every edge, up to {@code 14 + squeeze * 14} px thick,
     *       each fainter than the last and breathing with {@code pulse}.</li>
     *   <li>Tapering fingers reaching in from each corner; their count and opacity grow
     *       with squeeze and their length drifts slowly so they never fully freeze.</li>
     * </ul>
     */
    private static void renderShadowTendrils(GuiGraphics g, int w, int h, long ms,
                                              float squeeze, float pulse, Matrix4f mat) {
        // ── Base vignette thickness scales with squeeze ───────────────────────
        int maxThick = 14 + (int)(squeeze * 14);

        // Draw 5 concentric bands from edge → center, each fainter than the last
        int bands = 5;
        // The bands overlap from the edge inward, so the outermost pixels collect all five layers
        // and the inner edge only gets the widest.
        for (int i = 0; i < bands; i++) {
            float bandT   = (i + 1f) / bands;
            int   bandThk = (int)(maxThick * bandT);
            float bandA   = (0.10f + squeeze * 0.22f) * pulse * (1.0f - bandT * 0.6f);
            // Squeeze can exceed 1 because of tension scaling. The mask keeps alpha to one byte so
            // it never spills into the colour bits.
            int   a       = (int)(bandA * 255f) & 0xFF;
            int   col     = a << 24; // Pure black shadow
            fillDirect(mat, 0, 0, w, bandThk, col);
            fillDirect(mat, 0, h - bandThk, w, h, col);
            fillDirect(mat, 0, bandThk, bandThk, h - bandThk, col);
            fillDirect(mat, w - bandThk, bandThk, w, h - bandThk, col);
        }

        // ── Fingers ───────────────────────────────────────────────────────────
        // finger count: 4, plus up to 5 more as squeeze grows
        int   fingerCount  = 4 + (int)(squeeze * 5);
        // Squeeze 1 gives 9 fingers with base alpha 102. Squeeze 2.5 gives 16 fingers with base
        // alpha 209.
        int   fingerBaseA  = (int)((0.12f + squeeze * 0.28f) * 255f);

        // Four corner origins: TL, TR, BL, BR (each grows fingers inward)
        // We draw each corner's fingers as a series of small filled rects.
        for (int corner = 0; corner < 4; corner++) {
            // Slow sinusoidal drift — each corner pulses independently
            float drift    = (float)(Math.sin(ms * (0.0004 + corner * 0.00007) + corner * 1.7) * 0.5 + 0.5);
            float fingerL  = squeeze * (0.6f + 0.4f * drift); // fraction of max finger length
            // With a 240 px short side, squeeze 1 and full drift, the longest finger is 38 px.
            int   maxLen   = (int)(Math.min(w, h) * 0.16f * fingerL);

            // Each finger is shorter than the last by this step, and the step is at least 2 px.
            // For 38 px and 9 fingers it is 4.
            int step = Math.max(2, maxLen / Math.max(1, fingerCount));
            // Each finger tapers: drawn as series of gradually shrinking/fading blocks
            boolean fromLeft   = (corner == 0 || corner == 2);
            boolean fromTop    = (corner == 0 || corner == 1);

            for (int i = 0; i < fingerCount; i++) {
                int   fLen  = maxLen - i * step;
                // Once a finger would have no length, none of the rest can either.
                if (fLen <= 0) break;
                int   fAlph = (int)(fingerBaseA * (1.0f - (float)i / fingerCount)) & 0xFF;
                // Fingers with an alpha of 1 or less are skipped; later ones are only fainter.
                if (fAlph <= 1) continue;
                int   col   = fAlph << 24;

                // A finger = thin slice that runs along one axis
                int x0 = fromLeft  ? 0          : w - fLen;
                int y0 = fromTop   ? 0          : h - fLen;

                // Draw as a narrow rect (1/6 of its length wide)
                int fW = Math.max(1, fLen / 6);
                fillDirect(mat, x0, y0, x0 + fLen, y0 + fW, col);  // horizontal arm
                fillDirect(mat, x0, y0, x0 + fW, y0 + fLen, col);  // vertical arm
            }
        }
    }

    // ── Chromatic aberration ──────────────────────────────────────────────────
    private static void renderChromaticAberration(GuiGraphics g, int w, int h, float intensity, Matrix4f mat) {
        Minecraft mc = Minecraft.m_91087_();
        // Reads the main render target's colour texture, so the split copies the frame drawn so
        // far.
        int textureId = mc.m_91385_().m_83975_();
        // Offset and alpha both scale with intensity. At 0.5 the offset is 4 px with alpha 0.09;
        // at 1.0 it is 7 px with alpha 0.18.
        int offset = 2 + (int)(intensity * 5); // 2px to 7px at high intensities
        float alpha = 0.18f * intensity;

        // Queued fills must be uploaded before the texture is drawn, so the vignette and flashes
        // stay underneath the colour split. The batch stays closed afterwards. Later fills each
        // open and close their own batch until beginBatch is called again.
        endBatch();

        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::m_172817_);
        // Texture unit 0 is the one the position-tex shader samples.
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, textureId);

        // Red channel
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0f, 0.0f, 0.0f, alpha);
        drawTexturedQuad(mat, offset, 0, w, h);

        // Cyan channel
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(0.0f, 1.0f, 1.0f, alpha);
        drawTexturedQuad(mat, -offset, 0, w, h);

        // Reset shader color (Position-Color shader)
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        // Shader colour was reset to white just above; leaving it red or cyan would tint every
        // later draw. The position-color shader is restored here for any fills that follow.
        com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::m_172811_);
    }

    // ── Shared helpers ────────────────────────────────────────────────────────

    private static void beginBatch() {
        // All batch state is static and unguarded, so every call here has to come from the same
        // thread. Calling this again while a batch is open does nothing, which lets callers reopen
        // the batch without checking first.
        if (!isBuilding) {
            REUSABLE_BUFFER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            isBuilding = true;
        }
    }

    /**
     * Uploads every quad queued since beginBatch with the position-color shader, then clears
     * isBuilding. Calling it with no open batch does nothing, so extra calls are harmless.
     */
    private static void endBatch() {
        if (isBuilding) {
            try {
                com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::m_172811_);
                BufferUploader.m_231202_(REUSABLE_BUFFER.m_231175_());
            } catch (Throwable t) {
                // Accept stale data loss — do NOT flush partial geometry.
                // Finishing the builder once more clears its internal state.
                LOGGER.warn("[TheHush] Error during batch render upload: {}", t.getMessage());
                // Finishing the builder again resets it, so the next beginBatch starts from an
                // empty buffer. Any failure from this second finish is swallowed, so the original
                // error is the only one logged.
                try { REUSABLE_BUFFER.m_231175_(); } catch (Throwable ignored) {}
            } finally {
                // Runs on both success and failure, so a failed upload never leaves the next
                // beginBatch thinking a batch is still open.
                isBuilding = false;
            }
        }
    }

    /**
     * Queues one axis-aligned quad in ARGB. If no batch is open, it opens one, draws this single
     * rect and uploads it straight away. Inside an open batch it only appends.
     */
    private static void fillDirect(Matrix4f mat, int x1, int y1, int x2, int y2, int color) {
        int a = (color >> 24) & 0xFF;
        // A fully transparent colour adds no vertices. Many callers scale alpha down to 0 during
        // fades, and this return covers all of them.
        if (a <= 0) return;

        int r = (color >> 16) & 0xFF;
        int gr = (color >> 8) & 0xFF;
        int b  = color & 0xFF;

        // Remembers whether this call opened the batch, so it only closes a batch it opened
        // itself.
        boolean wasBuilding = isBuilding;
        if (!wasBuilding) beginBatch();
        
        try {
            // Top-Left
            REUSABLE_BUFFER.m_252986_(mat, x1, y1, 0).m_6122_(r, gr, b, a).m_5752_();
            // Bottom-Left
            REUSABLE_BUFFER.m_252986_(mat, x1, y2, 0).m_6122_(r, gr, b, a).m_5752_();
            // Bottom-Right
            REUSABLE_BUFFER.m_252986_(mat, x2, y2, 0).m_6122_(r, gr, b, a).m_5752_();
            // Top-Right
            REUSABLE_BUFFER.m_252986_(mat, x2, y1, 0).m_6122_(r, gr, b, a).m_5752_();
        } catch (Throwable t) {
            // Reset isBuilding so it does not stay true after a failure.
            isBuilding = false;
            throw t;
        }

        // A rect drawn outside an open batch costs one upload each. Opening a batch around a group
        // of fills avoids that.
        if (!wasBuilding) endBatch();
    }

    private static int getOffhandPadding(Minecraft mc, boolean isLeft) {
        if (mc == null || mc.f_91074_ == null) return 0;
        if (mc.f_91074_.m_21206_().m_41619_()) return 0;
        
        HumanoidArm offhandArm = mc.f_91074_.m_5737_().m_20828_();
        // The 29 px gap applies only on the side where offhandArm sits. Without a player, or when
        // the first check on the player passes, the padding is 0.
        if (isLeft && offhandArm == HumanoidArm.LEFT) return 29;
        if (!isLeft && offhandArm == HumanoidArm.RIGHT) return 29;
        return 0;
    }

    private static void drawTexturedQuad(Matrix4f mat, int xOff, int yOff, int width, int height) {
        // This uses its own buffer in position-tex format, kept apart from REUSABLE_BUFFER. That
        // way it never disturbs a position-color batch, and it uploads immediately.
        TEXTURED_BUFFER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        float u0 = 0f, v0 = 1f, u1 = 1f, v1 = 0f;
        TEXTURED_BUFFER.m_252986_(mat, xOff, yOff, 0).m_7421_(u0, v0).m_5752_();
        TEXTURED_BUFFER.m_252986_(mat, xOff, height + yOff, 0).m_7421_(u0, v1).m_5752_();
        TEXTURED_BUFFER.m_252986_(mat, width + xOff, height + yOff, 0).m_7421_(u1, v1).m_5752_();
        TEXTURED_BUFFER.m_252986_(mat, width + xOff, yOff, 0).m_7421_(u1, v0).m_5752_();
        // UVs 0..1 stretch the whole texture over width × height, with only the x/y offset
        // shifting it.
        BufferUploader.m_231202_(TEXTURED_BUFFER.m_231175_());
    }
    
}
