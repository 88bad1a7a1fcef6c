/*
 * Keeps per-player haunting state in a static concurrent map keyed by entity UUID: visit counts
 * for coarse world cells, routine and obsession scores, ignored cues, reputation from broken
 * rules, tension, sanity and cue fatigue. The per-tick entry point tick advances cooldowns and
 * records how the player reacts to a recent cue. Every SAMPLE_INTERVAL_TICKS calls it samples the
 * player's position to grow or decay the scores, then saves a snapshot through HushMemoryData when
 * persistent memory is enabled. updateDirectorStage and updateTension combine those scores with an
 * external attention value to produce a stage and a tension level. chooseCue and markProbe pick a
 * cue and open a response window that later tick calls evaluate; read-only getters fall back to
 * one shared empty memory and never create entries, while mutators create one on demand.
 */
package com.selranor.thehush.util;

import com.selranor.thehush.config.HushConfig;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;

import org.apache.logging.log4j.LogManager;

public final class HushMemory {
    /**
     * Ticks between position samples in tick; 600 ticks is 30 seconds at the standard 20 ticks per
     * second.
     */
    private static final int SAMPLE_INTERVAL_TICKS = 600;
    /**
     * Upper bound on routeVisits entries; trimRouteMemory drops the least-visited cells above it.
     */
    private static final int MAX_TRACKED_CELLS = 96;
    /**
     * Ceiling used by clamp, which keeps routineScore and obsessionScore within 0..100.
     */
    private static final int ROUTINE_SCORE_MAX = 100;
    /**
     * markProbe divides this and PROBE_COOLDOWN_RANDOM by the configured scare intensity and
     * floors each result at 60.
     */
    private static final int PROBE_COOLDOWN_MIN = 220;
    private static final int PROBE_COOLDOWN_RANDOM = 220;
    /**
     * Length of the response window opened by markProbe; look, sprint, hide and light reactions
     * only count while it runs.
     */
    private static final int RESPONSE_WINDOW_TICKS = 80;
    /**
     * While this countdown from markRetreat is above zero, updateDirectorStage forces RETREAT.
     */
    private static final int RETREAT_STAGE_TICKS = 220;
    private static final int REPUTATION_MAX = 100;
    /**
     * Each rule raises reputation only on its first report, because brokenRules is a set.
     */
    public enum RuleViolation {
        STARING,
        SLEEPING,
        LIGHTING,
        SPRINTING,
        HIDING,
        HITBOXES,
        THIRD_PERSON,
        NIGHT_VISION,
        GAMMA,
        SUBTITLES,
        DEBUG_SCREEN,
        MINIMAP,
        ENTITY_OVERLAY
    }

    /**
     * ConcurrentHashMap, so computeIfAbsent in get creates at most one PlayerMemory per UUID.
     */
    private static final Map<UUID, PlayerMemory> PLAYERS = new ConcurrentHashMap<>();
    /**
     * Shared across all players and never reset; the mismatch warning is logged on the 1st and
     * every 200th mismatch.
     */
    private static int uuidMismatchLogThrottle = 0;
    /**
     * Lower bounds of the bands returned by getTensionBand; TENSION_CRISIS also starts a breather
     * in updateTension.
     */
    private static final double TENSION_UNEASE = 20.0;
    private static final double TENSION_TENSION = 50.0;
    private static final double TENSION_DREAD = 80.0;
    private static final double TENSION_CRISIS = 100.0;
    /**
     * Cap applied to tensionScore during a breather and by beginTensionAftermath.
     */
    private static final double TENSION_BREATHER_CEILING = 15.0;
    private static final int TENSION_BREATHER_TICKS = 3_600;
    /**
     * Attention at or above this counts as an active encounter in updateTension; it matches the
     * attention threshold for ISOLATE in updateDirectorStage.
     */
    private static final int TENSION_ENCOUNTER_ATTENTION = 55;

    private HushMemory() {
    }

