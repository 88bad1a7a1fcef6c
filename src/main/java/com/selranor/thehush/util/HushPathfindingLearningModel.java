package com.selranor.thehush.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

/**
 * Hush Pathfinding Learning Model
 * <p>
 * Tracks individual player habits and exposes them to the Hush's pathfinding.
 * <p>
 * Tracked data:
 * - Habitual escape directions
 * - Look-back and look-up frequency
 * - Crouch persistence
 * - Light zone hotspot mapping (positions where the player placed lights)
 * - Time-of-day habit tracking
 * - Block placement score
 * - Movement style (velocity, sprinting, jumping, direction changes)
 */
public final class HushPathfindingLearningModel {

    private HushPathfindingLearningModel() {}

    // ---------- Constants ----------

    /** Number of direction bins for habitual escape tracking (360° / 8 = 45° each). */
    private static final int ESCAPE_DIRECTION_BINS = 8;

    /** Escape direction decay rate. 0.05 = 5%. */
    private static final double ESCAPE_DECAY_RATE = 0.05;

    /** Number of time-of-day bands. */
    private static final int TIME_OF_DAY_BANDS = 4;

    /** Look-back detection window in ticks. */
    public static final int LOOK_BACK_WINDOW_TICKS = 40; // 2 seconds

    /** Direction change detection window in ticks. */
    public static final int DIR_CHANGE_WINDOW_TICKS = 60; // 3 seconds

    /** Smoothing factor for the exponential moving averages. */
    private static final float EMA_ALPHA = 0.01F;

    // ---------- Profile storage ----------

    /**
     * Per-player learning profile that accumulates escape habits,
     * light-zone hotspots, time-of-day patterns, movement style, and placement behavior.
     * Serialised to NBT via serialize()/deserialize().
     */
    public static final class Profile {

        // ---- Escape direction analysis ----
        /** Weight per 45° bin. Higher weight means the player escapes this way more. */
        public final double[] escapeDirectionWeights = new double[ESCAPE_DIRECTION_BINS];

        // ---- Light zone hotspot tracking ----
        /**
         * Positions where the player has placed light blocks, keyed by PACKED BlockPos.
         * Value = number of times placed here (decaying).
         */
        public final java.util.Map<Long, Integer> lightZoneHotspots = new java.util.HashMap<>();

        // ---- Look-back and behavioral tracking ----
        /** How recently the player has looked behind/over shoulder (0..1, decaying). */
        public float lookBackFrequency = 0.0f;
        /** How recently the player has looked UP (0..1, decaying). */
        public float lookUpFrequency = 0.0f;
        /** How recently the player has crouched (0..1, decaying). */
        public float crouchPersistence = 0.0f;

        // ---- Block placement tracking (for avoidance scoring) ----
        /** Weight for how often the player places blocks (0..1). */
        public double blockPlacementScore = 0.0;

        // ---- Aggregate stats ----
        /** Last time this profile was updated (system time in milliseconds). */
        public long lastUpdateTick;

        // ---- Time-of-day tracking ----
        /** Activity counts per time-of-day band (see timeOfDayBand). */
        public final int[] timeOfDayVisits = new int[TIME_OF_DAY_BANDS];
        /** Total number of active-time samples recorded. */
        public int totalTimeVisits;
        /** Primary active band index (0-3, see timeOfDayBand). */
        public int primaryTimeOfDay;

        // ---- Movement style tracking ----
        /** Running average of player velocity. */
        public double velocityAverage;
        /** How often the player sprints (0..1, decaying). */
        public float sprintFrequency;
        /** How often the player jumps (0..1, decaying). */
        public float jumpFrequency;
        /** How often the player changes direction sharply (0..1, decaying). */
        public float directionChangeRate;

        /** Last game tick this profile was decayed. */
        public long lastDecayTick;

        public Profile() {
            // Weights start uniform at 0.125 each, so getEscapeDirectionPenalty returns 0 until
            // the player has fled.
            java.util.Arrays.fill(escapeDirectionWeights, 1.0 / ESCAPE_DIRECTION_BINS);
        }

