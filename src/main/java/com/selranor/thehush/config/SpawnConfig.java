/*
 * Declares the spawning section of a Forge config spec and copies its values into plain static
 * fields for quick reads. register builds each entry under the spawning path and must run before
 * bake, because bake calls get on every spec field and those fields stay null until register
 * assigns them. bake reads each value, sends most of them through ConfigValidationHelper, stores
 * the results in the matching Cache fields, and logs warnings when the haunted chance exceeds the
 * calm chance or an ID appears in both an allow list and a blacklist. Until bake runs, each Cache
 * field holds a literal equal to its spec default.
 */
package com.selranor.thehush.config;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

import org.slf4j.Logger;

/**
 * Spawner knobs — rate, population cap, height/distance gates, routine-weighted
 * spawn chance, daylight despawn, plus the Overworld-only Illusion-lure height,
 * all under the {@code spawning} section.
 */
public final class SpawnConfig {
    /**
     * Shared logger for the warnings that bake and warnOnOverlap emit.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    // ---- Spec values ----
    public static ForgeConfigSpec.DoubleValue SPAWN_RATE_MULTIPLIER;
    /**
     * These handles are null until register assigns them, so calling get on any of them before
     * register has run throws a NullPointerException.
     */
    public static ForgeConfigSpec.IntValue MAX_HUSH_PER_LEVEL;
    public static ForgeConfigSpec.BooleanValue ENFORCE_SPAWN_HEIGHT;
    public static ForgeConfigSpec.IntValue MIN_SPAWN_HEIGHT;
    public static ForgeConfigSpec.IntValue MAX_SPAWN_HEIGHT;
    public static ForgeConfigSpec.IntValue MAX_OVERWORLD_ILLUSION_HEIGHT;
    public static ForgeConfigSpec.DoubleValue MIN_SPAWN_PLAYER_DISTANCE;
    public static ForgeConfigSpec.IntValue SPAWN_CHANCE_CALM;
    public static ForgeConfigSpec.IntValue SPAWN_CHANCE_HAUNTED;
    public static ForgeConfigSpec.IntValue DAYLIGHT_DESPAWN_TICKS;
    public static ForgeConfigSpec.IntValue MIN_SPAWN_WORLD_AGE_DAYS;
    /**
     * The wildcard element type comes from defineList, which returns ConfigValue<List<? extends
     * T>>; bake copies each of these lists into an ArrayList before it validates them.
     */
    public static ForgeConfigSpec.ConfigValue<List<? extends String>> ALLOWED_DIMENSIONS;
    public static ForgeConfigSpec.ConfigValue<List<? extends String>> BLACKLISTED_DIMENSIONS;
    public static ForgeConfigSpec.ConfigValue<List<? extends String>> ALLOWED_BIOMES;
    public static ForgeConfigSpec.ConfigValue<List<? extends String>> BLACKLISTED_BIOMES;

    // ---- Cached, baked values ----
    public static double spawnRateMultiplierCache = 1.0D;
    /**
     * Public and non-final so bake can overwrite them on each call; other code reads these fields
     * rather than the spec handles.
     */
    public static int maxHushPerLevelCache = 1;
    public static boolean enforceSpawnHeightCache = false;
    /**
     * The fallback pair -64 and 28 that bake passes to validateHeightBounds matches these two
     * initial values.
     */
    public static int minSpawnHeightCache = -64;
    public static int maxSpawnHeightCache = 28;
    public static int maxOverworldIllusionHeightCache = 32;
    public static double minSpawnPlayerDistanceCache = 18.0D;
    public static int spawnChanceCalmCache = 32;
    public static int spawnChanceHauntedCache = 8;
    public static int daylightDespawnTicksCache = 60;
    public static int minSpawnWorldAgeDaysCache = 3;
    /**
     * Immutable empty lists from List.of until bake replaces them with whatever
     * validateResourceLocationList returns.
     */
    public static List<String> allowedDimensionsCache = List.of();
    public static List<String> blacklistedDimensionsCache = List.of();
    public static List<String> allowedBiomesCache = List.of();
    public static List<String> blacklistedBiomesCache = List.of();

    /**
     * Private constructor keeps this a static-only holder that is never instantiated.
     */
    private SpawnConfig() {
    }