    /**
     * Returns the current obsessionScore, or 0 when tracking is skipped. Only one call in
     * SAMPLE_INTERVAL_TICKS samples position; the others only advance cooldowns and response
     * tracking.
     */
    public static int tick(ServerPlayer player) {
        // When either player check holds or the routine system is off, the session entry is
        // removed without saving, so stored data is left as it was.
        if (player.m_7500_() || player.m_5833_() || !HushConfig.routineSystemEnabled()) {
            clearSession(player);
            return 0;
        }

        UUID profileId = player.m_36316_().getId();
        // Tracking is skipped when the profile id is missing, all zero, or differs from the entity
        // UUID, because both the map and saved snapshots are keyed by the entity UUID.
        if (profileId == null
                || (profileId.getLeastSignificantBits() == 0L && profileId.getMostSignificantBits() == 0L)
                || !profileId.equals(player.m_20148_())) {
            // Example: logRate 1 logs, 2 through 199 stay silent, 200 and 400 log again.
            int logRate = ++uuidMismatchLogThrottle;
            if (logRate == 1 || logRate % 200 == 0) {
                LogManager.getLogger("TheHush/HushMemory")
                        .warn("[HushMemory] UUID mismatch for player '{}' (entity UUID: {}, profile UUID: {}) — skipping memory tracking. " +
                                "Check Essential/proxy compat. (rate-limited, tick {})",
                                player.m_36316_().getName(), player.m_20148_(), profileId, logRate);
            }
            return 0;
        }

        // get creates the entry on first call; ensurePersistentLoaded then merges the saved
        // snapshot once per session entry.
        PlayerMemory memory = get(player);
        memory.ensurePersistentLoaded(player.m_284548_(), player.m_20148_());
        // Reached only while no first-seen time is known, even after loading;
        // lastEncounterGameTime starts at the same moment, so tension's calm buildup begins at
        // zero.
        if (memory.firstSeenGameTime < 0L) {
            memory.firstSeenGameTime = player.m_284548_().m_46467_();
            memory.lastEncounterGameTime = memory.firstSeenGameTime;
        }
        // These run on every call before the sample countdown, so the response window, retreat and
        // fatigue decay all advance at tick rate.
        memory.tickCooldowns();
        memory.trackCueResponse(player);
        // sampleTicks starts at 600, so the first sample happens on the 600th call and later ones
        // every 600 calls.
        memory.sampleTicks--;
        if (memory.sampleTicks > 0) {
            return memory.obsessionScore;
        }
        memory.sampleTicks = SAMPLE_INTERVAL_TICKS;

        ServerLevel level = player.m_284548_();
        BlockPos pos = player.m_20183_();
        boolean routineContext = isRoutineContext(level, player, pos);
        long cell = routineCell(pos);

        if (routineContext) {
            // Visits per cell cap at 80. Trimming right after the increment keeps the map within
            // MAX_TRACKED_CELLS; when every other cell has more visits, it can drop the cell just
            // added.
            int visits = Math.min(80, memory.routeVisits.getOrDefault(cell, 0) + 1);
            memory.routeVisits.put(cell, visits);
            memory.trimRouteMemory();
            // Scores only grow from the third sampled visit to the same cell onward.
            if (visits >= 3) {
                int gain = 1;
                // With a multiplier of 1 the gain is 1. With 0.4 the rounded gain is 0, so the
                // draw from the player's random source below scaledGain is the only way a small
                // multiplier still grants 1.
                double scaledGain = gain * HushConfig.routineGainMultiplier();
                int finalGain = (int) Math.round(scaledGain);
                if (finalGain == 0 && HushConfig.routineGainMultiplier() > 0 && gain > 0) {
                    if (player.m_217043_().m_188501_() < (float) scaledGain) {
                        finalGain = 1;
                    }
                }
                memory.routineScore = clamp(memory.routineScore + finalGain);
                // Obsession rises by twice the routine gain but at least 1: a final gain of 0
                // still adds 1, and a gain of 2 adds 4.
                memory.obsessionScore = clamp(memory.obsessionScore + Math.max(1, finalGain * 2));
            }
        } else {
            // Outside routine context obsession decays by 2 per sample, not below 0. While the
            // routine score is under 40, ignoredCues can also drop by one, depending on a draw
            // from the level's random source.
            memory.obsessionScore = Math.max(0, memory.obsessionScore - 2);
            if (memory.ignoredCues > 0 && memory.routineScore < 40 && level.f_46441_.m_188503_(300) == 0) {
                memory.ignoredCues--;
            }
        }
        // savePersistent writes on the 1st call and then on every 31st call, so a snapshot lands
        // about once per 31 samples.
        memory.savePersistent(level, player.m_20148_());
        return memory.obsessionScore;
    }

    /**
     * Rules are tested from strongest to weakest and the first match wins; a running retreat
     * overrides all of them. Example: attention 20 with obsession 65 gives MIMIC, because 65 >= 62
     * is tested before the PROBE rule.
     */
    public static DirectorStage updateDirectorStage(ServerPlayer player, int attention) {
        PlayerMemory memory = get(player);
        DirectorStage previous = memory.stage;
        if (memory.retreatTicks > 0) {
            memory.stage = DirectorStage.RETREAT;
        } else if (attention >= 80) {
            memory.stage = DirectorStage.HUNT;
            // Latch read below and by markDirectEncounter; it stays set until the still-listening
            // condition fires.
            memory.wasHunted = true;
        } else if (attention >= 55 || (memory.obsessionScore >= 80 && memory.ignoredCues >= 3)) {
            memory.stage = DirectorStage.ISOLATE;
        } else if (memory.obsessionScore >= 62 || memory.ignoredCues >= 2) {
            memory.stage = DirectorStage.MIMIC;
        } else if (memory.obsessionScore >= 30 || attention >= 14) {
            memory.stage = DirectorStage.PROBE;
        } else if (memory.obsessionScore >= 10 || attention > 0) {
            memory.stage = DirectorStage.OBSERVE;
        } else {
            memory.stage = DirectorStage.DORMANT;
        }
        // Fires only on the call right after a HUNT stage, when attention has fallen to 45 or less
        // and the player passes the same two movement checks that trackCueResponse counts as
        // hiding. Clearing wasHunted makes this fire once per hunt.
        if (memory.wasHunted && previous == DirectorStage.HUNT
                && attention <= 45
                && player.m_6047_()
                && player.m_20184_().m_165925_() < 0.0004D) {
            memory.pendingStillListeningAdvancement = true;
            memory.wasHunted = false;
        }
        return memory.stage;
    }