        // ---- Decay ----

        /** Apply decay toward uniform distribution based on time elapsed. */
        void decayIfStale(long currentTick) {
            long elapsed = currentTick - lastDecayTick;
            // When the tick does not advance, including a clock that moves backwards, nothing
            // changes and lastDecayTick is not rewound.
            if (elapsed <= 0) return;
            // lastDecayTick is measured in game ticks, unlike lastUpdateTick, which holds
            // milliseconds.
            lastDecayTick = currentTick;

            // Decay by 0.2% per elapsed tick, capped at 12000 ticks
            double factor = Math.pow(0.998, Math.min(elapsed, 12000));
            double uniform = 1.0 / ESCAPE_DIRECTION_BINS;
            for (int i = 0; i < ESCAPE_DIRECTION_BINS; i++) {
                // Each weight moves toward 1/8 while keeping its side of it. Capping elapsed at
                // 12000 limits the factor to 0.998^12000, about 4e-11, which is effectively a full
                // reset to uniform.
                escapeDirectionWeights[i] = (escapeDirectionWeights[i] - uniform) * factor + uniform;
            }
        }

        /** Get the primary time-of-day band index (0-3). */
        public int dominantTimeBand() {
            int best = 0;
            for (int i = 1; i < TIME_OF_DAY_BANDS; i++) {
                // Ties go to the lower index, and all-zero counts give band 0.
                if (timeOfDayVisits[i] > timeOfDayVisits[best]) best = i;
            }
            return best;
        }

        /** Check if the player changes direction sharply and often. */
        public boolean isErraticMover() {
            // Exceeding 0.4 takes about 51 straight sharp changes from 0.
            return directionChangeRate > 0.4f;
        }

        /** Check if the player is a sprinter. */
        public boolean isSprinter() {
            // Under the 0.99/0.01 update, exceeding 0.5 takes about 69 straight sprint ticks from
            // 0.
            return sprintFrequency > 0.5f;
        }

        /** Check if the player jumps frequently. */
        public boolean isJumpy() {
            // Exceeding 0.3 takes about 36 straight jump samples from 0.
            return jumpFrequency > 0.3f;
        }

        // ---- Serialisation ----

        public CompoundTag serialize() {
            CompoundTag tag = new CompoundTag();
            ListTag dirList = new ListTag();
            for (int i = 0; i < ESCAPE_DIRECTION_BINS; i++) {
                CompoundTag binTag = new CompoundTag();
                // Each weight carries its bin index, so loading places weights by index rather
                // than by list position.
                binTag.m_128405_("Bin", i);
                binTag.m_128347_("Weight", escapeDirectionWeights[i]);
                dirList.add(binTag);
            }
            tag.m_128365_("EscapeDir", dirList);

            // Serialize light zone hotspots
            ListTag lightList = new ListTag();
            for (var entry : lightZoneHotspots.entrySet()) {
                CompoundTag lz = new CompoundTag();
                lz.m_128356_("Pos", entry.getKey());
                lz.m_128405_("Count", entry.getValue());
                lightList.add(lz);
            }
            tag.m_128365_("LightZones", lightList);

            tag.m_128350_("LookBackFreq", lookBackFrequency);
            tag.m_128350_("LookUpFreq", lookUpFrequency);
            tag.m_128350_("CrouchPersistence", crouchPersistence);
            tag.m_128347_("BlockPlaceScore", blockPlacementScore);
            tag.m_128356_("LastUpdate", lastUpdateTick);

            // Time-of-day visits
            tag.m_128385_("TimeVisits", new int[] {
                timeOfDayVisits[0], timeOfDayVisits[1], timeOfDayVisits[2], timeOfDayVisits[3]
            });
            tag.m_128405_("TotalTimeVisits", totalTimeVisits);

            // Movement style tracking
            tag.m_128347_("VelAvg", velocityAverage);
            tag.m_128350_("SprintFreq", sprintFrequency);
            tag.m_128350_("JumpFreq", jumpFrequency);
            tag.m_128350_("DirChangeRate", directionChangeRate);

            return tag;
        }

