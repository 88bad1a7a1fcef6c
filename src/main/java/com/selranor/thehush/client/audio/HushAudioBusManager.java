package com.selranor.thehush.client.audio;

import com.selranor.thehush.client.HushClientState;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Simulates audio buses by dynamically ducking normal Minecraft sound categories
 * (Music, Ambient/Weather) during impulses, panic or sanity loss.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "thehush", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class HushAudioBusManager {
    /**
     * Both levels are volume multipliers from 0 to 1, where 1.0 means no ducking. Starting at 1.0
     * makes onPlaySound return early until clientTick lowers them.
     */
    private static float currentMusicDucking = 1.0f;
    private static float currentAmbientDucking = 1.0f;
    private static int duckingTicksRemaining = 0;

    private HushAudioBusManager() {}

    /**
     * Only sounds that are just starting are rewritten. A sound keeps the multiplier in effect
     * when it started, because the wrapper stores it once.
     */
    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance original = event.getOriginalSound();
        if (original == null) return;

        // Skip calculations if no ducking is active
        if (currentMusicDucking >= 0.99f && currentAmbientDucking >= 0.99f) {
            return;
        }

        // Exempt Hush mod's own sounds from ducking
        ResourceLocation loc = original.m_7904_();
        if (loc.m_135827_().equals("thehush")) {
            return;
        }

        SoundSource cat = original.m_8070_();
        float multiplier = 1.0f;

        // Only AMBIENT and WEATHER are ducked. The music manager keeps its own instance of the
        // current track, so music is never replaced or dropped here. Every other category keeps
        // 1.0 and leaves at the next check.
        if (cat == SoundSource.MUSIC) {
            return;
        } else if (cat == SoundSource.AMBIENT || cat == SoundSource.WEATHER) {
            multiplier = currentAmbientDucking;
        }

        // The 0.99 cut-off is needed because easing in clientTick approaches 1.0 without ever
        // reaching it. An exact test against 1.0 would keep wrapping sounds after recovery.
        if (multiplier >= 0.99f) {
            return;
        }

        // Forge posts this event before the sound is resolved, so it is resolved here first; a
        // sound that still has none is left alone.
        if (original.m_5891_() == null) original.m_6775_(net.minecraft.client.Minecraft.m_91087_().m_91106_());
        if (original.m_5891_() == null) {
            return;
        }
        float originalVolume = original.m_7769_();

        // For example, volume 0.004 with multiplier 0.2 gives 0.0008, which is below 0.001, so the
        // sound is dropped instead of being played almost silent.
        if (originalVolume * multiplier < 0.001f) {
            // Completely silence - override with a null sound to prevent it from playing
            event.setSound(null);
            return;
        }

        // Dynamically adjust volume of the sound instance by returning a decorated/custom SoundInstance
        event.setSound(new VolumeAdjustedSoundInstance(original, multiplier));
    }

    /**
     * Call this once per client tick, because all rates below are per tick. The impulse timer wins
     * over panic above 0.1, and panic wins over sanity below 30. Only the first matching rule sets
     * the targets.
     */
    public static void clientTick() {
        float screeechPanic = HushClientState.getScreechPanic();
        float sanity = HushClientState.getSanity();

        float targetMusic = 1.0f;
        float targetAmbient = 1.0f;

        // Dramatic ducking for Screech / Impulses
        if (duckingTicksRemaining > 0) {
            duckingTicksRemaining--;
            targetMusic = 0.2f;
            targetAmbient = 0.35f;
        }
        // Continuous ducking based on panic
        else if (screeechPanic > 0.1f) {
            // For example, panic 0.5 gives music 0.55 and ambient 0.65. Panic 1.0 reaches the
            // floors of 0.1 and 0.3.
            targetMusic = Math.max(0.1f, 1.0f - (screeechPanic * 0.9f));
            targetAmbient = Math.max(0.3f, 1.0f - (screeechPanic * 0.7f));
        }
        // Sanity based ducking
        else if (sanity < 30.0f) {
            // For example, sanity 15 gives t 0.5, music 0.65 and ambient 0.75. Sanity 0 gives 0.3
            // and 0.5, so the floors apply only below 0.
            float t = (30.0f - sanity) / 30.0f; // 0 to 1
            targetMusic = Math.max(0.2f, 1.0f - (t * 0.7f));
            targetAmbient = Math.max(0.4f, 1.0f - (t * 0.5f));
        }

        // Smoothly interpolate current values
        float musicStep = targetMusic < currentMusicDucking ? 0.2f : 0.05f; // duck fast, recover slow
        float ambientStep = targetAmbient < currentAmbientDucking ? 0.2f : 0.05f;

        // Each tick closes a fraction of the remaining gap. Easing from 1.0 toward 0.2 at step 0.2
        // reaches 0.84 after the first tick.
        currentMusicDucking += (targetMusic - currentMusicDucking) * musicStep;
        currentAmbientDucking += (targetAmbient - currentAmbientDucking) * ambientStep;
    }

    /**
     * Forces strong ducking for at least the given number of ticks.
     */
    public static void triggerImpulseDucking(int durationTicks) {
        // Taking the max stops a shorter impulse from cutting a longer pending one short.
        duckingTicksRemaining = Math.max(duckingTicksRemaining, durationTicks);
    }

    public static float getMusicDucking() {
        return currentMusicDucking;
    }

    public static float getAmbientDucking() {
        return currentAmbientDucking;
    }

    /**
     * Restores the no-ducking state, so onPlaySound passes every sound through unchanged.
     */
    public static void reset() {
        currentMusicDucking = 1.0f;
        currentAmbientDucking = 1.0f;
        duckingTicksRemaining = 0;
    }

    /**
     * Wrapper class for a SoundInstance that changes its reported volume.
     */
    private static final class VolumeAdjustedSoundInstance implements SoundInstance, TickableSoundInstance {
        private final SoundInstance delegate;
        private final float multiplier;

        VolumeAdjustedSoundInstance(SoundInstance delegate, float multiplier) {
            this.delegate = delegate;
            this.multiplier = multiplier;
        }

        @Override
        public net.minecraft.resources.ResourceLocation m_7904_() {
            return delegate.m_7904_();
        }

        @Override
        public net.minecraft.client.resources.sounds.Sound m_5891_() {
            return delegate.m_5891_();
        }

        @Override
        public net.minecraft.sounds.SoundSource m_8070_() {
            return delegate.m_8070_();
        }

        @Override
        public float m_7769_() {
            return delegate.m_7769_() * multiplier;
        }

        @Override
        public float m_7783_() {
            return delegate.m_7783_();
        }

        @Override
        public double m_7772_() {
            return delegate.m_7772_();
        }

        @Override
        public double m_7780_() {
            return delegate.m_7780_();
        }

        @Override
        public double m_7778_() {
            return delegate.m_7778_();
        }

        @Override
        public net.minecraft.client.resources.sounds.SoundInstance.Attenuation m_7438_() {
            return delegate.m_7438_();
        }

        @Override
        public boolean m_7775_() {
            return delegate.m_7775_();
        }

        @Override
        public boolean m_7796_() {
            return delegate.m_7796_();
        }

        @Override
        public int m_7766_() {
            return delegate.m_7766_();
        }

        @Override
        public boolean m_7784_() {
            return delegate.m_7784_();
        }

        @Override
        public boolean m_7767_() {
            return delegate.m_7767_();
        }

        @Override
        public net.minecraft.client.sounds.WeighedSoundEvents m_6775_(net.minecraft.client.sounds.SoundManager handler) {
            return delegate.m_6775_(handler);
        }

        @Override
        public void m_7788_() {
            if (delegate instanceof TickableSoundInstance t) {
                t.m_7788_();
            }
        }

        @Override
        public boolean m_7801_() {
            return delegate instanceof TickableSoundInstance t && t.m_7801_();
        }
    }
}