    public static DirectorStage getDirectorStage(Player player) {
        return PLAYERS.getOrDefault(player.m_20148_(), emptyMemory()).stage;
    }

    public static int getRoutineScore(Player player) {
        // Returns obsessionScore, not routineScore; getKnowledgeScore returns the latter.
        return PLAYERS.getOrDefault(player.m_20148_(), emptyMemory()).obsessionScore;
    }

    public static int getKnowledgeScore(Player player) {
        return PLAYERS.getOrDefault(player.m_20148_(), emptyMemory()).routineScore;
    }

    /**
     * Repeating a rule changes nothing. A new rule adds 25 reputation up to 100, so four distinct
     * rules reach the cap, and it raises the flag read by consumeViolationFeedback.
     */
    public static void reportViolation(Player player, RuleViolation rule) {
        PlayerMemory memory = get(player);
        if (!memory.brokenRules.add(rule)) {
            return;
        }
        memory.reputationScore = Math.min(REPUTATION_MAX, memory.reputationScore + 25);
        memory.pendingViolationFeedback = true;
    }

    /**
     * Returns true once per pending flag and clears it; it never creates an entry.
     */
    public static boolean consumeViolationFeedback(Player player) {
        PlayerMemory memory = PLAYERS.get(player.m_20148_());
        if (memory == null || !memory.pendingViolationFeedback) {
            return false;
        }
        memory.pendingViolationFeedback = false;
        return true;
    }

    public static boolean hasBrokenRule(Player player, RuleViolation rule) {
        return PLAYERS.getOrDefault(player.m_20148_(), emptyMemory()).brokenRules.contains(rule);
    }

    public static int getReputationScore(Player player) {
        return PLAYERS.getOrDefault(player.m_20148_(), emptyMemory()).reputationScore;
    }

    /**
     * Example: reputation 50 gives 1.0 + 50 * 0.02 = 2.0, and the cap of 100 gives 3.0.
     */
    public static float reputationMultiplier(Player player) {
        int rep = getReputationScore(player);
        if (rep <= 0) {
            return 1.0F;
        }
        return 1.0F + (rep * 0.02F);
    }

    /**
     * Returns 0 when there is no entry or no visits.
     */
    public static int getMostVisitedCellVisits(Player player) {
        PlayerMemory memory = PLAYERS.getOrDefault(player.m_20148_(), emptyMemory());
        int best = 0;
        for (int visits : memory.routeVisits.values()) {
            best = Math.max(best, visits);
        }
        return best;
    }

    /**
     * Returns -1 when nothing has been visited. On ties the first cell in map order wins, because
     * only a strictly greater count replaces it.
     */
    public static long getHighestVisitedCell(Player player) {
        PlayerMemory memory = PLAYERS.getOrDefault(player.m_20148_(), emptyMemory());
        long bestCell = -1;
        int maxVisits = 0;
        for (var entry : memory.routeVisits.entrySet()) {
            if (entry.getValue() > maxVisits) {
                maxVisits = entry.getValue();
                bestCell = entry.getKey();
            }
        }
        return bestCell;
    }

    /**
     * Sorted by visit count, highest first. The stream sort is stable, so equal counts keep map
     * order; a negative limit makes limit throw IllegalArgumentException.
     */
    public static java.util.List<Long> getTopVisitedCells(Player player, int limit) {
        PlayerMemory memory = PLAYERS.get(player.m_20148_());
        if (memory == null || memory.routeVisits.isEmpty()) return java.util.List.of();
        return memory.routeVisits.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(limit)
                .map(java.util.Map.Entry::getKey)
                .toList();
    }

    /**
     * cellKey must be packed the same way as routineCell, or lookups miss and return 0.
     */
    public static int getCellVisits(Player player, long cellKey) {
        PlayerMemory memory = PLAYERS.get(player.m_20148_());
        if (memory == null) return 0;
        return memory.routeVisits.getOrDefault(cellKey, 0);
    }