    /**
     * Defines every spawning entry on the caller's builder. The push at the start and the pop at
     * the end must stay paired, or sections defined later on the same builder would be nested
     * inside spawning.
     */
    public static void register(ForgeConfigSpec.Builder builder) {
        builder.comment("""
                ==================================================================================================
                 SPAWNING TUNING
                 Fine-tune natural spawn mechanics — player distance, base spawn chances, daylight despawn.
                ==================================================================================================""").push("spawning");

        // defineInRange records the key spawnRateMultiplier, the default 1.0 and the bounds 0.0 to
        // 4.0; the key is the name written in the config file.
        SPAWN_RATE_MULTIPLIER = builder.comment("""
                ==================================================================================================
                 SPAWN RATE MULTIPLIER
                 Multiplier applied to natural spawn ticks. Set to 0.0 to disable natural spawning entirely.
                 Range: 0.0 to 4.0 (Default: 1.0)
                ==================================================================================================""")
                .defineInRange("spawnRateMultiplier", 1.0D, 0.0D, 4.0D);

        MAX_HUSH_PER_LEVEL = builder.comment("""
                ==================================================================================================
                 MAX HUSH PER LEVEL
                 Limits the maximum number of active Hush entities that can exist in a single loaded dimension at once.
                 Range: 0 to 16 (Default: 1)
                ==================================================================================================""")
                .defineInRange("maxHushPerLevel", 1, 0, 16);

        // worldRestart marks this entry as needing a world restart. The two height entries, the
        // illusion-height entry and all four list entries carry the same flag.
        ENFORCE_SPAWN_HEIGHT = builder.comment("""
                ==================================================================================================
                 ENFORCE SPAWN HEIGHT
                 If true, natural spawns are restricted strictly between minSpawnHeight and maxSpawnHeight.
                 If false, spawns are allowed at any depth as long as light conditions are dark.
                 Default: false
                ==================================================================================================""")
                .worldRestart()
                .define("enforceSpawnHeight", false);

        // The range allows values from -64 to 320 and is checked on its own, so a min above
        // maxSpawnHeight passes the spec and is left to validateHeightBounds in bake.
        MIN_SPAWN_HEIGHT = builder.comment("""
                ==================================================================================================
                 MIN SPAWN HEIGHT
                 Minimum Y-level height restriction for natural spawns. Active only when enforceSpawnHeight is true.
                 Range: -64 to 320 (Default: -64)
                ==================================================================================================""")
                .worldRestart()
                .defineInRange("minSpawnHeight", -64, -64, 320);

        MAX_SPAWN_HEIGHT = builder.comment("""
                ==================================================================================================
                 MAX SPAWN HEIGHT
                 Maximum Y-level height restriction for natural spawns. Active only when enforceSpawnHeight is true.
                 Range: -64 to 320 (Default: 28)
                ==================================================================================================""")
                .worldRestart()
                .defineInRange("maxSpawnHeight", 28, -64, 320);

        // bake stores this value without passing it through ConfigValidationHelper, so only this
        // spec range of -64 to 320 bounds it.
        MAX_OVERWORLD_ILLUSION_HEIGHT = builder.comment("""
                ==================================================================================================
                 MAX OVERWORLD ILLUSION HEIGHT
                 Maximum Y-level height in the Overworld where illusion lure blocks can generate. Other dimensions ignore.
                 Range: -64 to 320 (Default: 32)
                ==================================================================================================""")
                .worldRestart()
                .defineInRange("maxOverworldIllusionHeight", 32, -64, 320);

        // bake also passes this value through enforceNonNegative before caching it as a double.
        MIN_SPAWN_PLAYER_DISTANCE = builder.comment("""
                ==================================================================================================
                 MIN SPAWN PLAYER DISTANCE
                 Minimum distance from any player (in blocks) required for a natural spawn attempt.
                 Range: 5.0 to 64.0 (Default: 18.0)
                ==================================================================================================""")
                .defineInRange("minSpawnPlayerDistance", 18.0D, 12.0D, 64.0D);

        SPAWN_CHANCE_CALM = builder.comment("""
                ==================================================================================================
                 SPAWN CHANCE CALM
                 Base 1-in-N spawn chance when the nearest player has a low routine score (0).
                 At 32 = 1-in-32 chance per spawn attempt. Lower = more frequent spawning.
                 Range: 1 to 200 (Default: 32)
                ==================================================================================================""")
                .defineInRange("spawnChanceCalm", 32, 1, 200);

        // Nothing in the spec ties this value to spawnChanceCalm. If it is larger, for example 40
        // against a calm value of 32, bake only logs a warning and caches both values as given.
        SPAWN_CHANCE_HAUNTED = builder.comment("""
                ==================================================================================================
                 SPAWN CHANCE HAUNTED
                 Base 1-in-N spawn chance when the nearest player has a high routine score (100).
                 At 8 = 1-in-8 chance per spawn attempt. Lower = more frequent spawning.
                 The actual chance interpolates between calm and haunted based on routine score.
                 Range: 1 to 100 (Default: 8)
                ==================================================================================================""")
                .defineInRange("spawnChanceHaunted", 8, 1, 100);

        DAYLIGHT_DESPAWN_TICKS = builder.comment("""
                ==================================================================================================
                 DAYLIGHT DESPAWN TICKS
                 Ticks in direct sunlight before the Hush retreats/despawns.
                 Range: 10 to 600 (Default: 60)
                ==================================================================================================""")
                .defineInRange("daylightDespawnTicks", 60, 10, 600);

        // A value of 0 is inside the range, and bake passes it unchanged to enforceNonNegative.
        MIN_SPAWN_WORLD_AGE_DAYS = builder.comment("""
                ==================================================================================================
                 MIN SPAWN WORLD AGE DAYS
                 Minimum world age in Minecraft days before The Hush is allowed to spawn naturally.
                 Set to 0 to allow spawning from day 0.
                 Range: 0 to 100 (Default: 3)
                ==================================================================================================""")
                .defineInRange("minSpawnWorldAgeDays", 3, 0, 100);

        // The validator lambda accepts any String element, so any further checking of the IDs is
        // left to validateResourceLocationList in bake.
        ALLOWED_DIMENSIONS = builder.comment("""
                ==================================================================================================
                 ALLOWED DIMENSIONS
                 List of dimension IDs where The Hush is allowed to spawn (e.g. ["minecraft:overworld"]).
                 If not empty, spawning is restricted ONLY to these dimensions.
                ==================================================================================================""")
                .worldRestart()
                .defineList("allowedDimensions", List.of(), (Object entry) -> entry instanceof String);

        BLACKLISTED_DIMENSIONS = builder.comment("""
                ==================================================================================================
                 BLACKLISTED DIMENSIONS
                 List of dimension IDs where The Hush is NOT allowed to spawn (e.g. ["minecraft:the_end"]).
                ==================================================================================================""")
                .worldRestart()
                .defineList("blacklistedDimensions", List.of(), (Object entry) -> entry instanceof String);

        ALLOWED_BIOMES = builder.comment("""
                ==================================================================================================
                 ALLOWED BIOMES
                 List of biome IDs where The Hush is allowed to spawn (e.g. ["minecraft:dripstone_caves"]).
                 If not empty, spawning is restricted ONLY to these biomes.
                ==================================================================================================""")
                .worldRestart()
                .defineList("allowedBiomes", List.of(), (Object entry) -> entry instanceof String);

        BLACKLISTED_BIOMES = builder.comment("""
                ==================================================================================================
                 BLACKLISTED BIOMES
                 List of biome IDs where The Hush is NOT allowed to spawn (e.g. ["minecraft:deep_dark"]).
                ==================================================================================================""")
                .worldRestart()
                .defineList("blacklistedBiomes", List.of(), (Object entry) -> entry instanceof String);

        // Closes the spawning section opened by push at the top of register.
        builder.pop();
    }

