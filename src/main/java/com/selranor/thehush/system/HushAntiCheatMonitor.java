/*
 * Tracks each player's client-reported feature flags and night-vision status, and turns them on
 * server ticks into attention gain, sanity drain and violation reports, each paced by its own
 * countdown. reportClientStatus stores the latest seven-flag array and counts changes that arrive
 * within 100 ticks of the previous change. tickAntiCheat reads that array and count and passes
 * each feature through one of two penalty helpers that share the same cooldown pattern.
 * tickNightVisionRemoval keeps its own grace, strip-time and rapid-reapply state. All state lives
 * in concurrent maps keyed by player UUID and is dropped by clearPlayer or retainPlayers.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.util.AttentionTracker;
import com.selranor.thehush.util.HushMemory;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Monitors client-reported client-side state toggles (hitboxes, third-person camera,
 * gamma boost, subtitles, debug screen, minimap, entity overlay) and night vision,
 * and applies punishments/detections.
 */
public final class HushAntiCheatMonitor {

    // Internal timer slots for each monitored feature
    static final class AntiCheatTimers {
        /**
         * Each countdown starts at 0, so a feature is punished on the first tick it is seen
         * active. It is decremented once per tickAntiCheat call while the feature stays active and
         * reset to 0 as soon as it is not.
         */
        int hitboxCd;
        int thirdPersonCd;
        /**
         * Paces the shared cheat_detected message rather than any one feature, so several active
         * features still produce a single message.
         */
        int messageCd;
        int gammaCd;
        int subtitlesCd;
        int debugCd;
        int minimapCd;
        int overlayCd;
    }

    /**
     * After a punishment the countdown is set to 200 and takes 200 more calls to reach 0, so the
     * next punishment for a feature that stays on lands 201 tickAntiCheat calls later.
     */
    private static final int ANTICHEAT_PUNISHMENT_INTERVAL = 200;
    private static final int RAPID_TOGGLE_WINDOW_TICKS = 100; // 5 seconds
    /**
     * Measured between consecutive strips of the effect, not between client reports.
     */
    private static final int NV_RAPID_WINDOW_TICKS = 100;
    
    // Grace the player must accumulate with night vision before enforcement kicks in
    private static final int NV_GRACE_PERIOD_TICKS = 40;

    // ── Client feature tracking ───────────────────────────────────────────────
    private final Map<UUID, boolean[]> antiCheatStates = new ConcurrentHashMap<>();
    /**
     * Created lazily by tickAntiCheat, so a player who has never been ticked has no timers.
     */
    private final Map<UUID, AntiCheatTimers> antiCheatCooldowns = new ConcurrentHashMap<>();
    /**
     * Updated only when a report differs from the stored flags, so identical repeated reports
     * never move the window.
     */
    private final Map<UUID, Long> lastToggleTick = new ConcurrentHashMap<>();
    /**
     * Holds how many changes in a row each followed the previous one within the window; a change
     * outside the window resets it to 0.
     */
    private final Map<UUID, Integer> rapidToggleCount = new ConcurrentHashMap<>();

    // ── Night Vision tracking ──────────────────────────────────────────────────
    private final Map<UUID, Integer> nightVisionCooldowns = new ConcurrentHashMap<>();
    /**
     * Holds the game time of the most recent strip, read back through the return value of put when
     * the next strip happens.
     */
    private final Map<UUID, Long> nightVisionLastStrippedTick = new ConcurrentHashMap<>(); 
    private final Map<UUID, Integer> nightVisionRapidCount = new ConcurrentHashMap<>();
    /**
     * Grows by 10 per call while the effect is present and is removed as soon as a call sees the
     * effect absent.
     */
    private final Map<UUID, Integer> nvGraceTicks = new ConcurrentHashMap<>();

    private final HushWorldEvents events;

    /**
     * The events object is used only to reach the sanity manager when deducting sanity.
     */
    public HushAntiCheatMonitor(HushWorldEvents events) {
        this.events = events;
    }