    /**
     * Returns 0 without touching state when the intensity director is off. Otherwise tension eases
     * toward a target or decays from above it, and reaching 100 starts a breather.
     */
    public static double updateTension(ServerPlayer player, int attention, boolean playerInDarkness, long gameTime) {
        if (!HushConfig.intensityDirectorEnabled()) {
            return 0.0;
        }
        PlayerMemory memory = get(player);
        // An active encounter resets the calm buildup to zero by moving lastEncounterGameTime to
        // now.
        boolean activeEncounter = attention >= TENSION_ENCOUNTER_ATTENTION;
        if (activeEncounter) {
            memory.lastEncounterGameTime = gameTime;
        }
        // During a breather tension is only capped at 15 and is never rebuilt.
        boolean inBreather = memory.tensionBreatherUntilGameTime > gameTime;
        if (inBreather) {
            memory.tensionScore = Math.min(memory.tensionScore, TENSION_BREATHER_CEILING);
        } else {
            if (memory.firstSeenGameTime < 0L) {
                memory.firstSeenGameTime = gameTime;
            }
            if (memory.lastEncounterGameTime < 0L) {
                memory.lastEncounterGameTime = gameTime;
            }
            long sinceEncounter = gameTime - memory.lastEncounterGameTime;
            // Calm buildup adds one point per 500 ticks since the last encounter, capped at 100.
            // Example: 10000 ticks since, in darkness, obsession 40 gives a target of 20 + 8 + 6 =
            // 34. The target can reach 123, so tension can pass the crisis threshold.
            double calmBuildup = Math.min(100.0D, sinceEncounter / 500.0D);
            double darknessTerm = playerInDarkness ? 8.0D : 0.0D;
            double familiarityTerm = memory.obsessionScore * 0.15D;
            double target = calmBuildup + darknessTerm + familiarityTerm;
            // Rises by 0.5 per call without overshooting the target; at or above it, tension falls
            // by 1.5 during an encounter and by 0.05 otherwise.
            if (memory.tensionScore < target) {
                memory.tensionScore = Math.min(target, memory.tensionScore + 0.5D);
            } else {
                double decay = activeEncounter ? 1.5D : 0.05D;
                memory.tensionScore = Math.max(0.0D, memory.tensionScore - decay);
            }
        }
        // A breather starts only when none is running, so tension held at crisis does not keep
        // extending it.
        if (memory.tensionScore >= TENSION_CRISIS && memory.tensionBreatherUntilGameTime <= gameTime) {
            memory.tensionBreatherUntilGameTime = gameTime + TENSION_BREATHER_TICKS;
        }
        return memory.tensionScore;
    }

    public static double getTensionScore(Player player) {
        return PLAYERS.getOrDefault(player.m_20148_(), emptyMemory()).tensionScore;
    }

    /**
     * Example: 49.9 is UNEASE and 50.0 is TENSION; each bound is inclusive.
     */
    public static TensionBand getTensionBand(Player player) {
        double t = getTensionScore(player);
        if (t >= TENSION_CRISIS) return TensionBand.CRISIS;
        if (t >= TENSION_DREAD) return TensionBand.DREAD;
        if (t >= TENSION_TENSION) return TensionBand.TENSION;
        if (t >= TENSION_UNEASE) return TensionBand.UNEASE;
        return TensionBand.CALM;
    }

    public static boolean isInTensionBreather(Player player, long gameTime) {
        return PLAYERS.getOrDefault(player.m_20148_(), emptyMemory()).tensionBreatherUntilGameTime > gameTime;
    }

    /**
     * Uses max, so an existing longer breather is kept rather than shortened.
     */
    public static void beginTensionAftermath(Player player, long gameTime, long durationTicks) {
        PlayerMemory memory = get(player);
        memory.lastEncounterGameTime = gameTime;
        memory.tensionScore = Math.min(memory.tensionScore, TENSION_BREATHER_CEILING);
        memory.tensionBreatherUntilGameTime = Math.max(memory.tensionBreatherUntilGameTime, gameTime + durationTicks);
    }

    /**
     * Ambient attention is 37.5 percent of obsession, truncated: obsession 100 gives 37, and 10
     * gives 3.
     */
    public static int getAmbientAttention(Player player) {
        int routine = getRoutineScore(player);
        if (routine <= 0) return 0;
        return (int) (routine * 0.375F);
    }

    /**
     * Isolation is the truncated distance to the nearest counted player within 24 blocks, or 24
     * when none is nearer, so company lowers the score. Example: attention 30, obsession 50,
     * nearest player 10 blocks away and 2 ignored cues gives 30 + 50 + 10 + 8 = 98.
     */
    public static int getHauntScore(Player player, int attention) {
        PlayerMemory memory = PLAYERS.getOrDefault(player.m_20148_(), emptyMemory());
        int isolation = 24;
        double minSq = 24.0D * 24.0D;
        for (Player other : player.m_9236_().m_6907_()) {
            if (other == player || other.m_7500_() || other.m_5833_()) {
                continue;
            }
            double distSq = other.m_20280_(player);
            if (distSq < minSq) {
                minSq = distSq;
            }
        }
        if (minSq < 24.0D * 24.0D) {
            isolation = (int) Math.sqrt(minSq);
        }
        return attention + memory.obsessionScore + isolation + memory.ignoredCues * 4;
    }

    /**
     * Requires enough obsession, an expired probe cooldown and a closed response window, so a new
     * probe never starts while the previous one is still being evaluated.
     */
    public static boolean canTriggerProbe(ServerPlayer player, int minimumRoutineScore) {
        PlayerMemory memory = get(player);
        return memory.obsessionScore >= minimumRoutineScore && memory.probeCooldown <= 0 && memory.responseTicks <= 0;
    }

