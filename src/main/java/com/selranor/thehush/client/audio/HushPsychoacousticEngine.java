package com.selranor.thehush.client.audio;

import com.selranor.thehush.client.HushClientState;
import com.selranor.thehush.init.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Handles client-side psychoacoustic horror elements:
 * - Tinnitus (ringing in the ears while triggered and sanity stays low)
 * - Auditory hallucinations (footsteps, fuses, breaking, whispers, eating, around and behind the player)
 */
@OnlyIn(Dist.CLIENT)
public final class HushPsychoacousticEngine {
    /**
     * All counters are in client ticks. hallucinationCooldown only counts down while sanity is
     * below 30.
     */
    private static int tinnitusTicksRemaining = 0;
    private static int hallucinationCooldown = 600; // Default 30 seconds initial cooldown
    private static int hallucinationLockout = 0;
    private static int tinnitusPulseCooldown = 0;

    private HushPsychoacousticEngine() {}

    public static void clientTick(Minecraft mc) {
        // When m_91104_() is true, no counter here advances.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91104_()) return;

        net.minecraft.client.sounds.SoundManager soundManager = mc.m_91106_();
        if (soundManager == null) return;

        float sanity = HushClientState.getSanity();

        // 0. Hallucination lockout cooldown
        if (hallucinationLockout > 0) {
            // The lockout counts down every tick, whatever the sanity.
            hallucinationLockout--;
        }

        // 1. Tinnitus logic
        if (tinnitusTicksRemaining > 0) {
            // Auto-clear tinnitus once sanity recovers to 30 or more
            if (sanity >= 30.0f) {
                tinnitusTicksRemaining = 0;
                tinnitusPulseCooldown = 0;
            } else {
                tinnitusTicksRemaining--;
                if (tinnitusPulseCooldown > 0) {
                    tinnitusPulseCooldown--;
                }

                // A ping needs both its own cooldown and the lockout at zero, so a recent
                // hallucination also delays it.
                if (tinnitusPulseCooldown <= 0 && hallucinationLockout <= 0) {
                    // 30% chance per eligible tick to play a low volume ping
                    if (mc.f_91073_.f_46441_.m_188501_() < 0.3f) {
                        // Slightly randomize pitch for an eerie effect
                        float pitch = 1.4f + (mc.f_91073_.f_46441_.m_188501_() * 0.2f);
                        soundManager.m_120367_(SimpleSoundInstance.m_119755_(
                                ModSounds.HUSH_TINNITUS.get(),
                                pitch,
                                0.25f));
                        // This allows at most one ping per 110 ticks. The 30% roll adds about 3
                        // ticks on average after the cooldown ends.
                        tinnitusPulseCooldown = 110; // approx 5.5 seconds
                        hallucinationLockout = 12; // 0.6 seconds lockout to avoid hallucinations right after tinnitus
                    }
                }
            }
        } else {
            // When tinnitus is inactive this stays at zero, so the next trigger can ping on its
            // first eligible tick.
            tinnitusPulseCooldown = 0;
        }

        // 2. Auditory Hallucinations
        if (sanity >= 30.0f) {
            // Any tick at 30 or above restarts the 600-tick wait, so the first hallucination needs
            // 600 counted ticks below 30 without a break.
            hallucinationCooldown = 600; // reset standard cooldown when calm
            return;
        }

        if (hallucinationLockout <= 0) {
            if (hallucinationCooldown > 0) {
                hallucinationCooldown--;
            } else {
                // Trigger Hallucination
                triggerAuditoryHallucination(mc);

                // Reset cooldown: lower sanity = shorter cooldown
                // sanity 30 -> delay ~800 ticks
                // sanity 0 -> delay ~200 ticks
                int baseDelay = (int) (200 + (sanity / 30.0f * 600));
                // For example, sanity 15 gives a base of 500 plus 0 to 199, so the next one comes
                // in 500 to 699 counted ticks.
                hallucinationCooldown = baseDelay + mc.f_91073_.f_46441_.m_188503_(200);
                // This lockout also blocks tinnitus pings for the same 30 ticks.
                hallucinationLockout = 30; // lock hallucinations for 1.5 seconds after firing
            }
        }
    }

    /**
     * Triggers a specific tinnitus effect for a given number of ticks.
     */
    public static void triggerTinnitus(int durationTicks) {
        // Taking the max stops a shorter trigger from shortening active tinnitus. Ducking gets the
        // raw duration and applies its own max.
        tinnitusTicksRemaining = Math.max(tinnitusTicksRemaining, durationTicks);
        // Paired with audio ducking
        com.selranor.thehush.client.audio.HushAudioBusManager.triggerImpulseDucking(durationTicks);
    }

    private static void triggerAuditoryHallucination(Minecraft mc) {
        RandomSource rand = mc.f_91073_.f_46441_;
        int type = rand.m_188503_(5); // 0: Step, 1: Fuse, 2: Break, 3: Whisper, 4: Eating

        // Sound source coordinates around player
        double angle = Math.toRadians(mc.f_91074_.m_146908_() + 90.0 + rand.m_188500_() * 180.0);
        // The position is 4 to 10 blocks away on a half circle at yaw plus 90 to 270 degrees, with
        // y equal to the player's.
        double dist = 4.0 + rand.m_188500_() * 6.0;
        double x = mc.f_91074_.m_20185_() - Math.sin(angle) * dist;
        double y = mc.f_91074_.m_20186_();
        double z = mc.f_91074_.m_20189_() + Math.cos(angle) * dist;

        switch (type) {
            case 0: // Shadow Step
                mc.f_91073_.m_7785_(x, y, z,
                        ModSounds.HUSH_STEP.get(),
                        SoundSource.HOSTILE,
                        0.35f,
                        0.9f + rand.m_188501_() * 0.2f,
                        false);
                break;
            case 1: // Phantom Fuse hiss
                mc.f_91073_.m_7785_(x, y, z,
                        ModSounds.HUSH_PHANTOM_FUSE.get(),
                        SoundSource.HOSTILE,
                        0.4f,
                        0.95f + rand.m_188501_() * 0.1f,
                        false);
                break;
            case 2: // Phantom Break crunch
                mc.f_91073_.m_7785_(x, y, z,
                        ModSounds.HUSH_PHANTOM_BREAK.get(),
                        SoundSource.HOSTILE,
                        0.45f,
                        0.85f + rand.m_188501_() * 0.2f,
                        false);
                break;
            case 3: // Whisper (played directly, not positioned)
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        ModSounds.HUSH_WHISPER.get(),
                        0.8f + rand.m_188501_() * 0.15f,
                        0.4f));
                break;
            case 4: // Eat / Chew sound
                SoundEvent eatSound = rand.m_188499_() ? SoundEvents.f_11912_ : SoundEvents.f_12321_;
                mc.f_91073_.m_7785_(x, y, z,
                        eatSound,
                        SoundSource.HOSTILE,
                        0.3f,
                        0.7f + rand.m_188501_() * 0.3f,
                        false);
                break;
        }
    }

    public static boolean isTinnitusActive() {
        return tinnitusTicksRemaining > 0;
    }

    /**
     * Matches the initial field values, including the 600-tick first wait.
     */
    public static void reset() {
        tinnitusTicksRemaining = 0;
        hallucinationCooldown = 600;
        hallucinationLockout = 0;
        tinnitusPulseCooldown = 0;
    }
}