    // ── Client State Update ─────────────────────────────────────────────────

    public void reportClientStatus(UUID uuid, boolean hitboxesOn, boolean thirdPersonOn, boolean gammaActive, 
            boolean subtitlesActive, boolean debugScreenActive, boolean minimapActive, boolean entityOverlayActive, long gameTime) {
        // A missing entry reads as all flags off, and the length checks let older, shorter arrays
        // read as off for the missing slots. A player's first report therefore counts as a change
        // only if some flag is on.
        boolean[] prev = antiCheatStates.get(uuid);
        boolean prevHitbox = prev != null && prev[0];
        boolean prevThirdPerson = prev != null && prev[1];
        boolean prevGamma = prev != null && prev.length > 2 && prev[2];
        boolean prevSubtitles = prev != null && prev.length > 3 && prev[3];
        boolean prevDebugScreen = prev != null && prev.length > 4 && prev[4];
        boolean prevMinimap = prev != null && prev.length > 5 && prev[5];
        boolean prevOverlay = prev != null && prev.length > 6 && prev[6];
        
        // Any number of flags changing in one report counts as a single change.
        if (hitboxesOn != prevHitbox || thirdPersonOn != prevThirdPerson || gammaActive != prevGamma ||
            subtitlesActive != prevSubtitles || debugScreenActive != prevDebugScreen || minimapActive != prevMinimap || entityOverlayActive != prevOverlay) {
            Long lastTick = lastToggleTick.get(uuid);
            // Example: changes at ticks 1000, 1050 and 1090 give counts 0, 1 and 2; a further
            // change at 1200 is 110 ticks after the last one and resets the count to 0.
            if (lastTick != null && gameTime - lastTick < RAPID_TOGGLE_WINDOW_TICKS) {
                rapidToggleCount.merge(uuid, 1, Integer::sum);
            } else {
                rapidToggleCount.put(uuid, 0);
            }
            lastToggleTick.put(uuid, gameTime);
        }
        
        // A fresh array is stored on every report, whether or not anything changed.
        antiCheatStates.put(uuid, new boolean[]{hitboxesOn, thirdPersonOn, gammaActive, subtitlesActive, debugScreenActive, minimapActive, entityOverlayActive});
    }

    // ── Anti-Cheat Tick ──────────────────────────────────────────────────────