    /**
     * A single option is returned without weighting or random use. Otherwise each option scores
     * cueWeight plus a random term, minus 12 for the last cue played; the highest score wins, and
     * ties keep the earlier option.
     */
    public static CueFamily chooseCue(ServerPlayer player, RandomSource random, CueFamily... options) {
        PlayerMemory memory = get(player);
        if (options.length == 0) {
            return CueFamily.NONE;
        }
        if (options.length == 1) {
            return options[0];
        }

        CueFamily selected = CueFamily.NONE;
        int bestWeight = Integer.MIN_VALUE;
        for (CueFamily option : options) {
            int weight = cueWeight(memory, option) + random.m_188503_(8);
            if (option == memory.lastCue) {
                weight -= 12;
            }
            if (weight > bestWeight) {
                bestWeight = weight;
                selected = option;
            }
        }
        // When NONE itself wins, a random option is picked instead, which can again be NONE.
        return selected == CueFamily.NONE ? options[random.m_188503_(options.length)] : selected;
    }

    /**
     * Adds 6 fatigue to the cue, up to 30. Cooldown example: intensity 1.0 gives 220 plus a random
     * amount up to 220; intensity 2.0 gives 110 plus up to 110; intensity 5.0 hits the floor of 60
     * for both parts.
     */
    public static void markProbe(ServerPlayer player, CueFamily cue, RandomSource random) {
        if (cue == CueFamily.NONE) {
            return;
        }
        PlayerMemory memory = get(player);
        memory.lastCue = cue;
        memory.cueFatigue[cue.ordinal()] = Math.min(30, memory.cueFatigue[cue.ordinal()] + 6);
        double intensity = HushConfig.scareIntensity();
        int min = Math.max(60, (int) Math.round(PROBE_COOLDOWN_MIN / intensity));
        int randomRange = Math.max(60, (int) Math.round(PROBE_COOLDOWN_RANDOM / intensity));
        memory.probeCooldown = min + random.m_188503_(randomRange + 1);
        // Arms the ignored-cue check and opens the window. The yaw and pitch baselines and
        // accumulators reset, so only turns made after the cue count as looks.
        memory.pendingIgnoredCue = true;
        memory.responseTicks = RESPONSE_WINDOW_TICKS;
        memory.lastYaw = Mth.m_14177_(player.m_146908_());
        memory.lastPitch = player.m_146909_();
        memory.cueStartYaw = memory.lastYaw;
        memory.cueStartPitch = memory.lastPitch;
        memory.accumulatedYawDelta = 0;
        memory.accumulatedPitchDelta = 0;
    }

    public static int getIgnoredCues(Player player) {
        return PLAYERS.getOrDefault(player.m_20148_(), emptyMemory()).ignoredCues;
    }

    /**
     * Clears ignored cues, lifts obsession to at least 20, and halves reputation with integer
     * division, so 25 becomes 12.
     */
    public static void markDirectEncounter(Player player) {
        PlayerMemory memory = get(player);
        memory.ignoredCues = 0;
        memory.obsessionScore = Math.max(memory.obsessionScore, 20);
        memory.wasHunted = memory.wasHunted || memory.stage == DirectorStage.HUNT;
        if (memory.reputationScore > 0) {
            memory.reputationScore /= 2;
        }
    }

    public static float getStoredSanity(Player player) {
        return PLAYERS.getOrDefault(player.m_20148_(), emptyMemory()).sanity;
    }

    /**
     * Clamped to 0..100 and creates the entry if needed.
     */
    public static void setStoredSanity(Player player, float value) {
        get(player).sanity = Math.max(0.0F, Math.min(100.0F, value));
    }

    /**
     * Does nothing when the UUID has no session entry.
     */
    public static void setStoredSanityRaw(java.util.UUID uuid, float value) {
        PlayerMemory memory = PLAYERS.get(uuid);
        if (memory != null) {
            memory.sanity = Math.max(0.0F, Math.min(100.0F, value));
        }
    }

    public static void markRetreat(Player player) {
        PlayerMemory memory = get(player);
        memory.retreatTicks = RETREAT_STAGE_TICKS;
        memory.stage = DirectorStage.RETREAT;
    }

    /**
     * Counts only inside a response window, adding 2 up to 20. The total raises FLICKER and
     * HALLUCINATION weights until the window closes and resets it.
     */
    public static void recordPlacedLight(Player player) {
        PlayerMemory memory = get(player);
        if (memory.responseTicks > 0) {
            memory.lightResponses = Math.min(20, memory.lightResponses + 2);
        }
    }

    public static boolean consumeStillListeningUnlock(Player player) {
        PlayerMemory memory = get(player);
        if (!memory.pendingStillListeningAdvancement) {
            return false;
        }
        memory.pendingStillListeningAdvancement = false;
        return true;
    }

    /** Override the routine score for a player. */
    public static void setRoutineScore(Player player, int score) {
        // Sets routineScore and obsessionScore to the same clamped value.
        PlayerMemory memory = get(player);
        memory.routineScore = clamp(score);
        memory.obsessionScore = clamp(score);
    }

    /** Override the ignored-cues counter for a player. */
    public static void setIgnoredCues(Player player, int count) {
        PlayerMemory memory = get(player);
        // Uses the same 0..8 range that tickCooldowns keeps.
        memory.ignoredCues = Math.max(0, Math.min(8, count));
    }

    public static void setReputationScore(Player player, int score) {
        PlayerMemory memory = get(player);
        memory.reputationScore = Math.max(0, Math.min(REPUTATION_MAX, score));
    }