        public static Profile deserialize(CompoundTag tag) {
            Profile profile = new Profile();
            // The 10 selects compound-type list elements in NBT.
            ListTag dirList = tag.m_128437_("EscapeDir", 10);
            for (int i = 0; i < dirList.size(); i++) {
                CompoundTag binTag = dirList.m_128728_(i);
                int bin = binTag.m_128451_("Bin");
                // Out-of-range bins are ignored and missing bins keep the 1/8 default. Loaded
                // weights are not renormalised here.
                if (bin >= 0 && bin < ESCAPE_DIRECTION_BINS) {
                    profile.escapeDirectionWeights[bin] = binTag.m_128459_("Weight");
                }
            }

            ListTag lightList = tag.m_128437_("LightZones", 10);
            for (int i = 0; i < lightList.size(); i++) {
                CompoundTag lz = lightList.m_128728_(i);
                profile.lightZoneHotspots.put(lz.m_128454_("Pos"), lz.m_128451_("Count"));
            }

            profile.lookBackFrequency = tag.m_128457_("LookBackFreq");
            profile.lookUpFrequency = tag.m_128441_("LookUpFreq") ? tag.m_128457_("LookUpFreq") : 0.0f;
            profile.crouchPersistence = tag.m_128457_("CrouchPersistence");
            profile.blockPlacementScore = tag.m_128459_("BlockPlaceScore");
            profile.lastUpdateTick = tag.m_128454_("LastUpdate");

            // Time-of-day visits
            if (tag.m_128441_("TimeVisits")) {
                int[] visits = tag.m_128465_("TimeVisits");
                // A shorter array is ignored and leaves all counts at 0, while TotalTimeVisits is
                // still loaded.
                if (visits.length >= TIME_OF_DAY_BANDS) {
                    System.arraycopy(visits, 0, profile.timeOfDayVisits, 0, TIME_OF_DAY_BANDS);
                }
                profile.totalTimeVisits = tag.m_128451_("TotalTimeVisits");
            }

            // Movement style tracking
            profile.velocityAverage = tag.m_128459_("VelAvg");
            profile.sprintFrequency = tag.m_128457_("SprintFreq");
            profile.jumpFrequency = tag.m_128457_("JumpFreq");
            profile.directionChangeRate = tag.m_128457_("DirChangeRate");

            return profile;
        }

        /** Create a deep copy of this profile. */
        public Profile copy() {
            Profile copy = new Profile();
            // Every field is copied except lastDecayTick and primaryTimeOfDay, which start at 0 in
            // the copy.
            System.arraycopy(escapeDirectionWeights, 0, copy.escapeDirectionWeights, 0, ESCAPE_DIRECTION_BINS);
            copy.lightZoneHotspots.putAll(lightZoneHotspots);
            copy.lookBackFrequency = lookBackFrequency;
            copy.lookUpFrequency = lookUpFrequency;
            copy.crouchPersistence = crouchPersistence;
            copy.blockPlacementScore = blockPlacementScore;
            copy.lastUpdateTick = lastUpdateTick;
            System.arraycopy(timeOfDayVisits, 0, copy.timeOfDayVisits, 0, TIME_OF_DAY_BANDS);
            copy.totalTimeVisits = totalTimeVisits;
            copy.velocityAverage = velocityAverage;
            copy.sprintFrequency = sprintFrequency;
            copy.jumpFrequency = jumpFrequency;
            copy.directionChangeRate = directionChangeRate;
            return copy;
        }
    }

    // ---------- Global storage ----------

    private static final ConcurrentHashMap<UUID, Profile> PROFILES = new ConcurrentHashMap<>();

    /** Last known movement direction vectors per player. */
    private static final ConcurrentHashMap<UUID, Vec3> LAST_MOVE_DIRECTIONS = new ConcurrentHashMap<>();

    /** Last known escape vectors per player. */
    private static final ConcurrentHashMap<UUID, Vec3> LAST_ESCAPE_VECTORS = new ConcurrentHashMap<>();