    public void tickAntiCheat(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        boolean[] state = antiCheatStates.get(uuid);
        // Until the first report arrives there is nothing to check, and no timers are created.
        if (state == null) return;
        
        AntiCheatTimers t = antiCheatCooldowns.computeIfAbsent(uuid, k -> new AntiCheatTimers());
        
        int toggles = rapidToggleCount.getOrDefault(uuid, 0);
        // Two or more means at least three changes, each within 100 ticks of the one before.
        boolean rapidToggle = toggles >= 2;

        // A flag counts only when the client reports it and its punishment is enabled in config,
        // so a disabled feature affects neither the message nor the stacking.
        boolean hitboxActive = state.length > 0 && state[0] && HushConfig.hitboxPunishmentEnabled();
        boolean thirdPersonActive = state.length > 1 && state[1] && HushConfig.thirdPersonPunishmentEnabled();
        boolean gammaActive = state.length > 2 && state[2] && HushConfig.gammaPunishmentEnabled();
        boolean subtitlesActive = state.length > 3 && state[3] && HushConfig.subtitlesPunishmentEnabled();
        boolean debugScreenActive = state.length > 4 && state[4] && HushConfig.debugScreenPunishmentEnabled();
        boolean minimapActive = state.length > 5 && state[5] && HushConfig.minimapPunishmentEnabled();
        boolean entityOverlayActive = state.length > 6 && state[6] && HushConfig.entityOverlayPunishmentEnabled();
        
        boolean anyActive = hitboxActive || thirdPersonActive || gammaActive || subtitlesActive || debugScreenActive || minimapActive || entityOverlayActive;

        int activeCount = (hitboxActive ? 1 : 0) + (thirdPersonActive ? 1 : 0) + (gammaActive ? 1 : 0) +
                          (subtitlesActive ? 1 : 0) + (debugScreenActive ? 1 : 0) + (minimapActive ? 1 : 0) +
                          (entityOverlayActive ? 1 : 0);
        // Each active feature beyond the first adds 0.25: three active gives 1.5, while zero or
        // one gives 1.0.
        double stackMult = 1.0 + Math.max(0, activeCount - 1) * 0.25;

        if (anyActive) {
            // The message shows on one call, the countdown then drops 2 to 1 to 0 over the next
            // two calls, and it shows again on the fourth call, so it appears every third call
            // while anything stays active.
            if (t.messageCd <= 0) {
                player.m_5661_(Component.m_237115_("message.thehush.cheat_detected").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
                t.messageCd = 2;
            } else {
                t.messageCd--;
            }
        } else {
            // Clearing the countdown lets the message show at once when a feature next turns on.
            t.messageCd = 0;
        }

        // The lambdas capture this player's timer object, so the helper reads and writes the
        // matching field directly. These first five features get the rapid-toggle bonus; minimap
        // and overlay below do not.
        applyCheatPenalty(player, hitboxActive, () -> t.hitboxCd, v -> t.hitboxCd = v,
            HushConfig.hitboxPunishmentAttentionGain(), HushConfig.hitboxPunishmentSanityDrain(),
            HushMemory.RuleViolation.HITBOXES, rapidToggle, toggles, stackMult);

        applyCheatPenalty(player, thirdPersonActive, () -> t.thirdPersonCd, v -> t.thirdPersonCd = v,
            HushConfig.thirdPersonPunishmentAttentionGain(), HushConfig.thirdPersonPunishmentSanityDrain(),
            HushMemory.RuleViolation.THIRD_PERSON, rapidToggle, toggles, stackMult);
        
        applyCheatPenalty(player, gammaActive, () -> t.gammaCd, v -> t.gammaCd = v,
            HushConfig.gammaPunishmentAttentionGain(), HushConfig.gammaPunishmentSanityDrain(),
            HushMemory.RuleViolation.GAMMA, rapidToggle, toggles, stackMult);
            
        applyCheatPenalty(player, subtitlesActive, () -> t.subtitlesCd, v -> t.subtitlesCd = v,
            HushConfig.subtitlesPunishmentAttentionGain(), HushConfig.subtitlesPunishmentSanityDrain(),
            HushMemory.RuleViolation.SUBTITLES, rapidToggle, toggles, stackMult);
            
        applyCheatPenalty(player, debugScreenActive, () -> t.debugCd, v -> t.debugCd = v,
            HushConfig.debugScreenPunishmentAttentionGain(), HushConfig.debugScreenPunishmentSanityDrain(),
            HushMemory.RuleViolation.DEBUG_SCREEN, rapidToggle, toggles, stackMult);
            
        applyCheatPenaltySimple(player, minimapActive, () -> t.minimapCd, v -> t.minimapCd = v,
            HushConfig.minimapPunishmentAttentionGain(), HushConfig.minimapPunishmentSanityDrain(),
            HushMemory.RuleViolation.MINIMAP, stackMult);
            
        applyCheatPenaltySimple(player, entityOverlayActive, () -> t.overlayCd, v -> t.overlayCd = v,
            HushConfig.entityOverlayPunishmentAttentionGain(), HushConfig.entityOverlayPunishmentSanityDrain(),
            HushMemory.RuleViolation.ENTITY_OVERLAY, stackMult);
    }

    /**
     * Adds a bonus of twice the toggle count, capped at 10, only when rapidToggle is set. The gain
     * is capped at 50 before rounding, while the drain is scaled without a cap. Example: base 10,
     * four toggles, three features active gives min(50, (10 + 8) * 1.5) = 27 attention added, with
     * the total capped at 100.
     */
    private void applyCheatPenalty(ServerPlayer player, boolean active, IntSupplier getCd, IntConsumer setCd, 
                               int baseGain, double sanityDrain, HushMemory.RuleViolation violation, boolean rapidToggle, int toggles, double stackMult) {
        int cd = getCd.getAsInt();
        if (active) {
            if (cd <= 0) {
                int toggleBonus = rapidToggle ? Math.min(10, toggles * 2) : 0;
                int totalGain = (int) Math.round(Math.min(50.0, (baseGain + toggleBonus) * stackMult));
                if (totalGain > 0) {
                    AttentionTracker.setAttention(player, Math.min(100, AttentionTracker.getAttention(player) + totalGain));
                }
                double drain = sanityDrain * stackMult;
                if (drain > 0) {
                    events.getSanityManager().deductSanity(player, (float) drain);
                }
                HushMemory.reportViolation(player, violation);
                setCd.accept(ANTICHEAT_PUNISHMENT_INTERVAL);
            } else {
                setCd.accept(cd - 1);
            }
        } else {
            // Resetting to 0 when the feature is inactive means switching it back on is punished
            // on the very next tick.
            setCd.accept(0);
        }
    }
    
    /**
     * Same cooldown and capping as applyCheatPenalty without the toggle bonus: base 12 with two
     * features active gives round(12 * 1.25) = 15.
     */
    private void applyCheatPenaltySimple(ServerPlayer player, boolean active, IntSupplier getCd, IntConsumer setCd, 
                               int baseGain, double sanityDrain, HushMemory.RuleViolation violation, double stackMult) {
        int cd = getCd.getAsInt();
        if (active) {
            if (cd <= 0) {
                int totalGain = (int) Math.round(Math.min(50.0, baseGain * stackMult));
                if (totalGain > 0) {
                    AttentionTracker.setAttention(player, Math.min(100, AttentionTracker.getAttention(player) + totalGain));
                }
                double drain = sanityDrain * stackMult;
                if (drain > 0) {
                    events.getSanityManager().deductSanity(player, (float) drain);
                }
                HushMemory.reportViolation(player, violation);
                setCd.accept(ANTICHEAT_PUNISHMENT_INTERVAL);
            } else {
                setCd.accept(cd - 1);
            }
        } else {
            setCd.accept(0);
        }
    }

    // ── Night Vision Removal and Warning Tick ───────────────────────────────

    public void tickNightVisionRemoval(ServerPlayer player, int routineScore) {
        // These early returns leave the stored grace untouched, so grace built up earlier carries
        // over once both checks pass again.
        if (!HushConfig.nightVisionRemovalEnabled()) return;

        if (routineScore < HushConfig.nightVisionRemovalMinRoutine()) return;

        UUID uuid = player.m_20148_();

        // Dropping the grace means a player who loses the effect has to sit through the full grace
        // period again the next time.
        if (!player.m_21023_(MobEffects.f_19611_)) {
            nvGraceTicks.remove(uuid);
            return; 
        }

        int grace = nvGraceTicks.getOrDefault(uuid, 0);
        // Grace goes 0, 10, 20, 30 and reaches 40 on the fourth call with the effect present; the
        // fifth call is the first to strip it.
        if (grace < NV_GRACE_PERIOD_TICKS) {
            nvGraceTicks.put(uuid, grace + 10); 
            return;
        }

        // Grace stays at 40 after this, so every later call that finds the effect strips it at
        // once until a call sees it absent.
        player.m_21195_(MobEffects.f_19611_);

        long gameTime = player.m_284548_().m_46467_();
        Long lastStripped = nightVisionLastStrippedTick.put(uuid, gameTime);
        // Example: strips at 2000, 2060 and 2110 give counts 0, 1 and 2, which makes rapidReapply
        // true.
        if (lastStripped != null && gameTime - lastStripped < NV_RAPID_WINDOW_TICKS) {
            nightVisionRapidCount.merge(uuid, 1, Integer::sum);
        } else {
            nightVisionRapidCount.put(uuid, 0);
        }
        int raps = nightVisionRapidCount.getOrDefault(uuid, 0);
        boolean rapidReapply = raps >= 2;

        // The message, the second effect and any punishment fire only when this countdown is at 0;
        // the strip above happens on every call regardless.
        int nvCd = nightVisionCooldowns.computeIfAbsent(uuid, k -> 0);
        if (nvCd <= 0) {
            player.m_5661_(Component.m_237115_("message.thehush.cheat_detected").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);

            // Adds 60 ticks per rapid strip, capped at 300 extra: three rapid strips give 480
            // ticks. It is skipped if the player already has that effect, so an existing instance
            // is never extended.
            int confusionTicks = 300 + (rapidReapply ? Math.min(300, raps * 60) : 0);
            if (!player.m_21023_(MobEffects.f_19604_)) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, confusionTicks, 0, false, false));
            }