    public static void setTensionScore(Player player, double score) {
        PlayerMemory memory = get(player);
        // Clamped to 0..100, although updateTension itself can raise tension above 100.
        memory.tensionScore = Math.max(0.0, Math.min(100.0, score));
    }

    /** Remove the player's in-memory state. */
    public static void clear(Player player) {
        clearSession(player);
    }

    /** Remove in-memory state only; persistent memory stays for next join. */
    public static void clearSession(Player player) {
        PLAYERS.remove(player.m_20148_());
    }

    /** Save persistent memory immediately before dropping session state. */
    public static void saveAndClear(ServerPlayer player) {
        // Does nothing without a session entry. When one exists, forceSavePersistent skips the
        // save throttle, and the entry is removed only after the write.
        PlayerMemory memory = PLAYERS.get(player.m_20148_());
        if (memory != null) {
            memory.forceSavePersistent(player.m_284548_(), player.m_20148_());
            PLAYERS.remove(player.m_20148_());
        }
    }

    /** Wipe all memory for a player (including persistent storage). */
    public static void deletePersistent(Player player) {
        clearSession(player);
        // The stored snapshot is removed only for a ServerPlayer while persistent memory is
        // enabled; otherwise only the session entry goes.
        if (player instanceof ServerPlayer serverPlayer && HushConfig.persistentMemoryEnabled()) {
            HushMemoryData.get(serverPlayer.m_284548_()).removeSnapshot(player.m_20148_());
        }
    }

    /**
     * Drop cached entries for players not in the given collection; null clears all.
     */
    public static void retainOnly(Collection<UUID> playerIds) {
        if (playerIds == null) {
            PLAYERS.clear();
            return;
        }
        // retainAll on the key set view removes the matching map entries themselves.
        PLAYERS.keySet().retainAll(playerIds);
    }

    private static PlayerMemory get(Player player) {
        return PLAYERS.computeIfAbsent(player.m_20148_(), ignored -> new PlayerMemory());
    }

    /**
     * Each family has a base weight built from this window's response counts, plus a learned bonus
     * of 0..12, minus twice its fatigue of 0..30. Example: BREATH with 4 sprint responses, learned
     * 3 and fatigue 6 gives 12 + 4 + 3 - 12 = 7; NONE weighs 0 before fatigue.
     */
    private static int cueWeight(PlayerMemory memory, CueFamily cue) {
        int base;
        int learned = memory.learnedResponseWeights[cue.ordinal()];
        base = switch (cue) {
            case FOOTSTEP -> 10 + memory.lookResponses - (memory.sprintResponses / 2) + learned;
            case BREATH -> 12 + memory.sprintResponses + learned;
            case MIMIC_BREAK -> 10 + memory.hideResponses + learned;
            case WATCHING -> 9 + (memory.lookResponses / 2) + learned;
            case FLICKER -> 11 + memory.lightResponses + learned;
            case HALLUCINATION -> 12 + memory.lightResponses + (memory.hideResponses / 2) + learned;
            default -> 0;
        };
        int fatigue = memory.cueFatigue[cue.ordinal()];
        return base - fatigue * 2;
    }

    /**
     * Any of three cases counts: a player coordinate at 48 or below with the second level check
     * failing; block light of 7 or less with that check failing; or a day time of 13000 to 23000
     * in the 24000 cycle with block light of 5 or less.
     */
    private static boolean isRoutineContext(ServerLevel level, ServerPlayer player, BlockPos pos) {
        int blockLight = level.m_45517_(LightLayer.BLOCK, pos);
        long dayTime = level.m_46468_() % 24_000L;
        boolean night = dayTime >= 13_000L && dayTime <= 23_000L;
        boolean underground = player.m_20186_() <= 48.0D && !level.m_45527_(pos);
        boolean darkShelter = blockLight <= 7 && !level.m_45527_(pos);
        return underground || darkShelter || (night && blockLight <= 5);
    }