    /** Last player movement timestamps (system time in milliseconds). */
    private static final ConcurrentHashMap<UUID, Long> LAST_MOVE_TICK = new ConcurrentHashMap<>();

    /** Last escape timestamps (system time in milliseconds). */
    private static final ConcurrentHashMap<UUID, Long> LAST_ESCAPE_TICK = new ConcurrentHashMap<>();

    /** Last look direction per player for direction-change detection. */
    private static final ConcurrentHashMap<UUID, Vec3> PREV_LOOK_DIRS = new ConcurrentHashMap<>();

    /** Global decay tick (last time we ran decay on all profiles). */
    private static long lastGlobalDecayTick = 0;

    // ---------- Profile management ----------

    /** Get or create the learning profile for a player. */
    public static Profile getProfile(UUID playerUuid) {
        // computeIfAbsent creates at most one profile per player, even when calls overlap.
        return PROFILES.computeIfAbsent(playerUuid, k -> new Profile());
    }

    /** Get the learning profile for a player, or null if none exists. */
    public static Profile getProfileOrNull(UUID playerUuid) {
        return PROFILES.get(playerUuid);
    }

    /** Get all tracked player UUIDs. */
    public static java.util.Set<UUID> allTrackedUuids() {
        // The returned set is a separate snapshot, so callers can iterate it while profiles are
        // added or removed.
        return new java.util.HashSet<>(PROFILES.keySet());
    }

    /** Remove a player's profile. */
    public static void removeProfile(UUID playerUuid) {
        PROFILES.remove(playerUuid);
        LAST_MOVE_DIRECTIONS.remove(playerUuid);
        LAST_ESCAPE_VECTORS.remove(playerUuid);
        LAST_MOVE_TICK.remove(playerUuid);
        LAST_ESCAPE_TICK.remove(playerUuid);
        PREV_LOOK_DIRS.remove(playerUuid);
    }

    /** Clean up stale player data (players who went offline). */
    public static void retainPlayers(java.util.Set<UUID> activeUuids) {
        // retainAll on each key-set view removes the matching entries from its map.
        PROFILES.keySet().retainAll(activeUuids);
        LAST_MOVE_DIRECTIONS.keySet().retainAll(activeUuids);
        LAST_ESCAPE_VECTORS.keySet().retainAll(activeUuids);
        LAST_MOVE_TICK.keySet().retainAll(activeUuids);
        LAST_ESCAPE_TICK.keySet().retainAll(activeUuids);
        PREV_LOOK_DIRS.keySet().retainAll(activeUuids);
    }

    // ---------- NBT persistence ----------

    /** Load all profiles from NBT data. */
    public static void loadFromNbt(Map<UUID, CompoundTag> data) {
        // Only PROFILES is replaced. The other per-player maps keep their entries. saveAllToNbt
        // writes a "Profiles" list of UUID/Profile pairs, not this map shape.
        PROFILES.clear();
        for (Map.Entry<UUID, CompoundTag> entry : data.entrySet()) {
            PROFILES.put(entry.getKey(), Profile.deserialize(entry.getValue()));
        }
    }

    /** Export all current profiles to a single NBT tag. */
    public static CompoundTag saveAllToNbt() {
        CompoundTag root = new CompoundTag();
        ListTag profilesList = new ListTag();
        for (Map.Entry<UUID, Profile> entry : PROFILES.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128362_("UUID", entry.getKey());
            entryTag.m_128365_("Profile", entry.getValue().serialize());
            profilesList.add(entryTag);
        }
        root.m_128365_("Profiles", profilesList);
        return root;
    }

    // ---------- Data recording ----------