            // Stripping, the message and the extra effect happen even when this punishment is
            // disabled in config.
            if (HushConfig.nightVisionPunishmentEnabled()) {
                int baseGain = HushConfig.nightVisionPunishmentAttentionGain();
                int rapBonus = rapidReapply ? Math.min(15, raps * 3) : 0;
                // Unlike the toggle helpers, nothing here is scaled by a stack multiplier.
                // Example: base 20 with three rapid strips gives 20 + 9 = 29, capped at 60.
                int totalGain = Math.min(60, baseGain + rapBonus);
                if (totalGain > 0) {
                    AttentionTracker.setAttention(player, Math.min(100, AttentionTracker.getAttention(player) + totalGain));
                }
                double sanityDrain = HushConfig.nightVisionPunishmentSanityDrain();
                if (sanityDrain > 0) {
                    events.getSanityManager().deductSanity(player, (float) sanityDrain);
                }
                HushMemory.reportViolation(player, HushMemory.RuleViolation.NIGHT_VISION);
            }

            int baseCd = HushConfig.nightVisionPunishmentCooldown();
            // From three rapid strips on, the cooldown is halved with integer division, so a base
            // of 101 becomes 50.
            nightVisionCooldowns.put(uuid, rapidReapply && raps >= 3 ? baseCd / 2 : baseCd);
        } else {
            nightVisionCooldowns.put(uuid, nvCd - 1);
        }
    }

    // ── Cleanup ─────────────────────────────────────────────────────────────────

    public void clearPlayer(UUID uuid) {
        // Removes the player from all eight maps, so every counter, timer and grace value starts
        // over.
        antiCheatStates.remove(uuid);
        antiCheatCooldowns.remove(uuid);
        lastToggleTick.remove(uuid);
        rapidToggleCount.remove(uuid);
        nightVisionCooldowns.remove(uuid);
        nightVisionLastStrippedTick.remove(uuid);
        nightVisionRapidCount.remove(uuid);
        nvGraceTicks.remove(uuid);
    }
    
    public void retainPlayers(Set<UUID> onlinePlayers) {
        // Removing keys through keySet removes whole entries, so any player missing from the set
        // loses all of their tracking.
        antiCheatStates.keySet().retainAll(onlinePlayers);
        antiCheatCooldowns.keySet().retainAll(onlinePlayers);
        lastToggleTick.keySet().retainAll(onlinePlayers);
        rapidToggleCount.keySet().retainAll(onlinePlayers);
        nightVisionCooldowns.keySet().retainAll(onlinePlayers);
        nightVisionLastStrippedTick.keySet().retainAll(onlinePlayers);
        nightVisionRapidCount.keySet().retainAll(onlinePlayers);
        nvGraceTicks.keySet().retainAll(onlinePlayers);
    }
}
