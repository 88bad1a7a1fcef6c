/*
 * Client-side static state for the horror effects. Packet handlers write server values through the
 * setters (routine score, sanity, heartbeat interval, ritual, skill check, meta screens, fake
 * players). clientTick runs once per client tick and advances the countdowns, queues and random
 * triggers; render and sound code read the results through the getters. All fields are shared
 * statics, so clearAll is the single reset path and must run before state from a previous session
 * can leak into a new one.
 */
package com.selranor.thehush.client;

import com.selranor.thehush.config.ClientConfig;
import com.selranor.thehush.entity.HushEntity;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client-side state cache, fed by packet handlers and advanced each client tick.
 */
public final class HushClientState {

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private HushClientState() {

    }

    /** Clears all cached client state. */
    public static void clearAll() {
        // Clean up all tracked fake player list entries before clearing
        if (!fakePlayerExpiryMs.isEmpty()) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            // The removal packet is sent only when both checks pass; otherwise the map is still
            // cleared and the entries stay in place.
            if (mc.m_91403_() != null && net.minecraft.client.Minecraft.m_91087_().m_18695_()) {
                // The keys are copied into a list so the packet keeps its own snapshot,
                // independent of the map that is emptied a few lines later.
                List<java.util.UUID> toRemove = new java.util.ArrayList<>(fakePlayerExpiryMs.keySet());
                mc.m_91403_().m_213565_(
                        new net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket(toRemove));
            }
        }
        syncedRoutineScore = 0;
        syncedSanity = 100f;
        syncedTensionBand = 0;
        // Long.MAX_VALUE is the sentinel clientTick tests to schedule a fresh 15–30 s delay before
        // the first item glitch.
        nextGlitchTriggerMs = Long.MAX_VALUE;
        glitchExpiry.clear();
        glitchName.clear();
        glitchStartMs.clear();
        syncedHeartbeatInterval = 0;
        clientHbCountdown = 0;
        pendingHeartbeat = false;
        pendingHbVolume = 0.5f;
        pendingHbPitch = 1.0f;
        lastHeartbeatMs = 0L;
        fakePlayerExpiryMs.clear();
        blackoutFlashTicks = 0;
        tickCounter = 0;
        fakeErrorMessages.clear();
        fakeMessageCooldown = 0;
        activeFakeMessage = null;
        lastFakeMessageMs = 0L;
        lastFakePlayerMs = 0L;
        lastFakeChatMs = 0L;
        smoothedNoiseLevel = 0f;
        peakNoiseLevel = 0f;
        peakHoldTicks = 0;
        impactPulse = 0f;
        prevPlayerMotionY = 0.0;
        prevOnGround = true;
        hungerGlitchActive = false;
        hungerGlitchLevel = 20;
        hungerGlitchDuration = 0;
        hungerGlitchSaturation = 5.0f;
        // -1 matches clientTick's activeMetaScreen >= 0 test, so no meta screen decays or shows.
        activeMetaScreen = -1;
        metaScreenRemainingTicks = 0;
        metaScreenText = "";
        ritualState = 0;
        ritualPhase = 0;
        ritualRemainingTicks = 0;
        ritualAltarPos = null;
        ritualStateTicks = 0;
        // An empty array rather than null keeps getRitualSealProgress from ever returning null
        // after a reset.
        ritualSealProgress = new int[0];
        ritualSealFocusTimeTicks = 1;
        ritualConsumedPlayerCount = 0;
        // An id of -1 together with resolved = true makes isSkillCheckActive return false at its
        // first check.
        skillCheckId = -1;
        skillCheckResolved = true;
        cachedScreechPanic = 0f;
    }

    // Routine score + item glitches
    private static int syncedRoutineScore = 0;
    /**
     * Below 30, clientTick rolls blackout flashes and the hunger glitch; below 50,
     * animateShadowEpigraph may spawn particles.
     */
    private static float syncedSanity = 100f;
    private static byte syncedTensionBand = 0;
    /**
     * Wall-clock milliseconds at which the next item glitch fires.
     */
    private static long nextGlitchTriggerMs = Long.MAX_VALUE;
    /**
     * glitchExpiry, glitchName and glitchStartMs share the same Item keys. clientTick writes all
     * three together and removes all three once the expiry passes.
     */
    private static final Map<Item, Long> glitchExpiry = new ConcurrentHashMap<>();
    /**
     * Holds a translation key picked from DISTURBING_NAMES, not display text.
     */
    private static final Map<Item, String> glitchName = new ConcurrentHashMap<>();
    /**
     * Start times feed isInFlickerPhase.
     */
    private static final Map<Item, Long> glitchStartMs = new ConcurrentHashMap<>();

    // Heartbeat (client-side audio cues).
    private static int syncedHeartbeatInterval = 0;
    /**
     * Ticks left before the next beat. It is reloaded from syncedHeartbeatInterval when it reaches
     * zero.
     */
    private static int clientHbCountdown = 0;
    /**
     * Set by clientTick and cleared by consumeHeartbeat, so each scheduled beat is reported at
     * most once.
     */
    private static boolean pendingHeartbeat = false;
    /**
     * Volume and pitch are computed when a beat is scheduled and stay valid until the next beat.
     */
    private static float pendingHbVolume = 0.5f;
    private static float pendingHbPitch = 1.0f;
    private static long lastHeartbeatMs = 0L;

    // Fake list players (flash in the tab list for a moment, then vanish)

    private static final Map<UUID, Long> fakePlayerExpiryMs = new ConcurrentHashMap<>();

    // Fake error messages — queued and shown one at a time

    public static final class HushFakeMessageEntry {
        /**
         * remainingTicks is deliberately mutable; tickFakeMessages decrements it in place while
         * the entry is at the head of the queue.
         */
        public final String text;
        public int remainingTicks;
        HushFakeMessageEntry(String text, int ticks) { this.text = text; this.remainingTicks = ticks; }
    }

    /**
     * The head of this queue is the message currently being shown. pushFakeErrorMessage caps the
     * queue at 8 entries.
     */
    private static final Queue<HushFakeMessageEntry> fakeErrorMessages = new ArrayDeque<>();
    private static int fakeMessageCooldown = 0;              // ticks until the next message may enter
    private static HushFakeMessageEntry activeFakeMessage = null; // currently visible message (or null)

    /**
     * Null both during the cooldown gap and when the queue is empty. The value is refreshed once
     * per clientTick.
     */
    @Nullable
    public static HushFakeMessageEntry getActiveFakeMessage() { return activeFakeMessage; }
    private static long lastFakeMessageMs = 0L; // last time a fake message was queued
    private static long lastFakePlayerMs = 0L;  // last time a fake player was shown

    // Blackout flashes and camera shake

    private static int blackoutFlashTicks = 0;
    private static int cameraShakeTicks = 0;
    /**
     * Advances only while sanity is below 30 and blackout flashes are enabled; it paces the
     * every-10-tick blackout roll.
     */
    private static int tickCounter = 0;

    // Keeps the longer of the current and the requested shake
    public static void setCameraShakeTicks(int ticks) {
        // Example: with 5 ticks left, a request for 3 keeps 5, while a request for 20 raises it to
        // 20.
        cameraShakeTicks = Math.max(cameraShakeTicks, ticks);
    }
    public static int getCameraShakeTicks() { return cameraShakeTicks; }

    private static int spiritLensFlashTicks = 0;
    /**
     * Each call restarts the flash at a fixed 8 ticks rather than adding to it. clientTick counts
     * it down.
     */
    public static void triggerSpiritLensFlash() { spiritLensFlashTicks = 8; }
    public static int getSpiritLensFlashTicks() { return spiritLensFlashTicks; }

    // Hunger Glitch (Psychological Starvation)
    private static boolean hungerGlitchActive = false;
    /**
     * The fake food level exposed while the glitch is active, chosen from the real food level in
     * clientTick.
     */
    private static int hungerGlitchLevel = 20;
    /**
     * Ticks left in the current hunger glitch; the glitch ends when this reaches zero.
     */
    private static int hungerGlitchDuration = 0;
    private static float hungerGlitchSaturation = 5.0f;

    public static boolean isHungerGlitchActive() { return hungerGlitchActive; }
    public static int getHungerGlitchLevel() { return hungerGlitchLevel; }
    public static float getHungerGlitchSaturation() { return hungerGlitchSaturation; }

    // Meta-Horror Fake UI Screens
    private static byte activeMetaScreen = -1; // -1=None, 0=FakeConnectionLost, 1=FakeWorldSave, 2=FakeDeath, 3=FakeGraphicsReset, 4=FakeIntegrityViolation
    /**
     * Decremented each clientTick; at zero the screen type and text are reset together.
     */
    private static int metaScreenRemainingTicks = 0;
    private static String metaScreenText = "";

    public static byte getActiveMetaScreen() { return activeMetaScreen; }
    public static int getMetaScreenRemainingTicks() { return metaScreenRemainingTicks; }
    public static String getMetaScreenText() { return metaScreenText; }

    // Acoustic Overload and Volumetric Dampening
    private static float smoothedNoiseLevel = 0f;
    /**
     * Peak-hold meter value: it follows rises in the smoothed level immediately, then holds for 12
     * calls before falling.
     */
    private static float peakNoiseLevel = 0f;
    private static int peakHoldTicks = 0;
    /**
     * A decaying pulse started by loud targets in updateAcousticState.
     */
    private static float impactPulse = 0f;
    /**
     * Queued by triggerAcousticImpulse and consumed, 0.2 per call, by updateAcousticState.
     */
    private static float pendingImpulse = 0f;
    /**
     * Written at the end of each updateAcousticState, so between calls these hold the most recent
     * values passed in.
     */
    private static double prevPlayerMotionY = 0.0;
    private static boolean prevOnGround = true;

    public static float getSmoothedNoiseLevel() { return smoothedNoiseLevel; }
    public static float getPeakNoiseLevel() { return peakNoiseLevel; }
    public static float getImpactPulse() { return impactPulse; }
    public static double getPrevPlayerMotionY() { return prevPlayerMotionY; }
    public static boolean isPrevOnGround() { return prevOnGround; }

    // Prolonged Awakening Ritual State
    private static int ritualState = 0;
    private static int ritualPhase = 0;
    private static int ritualRemainingTicks = 0;
    private static BlockPos ritualAltarPos = null;
    /**
     * Counts ticks spent in the current state and phase pair; it restarts only when setRitualState
     * sees either value change.
     */
    private static int ritualStateTicks = 0;
    private static int[] ritualSealProgress = new int[0];
    private static int ritualSealFocusTimeTicks = 1;
    private static int ritualConsumedPlayerCount = 0;

    public static int getRitualState() { return ritualState; }
    public static int getRitualPhase() { return ritualPhase; }
    public static int getRitualRemainingTicks() { return ritualRemainingTicks; }
    @Nullable public static BlockPos getRitualAltarPos() { return ritualAltarPos; }
    public static int getRitualStateTicks() { return ritualStateTicks; }
    public static int[] getRitualSealProgress() { return ritualSealProgress; }
    /**
     * Never below 1, even if the server sends 0 or a negative value.
     */
    public static int getRitualSealFocusTimeTicks() { return Math.max(1, ritualSealFocusTimeTicks); }
    public static int getRitualConsumedPlayerCount() { return ritualConsumedPlayerCount; }

    /**
     * Repeated syncs with the same state and phase keep ritualStateTicks counting; only a change
     * of either value restarts it.
     */
    public static void setRitualState(int state, int phase, int remainingTicks, BlockPos altarPos, int[] sealProgress, int sealFocusTimeTicks, int consumedPlayerCount) {
        if (ritualState != state || ritualPhase != phase) {
            ritualStateTicks = 0;
        }
        ritualState = state;
        ritualPhase = phase;
        ritualRemainingTicks = remainingTicks;
        ritualAltarPos = altarPos;
        // Stores the passed array itself, so the getter hands out that same instance.
        ritualSealProgress = sealProgress;
        ritualSealFocusTimeTicks = sealFocusTimeTicks;
        ritualConsumedPlayerCount = consumedPlayerCount;
    }

    // Skill-check mechanic state

    private static int skillCheckId = -1;
    private static byte skillCheckSealIndex = -1;
    private static long skillCheckServerStartTick = 0L;
    private static int skillCheckDurationTicks = 0;
    private static int skillCheckZoneStart = 0;
    private static int skillCheckZoneWidth = 0;
    private static int skillCheckGreatWidth = 0;
    private static int skillCheckVisualSeed = 0;
    private static boolean skillCheckResolved = true;

    /**
     * A new check overwrites any previous one and starts unresolved, whatever its id.
     */
    public static void setSkillCheck(int checkId, byte sealIndex, long serverStartTick,
            int durationTicks, int zoneStart, int zoneWidth, int greatWidth, int visualSeed) {
        skillCheckId = checkId;
        skillCheckSealIndex = sealIndex;
        skillCheckServerStartTick = serverStartTick;
        skillCheckDurationTicks = durationTicks;
        skillCheckZoneStart = zoneStart;
        skillCheckZoneWidth = zoneWidth;
        skillCheckGreatWidth = greatWidth;
        skillCheckVisualSeed = visualSeed;
        skillCheckResolved = false;
    }

    public static int getSkillCheckId() { return skillCheckId; }
    public static byte getSkillCheckSealIndex() { return skillCheckSealIndex; }
    public static long getSkillCheckServerStartTick() { return skillCheckServerStartTick; }
    public static int getSkillCheckDurationTicks() { return skillCheckDurationTicks; }
    public static int getSkillCheckZoneStart() { return skillCheckZoneStart; }
    public static int getSkillCheckZoneWidth() { return skillCheckZoneWidth; }
    public static int getSkillCheckGreatWidth() { return skillCheckGreatWidth; }
    public static int getSkillCheckVisualSeed() { return skillCheckVisualSeed; }
    public static boolean isSkillCheckResolved() { return skillCheckResolved; }
    public static void markSkillCheckResolved() { skillCheckResolved = true; }

    /**
     * Active only while the check is unresolved and not past its window plus a 10-tick grace
     * period.
     */
    public static boolean isSkillCheckActive(long currentGameTime) {
        if (skillCheckId < 0 || skillCheckResolved) return false;
        // Example: start 1000, duration 40. The check is active through game time 1050 and
        // inactive from 1051.
        if (currentGameTime > skillCheckServerStartTick + skillCheckDurationTicks + 10) return false;
        return true;
    }

    /**
     * Intended to be called once per tick. It counts the remaining time down, never below zero,
     * and auto-clears the short-lived states.
     */
    public static void tickRitualState() {
        if (ritualState > 0) {
            if (ritualRemainingTicks > 0) {
                ritualRemainingTicks--;
            }
            ritualStateTicks++;
            // States 2, 3 and 4 clear themselves after 200 ticks
            if (ritualState == 2 || ritualState == 3 || ritualState == 4) {
                // Since ritualStateTicks restarts at 0 on a state change, the clear happens on the
                // 201st tick in that state. The seal progress and the counter itself are left
                // untouched.
                if (ritualStateTicks > 200) {
                    ritualState = 0;
                    ritualPhase = 0;
                    ritualRemainingTicks = 0;
                    ritualAltarPos = null;
                }
            }
        }
    }

    public static void triggerAcousticImpulse(float intensity) {
        // Intensity is capped at 1 and only the strongest pending impulse is kept. Example:
        // pending 0.3, trigger 1.5 → 1.0; a later trigger of 0.5 keeps 1.0.
        pendingImpulse = Math.max(pendingImpulse, Math.min(1.0f, intensity));
    }

    public static void triggerMetaScreen(byte type, int ticks) {
        // With the photosensitive-safe preset the request is ignored entirely, and any screen
        // already showing keeps running.
        if (ClientConfig.accessibilityPresetCache == ClientConfig.AccessibilityPreset.PHOTOSENSITIVE_SAFE) {
            return;
        }
        activeMetaScreen = type;
        metaScreenRemainingTicks = ticks;
        // An unknown type still becomes the active screen, but with empty text.
        switch (type) {
            case 0:
                metaScreenText = "Connection Lost\nTimed out\n\njava.net.SocketTimeoutException: Read timed out\n    at net.minecraft.network.Connection$3.run(Connection.java:523)\n    at java.lang.Thread.run(Thread.java:833)";
                break;
            case 1:
                metaScreenText = "Saving world...";
                break;
            case 2:
                metaScreenText = "You feel your heart stop.\n\nThe darkness welcomes you home.\n\n[Respawn]  [Title Screen]";
                break;
            case 3:
                metaScreenText = "Video settings have been reset to default values!";
                break;
            case 4:
                metaScreenText = "INTEGRITY VIOLATION\n\nThis session has been flagged.\nYour actions are being monitored.\n\nPlease do not attempt to modify this software.\n\n[Continue]";
                break;
            default:
                metaScreenText = "";
                break;
        }
    }

    public static void updateAcousticState(float targetNoise, double currMotionY, boolean onGround) {
        // A pending impulse overrides a quieter target, then loses 0.2 per call. An impulse of 1.0
        // therefore lifts the target for about five calls.
        if (pendingImpulse > 0f) {
            targetNoise = Math.max(targetNoise, pendingImpulse);
            pendingImpulse = Math.max(0f, pendingImpulse - 0.2f);
        }
        // Rises close 45% of the gap per call but falls only 12%. Example: level 0, target 1 gives
        // 0.45, then 0.6975. The same gap falling back toward 0 shrinks far more slowly.
        if (targetNoise > smoothedNoiseLevel) {
            smoothedNoiseLevel += (targetNoise - smoothedNoiseLevel) * 0.45f;
        } else {
            smoothedNoiseLevel += (targetNoise - smoothedNoiseLevel) * 0.12f;
        }

        // Snapping tiny values to zero stops the 12% exponential fall from leaving a residue that
        // never quite reaches zero.
        if (smoothedNoiseLevel < 0.005f) {
            smoothedNoiseLevel = 0f;
        }
        // After a new peak the meter holds for 12 calls, then drops 0.035 per call. A peak of 1.0
        // needs roughly 29 further calls to reach 0.
        if (smoothedNoiseLevel > peakNoiseLevel) {
            peakNoiseLevel = smoothedNoiseLevel;
            peakHoldTicks = 12;
        } else {
            if (peakHoldTicks > 0) {
                peakHoldTicks--;
            } else {
                peakNoiseLevel = Math.max(0f, peakNoiseLevel - 0.035f);
            }
        }

        // Only targets above 0.65 start a pulse. Example: a target of 0.9 gives (0.9−0.4)×1.2 =
        // 0.6, and the decay line below makes it 0.54 in this same call.
        if (targetNoise > 0.65f) {
            impactPulse = Math.max(impactPulse, (targetNoise - 0.4f) * 1.2f);
        }
        impactPulse = Math.max(0f, impactPulse - 0.06f);

        // Stored after the update, so getPrevPlayerMotionY and isPrevOnGround report this call's
        // inputs until the next call.
        prevPlayerMotionY = currMotionY;
        prevOnGround = onGround;
    }

    // Cached disturbing names

    private static final Map<Item, String[]> DISTURBING_NAMES = new ConcurrentHashMap<>();

    /**
     * Resolved at most once by triggerFakePlayer and cached here. If the lookup fails, this stays
     * null and fake players are skipped from then on.
     */
    @OnlyIn(Dist.CLIENT)
    private static java.lang.reflect.Constructor<ClientboundPlayerInfoUpdatePacket> CACHED_PACKET_CTOR;
    /**
     * Set to true on both success and failure, so a failed lookup is never retried.
     */
    @OnlyIn(Dist.CLIENT)
    private static boolean packetCtorResolved = false;

    /**
     * A fixed snapshot of DISTURBING_NAMES keys, so clientTick can pick a random item by index.
     */
    private static Item[] CACHED_GLITCH_ITEMS = new Item[0];
    private static boolean glitchItemsInitialized = false;

    private static void ensureGlitchItemsInitialized() {
        if (glitchItemsInitialized) return;
        // The flag is set before filling, so the body runs once even if it throws. On an exception
        // the item array is empty and clientTick never starts glitches.
        glitchItemsInitialized = true;
        try {
            // Each item gets exactly three translation keys; clientTick picks one at random.
            DISTURBING_NAMES.put(Items.f_42000_, new String[]{
                "glitch_name.thehush.torch.0", "glitch_name.thehush.torch.1",
                "glitch_name.thehush.torch.2"
            });
            DISTURBING_NAMES.put(Items.f_42406_, new String[]{
                "glitch_name.thehush.bread.0", "glitch_name.thehush.bread.1",
                "glitch_name.thehush.bread.2"
            });
            DISTURBING_NAMES.put(Items.f_42524_, new String[]{
                "glitch_name.thehush.clock.0", "glitch_name.thehush.clock.1",
                "glitch_name.thehush.clock.2"
            });
            DISTURBING_NAMES.put(Items.f_42410_, new String[]{
                "glitch_name.thehush.apple.0", "glitch_name.thehush.apple.1",
                "glitch_name.thehush.apple.2"
            });
            DISTURBING_NAMES.put(Items.f_42413_, new String[]{
                "glitch_name.thehush.coal.0", "glitch_name.thehush.coal.1",
                "glitch_name.thehush.coal.2"
            });
            DISTURBING_NAMES.put(Items.f_42416_, new String[]{
                "glitch_name.thehush.iron_ingot.0", "glitch_name.thehush.iron_ingot.1",
                "glitch_name.thehush.iron_ingot.2"
            });
            DISTURBING_NAMES.put(Items.f_42398_, new String[]{
                "glitch_name.thehush.stick.0", "glitch_name.thehush.stick.1",
                "glitch_name.thehush.stick.2"
            });
            DISTURBING_NAMES.put(Items.f_42412_, new String[]{
                "glitch_name.thehush.arrow.0", "glitch_name.thehush.arrow.1",
                "glitch_name.thehush.arrow.2"
            });
            CACHED_GLITCH_ITEMS = DISTURBING_NAMES.keySet().toArray(new Item[0]);
        } catch (Exception e) {
            CACHED_GLITCH_ITEMS = new Item[0];
        }
    }

    // Packet Handlers

    public static void setRoutineScore(int score) {
        // A score below 60 drops every active glitch and unschedules the next one; clientTick also
        // skips the glitch section below 60. Example: a sync of 59 clears everything, and a later
        // score of 60 or more schedules a fresh 15–30 s delay.
        syncedRoutineScore = score;
        if (score < 60) {
            glitchExpiry.clear();
            glitchName.clear();
            glitchStartMs.clear();
            nextGlitchTriggerMs = Long.MAX_VALUE;
        }
    }

    public static void setHeartbeatInterval(int interval) {
        syncedHeartbeatInterval = interval;
        // An interval of 0 stops beats entirely and drops any beat not yet consumed.
        if (interval == 0) {
            clientHbCountdown = 0;
            pendingHeartbeat = false;
        } else if (clientHbCountdown <= 0) {
            // An idle countdown loads the full interval, so the first beat comes one tick after
            // the countdown reaches zero.
            clientHbCountdown = interval;
        } else {
            // Clamp so an urgency change is felt immediately
            clientHbCountdown = Math.min(clientHbCountdown, interval);
        }
    }

    public static int getRoutineScore() { return syncedRoutineScore; }
    public static int getHeartbeatInterval() { return syncedHeartbeatInterval; }

    public static void setSanity(float s) { syncedSanity = s; }
    public static float getSanity() { return syncedSanity; }

    public static void setTensionBand(byte band) { syncedTensionBand = band; }
    public static byte getTensionBand() { return syncedTensionBand; }

    /**
     * Recomputed at the start of each clientTick; getScreechPanic only reads this cached value.
     */
    private static float cachedScreechPanic = 0f;

    public static float getScreechPanic() {
        return cachedScreechPanic;
    }

    /**
     * Reports 1.0 if any nearby HushEntity is enraged. Otherwise it reports the strongest
     * attention mapped from 70–100 onto 0–1. Without a level or player it reports 0.
     */
    private static void updateScreechPanic() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            cachedScreechPanic = 0f;
            return;
        }
        // Only HushEntity instances found in this box around the player are considered.
        AABB box = mc.f_91074_.m_20191_().m_82400_(20.0);
        float best = 0f;
        for (HushEntity hush : mc.f_91073_.m_45976_(HushEntity.class, box)) {
            if (hush.getHushState() == HushEntity.HushState.ENRAGED) {
                // Returns early because 1.0 is already the maximum value.
                cachedScreechPanic = 1.0f;
                return;
            }
            int attention = hush.getAttentionLevel();
            if (attention >= 70) {
                // Example: attention 70 gives 0, 85 gives 0.5, and 100 or more gives 1. Attention
                // below 70 adds nothing.
                float t = Math.min(1.0f, (attention - 70) / 30.0f);
                if (t > best) best = t;
            }
        }
        cachedScreechPanic = best;
    }

    public static int getBlackoutFlashTicks() { return blackoutFlashTicks; }

    public static void setBlackoutFlashTicks(int ticks) { blackoutFlashTicks = ticks; }


    /**
     * Adds a listed tab-list entry for the given profile and records an expiry, so clientTick
     * later removes it.
     */
    public static void triggerFakePlayer(UUID uuid, String username) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();

        long nowMs = net.minecraft.Util.m_137550_();
        // At most one attempt per 5 seconds. The time is recorded before the connection and
        // reflection checks, so an attempt that fails still uses up the slot.
        if (nowMs - lastFakePlayerMs < 5000L) {
            return;
        }
        lastFakePlayerMs = nowMs;

        if (mc.m_91403_() == null) return;

        com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(uuid, username);
        EnumSet<ClientboundPlayerInfoUpdatePacket.Action> actions = EnumSet.of(
                ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED);
        ClientboundPlayerInfoUpdatePacket.Entry entry = new ClientboundPlayerInfoUpdatePacket.Entry(
                uuid, profile, true, 0, GameType.SURVIVAL, null, null);

        java.lang.reflect.Constructor<ClientboundPlayerInfoUpdatePacket> ctor = CACHED_PACKET_CTOR;
        if (!packetCtorResolved) {
            try {
                ctor = ClientboundPlayerInfoUpdatePacket.class.getDeclaredConstructor(EnumSet.class, Collection.class);
                ctor.setAccessible(true);
                CACHED_PACKET_CTOR = ctor;
                packetCtorResolved = true;
            } catch (Exception ex) {
                packetCtorResolved = true;
                return;
            }
        }

        if (ctor == null) {
            return;
        }
        try {
            // The constructor's collection holds server players, so the packet is built empty and
            // the entry goes into its list field.
            ClientboundPlayerInfoUpdatePacket addPacket = ctor.newInstance(actions, List.of());
            for (java.lang.reflect.Field f : ClientboundPlayerInfoUpdatePacket.class.getDeclaredFields()) {
                // Every declared field whose type is exactly List receives the single-entry list.
                if (f.getType() == List.class) { f.setAccessible(true); f.set(addPacket, List.of(entry)); }
            }
            // The built packet is handed to the object returned by m_91403_, just as the removal
            // packets are.
            mc.m_91403_().m_214045_(addPacket);
        } catch (Exception ex) {
            return;
        }

        // The entry lasts 1.5–3 s. Example: added at 10,000 ms, it expires somewhere between
        // 11,500 and 12,999 ms.
        fakePlayerExpiryMs.put(uuid, net.minecraft.Util.m_137550_() + 1500L + ThreadLocalRandom.current().nextInt(1500));
    }

    // Advances all client-side effects by one tick
    public static void clientTick() {
        // Each tick runs, in order: screech panic, the flash and shake countdowns, the
        // fake-message queue, meta screens, heartbeat, blackout and hunger glitches, fake-player
        // expiry, and finally item glitches. The item-glitch section sits last because it returns
        // early when the score is below 60.
        updateScreechPanic();
        if (spiritLensFlashTicks > 0) spiritLensFlashTicks--;
        // Decay camera shake
        if (cameraShakeTicks > 0) cameraShakeTicks--;

        // advance the fake message queue
        activeFakeMessage = tickFakeMessages();

        // Meta-Horror Fake UI Screens decays
        if (activeMetaScreen >= 0) {
            // Example: a screen triggered for 60 ticks hides on the 60th clientTick after the
            // trigger.
            metaScreenRemainingTicks--;
            if (metaScreenRemainingTicks <= 0) {
                activeMetaScreen = -1;
                metaScreenRemainingTicks = 0;
                metaScreenText = "";
            }
        }

        // Heartbeat sync: if the Ledger is open, freeze the interval.
        boolean ledgerOpen = (net.minecraft.client.Minecraft.m_91087_().f_91080_
                instanceof com.selranor.thehush.client.screen.HushPageScreen);
        if (ledgerOpen) {
            // While the screen is open, beats are dropped and the countdown is frozen, neither
            // advancing nor firing.
            pendingHeartbeat = false;
        } else if (syncedHeartbeatInterval > 0) {
            if (clientHbCountdown > 0) {
                clientHbCountdown--;
            } else {
                // After reloading, the countdown takes interval ticks to reach 0 and fires on the
                // next tick, so beats are interval + 1 ticks apart.
                clientHbCountdown = syncedHeartbeatInterval;
                // Intensity is full for intervals of 8 or less and falls linearly to 0 at 45.
                // Example: 27 gives t ≈ 0.486, a volume of about 0.666 and a pitch of about 0.969.
                float t = syncedHeartbeatInterval <= 8 ? 1.0f :
                        Math.max(0f, 1.0f - (syncedHeartbeatInterval - 8) / 37.0f);
                pendingHbVolume = 0.35f + t * 0.65f;  // 0.35 → 1.00
                pendingHbPitch  = 0.75f + t * 0.45f;  // 0.75 → 1.20
                pendingHeartbeat = true;
            }
        }

        // Decay blackout flash countdown
        if (blackoutFlashTicks > 0) blackoutFlashTicks--;

        // Low sanity: every 10 ticks, a ~1 in 16 chance to trigger a 3-tick blackout
        if (syncedSanity < 30f) {
            // tickCounter advances only while flashes are enabled, and a new flash never starts
            // while one is still counting down.
            if (com.selranor.thehush.config.ClientConfig.enableBlackoutFlashesCache) {
                tickCounter++;
                if (tickCounter % 10 == 0) {
                    if (blackoutFlashTicks <= 0 && ThreadLocalRandom.current().nextInt(16) == 0) {
                        blackoutFlashTicks = 3;
                    }
                }
            }

            // Random chance to trigger the Hunger Glitch
            if (!com.selranor.thehush.config.ClientConfig.enableHungerGlitchCache) {
                // Turning the option off ends any hunger glitch in progress immediately.
                hungerGlitchActive = false;
                hungerGlitchDuration = 0;
            } else if (hungerGlitchDuration <= 0 && ThreadLocalRandom.current().nextInt(200) == 0) {
                // While no glitch is running, there is a 1 in 200 chance per tick to start one,
                // and only if the player exists.
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
                if (mc.f_91074_ != null) {
                    int realFood = mc.f_91074_.m_36324_().m_38702_();
                    // Example: real food 20 and a roll of 5 subtract 7, showing 13. The result
                    // never goes below 2.
                    hungerGlitchLevel = Math.max(2, realFood - (ThreadLocalRandom.current().nextInt(12) + 2));
                    hungerGlitchSaturation = Math.max(0.0f, mc.f_91074_.m_36324_().m_38722_() - (ThreadLocalRandom.current().nextFloat() * 5.0f));
                    // The glitch lasts 40–99 ticks, and this same clientTick already decrements it
                    // once below.
                    hungerGlitchDuration = 40 + ThreadLocalRandom.current().nextInt(60);
                    hungerGlitchActive = true;
                }
            }

            if (hungerGlitchDuration > 0) {
                hungerGlitchDuration--;
                if (hungerGlitchDuration <= 0) {
                    hungerGlitchActive = false;
                }
            }
        } else {
            tickCounter = 0; // reset counter once sanity recovers
            // Recovering sanity ends the hunger glitch at once.
            hungerGlitchActive = false;
            hungerGlitchDuration = 0;
        }

        // Remove expired fake tab players
        if (!fakePlayerExpiryMs.isEmpty()) {
            // Expired ids are collected into one list so a single removal packet covers them all.
            long nowMs = net.minecraft.Util.m_137550_();
            List<UUID> expired = null;
            for (Map.Entry<UUID, Long> e : fakePlayerExpiryMs.entrySet()) {
                if (nowMs >= e.getValue()) {
                    if (expired == null) expired = new java.util.ArrayList<>();
                    expired.add(e.getKey());
                }
            }
            if (expired != null) {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
                if (mc.m_91403_() != null) {
                    mc.m_91403_().m_213565_(
                            new net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket(expired));
                }
                // Entries are removed even when there is no connection, so a removal is never
                // retried.
                for (UUID id : expired) fakePlayerExpiryMs.remove(id);
            }
        }

        // Routine score checks
        if (syncedRoutineScore < 60) return;

        // Wall-clock milliseconds, the same clock used by isGlitched and isInFlickerPhase.
        long now = net.minecraft.Util.m_137550_();

        // Seed first trigger
        if (nextGlitchTriggerMs == Long.MAX_VALUE) {
            // The first glitch fires 15–30 s after the score first reaches 60.
            nextGlitchTriggerMs = now + 15_000 + ThreadLocalRandom.current().nextInt(15_000);
        }

        // Clear expired glitches
        glitchExpiry.entrySet().removeIf(e -> {
            // An expired item is removed from all three glitch maps at once, keeping their keys in
            // step.
            if (now >= e.getValue()) { glitchName.remove(e.getKey()); glitchStartMs.remove(e.getKey()); return true; }
            return false;
        });

        // Trigger new glitch when timer fires
        if (now >= nextGlitchTriggerMs) {
            // The item list is built lazily, on the first glitch that fires.
            ensureGlitchItemsInitialized();
            // Returns without rescheduling, so the timer stays due and the check repeats every
            // tick.
            if (CACHED_GLITCH_ITEMS.length == 0) return; // no items to glitch
            Item target = CACHED_GLITCH_ITEMS[ThreadLocalRandom.current().nextInt(CACHED_GLITCH_ITEMS.length)];
            String[] names = DISTURBING_NAMES.get(target);
            // names is never null here, because target comes from the key snapshot of
            // DISTURBING_NAMES.
            glitchName.put(target, names[ThreadLocalRandom.current().nextInt(names.length)]);
            // Each glitch lasts 1500 ms; its first 500 ms is the flicker phase.
            glitchExpiry.put(target, now + 1500L);
            glitchStartMs.put(target, now);
            // The minimum gap shrinks by 200 ms per score point above 60, with a floor of 12 s.
            // Example: score 60 gives 25 s, score 100 gives 17 s, and 125 or more gives 12 s. A
            // random 0–12 s is then added.
            int minMs = Math.max(12_000, 25_000 - (syncedRoutineScore - 60) * 200);
            nextGlitchTriggerMs = now + minMs + ThreadLocalRandom.current().nextInt(12_000);
        }
    }

    // Enqueues a fake error message, at most one every 5 seconds

    public static void pushFakeErrorMessage(String text, int displayTicks) {
        long nowMs = net.minecraft.Util.m_137550_();
        // A message arriving inside the 5-second window is discarded, not deferred, and does not
        // move the window.
        if (nowMs - lastFakeMessageMs < 5000L) {
            return;
        }
        lastFakeMessageMs = nowMs;

        // Keep queue bounded — drop the oldest
        if (fakeErrorMessages.size() >= 8) fakeErrorMessages.poll();
        // Dropping the oldest entry can remove the message currently at the head, which is the one
        // being shown.
        fakeErrorMessages.add(new HushFakeMessageEntry(text, displayTicks));
    }

    // Ticks the queue: decrements visible message TTL and promotes the next one when ready.

    @Nullable
    public static HushFakeMessageEntry tickFakeMessages() {
        // A finished message is followed by a 30–69 tick gap in which nothing is shown.
        if (fakeMessageCooldown > 0) {
            fakeMessageCooldown--;
            return null; // in the gap between messages
        }
        if (fakeErrorMessages.isEmpty()) return null;
        // Only the head entry counts down, so queued messages wait their turn in order.
        HushFakeMessageEntry msg = fakeErrorMessages.peek();
        msg.remainingTicks--;
        if (msg.remainingTicks <= 0) {
            fakeErrorMessages.poll();
            fakeMessageCooldown = 30 + ThreadLocalRandom.current().nextInt(40);
        }
        // The entry is still returned on its final tick after being dequeued, so a message with
        // displayTicks n is shown for n ticks, or 1 tick if n ≤ 1.
        return msg;
    }

    public static boolean isGlitched(Item item) {
        Long expiry = glitchExpiry.get(item);
        // Checked against the clock rather than map presence, so an expired entry that clientTick
        // has not yet pruned already reads as not glitched.
        return expiry != null && net.minecraft.Util.m_137550_() < expiry;
    }

    public static boolean isInFlickerPhase(Item item) {
        Long start = glitchStartMs.get(item);
        // True for the first 500 ms after the glitch started; glitchStartMs is pruned along with
        // glitchExpiry.
        return start != null && (net.minecraft.Util.m_137550_() - start) < 500;
    }

    // returns the name for this item, or a generic obfuscation if no specific name has been cached

    @NotNull
    public static String getDisturbingName(Item item) {
        // Items without an active glitch fall back to the generic key.
        return glitchName.getOrDefault(item, "glitch.thehush.obfuscated");
    }

    // Returns true once per pending heartbeat and records when it was consumed

    public static boolean consumeHeartbeat() {
        if (pendingHeartbeat) {
            pendingHeartbeat = false;
            // Recording the consume time lets getLastHeartbeatMs report when the most recent beat
            // was actually taken.
            lastHeartbeatMs = net.minecraft.Util.m_137550_();
            return true;
        }
        return false;
    }

    public static long getLastHeartbeatMs() { return lastHeartbeatMs; }
    public static float getHbVolume() { return pendingHbVolume; }
    public static float getHbPitch()  { return pendingHbPitch; }

    // rate limiter for fake chat — at most one message every 5 seconds.

    private static long lastFakeChatMs = 0L;

    /**
     * Returns true at most once per 5 seconds; a successful call uses up the slot for every
     * caller.
     */
    public static boolean consumeFakeChatSlot() {
        long nowMs = net.minecraft.Util.m_137550_();
        if (nowMs - lastFakeChatMs < 5000L) return false;
        lastFakeChatMs = nowMs;
        return true;
    }

    public static void animateShadowEpigraph(BlockState state, Level level, BlockPos pos, RandomSource random) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.client.player.LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        float sanity = getSanity();
        // Particles appear only while the synced sanity is below 50.
        if (sanity >= 50f) return;

        // Blocks whose centre gives a value above 36.0 from the player are skipped.
        if (player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 36.0) return;

        // There is a 15% chance per call; each particle is placed at a random point inside the
        // block's unit cube and drifts slowly upward.
        if (random.m_188501_() < 0.15f) {
            double x = pos.m_123341_() + random.m_188500_();
            double y = pos.m_123342_() + random.m_188500_();
            double z = pos.m_123343_() + random.m_188500_();
            level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123745_, x, y, z, 0.0, 0.01, 0.0);
        }
    }
}