    /** Record a movement direction; when fleeing, also update the escape direction weights. */
    public static void recordMovementTick(UUID playerUuid, Vec3 moveDir, boolean isFleeing) {
        LAST_MOVE_DIRECTIONS.put(playerUuid, moveDir);
        // These timestamps are wall-clock milliseconds, not game ticks, as is lastUpdateTick.
        LAST_MOVE_TICK.put(playerUuid, System.currentTimeMillis());

        if (isFleeing) {
            // Track escape direction
            LAST_ESCAPE_VECTORS.put(playerUuid, moveDir);
            LAST_ESCAPE_TICK.put(playerUuid, System.currentTimeMillis());

            // Update directional escape weights
            Profile profile = getProfile(playerUuid);
            int bin = directionToBin(moveDir);
            // Exponential moving average toward the observed direction
            for (int i = 0; i < ESCAPE_DIRECTION_BINS; i++) {
                double current = profile.escapeDirectionWeights[i];
                double target = (i == bin) ? 1.0 : 0.0;
                // Each flee moves every weight 5% toward a one-hot target. Starting from uniform,
                // the observed bin becomes 0.125 + 0.05 * 0.875 = 0.16875 and the others become
                // 0.11875, so the sum stays 1.0.
                profile.escapeDirectionWeights[i] = current + ESCAPE_DECAY_RATE * (target - current);
            }
            // Re-normalise
            double sum = 0;
            for (double w : profile.escapeDirectionWeights) sum += w;
            // This guard keeps the division from running on a zero sum.
            if (sum > 0) {
                for (int i = 0; i < ESCAPE_DIRECTION_BINS; i++) {
                    profile.escapeDirectionWeights[i] /= sum;
                }
            }
        }
    }

    /** Record that the player placed a light at this position. */
    public static void recordLightPlacement(UUID playerUuid, BlockPos pos) {
        Profile profile = getProfile(playerUuid);
        // The key must be packed the same way here, in getLightZoneHeat and in the saved "Pos"
        // values, or lookups miss.
        long packed = BlockPos.m_121882_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        profile.lightZoneHotspots.merge(packed, 1, Integer::sum);
        profile.lastUpdateTick = System.currentTimeMillis();

        // Trim hotspots once over 200 entries to avoid unbounded growth
        if (profile.lightZoneHotspots.size() > 200) {
            // When the map first exceeds 200, for example at 201 entries, the target is to remove
            // 51. The walk follows HashMap order, not count order.
            int toRemove = profile.lightZoneHotspots.size() - 150;
            java.util.Iterator<Map.Entry<Long, Integer>> it = profile.lightZoneHotspots.entrySet().iterator();
            while (toRemove > 0 && it.hasNext()) {
                var entry = it.next();
                // Entries with count 1 or less are dropped, while higher counts only lose 1. This
                // single pass can therefore leave more than 150 entries, and trimming repeats on
                // the next placement that finds more than 200.
                if (entry.getValue() <= 1) {
                    it.remove();
                    toRemove--;
                } else {
                    entry.setValue(entry.getValue() - 1);
                }
            }
        }
    }

    /** Record whether the player is looking up. */
    public static void recordLookUp(UUID playerUuid, boolean isLookingUp) {
        Profile profile = getProfile(playerUuid);
        float target = isLookingUp ? 1.0f : 0.0f;
        float inertia = 0.99f;
        // The inertia 0.99 and EMA_ALPHA 0.01 sum to 1, so a value starting in 0..1 stays there.
        // For example, 100 straight true ticks from 0 give 1 - 0.99^100, about 0.63. Changing one
        // constant without the other breaks this range.
        profile.lookUpFrequency = profile.lookUpFrequency * inertia + target * EMA_ALPHA;
    }

    /** Get the player's look-up frequency (0..1). */
    public static float getLookUpFrequency(UUID playerUuid) {
        Profile p = PROFILES.get(playerUuid);
        return p != null ? p.lookUpFrequency : 0.0f;
    }

    /** Record whether the player is looking behind. */
    public static void recordLookBack(UUID playerUuid, boolean isLookingBack) {
        Profile profile = getProfile(playerUuid);
        float target = isLookingBack ? 1.0f : 0.0f;
        float inertia = 0.99f;
        profile.lookBackFrequency = profile.lookBackFrequency * inertia + target * EMA_ALPHA;
    }