    /**
     * Shifts give 8-block cells horizontally and 4-block layers vertically. The shift floors, so
     * 17 >> 3 is 2 and -1 >> 3 is -1.
     */
    private static long routineCell(BlockPos pos) {
        int cellX = pos.m_123341_() >> 3;
        int cellY = pos.m_123342_() >> 2;
        int cellZ = pos.m_123343_() >> 3;
        return BlockPos.m_121882_(cellX, cellY, cellZ);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(ROUTINE_SCORE_MAX, value));
    }

    // Static empty memory for safe null-miss fallbacks — avoids allocating a new PlayerMemory per call
    private static final PlayerMemory EMPTY = new PlayerMemory();

    /**
     * Returned by the getters on a miss; every caller only reads it, so it keeps its default
     * values.
     */
    private static PlayerMemory emptyMemory() {
        return EMPTY;
    }

    /**
     * Set by updateDirectorStage. RETREAT comes only from markRetreat or from its countdown still
     * running.
     */
    public enum DirectorStage {
        DORMANT,
        OBSERVE,
        PROBE,
        MIMIC,
        ISOLATE,
        HUNT,
        RETREAT
    }

    public enum TensionBand {
        CALM,
        UNEASE,
        TENSION,
        DREAD,
        CRISIS
    }

    /**
     * Ordinals index cueFatigue and learnedResponseWeights, which are sized from values(), so a
     * new constant gets its own slots in both arrays.
     */
    public enum CueFamily {
        NONE,
        FOOTSTEP,
        BREATH,
        MIMIC_BREAK,
        WATCHING,
        FLICKER,
        HALLUCINATION
    }

    /**
     * Mutable per-player record, created by get and merged with a saved snapshot in
     * ensurePersistentLoaded.
     */
    private static final class PlayerMemory {
        /**
         * Insertion order decides ties in getHighestVisitedCell and trimRouteMemory.
         */
        private final LinkedHashMap<Long, Integer> routeVisits = new LinkedHashMap<>();
        private int sampleTicks = SAMPLE_INTERVAL_TICKS;
        private int probeCooldown;
        private int responseTicks;
        private int retreatTicks;
        private int routineScore;
        /**
         * Rises faster than routineScore and decays outside routine context; the director stages,
         * tension and haunt score use it.
         */
        private int obsessionScore;
        /**
         * Kept within 0..8.
         */
        private int ignoredCues;
        /**
         * These four counters are per response window and reset to 0 when the window closes.
         */
        private int lookResponses;
        private int sprintResponses;
        private int hideResponses;
        private int lightResponses;
        private int reputationScore;
        private float sanity = 100.0f;
        private double tensionScore;
        /**
         * -1 marks a time that is not yet known.
         */
        private long firstSeenGameTime = -1L;
        private long lastEncounterGameTime = -1L;
        private long tensionBreatherUntilGameTime = -1L;
        private final EnumSet<RuleViolation> brokenRules = EnumSet.noneOf(RuleViolation.class);
        /**
         * Fatigue stays within 0..30 and decays; learned weights stay within 0..12 and only grow
         * while the session lasts.
         */
        private final int[] cueFatigue = new int[CueFamily.values().length];
        private final int[] learnedResponseWeights = new int[CueFamily.values().length];
        private int fatigueDecayTicker;
        private float lastYaw;
        private float lastPitch;
        private float cueStartYaw;
        private float cueStartPitch;
        private float accumulatedYawDelta;
        private float accumulatedPitchDelta;
        private boolean persistentLoaded;
        /**
         * Countdown between throttled saves; 0 means the next savePersistent call writes.
         */
        private int persistSaveTicks = 0;
        private boolean wasHunted;
        private boolean pendingStillListeningAdvancement;
        /**
         * Set by markProbe and judged once when responseTicks reaches zero.
         */
        private boolean pendingIgnoredCue;
        private boolean pendingViolationFeedback;
        private CueFamily lastCue = CueFamily.NONE;
        private DirectorStage stage = DirectorStage.DORMANT;

        /**
         * When the response window reaches zero, the cue counts as ignored if there was no look,
         * sprint or hide response; light responses do not count. Each response kind seen then
         * raises the learned weights of its matching families by 1, up to 12.
         */
        private void tickCooldowns() {
            if (probeCooldown > 0) {
                probeCooldown--;
            }
            if (responseTicks > 0) {
                responseTicks--;
                if (responseTicks == 0) {
                    if (pendingIgnoredCue) {
                        boolean reacted = lookResponses > 0 || sprintResponses > 0 || hideResponses > 0;
                        if (!reacted) {
                            ignoredCues = Math.min(8, ignoredCues + 1);
                        }
                        pendingIgnoredCue = false;
                    }
                    // Learn from response patterns
                    if (lookResponses > 0) {
                        learnedResponseWeights[CueFamily.FOOTSTEP.ordinal()] = Math.min(12, learnedResponseWeights[CueFamily.FOOTSTEP.ordinal()] + 1);
                        learnedResponseWeights[CueFamily.WATCHING.ordinal()] = Math.min(12, learnedResponseWeights[CueFamily.WATCHING.ordinal()] + 1);
                    }
                    if (sprintResponses > 0) {
                        learnedResponseWeights[CueFamily.BREATH.ordinal()] = Math.min(12, learnedResponseWeights[CueFamily.BREATH.ordinal()] + 1);
                    }
                    if (hideResponses > 0) {
                        learnedResponseWeights[CueFamily.MIMIC_BREAK.ordinal()] = Math.min(12, learnedResponseWeights[CueFamily.MIMIC_BREAK.ordinal()] + 1);
                        learnedResponseWeights[CueFamily.HALLUCINATION.ordinal()] = Math.min(12, learnedResponseWeights[CueFamily.HALLUCINATION.ordinal()] + 1);
                    }
                    if (lightResponses > 0) {
                        learnedResponseWeights[CueFamily.FLICKER.ordinal()] = Math.min(12, learnedResponseWeights[CueFamily.FLICKER.ordinal()] + 1);
                    }
                    lookResponses = 0;
                    sprintResponses = 0;
                    hideResponses = 0;
                    lightResponses = 0;
                }
            }
            if (retreatTicks > 0) {
                retreatTicks--;
            }
            // Slowly decay cue fatigue so repeated cues don't weaken forever
            fatigueDecayTicker++;
            // Every 40th call each fatigue value drops by 1, so a full 30 fades after 1200 calls.
            if (fatigueDecayTicker >= 40) {
                fatigueDecayTicker = 0;
                for (int i = 0; i < cueFatigue.length; i++) {
                    if (cueFatigue[i] > 0) cueFatigue[i]--;
                }
            }
        }

        /**
         * While a window is open, yaw and pitch changes accumulate; passing 25 in yaw or 15 in
         * pitch counts one look and restarts the accumulation. Sprint and hide counts rise on each
         * tick their checks hold. The baseline updates on every call, so the first window tick
         * measures from the previous tick.
         */
        private void trackCueResponse(ServerPlayer player) {
            float yaw = Mth.m_14177_(player.m_146908_());
            float pitch = player.m_146909_();
            if (responseTicks > 0) {
                accumulatedYawDelta += Math.abs(Mth.m_14177_(yaw - lastYaw));
                accumulatedPitchDelta += Math.abs(pitch - lastPitch);
                if (accumulatedYawDelta > 25.0F || accumulatedPitchDelta > 15.0F) {
                    lookResponses = Math.min(20, lookResponses + 1);
                    accumulatedYawDelta = 0;
                    accumulatedPitchDelta = 0;
                }
                if (player.m_20142_()) {
                    sprintResponses = Math.min(20, sprintResponses + 1);
                }
                if (player.m_6047_() && player.m_20184_().m_165925_() < 0.0004D) {
                    hideResponses = Math.min(20, hideResponses + 1);
                }
            }
            lastYaw = yaw;
            lastPitch = pitch;
        }

        /**
         * Runs once per session entry. Visits, scores, ignored cues, tension and breather end take
         * the larger of the session and saved values, while first-seen time and sanity are
         * overwritten. With persistence off the flag stays false, so loading happens once it is
         * turned on.
         */
        private void ensurePersistentLoaded(ServerLevel level, UUID uuid) {
            if (persistentLoaded || !HushConfig.persistentMemoryEnabled()) {
                return;
            }
            HushMemoryData.Snapshot snapshot = HushMemoryData.get(level).getSnapshot(uuid);
            for (var entry : snapshot.routeVisits.entrySet()) {
                routeVisits.merge(entry.getKey(), entry.getValue(), Math::max);
            }
            routineScore = Math.max(routineScore, snapshot.routineScore);
            obsessionScore = Math.max(obsessionScore, snapshot.obsessionScore);
            firstSeenGameTime = snapshot.firstSeenGameTime;
            ignoredCues = Math.max(ignoredCues, snapshot.ignoredCues);
            sanity = snapshot.sanity;
            if (tensionScore < snapshot.tensionScore) {
                tensionScore = snapshot.tensionScore;
            }
            if (snapshot.tensionBreatherUntilGameTime > tensionBreatherUntilGameTime) {
                tensionBreatherUntilGameTime = snapshot.tensionBreatherUntilGameTime;
            }
            if (snapshot.attention > 0) {
                // Saved attention is pushed to AttentionTracker only when it is positive.
                AttentionTracker.setRaw(uuid, snapshot.attention);
            }
            trimRouteMemory();
            persistentLoaded = true;
        }

        /**
         * Writes once, then skips the next 30 calls.
         */
        private void savePersistent(ServerLevel level, UUID uuid) {
            if (!HushConfig.persistentMemoryEnabled()) {
                return;
            }
            if (persistSaveTicks > 0) {
                persistSaveTicks--;
                return;
            }
            persistSaveTicks = 30;
            forceSavePersistent(level, uuid);
        }

        /**
         * Builds a new snapshot from the current fields plus AttentionTracker's raw attention and
         * hands it to HushMemoryData for this UUID.
         */
        public void forceSavePersistent(ServerLevel level, UUID uuid) {
            if (!HushConfig.persistentMemoryEnabled()) {
                return;
            }
            HushMemoryData.Snapshot snapshot = new HushMemoryData.Snapshot();
            snapshot.routeVisits.putAll(routeVisits);
            snapshot.routineScore = routineScore;
            snapshot.obsessionScore = obsessionScore;
            snapshot.firstSeenGameTime = firstSeenGameTime;
            snapshot.ignoredCues = ignoredCues;
            snapshot.sanity = sanity;
            snapshot.tensionScore = tensionScore;
            snapshot.tensionBreatherUntilGameTime = tensionBreatherUntilGameTime;
            snapshot.attention = AttentionTracker.getRaw(uuid);
            HushMemoryData.get(level).saveSnapshot(uuid, snapshot);
        }

        /**
         * Sorts a copy by visit count, lowest first, and removes the surplus from the front; the
         * sort is stable, so among equal counts the earlier-inserted cell goes first. Example: 98
         * cells lose the two least visited.
         */
        private void trimRouteMemory() {
            if (routeVisits.size() <= MAX_TRACKED_CELLS) {
                return;
            }
            java.util.List<java.util.Map.Entry<Long, Integer>> entries = new java.util.ArrayList<>(routeVisits.entrySet());
            entries.sort(java.util.Map.Entry.comparingByValue());
            int toRemove = routeVisits.size() - MAX_TRACKED_CELLS;
            for (int i = 0; i < toRemove; i++) {
                routeVisits.remove(entries.get(i).getKey());
            }
        }
    }
}