    /**
     * Must run after the spec is built and loaded, because each get reads the loaded value. Each
     * call overwrites every Cache field from the current config values.
     */
    public static void bake() {
        // The spec range already excludes negative values; this call adds a second gate on the
        // value written to the cache.
        spawnRateMultiplierCache = ConfigValidationHelper.enforceNonNegative(
                "spawnRateMultiplier", SPAWN_RATE_MULTIPLIER.get());
        maxHushPerLevelCache = ConfigValidationHelper.enforceNonNegative(
                "maxHushPerLevel", MAX_HUSH_PER_LEVEL.get());
        enforceSpawnHeightCache = ENFORCE_SPAWN_HEIGHT.get();
        // Min and max are read separately and validated as a pair, because each has its own -64 to
        // 320 range and nothing in the spec stops min from exceeding max.
        int rawMin = MIN_SPAWN_HEIGHT.get();
        int rawMax = MAX_SPAWN_HEIGHT.get();
        // The last two arguments equal the spec defaults. Index 0 of the returned array becomes
        // the min cache and index 1 the max cache.
        int[] validatedHeights = ConfigValidationHelper.validateHeightBounds(
                "Natural Spawn Height Limits", rawMin, rawMax, -64, 28);
        minSpawnHeightCache = validatedHeights[0];
        maxSpawnHeightCache = validatedHeights[1];
        // These locals exist only for the ordering check below; the caches are filled further down
        // from fresh get calls.
        int calm = SPAWN_CHANCE_CALM.get();
        int haunted = SPAWN_CHANCE_HAUNTED.get();
        // Equal values do not warn. With calm 32 and haunted 40, 40 > 32, so a warning is logged,
        // but both values are still cached unchanged.
        if (haunted > calm) {
            LOGGER.warn("[TheHush] spawnChanceHaunted ({}) is greater than spawnChanceCalm ({}); "
                    + "higher routine scores will reduce spawn chance, the opposite of what is intended.", haunted, calm);
        }
        // Copied straight from the spec value with no helper call.
        maxOverworldIllusionHeightCache = MAX_OVERWORLD_ILLUSION_HEIGHT.get();
        minSpawnPlayerDistanceCache = ConfigValidationHelper.enforceNonNegative(
                "minSpawnPlayerDistance", MIN_SPAWN_PLAYER_DISTANCE.get());
        // Cached as read, with no clamping or reordering even when the warning above fired.
        spawnChanceCalmCache = SPAWN_CHANCE_CALM.get();
        spawnChanceHauntedCache = SPAWN_CHANCE_HAUNTED.get();
        daylightDespawnTicksCache = ConfigValidationHelper.enforceNonNegative(
                "daylightDespawnTicks", DAYLIGHT_DESPAWN_TICKS.get());
        minSpawnWorldAgeDaysCache = ConfigValidationHelper.enforceNonNegative(
                "minSpawnWorldAgeDays", MIN_SPAWN_WORLD_AGE_DAYS.get());

        // Each list is copied into a new ArrayList first, so the helper receives a list separate
        // from the one the config value returned.
        allowedDimensionsCache = ConfigValidationHelper.validateResourceLocationList(
                "allowedDimensions", new ArrayList<>(ALLOWED_DIMENSIONS.get()));
        blacklistedDimensionsCache = ConfigValidationHelper.validateResourceLocationList(
                "blacklistedDimensions", new ArrayList<>(BLACKLISTED_DIMENSIONS.get()));
        allowedBiomesCache = ConfigValidationHelper.validateResourceLocationList(
                "allowedBiomes", new ArrayList<>(ALLOWED_BIOMES.get()));
        blacklistedBiomesCache = ConfigValidationHelper.validateResourceLocationList(
                "blacklistedBiomes", new ArrayList<>(BLACKLISTED_BIOMES.get()));

        // The overlap checks run after all four lists are cached, so they compare the validated
        // entries, not the raw config lists.
        warnOnOverlap("dimension", allowedDimensionsCache, blacklistedDimensionsCache);
        warnOnOverlap("biome", allowedBiomesCache, blacklistedBiomesCache);
    }

    /**
     * Warn when the same entry sits in both the allow list and the blacklist;
     * the blacklist wins, so such an entry stays excluded.
     */
    private static void warnOnOverlap(String kind, List<String> allowed, List<String> blacklisted) {
        // Nothing can overlap when either list is empty, so the scan is skipped.
        if (allowed.isEmpty() || blacklisted.isEmpty()) {
            return;
        }
        // Each allowed entry is looked up with contains, a linear scan of the blacklist, so the
        // cost grows with the product of the two sizes. A duplicated allowed entry logs its
        // warning once per occurrence. Example: allowed minecraft:overworld and minecraft:the_end
        // with blacklist minecraft:the_end logs exactly one warning, for minecraft:the_end.
        for (String entry : allowed) {
            // Matching is exact string equality, so two IDs that differ only in case or spacing
            // are not reported.
            if (blacklisted.contains(entry)) {
                LOGGER.warn("[TheHush] spawning: {} \"{}\" appears in both the allow list and the "
                        + "blacklist; the blacklist wins, so it will still be excluded.", kind, entry);
            }
        }
    }
}
