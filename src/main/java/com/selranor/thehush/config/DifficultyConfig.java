/*
 * Declares three "difficulty" spec values and turns them into static caches that the rest of the
 * mod reads. register must run on the builder first and fills the ConfigValue fields. bake then
 * copies the loaded values into the caches, or, for a known preset, takes damage and speed from
 * the PRESETS table instead. applyPresetOverrides pushes the remaining preset fields into the
 * SpawnConfig and GameplayConfig caches. It reads difficultyPresetCache, so it depends on bake
 * having run first.
 */
package com.selranor.thehush.config;

import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

import org.slf4j.Logger;

/**
 * Batch difficulty presets that override attack damage, movement speed,
 * and any other per-preset tuning values.
 *
 * <p>When {@code difficultyPreset} is set to anything other than
 * {@code "custom"}, the mod ignores {@link #ATTACK_DAMAGE} and
 * {@link #MOVEMENT_SPEED} and instead selects from hardcoded preset values.
 * Setting to {@code "custom"} means "use the TOML values as-is" so server
 * admins can hand-tune every knob.</p>
 *
 */
public final class DifficultyConfig {

    private static final Logger LOGGER = LogUtils.getLogger();

    // @SpecValue: difficulty.difficultyPreset
    public static ForgeConfigSpec.ConfigValue<String> DIFFICULTY_PRESET;

    // @SpecValue: difficulty.attackDamage
    public static ForgeConfigSpec.DoubleValue ATTACK_DAMAGE;

    // @SpecValue: difficulty.movementSpeed
    public static ForgeConfigSpec.DoubleValue MOVEMENT_SPEED;

    // @BakedCache: difficulty.difficultyPreset
    public static String difficultyPresetCache = "custom";

    // @BakedCache: difficulty.attackDamage
    public static double attackDamageCache = 12.0;
    // @BakedCache: difficulty.movementSpeed
    public static double movementSpeedCache = 0.22;

    // Preset values: [attackDamage, movementSpeed, spawnChanceCalm, spawnChanceHaunted,
    //                 sanityDrainMultiplier, scareIntensity, minSpawnWorldAgeDays,
    //                 deathRespawnCooldownMinutes, maxHushPerLevel]
    private record PresetValues(double attackDamage, double movementSpeed,
                                int spawnChanceCalm, int spawnChanceHaunted,
                                double sanityDrainMultiplier, double scareIntensity,
                                int minSpawnWorldAgeDays,
                                int deathRespawnCooldownMinutes, int maxHushPerLevel) {}

    /**
     * Keys are lowercase and lookups use a lowercased copy of the setting, so "Nightmare" selects
     * the nightmare row (damage 30.0, speed 0.40, maxHush 2). "custom" has no row and is handled
     * before any lookup.
     */
    private static final Map<String, PresetValues> PRESETS = Map.of(
            //                 atk   spd  calm halnt sanity scare graceD deathCD maxHush
            "mild",        new PresetValues(6.0,  0.18,  48,   16,   0.5,  0.5,  5,     20,     1),
            "haunted",     new PresetValues(12.0, 0.22,  32,    8,   1.0,  1.0,  3,     10,     1),
            "terrifying",  new PresetValues(20.0, 0.30,  20,    5,   1.5,  2.0,  0,      5,     1),
            "nightmare",   new PresetValues(30.0, 0.40,  12,    3,   2.5,  3.0,  0,      2,     2)
    );

    private DifficultyConfig() {}

    /**
     * Must run before the spec is built, because it assigns the static ConfigValue fields that
     * bake later dereferences. The closing pop ends the difficulty section opened by push here.
     */
    public static void register(ForgeConfigSpec.Builder builder) {
        builder.comment("""
                ==================================================================================================
                 DIFFICULTY SETTINGS
                 Customizes the entity's base combat attributes and globally scales spawn/sanity/scare parameters.
                ==================================================================================================""")
                .push("difficulty");

        DIFFICULTY_PRESET = builder.comment("""
                ==================================================================================================
                 DIFFICULTY PRESET
                 Batches multiple tuning values into a named preset. When set to anything other than 'custom',
                 overrides attackDamage, movementSpeed, spawn frequency, sanity drain, scare intensity, grace
                 period, death cooldown, and max Hush per dimension.
                 Values: custom, mild, haunted, terrifying, nightmare
                 Default: custom
                ==================================================================================================""")
                .define("difficultyPreset", "custom");

        ATTACK_DAMAGE = builder.comment("""
                ==================================================================================================
                 ATTACK DAMAGE
                 Base melee damage dealt by the entity. (12.0 = 6 hearts of damage)
                 Range: 1.0 to 40.0 (Default: 12.0)
                 Note: Overridden by difficultyPreset when not set to 'custom'.
                ==================================================================================================""")
                .defineInRange("attackDamage", 12.0, 1.0, 40.0);

        MOVEMENT_SPEED = builder.comment("""
                ==================================================================================================
                 MOVEMENT SPEED
                 Base walking/movement speed attribute. (0.22 = fast walk; players sprint at ~0.13).
                 Range: 0.05 to 0.60 (Default: 0.22)
                 Note: Overridden by difficultyPreset when not set to 'custom'.
                ==================================================================================================""")
                .defineInRange("movementSpeed", 0.22, 0.05, 0.60);

        builder.pop();
    }