    /** Record crouch state each tick. */
    public static void recordCrouchTick(UUID playerUuid, boolean isCrouching) {
        Profile profile = getProfile(playerUuid);
        float target = isCrouching ? 1.0f : 0.0f;
        float inertia = 0.99f;
        profile.crouchPersistence = profile.crouchPersistence * inertia + target * EMA_ALPHA;
    }

    /** Record a block placement event. */
    public static void recordBlockPlacement(UUID playerUuid) {
        Profile profile = getProfile(playerUuid);
        // Each placement adds 0.05 up to 1.0, so 20 placements from 0 reach the cap. Nothing in
        // this class lowers the score.
        profile.blockPlacementScore = Math.min(1.0, profile.blockPlacementScore + 0.05);
        profile.lastUpdateTick = System.currentTimeMillis();
    }

    // ---------- Time-of-day tracking ----------

    /**
     * Record a time-of-day sample for this player.
     * Bands as returned by timeOfDayBand.
     */
    public static void recordTimeOfDayVisit(UUID playerUuid, long dayTime) {
        Profile profile = getProfile(playerUuid);
        int band = timeOfDayBand(dayTime);
        if (band >= 0 && band < TIME_OF_DAY_BANDS) {
            profile.timeOfDayVisits[band]++;
        }
        // The total counts every sample, and getTimeBandConfidence divides by it.
        profile.totalTimeVisits++;
        // primaryTimeOfDay is not written by serialize, so after loading it reads 0 until the next
        // recorded visit.
        profile.primaryTimeOfDay = profile.dominantTimeBand();
    }

    /**
     * Map day time to a band index (0-3):
     * 3 = below 3500 or from 21000, 0 = 3500-7000, 1 = 7000-18000, 2 = 18000-21000.
     */
    public static int timeOfDayBand(long dayTime) {
        // Minecraft day cycle: 0=6AM, 6000=noon, 12000=6PM, 18000=midnight (approx)
        long t = dayTime % 24000;
        // Band 3 wraps around the end of the day, covering t below 3500 and t from 21000. A
        // negative dayTime leaves a negative remainder and also falls into band 3.
        if (t < 3500) return 3;
        if (t < 7000) return 0;
        if (t < 18000) return 1;
        if (t < 21000) return 2;
        return 3;
    }

    // ---------- Movement style tracking ----------

    /** Record the player's velocity magnitude. */
    public static void recordVelocitySample(UUID playerUuid, double speed) {
        Profile profile = getProfile(playerUuid);
        // A steady speed s converges to s. A new profile starts at 0 and climbs from there,
        // because the 0.23 default in getAverageVelocity applies only when no profile exists.
        profile.velocityAverage = profile.velocityAverage * (1.0 - EMA_ALPHA) + speed * EMA_ALPHA;
    }

    /** Record a sprint tick. */
    public static void recordSprintTick(UUID playerUuid, boolean isSprinting) {
        Profile profile = getProfile(playerUuid);
        float target = isSprinting ? 1.0f : 0.0f;
        float inertia = 0.99f;
        profile.sprintFrequency = profile.sprintFrequency * inertia + target * EMA_ALPHA;
    }

    /** Record a jump event. */
    public static void recordJump(UUID playerUuid, boolean jumped) {
        Profile profile = getProfile(playerUuid);
        float target = jumped ? 1.0f : 0.0f;
        float inertia = 0.99f;
        profile.jumpFrequency = profile.jumpFrequency * inertia + target * EMA_ALPHA;
    }

    /** Record direction change rate by comparing current look direction to last. */
    public static void recordDirectionChange(UUID playerUuid, Vec3 currentLookDir) {
        Profile profile = getProfile(playerUuid);
        Vec3 lastDir = PREV_LOOK_DIRS.get(playerUuid);
        // The current direction is stored before comparing, even when null. A first call, a null
        // current value or a null stored value all count as no change.
        PREV_LOOK_DIRS.put(playerUuid, currentLookDir);
        boolean sharpChange = false;
        if (lastDir != null && currentLookDir != null) {
            double dot = lastDir.m_82526_(currentLookDir); // cosine similarity
            sharpChange = dot < 0.7; // more than ~45° change
        }
        float target = sharpChange ? 1.0f : 0.0f;
        float inertia = 0.99f;
        profile.directionChangeRate = profile.directionChangeRate * inertia + target * EMA_ALPHA;
    }

