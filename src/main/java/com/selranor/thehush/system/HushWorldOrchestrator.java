/*
 * Runs the Hush's world logic once per server tick through one shared instance, with a wrapping
 * tick counter that schedules periodic work: difficulty recompute and the abandoned-room sweep
 * every 1200 ticks, and lock cleanup plus pruning of per-player state to online players every 100.
 * Unless the world is dormant, it then ticks per-level managers, rebuilds a per-dimension list of
 * live non-illusion Hush entities and processes each player's attention, tension, advancements,
 * sound cues and directors. Adaptive difficulty turns each player's deaths by the Hush, stored in
 * persistent NBT, into a multiplier that scales attention gains. In multiplayer, one focal player
 * is exempt from the attention clamp.
 */
package com.selranor.thehush.system;

import com.mojang.logging.LogUtils;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushRepositionFinder;
import com.selranor.thehush.entity.HushSpawnRules;
import com.selranor.thehush.entity.ai.movement.HushPathfindingExecutor;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.item.SpiritLensItem;
import com.selranor.thehush.util.AttentionTracker;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushDormancy;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushPathfindingLearningModel;
import com.selranor.thehush.util.HushPathfindingProfiler;
import com.selranor.thehush.util.HushVulnerabilityTracker;
import com.selranor.thehush.worldgen.HushAbductionRoomData;

import it.unimi.dsi.fastutil.objects.Object2BooleanMap;
import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

import org.slf4j.Logger;

public class HushWorldOrchestrator {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final HushWorldOrchestrator INSTANCE = new HushWorldOrchestrator();

    /**
     * Knowledge score at or above which the old_habits advancement is granted during the 20-tick
     * checks.
     */
    private static final int ROUTINE_ADVANCEMENT_SCORE = 75;

    /**
     * Counter that drives every periodic check below; it is incremented before use, so the first
     * tick sees 1, not 0.
     */
    private int ambientTick = 0;
    /**
     * Player that focal targeting currently favours, and how many ticks remain before it is chosen
     * again.
     */
    private UUID focalTargetUuid = null;
    private int focalTargetTicks = 0;
    private final HushEnvironmentalReactionManager environmentalReactionManager = new HushEnvironmentalReactionManager();
    /**
     * Per-player result of the 150-block Hush proximity scan, reused between rescans so the scan
     * does not run every tick.
     */
    private final Object2BooleanMap<UUID> hushNearbyCache = new Object2BooleanOpenHashMap<>();

    private static final int DIFFICULTY_ADJUST_TICKS = 1200;
    /**
     * Deaths older than this many ticks are dropped, and the observed playtime is capped at this
     * length.
     */
    private static final int DIFFICULTY_DEATH_WINDOW_TICKS = 72000;
    private static final double DIFFICULTY_MIN_MULTIPLIER = 0.5;
    private static final double DIFFICULTY_MAX_MULTIPLIER = 2.0;
    /**
     * Neutral rate: 3 deaths per 36000 ticks gives a multiplier of exactly 1.0.
     */
    private static final int DIFFICULTY_NEUTRAL_DEATHS = 3;
    private static final int DIFFICULTY_NEUTRAL_PLAYTIME_TICKS = 36000;
    /**
     * Static and shared by all callers, keyed by player UUID; pruned to online players every 100
     * ticks, so a rejoining player is reloaded from NBT.
     */
    private static final Map<UUID, PerformanceRecord> PERFORMANCE = new HashMap<>();
    /**
     * Persistent-data compound key and the keys stored inside it by savePerformance.
     */
    private static final String DIFFICULTY_DATA = "thehush:adaptive_difficulty";
    private static final String DIFFICULTY_DEATHS = "deaths";
    private static final String DIFFICULTY_FIRST_SEEN = "firstSeen";
    private static final String DIFFICULTY_MULTIPLIER = "multiplier";

    public static HushWorldOrchestrator getInstance() {
        return INSTANCE;
    }

    public HushEnvironmentalReactionManager getEnvironmentalReactionManager() {
        return environmentalReactionManager;
    }