    /**
     * Cache all difficulty values and, when a preset is active, apply its
     * overrides to the combat caches.
     */
    public static void bake() {
        // Needs register to have run and the spec to be loaded. The raw string is cached as typed,
        // while every branch below compares a lowercase copy.
        difficultyPresetCache = DIFFICULTY_PRESET.get();

        String preset = difficultyPresetCache.toLowerCase();
        // In custom mode the TOML values are copied through the non-negativity check, and the
        // method returns before any preset lookup or info log.
        if ("custom".equals(preset)) {
            // Use raw TOML values as-is.
            attackDamageCache = ConfigValidationHelper.enforceNonNegative(
                    "attackDamage", ATTACK_DAMAGE.get());
            movementSpeedCache = ConfigValidationHelper.enforceNonNegative(
                    "movementSpeed", MOVEMENT_SPEED.get());
            return;
        }

        // An unrecognised name such as "hard" is logged and the cache is rewritten to "custom".
        // applyPresetOverrides then sees custom and leaves the other configs' caches untouched.
        if (!PRESETS.containsKey(preset)) {
            LOGGER.warn("[TheHush] Unknown difficulty preset '{}', falling back to custom values.", preset);
            difficultyPresetCache = "custom";
            attackDamageCache = ConfigValidationHelper.enforceNonNegative(
                    "attackDamage", ATTACK_DAMAGE.get());
            movementSpeedCache = ConfigValidationHelper.enforceNonNegative(
                    "movementSpeed", MOVEMENT_SPEED.get());
            return;
        }

        // Only damage and speed are applied here; the other seven preset fields take effect only
        // through applyPresetOverrides.
        PresetValues p = PRESETS.get(preset);
        attackDamageCache = p.attackDamage;
        movementSpeedCache = p.movementSpeed;

        // With "haunted" this logs damage=12.0, speed=0.22, spawn=32/8, sanity=x1.0, scare=x2.0
        // only for terrifying, grace=3d, deathCD=10m and maxHush=1.
        LOGGER.info("[TheHush] Difficulty preset '{}' active (damage={}, speed={}, spawn={}/{}, sanity=x{}, scare=x{}, grace={}d, deathCD={}m, maxHush={})",
                preset, attackDamageCache, movementSpeedCache,
                p.spawnChanceCalm, p.spawnChanceHaunted,
                p.sanityDrainMultiplier, p.scareIntensity, p.minSpawnWorldAgeDays,
                p.deathRespawnCooldownMinutes, p.maxHushPerLevel);
    }

    /**
     * Apply preset overrides to companion caches in {@link SpawnConfig} and
     * {@link GameplayConfig}. Does nothing when the preset is {@code "custom"}
     * or unknown.
     */
    static void applyPresetOverrides() {
        // Reads the baked cache rather than the spec, so it reflects the last bake. The
        // containsKey test also covers a cache that bake has not normalised.
        String preset = difficultyPresetCache.toLowerCase();
        if ("custom".equals(preset) || !PRESETS.containsKey(preset)) {
            return;
        }

        // These writes replace whatever SpawnConfig and GameplayConfig baked from their own TOML
        // values, so they hold only if those caches are not baked again afterwards.
        PresetValues p = PRESETS.get(preset);

        // Spawn config overrides
        SpawnConfig.spawnChanceCalmCache = p.spawnChanceCalm;
        SpawnConfig.spawnChanceHauntedCache = p.spawnChanceHaunted;
        SpawnConfig.minSpawnWorldAgeDaysCache = p.minSpawnWorldAgeDays;
        SpawnConfig.maxHushPerLevelCache = p.maxHushPerLevel;

        // Gameplay config overrides
        GameplayConfig.sanityDrainMultiplierCache = p.sanityDrainMultiplier;
        GameplayConfig.scareIntensityCache = p.scareIntensity;
        GameplayConfig.deathRespawnCooldownMinutesCache = p.deathRespawnCooldownMinutes;
    }
}