    /** Get the player's dominant time-of-day band (0-3, or -1 if no profile). */
    public static int getDominantTimeBand(UUID playerUuid) {
        Profile profile = PROFILES.get(playerUuid);
        return profile != null ? profile.dominantTimeBand() : -1;
    }

    /** Get the fraction of the player's time-of-day visits that fall in the given band. */
    public static float getTimeBandConfidence(UUID playerUuid, int band) {
        Profile profile = PROFILES.get(playerUuid);
        if (profile == null || profile.totalTimeVisits == 0) return 0f;
        // The band is clamped to 0..3. For example, 30 visits out of 120 give 0.25.
        return (float) profile.timeOfDayVisits[Math.max(0, Math.min(TIME_OF_DAY_BANDS - 1, band))] / (float) profile.totalTimeVisits;
    }

    /** Get player's average velocity. */
    public static double getAverageVelocity(UUID playerUuid) {
        Profile profile = PROFILES.get(playerUuid);
        return profile != null ? profile.velocityAverage : 0.23;
    }

    /** Get player's sprint frequency (0..1). */
    public static float getSprintFrequency(UUID playerUuid) {
        Profile profile = PROFILES.get(playerUuid);
        return profile != null ? profile.sprintFrequency : 0f;
    }

    /** Get player's jump frequency (0..1). */
    public static float getJumpFrequency(UUID playerUuid) {
        Profile profile = PROFILES.get(playerUuid);
        return profile != null ? profile.jumpFrequency : 0f;
    }

    /** Get player's direction change rate (0..1). */
    public static float getDirectionChangeRate(UUID playerUuid) {
        Profile profile = PROFILES.get(playerUuid);
        return profile != null ? profile.directionChangeRate : 0f;
    }

    /** Check if the current world time matches the player's habitual active time. */
    public static boolean isPlayerCurrentlyActiveTime(UUID playerUuid, long dayTime) {
        Profile profile = PROFILES.get(playerUuid);
        // With fewer than 10 samples the player is treated as active at any time.
        if (profile == null || profile.totalTimeVisits < 10) return true; // not enough data
        int band = timeOfDayBand(dayTime);
        int dominant = profile.dominantTimeBand();
        return band == dominant;
    }

    // ---------- Query interface for pathfinding ----------

    /** Get the penalty for moving along the player's habitual escape direction. */
    public static double getEscapeDirectionPenalty(UUID playerUuid, Vec3 selfPos, Vec3 candidatePos) {
        Profile profile = PROFILES.get(playerUuid);
        if (profile == null) return 0.0;

        // The direction from selfPos to candidatePos goes through the same binning as recorded
        // escapes, so the penalty lines up with the learned bins.
        Vec3 toCandidate = candidatePos.m_82546_(selfPos).m_82541_();
        int bin = directionToBin(toCandidate);
        double weight = profile.escapeDirectionWeights[bin];

        // Weight relative to average (1/8)
        double baseline = 1.0 / ESCAPE_DIRECTION_BINS;
        if (weight <= baseline) return 0.0;
        // Only bins above the 1/8 baseline are penalised. For example, a weight of 0.25 gives
        // (0.25 - 0.125) * 30 = 3.75, and the maximum of 1.0 gives 26.25.
        return (weight - baseline) * 30.0;
    }

    /** Get heat value for a light zone hotspot (how many times the player has placed light here). */
    public static int getLightZoneHeat(UUID playerUuid, BlockPos pos) {
        Profile profile = PROFILES.get(playerUuid);
        if (profile == null) return 0;
        long packed = BlockPos.m_121882_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        Integer val = profile.lightZoneHotspots.get(packed);
        if (val == null) {
            // Also check 1 block below (floor)
            packed = BlockPos.m_121882_(pos.m_123341_(), pos.m_123342_() - 1, pos.m_123343_());
            val = profile.lightZoneHotspots.get(packed);
        }
        return val != null ? val : 0;
    }