    /**
     * Clears the singleton's counters, caches and buffers and the other static stores it
     * coordinates; since PERFORMANCE is emptied, the next lookup rereads each player's NBT.
     */
    public static void resetRuntimeState() {
        INSTANCE.ambientTick = 0;
        INSTANCE.focalTargetUuid = null;
        INSTANCE.focalTargetTicks = 0;
        INSTANCE.hushNearbyCache.clear();
        INSTANCE.onlinePlayerBuffer.clear();
        INSTANCE.populatedDimsBuffer.clear();
        INSTANCE.environmentalReactionManager.clear();
        HushHorrorDirector.clear();
        PERFORMANCE.clear();
        HushPathfindingExecutor.clear();
        HushPathfindingProfiler.clear();
    }

    private HushWorldOrchestrator() {}

    public void tick(MinecraftServer server, HushWorldEvents events) {
        // Wraps to 0 instead of overflowing, so the modulo checks never see a negative counter.
        ambientTick = ambientTick == Integer.MAX_VALUE ? 0 : ambientTick + 1;

        if (ambientTick % 1200 == 0) {
            recomputeDifficultyMultipliers(server);
        }

        // Pathfinding runs before the dormancy check, so it keeps ticking while the world is
        // dormant.
        HushPathfindingExecutor.tick();

        if (ambientTick % 1200 == 0) {
            sweepOrphanedAbductionRooms(server, events);
        }

        // Every 100 ticks, expired locks, wipe zones and stale searches are cleared using the game
        // time of server.m_129783_().
        if (ambientTick % 100 == 0) {
            cleanOrphanedRepositionLocks(server);
            HushSpawnRules.tickWipeZones(server.m_129783_().m_46467_());
            HushRepositionFinder.cleanExpiredLocks(server.m_129783_().m_46467_());
            HushRepositionFinder.cleanStaleSearches();
        }

        for (ServerLevel level : server.m_129785_()) {
            events.getRitualManager().tick(level);
        }

        // Pruning to online players happens here, before the dormancy return, so stale per-player
        // state is still dropped while dormant; the same pass is repeated at the end with the set
        // rebuilt in the player loop.
        if (ambientTick % 100 == 0) {
            onlinePlayerBuffer.clear();
            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                onlinePlayerBuffer.add(sp.m_20148_());
            }
            AttentionTracker.retainOnly(onlinePlayerBuffer);
            HushMemory.retainOnly(onlinePlayerBuffer);
            HushHorrorDirector.retainPlayers(onlinePlayerBuffer);
            HushPathfindingLearningModel.retainPlayers(onlinePlayerBuffer);
            events.getDimensionTravelHandler().retainPlayers(onlinePlayerBuffer);
            hushNearbyCache.keySet().retainAll(onlinePlayerBuffer);
            events.getHallucinationManager().retainPlayers(onlinePlayerBuffer);
            for (HushManager mgr : events.getHushManagers()) {
                mgr.retainPlayers(onlinePlayerBuffer);
            }
            environmentalReactionManager.retainPlayers(onlinePlayerBuffer);
            PERFORMANCE.keySet().retainAll(onlinePlayerBuffer);
            HushVulnerabilityTracker.retainPlayers(onlinePlayerBuffer);
            SpiritLensItem.retainCooldowns(onlinePlayerBuffer);
        }
        // When dormant, everything below is skipped: corruption, manager ticks, entity cache
        // rebuild and all per-player processing.
        if (HushDormancy.isDormant(server.m_129783_())) {
            return;
        }

        if (ambientTick % 100 == 0) {
            for (ServerLevel sl : server.m_129785_()) {
                events.getCorruptionManager().processCorruptions(sl);
            }
        }

        // A throwable from any manager is logged and the rest of this block is skipped for this
        // tick, but the player loop below still runs.
        try {
            for (ServerLevel level : server.m_129785_()) {
                events.getPetReactionManager().tick(level);
                events.getEclipseTracker().tick(level);
            }
            if (HushConfig.environmentalReactionsEnabled()) {
                for (ServerLevel level : server.m_129785_()) {
                    environmentalReactionManager.tick(level);
                }
            }
            events.getPetReactionManager().tickCooldowns();
            events.getAcousticMirrorManager().tickCooldowns();
            for (ServerLevel level : server.m_129785_()) {
                events.getAcousticMirrorManager().processPending(level, events.getAudioDirector());
            }
            if (HushConfig.mobMadnessEnabled()) {
                for (ServerLevel level : server.m_129785_()) {
                    events.getMobMadnessManager().tick(level);
                }
            }
            for (ServerLevel level : server.m_129785_()) {
                events.getBlockRestoreManager().tick(level);
                events.getIllusionTelegraphManager().tick(level);
                events.getSabotageManager().tick(level);
            }
        } catch (Throwable t) {
            LOGGER.error("[TheHush] Exception during orchestrator pre-tick manager loop", t);
        }