    /** Get look-back frequency for the player. */
    public static float getLookBackFrequency(UUID playerUuid) {
        Profile profile = PROFILES.get(playerUuid);
        return profile != null ? profile.lookBackFrequency : 0.0f;
    }

    /** Get crouch persistence for the player. */
    public static float getCrouchPersistence(UUID playerUuid) {
        Profile profile = PROFILES.get(playerUuid);
        return profile != null ? profile.crouchPersistence : 0.0f;
    }

    /** Return the player's most likely escape direction bin index. */
    public static int getPlayersTopEscapeBin(UUID playerUuid) {
        Profile profile = PROFILES.get(playerUuid);
        if (profile == null) return -1;
        int best = 0;
        for (int i = 1; i < ESCAPE_DIRECTION_BINS; i++) {
            // Ties go to the lower bin, so uniform weights report bin 0. The -1 return for a
            // missing profile keeps that case apart from bin 0.
            if (profile.escapeDirectionWeights[i] > profile.escapeDirectionWeights[best]) best = i;
        }
        return best;
    }

    /** Return the player's most recent escape direction vector (or null). */
    public static Vec3 getEscapeDirection(UUID playerUuid) {
        return LAST_ESCAPE_VECTORS.get(playerUuid);
    }

    /** Return the player's most recent movement direction vector (or null). */
    public static Vec3 getLastMoveDirection(UUID playerUuid) {
        return LAST_MOVE_DIRECTIONS.get(playerUuid);
    }

    // ---------- Decay ----------

    /** Decay all profiles toward uniform baseline (call periodically). */
    public static void decayProfiles(long currentTick) {
        // The gate is 400 ticks, which is 20 seconds at 20 ticks per second. The first run needs
        // currentTick of at least 400, and a tick below the last run is skipped until it catches
        // up.
        if (currentTick - lastGlobalDecayTick < 400) return; // run every 20 seconds
        lastGlobalDecayTick = currentTick;
        for (Profile profile : PROFILES.values()) {
            // Decay escape direction weights
            for (int i = 0; i < ESCAPE_DIRECTION_BINS; i++) {
                double v = profile.escapeDirectionWeights[i];
                double uniform = 1.0 / ESCAPE_DIRECTION_BINS;
                // This blends 0.2% toward uniform per run, independent of elapsed time, and keeps
                // a sum of 1. For example, 0.5 becomes 0.49925.
                profile.escapeDirectionWeights[i] = v * 0.998 + uniform * 0.002;
            }
        }
    }

    // ---------- Utilities ----------

    private static int directionToBin(Vec3 dir) {
        // Null input, or input whose checked value is below 0.0001, maps to bin 0. Such a move is
        // therefore counted as a bin 0 escape, and such a candidate is scored against bin 0.
        if (dir == null || dir.m_82556_() < 0.0001) return 0;
        // The angle from atan2 lies in -PI..PI; adding PI and dividing by 2*PI maps it to 0..1, so
        // bin 0 starts at angle -PI and each bin spans 45°. For example, angle 0 gives 0.5 and bin
        // 4, and angle PI/2 gives 0.75 and bin 6.
        double angle = Math.atan2(dir.f_82481_, dir.f_82479_); // -PI .. +PI
        double normalized = (angle + Math.PI) / (2.0 * Math.PI); // 0 .. 1
        int bin = (int) (normalized * ESCAPE_DIRECTION_BINS);
        // The clamp is needed because an angle of exactly PI gives normalized 1.0 and bin 8, one
        // past the last index.
        return Math.max(0, Math.min(ESCAPE_DIRECTION_BINS - 1, bin));
    }

    /** Public bin lookup for use by pathfinding. */
    public static int getEscapeBinForDirection(Vec3 dir) {
        return directionToBin(dir);
    }
}