        // Reuses the buffer filled above; it is cleared and refilled with each player's UUID
        // inside the loop.
        java.util.Set<UUID> onlinePlayers = onlinePlayerBuffer;
        onlinePlayers.clear();
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        updateFocalTarget(players);
        Map<ResourceKey<Level>, List<HushEntity>> entityCache = events.getHushEntityCache();
        // Lists are cleared in place and reused; dimensions with no live non-illusion Hush this
        // tick are dropped by the retainAll below.
        for (List<HushEntity> list : entityCache.values()) { list.clear(); }
        populatedDimsBuffer.clear();
        for (HushEntity hush : HushEntity.getActiveHushes()) {
            if (hush.m_6084_() && !hush.isIllusion()) {
                populatedDimsBuffer.add(hush.m_9236_().m_46472_());
                entityCache.computeIfAbsent(hush.m_9236_().m_46472_(), k -> new ArrayList<>()).add(hush);
            }
        }
        entityCache.keySet().retainAll(populatedDimsBuffer);

        // Each player has its own try, so an exception for one player is logged and the others are
        // still processed.
        for (ServerPlayer player : players) {
            try {
                UUID uuid = player.m_20148_();
                onlinePlayers.add(uuid);

                // Players failing this check keep their sanity saved every 100 ticks, have their
                // state cleared in every tracker and manager, and skip all Hush processing.
                if (player.m_7500_() || player.m_5833_()) {
                    if (ambientTick % 100 == 0) {
                        events.getSanityManager().savePlayerSanity(player);
                    }
                    AttentionTracker.clear(player);
                    HushMemory.clearSession(player);
                    events.getDimensionTravelHandler().removePlayer(uuid);
                    events.getHallucinationManager().clearPlayer(player.m_284548_(), player);
                    for (HushManager mgr : events.getHushManagers()) {
                        mgr.clearPlayer(uuid);
                    }
                    environmentalReactionManager.clearPlayer(uuid);
                    continue;
                }

                HushAdvancements.flushPending(player);
                events.getHallucinationManager().tickHallucinations(player.m_284548_(), player);
                ServerLevel level = player.m_284548_();
                List<HushEntity> levelHushes = entityCache.getOrDefault(level.m_46472_(), List.of());
                events.getDimensionTravelHandler().tickCooldown(uuid);
                events.getDimensionTravelHandler().tickPendingBreach(player);
                if (ambientTick % 20 == 0) {
                    events.getAbductionManager().tickAbductionRoomDecay(player, level);
                    events.getConsumptionManager().tickConsumptionPocket(player, level);
                }
                int routineScore = HushMemory.tick(player);
                int trackedAttention = AttentionTracker.getAttention(player);
                // Attention is the higher of the tracked value and HushMemory's ambient attention
                // before any clamp.
                int attention = Math.max(trackedAttention, HushMemory.getAmbientAttention(player));
                boolean focalPlayer = isFocalPlayer(player, players.size());
                // Non-focal players are capped at 18 + routineScore/10, only while their tracked
                // attention is within that cap; e.g. routineScore 40 gives cap 22, so tracked 20
                // with ambient 35 becomes 22, while tracked 30 is left uncapped.
                if (!focalPlayer) {
                    int clampMax = 18 + (routineScore / 10);
                    if (trackedAttention <= clampMax) {
                        attention = Math.min(attention, clampMax);
                    }
                }
                HushMemory.DirectorStage stage = HushMemory.updateDirectorStage(player, attention);
                // Block light of 4 or less at the player's position counts as darkness for
                // tension.
                boolean playerInDarkness = (level.m_45517_(LightLayer.BLOCK, player.m_20183_()) <= 4);
                HushMemory.updateTension(player, attention, playerInDarkness, level.m_46467_());
                HushMemory.TensionBand tensionBand = HushMemory.getTensionBand(player);
                // Outside a tension breather, the DREAD band raises attention to at least 30 and
                // CRISIS to at least 45.
                if (HushConfig.intensityDirectorEnabled() && !HushMemory.isInTensionBreather(player, level.m_46467_())
                    && (tensionBand == HushMemory.TensionBand.DREAD || tensionBand == HushMemory.TensionBand.CRISIS)) {
                    attention = Math.max(attention, tensionBand == HushMemory.TensionBand.CRISIS ? 45 : 30);
                }
                // The UUID hash, masked to a non-negative value, offsets the counter so each
                // player's periodic checks fall on different ticks.
                int playerTickOffset = ambientTick + (uuid.hashCode() & 0x7FFFFFFF);
                attention = Math.max(0, attention);
                AttentionTracker.setAttention(player, attention);
                if (HushMemory.consumeStillListeningUnlock(player)) {
                    HushAdvancements.grant(player, "still_listening");
                }
                if (ambientTick % 20 == 0) {
                    // Attention decays by 1 every 20 ticks after being set.
                    AttentionTracker.decay(player, 1);
                }
                boolean hushNearby;
                // Rescans every 15th offset tick or when no cached value exists; a Hush counts as
                // nearby within 150 blocks, squared to 22500 to compare with the squared distance,
                // unless it has already killed this player.
                if (playerTickOffset % 15 == 0 || !hushNearbyCache.containsKey(uuid)) {
                    double r150sq = 150.0 * 150.0;
                    boolean hn = false;
                    for (HushEntity lh : levelHushes) {
                        if (!lh.isKilledPlayer(player) && lh.m_20280_(player) <= r150sq) {
                            hn = true;
                            break;
                        }
                    }
                    hushNearby = hn;
                    hushNearbyCache.put(uuid, hushNearby);
                } else {
                    hushNearby = hushNearbyCache.getOrDefault(uuid, false);
                }
                if (ambientTick % 20 == 0) {
                    // Each one-time advancement is guarded by a persistent-data flag set just
                    // before granting, so it is granted once per player.
                    if (HushMemory.getKnowledgeScore(player) >= ROUTINE_ADVANCEMENT_SCORE && !player.getPersistentData().m_128471_("thehush:granted_old_habits")) {
                        player.getPersistentData().m_128379_("thehush:granted_old_habits", true);
                        HushAdvancements.grant(player, "old_habits");
                    }
                    if (HushMemory.getMostVisitedCellVisits(player) >= 18 && !player.getPersistentData().m_128471_("thehush:granted_it_counted")) {
                        player.getPersistentData().m_128379_("thehush:granted_it_counted", true);
                        HushAdvancements.grant(player, "it_counted");
                    }
                    // no_safe_room needs routine score 85 or more, a false m_45527_ check at the
                    // player's position and block light above 0.
                    if (routineScore >= 85
                        && !level.m_45527_(player.m_20183_())
                        && level.m_45517_(LightLayer.BLOCK, player.m_20183_()) > 0
                        && !player.getPersistentData().m_128471_("thehush:granted_no_safe_room")) {
                        player.getPersistentData().m_128379_("thehush:granted_no_safe_room", true);
                        HushAdvancements.grant(player, "no_safe_room");
                    }
                    if (HushAdvancements.isGranted(player, "first_encounter")
                        && level.m_45527_(player.m_20183_())
                        && player.m_20186_() >= 60.0) {
                        HushAdvancements.grant(player, "the_sun_still_remembers_you");
                    }
                }
                // Movement noise: under the m_20142_ and m_20096_ conditions the Hush is notified
                // with 5.5 every 10th offset tick; otherwise, when moving on the ground above
                // 0.001 by m_165925_ without m_6047_, with 2.5 every 15th.
                if (player.m_20142_() && player.m_20096_() && playerTickOffset % 10 == 0) {
                    HushWorldEvents.notifyHushOfSound(player, player.m_20183_(), 5.5);
                }
                if (!player.m_20142_() && !player.m_6047_() && player.m_20096_()
                    && player.m_20184_().m_165925_() > 0.001 && playerTickOffset % 15 == 0) {
                    HushWorldEvents.notifyHushOfSound(player, player.m_20183_(), 2.5);
                }
                // Directors receive the per-player attention and cached proximity computed above
                // plus this level's Hush list.
                events.getAudioDirector().tick(level, player, attention, events.getSanityManager().getSanity(uuid), ambientTick, hushNearby, levelHushes);
                events.getProximityEvent().tickForPlayer(player, levelHushes, events.getAudioDirector());
                events.getParanoiaDirector().tickPlayer(player, level, levelHushes, attention, routineScore, stage, playerTickOffset, hushNearby);
                if (HushMemory.consumeViolationFeedback(player)) {
                    events.getAudioDirector().playWhisperSanity(level, player);
                }
                events.getTextureGlitchManager().tickActive(level, player);
            } catch (Throwable t) {
                LOGGER.error("[TheHush] Exception processing tick for player {}", player.m_6302_(), t);
            }
        }
        if (ambientTick % 100 == 0) {
            AttentionTracker.retainOnly(onlinePlayers);
            HushMemory.retainOnly(onlinePlayers);
            HushHorrorDirector.retainPlayers(onlinePlayers);
            HushPathfindingLearningModel.retainPlayers(onlinePlayers);
            events.getDimensionTravelHandler().retainPlayers(onlinePlayers);
            hushNearbyCache.keySet().retainAll(onlinePlayers);
            events.getHallucinationManager().retainPlayers(onlinePlayers);
            for (HushManager mgr : events.getHushManagers()) {
                mgr.retainPlayers(onlinePlayers);
            }
            environmentalReactionManager.retainPlayers(onlinePlayers);
            PERFORMANCE.keySet().retainAll(onlinePlayers);
            HushVulnerabilityTracker.retainPlayers(onlinePlayers);
            SpiritLensItem.retainCooldowns(onlinePlayers);
        }
    }

    /**
     * In-memory difficulty state per player; deaths are appended in game-time order, so the head
     * of the deque is always the oldest.
     */
    private static final class PerformanceRecord {
        final Deque<Long> deaths = new ArrayDeque<>();
        long firstTrackedGameTime;
        double difficultyMultiplier = 1.0;
        /**
         * Set once persistent data has been read, so NBT is read at most once per in-memory
         * record.
         */
        boolean loaded;
    }

    /**
     * Reads only the in-memory record and returns 1.0 when none is loaded; the ServerPlayer
     * overload loads from NBT instead.
     */
    public static double getDifficultyMultiplier(UUID playerUuid) {
        PerformanceRecord record = PERFORMANCE.get(playerUuid);
        return record != null ? record.difficultyMultiplier : 1.0;
    }

    public static double getDifficultyMultiplier(ServerPlayer player) {
        return loadPerformance(player, player.m_284548_().m_46467_()).difficultyMultiplier;
    }

    /**
     * Only increases are scaled, by the player's multiplier, with at least 1 point gained and the
     * result capped at 100; e.g. current 40, requested 50, multiplier 0.5 gives 45, and current
     * 95, requested 99, multiplier 2.0 gives 100.
     */
    public static int scaleAttentionGain(Player player, int current, int requested) {
        if (requested <= current || !(player instanceof ServerPlayer serverPlayer)) {
            return requested;
        }

        int gain = requested - current;
        int scaled = Math.max(1, (int) Math.round(gain * getDifficultyMultiplier(serverPlayer)));
        return Math.min(100, current + scaled);
    }

    /**
     * Records a death caused by the Hush and updates the player's difficulty multiplier.
     */
    public static void recordDeathByHush(ServerPlayer player) {
        long gameTime = player.m_284548_().m_46467_();
        PerformanceRecord record = loadPerformance(player, gameTime);
        record.deaths.addLast(gameTime);
        updateDifficulty(record, gameTime);
        savePerformance(player, record);
    }

    /**
     * Runs every 1200 ticks so multipliers move back toward neutral as old deaths leave the window
     * even without new deaths; players failing the exclusion check are skipped.
     */
    private void recomputeDifficultyMultipliers(MinecraftServer server) {
        long gameTime = server.m_129783_().m_46467_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_7500_() || player.m_5833_()) continue;
            UUID playerId = player.m_20148_();
            PerformanceRecord record = loadPerformance(player, gameTime);
            updateDifficulty(record, gameTime);
            savePerformance(player, record);
        }
    }

    /**
     * Creates the record if absent, then on first use fills it from NBT; a player with no saved
     * data starts tracking at the current game time with multiplier 1.0.
     */
    private static PerformanceRecord loadPerformance(ServerPlayer player, long gameTime) {
        PerformanceRecord record = PERFORMANCE.computeIfAbsent(player.m_20148_(), ignored -> new PerformanceRecord());
        if (record.loaded) return record;
        CompoundTag data = player.getPersistentData().m_128469_(DIFFICULTY_DATA);
        record.firstTrackedGameTime = data.m_128441_(DIFFICULTY_FIRST_SEEN) ? data.m_128454_(DIFFICULTY_FIRST_SEEN) : gameTime;
        record.difficultyMultiplier = data.m_128441_(DIFFICULTY_MULTIPLIER) ? data.m_128459_(DIFFICULTY_MULTIPLIER) : 1.0;
        // Type id 4 is the NBT long tag type, which the LongTag cast below relies on.
        ListTag deaths = data.m_128437_(DIFFICULTY_DEATHS, 4);
        for (int index = 0; index < deaths.size(); index++) record.deaths.addLast(((LongTag) deaths.get(index)).m_7046_());
        record.loaded = true;
        return record;
    }

    private static void updateDifficulty(PerformanceRecord record, long gameTime) {
        // Drop deaths older than the window; the observed playtime is capped at the same length.
        while (!record.deaths.isEmpty() && record.deaths.peekFirst() < gameTime - DIFFICULTY_DEATH_WINDOW_TICKS) {
            record.deaths.removeFirst();
        }
        // Observed playtime is at least 1 tick, avoiding division by zero, and at most the window.
        long observedWindow = Math.max(1L, Math.min(DIFFICULTY_DEATH_WINDOW_TICKS, gameTime - record.firstTrackedGameTime));

        // With no recent deaths or less than 6000 ticks observed, the multiplier resets to
        // neutral.
        if (record.deaths.isEmpty() || observedWindow < 6000L) {
            record.difficultyMultiplier = 1.0;
            return;
        }

        // Example: 6 deaths over 36000 ticks gives ratio 2 and multiplier 0.5; 1 death over 72000
        // gives ratio about 0.17, floored to 0.25, so 4.0, then clamped to 2.0.
        double deathRate = (double) record.deaths.size() / observedWindow;
        double expectedRate = (double) DIFFICULTY_NEUTRAL_DEATHS / DIFFICULTY_NEUTRAL_PLAYTIME_TICKS;
        double ratio = deathRate / expectedRate;

        // More deaths lower the multiplier, reducing future attention gain. The result is
        // kept between the minimum and maximum multiplier.
        record.difficultyMultiplier = Math.max(
            DIFFICULTY_MIN_MULTIPLIER,
            Math.min(DIFFICULTY_MAX_MULTIPLIER, 1.0 / Math.max(0.25, ratio))
        );
    }

    /**
     * Rewrites the whole compound each time, storing first-seen time, multiplier and the remaining
     * deaths.
     */
    private static void savePerformance(ServerPlayer player, PerformanceRecord record) {
        CompoundTag data = new CompoundTag();
        data.m_128356_(DIFFICULTY_FIRST_SEEN, record.firstTrackedGameTime);
        data.m_128347_(DIFFICULTY_MULTIPLIER, record.difficultyMultiplier);
        ListTag deaths = new ListTag();
        for (long death : record.deaths) deaths.add(LongTag.m_128882_(death));
        data.m_128365_(DIFFICULTY_DEATHS, deaths);
        player.getPersistentData().m_128365_(DIFFICULTY_DATA, data);
    }

    // Rooms older than three in-game days whose owner is offline are collapsed back to air.
    private static final long ORPHAN_ROOM_MAX_AGE_TICKS = 72_000L;

    /**
     * Rooms are skipped while younger than the age limit or while their owner is online; a room
     * whose dimension is not found is removed without collapsing, and one whose collapse fails
     * stays listed for the next sweep.
     */
    private void sweepOrphanedAbductionRooms(MinecraftServer server, HushWorldEvents events) {
        HushAbductionRoomData data = HushAbductionRoomData.get(server.m_129783_());
        long now = server.m_129783_().m_46467_();
        for (HushAbductionRoomData.RoomEntry room : data.getRooms()) {
            if (now - room.createdGameTime() < ORPHAN_ROOM_MAX_AGE_TICKS) continue;
            if (server.m_6846_().m_11259_(room.owner()) != null) continue;
            ServerLevel level = server.m_129880_(room.dimension());
            if (level == null) {
                data.removeRoom(room.dimension(), room.origin());
                continue;
            }
            if (events.getAbductionManager().tryCollapseRoom(level, room.origin())) {
                data.removeRoom(room.dimension(), room.origin());
            }
        }
    }

    /**
     * Drops locks whose dimension is not found, held more than 12000 ticks, or whose owner is
     * missing, fails m_6084_ or is not a HushEntity.
     */
    private void cleanOrphanedRepositionLocks(MinecraftServer server) {
        if (HushRepositionFinder.ACTIVE_REPOSITION_LOCKS.isEmpty()) return;
        long now = server.m_129783_().m_46467_();
        HushRepositionFinder.ACTIVE_REPOSITION_LOCKS.entrySet().removeIf(entry -> {
            GlobalPos globalPos = entry.getKey();
            HushRepositionFinder.LockEntry lock = entry.getValue();
            ServerLevel level = server.m_129880_(globalPos.m_122640_());
            if (level == null) return true;
            if (now - lock.acquiredTick() > 12000L) return true;
            Entity entity = level.m_8791_(lock.owner());
            if (entity == null) return true;
            if (!entity.m_6084_() || !(entity instanceof HushEntity)) return true;
            return false;
        });
    }

    /**
     * The focal player is kept until its 4800-tick timer runs out or it fails the exclusion check,
     * then the eligible player with the highest haunt score takes over, the first in list order on
     * ties.
     */
    private void updateFocalTarget(List<ServerPlayer> players) {
        // Single player or disabled targeting clears the focus, which makes every player focal.
        if (!HushConfig.focalTargetingEnabled() || players.size() <= 1) {
            focalTargetUuid = null;
            focalTargetTicks = 0;
            return;
        }
        if (focalTargetTicks > 0) focalTargetTicks--;
        boolean currentValid = false;
        if (focalTargetUuid != null && focalTargetTicks > 0) {
            for (ServerPlayer player : players) {
                if (player.m_20148_().equals(focalTargetUuid)) {
                    currentValid = !player.m_7500_() && !player.m_5833_();
                    break;
                }
            }
        }
        if (currentValid) return;
        ServerPlayer best = null;
        int bestScore = Integer.MIN_VALUE;
        for (ServerPlayer player : players) {
            if (player.m_7500_() || player.m_5833_()) continue;
            int score = HushMemory.getHauntScore(player, AttentionTracker.getAttention(player));
            if (score > bestScore) {
                bestScore = score;
                best = player;
            }
        }
        // With no eligible player the focus stays null, so the check above fails and selection
        // repeats next tick.
        focalTargetUuid = best == null ? null : best.m_20148_();
        focalTargetTicks = 4800;
    }

    /**
     * A player is focal when targeting is off, there is at most one player, no focus is set or the
     * UUIDs match.
     */
    private boolean isFocalPlayer(ServerPlayer player, int playerCount) {
        return !HushConfig.focalTargetingEnabled()
            || playerCount <= 1
            || focalTargetUuid == null
            || player.m_20148_().equals(focalTargetUuid);
    }

    /**
     * Reused every tick for online UUIDs and populated dimensions, and cleared before each use.
     */
    private final java.util.Set<UUID> onlinePlayerBuffer = new java.util.HashSet<>();
    private final java.util.Set<ResourceKey<Level>> populatedDimsBuffer = new java.util.HashSet<>();
}
