/*
 * Holds the mod's Forge config specification and exposes its settings through static accessors.
 * The static initializer lets GameplayConfig, SpawnConfig, FeatureConfig and DifficultyConfig each
 * register their entries on one shared builder, then freezes the result into SPEC. bakeConfig runs
 * each of those classes' bake step, applies the difficulty preset overrides last, and logs how
 * many validation warnings ConfigValidationHelper collected. The accessors read static cache
 * fields on the four sub-config classes. Many gameplay toggles are also filtered through the
 * anti-grief switch, and two also require illusion placement to be allowed.
 */
package com.selranor.thehush.config;

import com.mojang.logging.LogUtils;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeConfigSpec;

import org.slf4j.Logger;

/**
 * Static-only holder: the private constructor blocks instances. Apart from SPEC and the logger it
 * keeps no state of its own, because every value the accessors return lives in a cache field of a
 * sub-config class.
 */
public final class HushConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Assigned once, when the class initializes, so the first reference to HushConfig runs all
     * four register calls before anything can read SPEC.
     */
    public static final ForgeConfigSpec SPEC;

    static {
        // All four sub-configs share one builder, so their entries end up in a single spec rather
        // than in separate ones.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Each register call has to run before build() below, or its entries would be absent from
        // SPEC. The order of these calls sets the order in which the entries are defined on the
        // builder.
        GameplayConfig.register(builder);
        SpawnConfig.register(builder);
        FeatureConfig.register(builder);
        DifficultyConfig.register(builder);

        SPEC = builder.build();
    }

    /**
     * Private so the class stays a namespace for static members.
     */
    private HushConfig() {
    }

    /**
     * Gate shared by the destructive toggles. It returns true only when the feature's own flag is
     * on and anti-grief mode is off. For example, flag true with anti-grief false gives true, and
     * flag true with anti-grief true gives false. A false flag gives false whatever anti-grief is
     * set to.
     */
    private static boolean destructiveFeatureEnabled(boolean featureEnabled) {
        return featureEnabled && !antiGriefMode();
    }

    /**
     * Refreshes the values that the accessors below read by running each sub-config's bake step.
     * Until this has run, the accessors return whatever the cache fields already hold, because
     * none of them reads SPEC directly.
     */
    public static void bakeConfig() {
        // Cleared first so the count logged below covers only warnings raised during this call,
        // not ones left over from an earlier bake.
        ConfigValidationHelper.resetWarnings();

        GameplayConfig.bake();
        SpawnConfig.bake();
        FeatureConfig.bake();
        DifficultyConfig.bake();
        // Runs after all four bake calls, so any value the preset writes is not replaced by a bake
        // later in this same call. Moved before DifficultyConfig.bake, a preset value could be
        // overwritten by that bake.
        DifficultyConfig.applyPresetOverrides();

        // Only the size of the warning list is logged here. With one or more warnings the message
        // points the operator to the in-game status command, and with none it logs a success line.
        int warningCount = ConfigValidationHelper.getLastValidationWarnings().size();
        if (warningCount > 0) {
            LOGGER.warn("[TheHush] Config baked with {} validation warning(s). Run '/hush config status' in-game for details.", warningCount);
        } else {
            LOGGER.info("[TheHush] Config successfully baked with 0 validation warnings.");
        }
    }

    /**
     * Returned raw, not through destructiveFeatureEnabled, because this is the very flag that
     * destructiveFeatureEnabled consults.
     */
    public static boolean antiGriefMode() {
        return GameplayConfig.antiGriefModeCache;
    }

    /**
     * Not gated by anti-grief: it reflects only its own flag.
     */
    public static boolean shareCodexProgress() {
        return FeatureConfig.enableShareCodexProgressCache;
    }

    /**
     * Blocks can be broken only when enableBlockBreaking is on and anti-grief mode is off.
     */
    public static boolean canBreakBlocks() {
        return destructiveFeatureEnabled(GameplayConfig.enableBlockBreakingCache);
    }

    /**
     * Gated like block breaking, so turning on anti-grief mode stops soot drops even when their
     * own flag is set.
     */
    public static boolean canDropSoot() {
        return destructiveFeatureEnabled(GameplayConfig.enableSootDropsCache);
    }

    /**
     * Gated by anti-grief mode, unlike doppelgangerHallucinationsEnabled and
     * shadowWallFiguresEnabled further down, which read their flags directly.
     */
    public static boolean hallucinationsEnabled() {
        return destructiveFeatureEnabled(GameplayConfig.enableHallucinationsCache);
    }

    /**
     * Ungated: persistent memory stays on under anti-grief mode whenever its own flag is set.
     */
    public static boolean persistentMemoryEnabled() {
        return GameplayConfig.enablePersistentMemoryCache;
    }

    public static boolean focalTargetingEnabled() {
        return GameplayConfig.enableMultiplayerFocalTargetingCache;
    }

    public static boolean dualBlindSpotEnabled() {
        return GameplayConfig.enableDualBlindspotCache;
    }

    /**
     * Integer range, returned as stored, and used together with dualBlindSpotEnabled.
     */
    public static int dualBlindSpotWitnessRange() {
        return GameplayConfig.dualBlindspotWitnessRangeCache;
    }

    public static boolean sharedParanoiaEnabled() {
        return FeatureConfig.enableSharedParanoiaCache;
    }

    /**
     * Radius and chance are plain doubles read from FeatureConfig. Whether contagion applies at
     * all is decided by sharedParanoiaEnabled, which is not gated by anti-grief.
     */
    public static double contagionRadius() {
        return FeatureConfig.contagionRadiusCache;
    }

    public static double contagionChance() {
        return FeatureConfig.contagionChanceCache;
    }

    /**
     * Needs two conditions, and each of them passes the anti-grief gate. The shifting-cave flag
     * must be on and illusion placement must be allowed. For example, enableShiftingCave true with
     * enableIllusionBlocks false gives false, and anti-grief mode on gives false regardless of
     * either flag.
     */
    public static boolean canSealTunnels() {
        return destructiveFeatureEnabled(FeatureConfig.enableShiftingCaveCache) && canPlaceIllusions();
    }

    public static boolean chestTrapItemStealingEnabled() {
        return destructiveFeatureEnabled(FeatureConfig.enableChestTrapItemStealingCache);
    }

    /**
     * Cooldown in ticks, returned unchanged, with no unit conversion applied here.
     */
    public static int tunnelGaslightCooldownTicks() {
        return FeatureConfig.tunnelGaslightCooldownTicksCache;
    }

    /**
     * Both of the large night events, this one and eclipseHuntEnabled, go through the anti-grief
     * gate.
     */
    public static boolean nightOfTheHushEnabled() {
        return destructiveFeatureEnabled(FeatureConfig.enableNightOfTheHushCache);
    }

    public static double surfaceSpawnChance() {
        return FeatureConfig.surfaceSpawnChanceCache;
    }

    /**
     * Duration in ticks, while surfaceSpawnChance just above is a double.
     */
    public static int maxSurfacePresenceTicks() {
        return FeatureConfig.maxSurfacePresenceTicksCache;
    }

    public static boolean eclipseHuntEnabled() {
        return destructiveFeatureEnabled(FeatureConfig.enableEclipseHuntCache);
    }

    /**
     * Ungated: reading the codex flag does not depend on anti-grief mode.
     */
    public static boolean explorersCodexBonusUnlocksEnabled() {
        return FeatureConfig.enableExplorersCodexCache;
    }

    public static boolean wardCandlesEnabled() {
        return FeatureConfig.enableWardCandlesCache;
    }

    /**
     * Radius and lifetime are ints read from FeatureConfig. wardCandlesEnabled decides whether
     * they are used at all.
     */
    public static int wardRadius() {
        return FeatureConfig.wardRadiusCache;
    }

    public static int wardLifetimeTicks() {
        return FeatureConfig.wardLifetimeTicksCache;
    }

    public static boolean voiceChatIntegrationEnabled() {
        return FeatureConfig.enableVoiceChatIntegrationCache;
    }

    /**
     * The voice values (gain, cooldown in ticks and the double sensitivity) are ungated, like the
     * integration flag itself.
     */
    public static int voiceAttentionGain() {
        return FeatureConfig.voiceAttentionGainCache;
    }

    public static int voiceBumpCooldownTicks() {
        return FeatureConfig.voiceBumpCooldownTicksCache;
    }

    public static double voiceSensitivity() {
        return FeatureConfig.voiceSensitivityCache;
    }

    /**
     * Base gate for illusion blocks. canSealTunnels, mimicChestsEnabled and canPlaceIllusionAt all
     * build on it, so disabling illusion blocks or turning on anti-grief mode turns those off as
     * well.
     */
    public static boolean canPlaceIllusions() {
        return destructiveFeatureEnabled(GameplayConfig.enableIllusionBlocksCache);
    }

    /**
     * The abduction, escape-minigame and nest-generation toggles below all use the same anti-grief
     * gate.
     */
    public static boolean canAbductPlayers() {
        return destructiveFeatureEnabled(GameplayConfig.enableAbductionsCache);
    }

    public static boolean escapeMinigameEnabled() {
        return destructiveFeatureEnabled(GameplayConfig.enableEscapeMinigameCache);
    }

    public static boolean canGenerateNests() {
        return destructiveFeatureEnabled(GameplayConfig.enableNestGenerationCache);
    }

    /**
     * Ungated, unlike its neighbours.
     */
    public static boolean ecosystemAvoidanceEnabled() {
        return GameplayConfig.enableEcosystemAvoidanceCache;
    }

    public static boolean canFollowPortals() {
        return destructiveFeatureEnabled(GameplayConfig.enablePortalFollowingCache);
    }

    /**
     * Door, inventory and furnace interaction are gated by anti-grief mode, while the mimicry
     * toggles after them are not.
     */
    public static boolean canToggleDoors() {
        return destructiveFeatureEnabled(GameplayConfig.enableDoorManipulationCache);
    }

    public static boolean canStealInventory() {
        return destructiveFeatureEnabled(GameplayConfig.enableInventoryStealingCache);
    }

    public static boolean canStealFromFurnaces() {
        return destructiveFeatureEnabled(GameplayConfig.enableFurnaceStealingCache);
    }

    public static boolean canMimicSounds() {
        return GameplayConfig.enableMimicSoundsCache;
    }

    public static boolean canVisualMimicry() {
        return GameplayConfig.enableVisualMimicryCache;
    }

    /**
     * Gated by anti-grief mode, unlike the sleep-blocking, death-message and login-reminder
     * toggles that follow.
     */
    public static boolean canChokeHold() {
        return destructiveFeatureEnabled(GameplayConfig.enableChokeholdCache);
    }

    public static boolean sleepBlockingEnabled() {
        return GameplayConfig.enableSleepBlockingCache;
    }

    public static boolean spookyDeathMessagesEnabled() {
        return GameplayConfig.enableSpookyDeathMessagesCache;
    }

    public static boolean loginReminderEnabled() {
        return GameplayConfig.enableLoginReminderCache;
    }

    /**
     * Checks a concrete position in three steps, cheapest first: the global illusion gate, then a
     * height cap applied only in one dimension, then the world-safety check for the block itself.
     */
    public static boolean canPlaceIllusionAt(Level level, BlockPos pos) {
        // Returning early here skips the level lookup and the block inspection when illusions are
        // off entirely.
        if (!canPlaceIllusions()) {
            return false;
        }
        // The height cap applies only when the level's m_46472_() equals Level.f_46428_. Other
        // dimensions skip straight to the safety check. The comparison is strict, so with a cap of
        // 128 a position whose m_123342_() is 128 passes this step and one at 129 is refused.
        if (level.m_46472_().equals(Level.f_46428_) && pos.m_123342_() > maxOverworldIllusionHeight()) {
            return false;
        }
        // The final answer comes from HushWorldSafety for this exact level and position, and only
        // after both config checks have passed.
        return HushWorldSafety.canReplaceForIllusion(level, pos);
    }

    public static double scareIntensity() {
        return GameplayConfig.scareIntensityCache;
    }

    /**
     * The spawn accessors here read SpawnConfig caches unchanged, with no scaling or clamping
     * applied in this class.
     */
    public static double spawnRateMultiplier() {
        return SpawnConfig.spawnRateMultiplierCache;
    }

    public static int maxHushPerLevel() {
        return SpawnConfig.maxHushPerLevelCache;
    }

    /**
     * Flag that pairs with minSpawnHeight and maxSpawnHeight just below.
     */
    public static boolean enforceSpawnHeight() {
        return SpawnConfig.enforceSpawnHeightCache;
    }

    public static int minSpawnHeight() {
        return SpawnConfig.minSpawnHeightCache;
    }

    public static int maxSpawnHeight() {
        return SpawnConfig.maxSpawnHeightCache;
    }

    /**
     * Read by canPlaceIllusionAt. Only positions strictly above this value are refused there.
     */
    public static int maxOverworldIllusionHeight() {
        return SpawnConfig.maxOverworldIllusionHeightCache;
    }

    /**
     * Cooldown values here are in minutes, unlike the tick-based ones further on.
     */
    public static int nestCooldownMinutes() {
        return GameplayConfig.nestCooldownMinutesCache;
    }

    public static boolean enforceAtmosphereAnchors() {
        return GameplayConfig.enforceAtmosphereAnchorsCache;
    }

    public static int deathRespawnCooldownMinutes() {
        return GameplayConfig.deathRespawnCooldownMinutesCache;
    }

    public static boolean debugCommandsEnabled() {
        return GameplayConfig.enableDebugCommandsCache;
    }

    /**
     * The follow and stalk ranges are ints, while screech and acoustic listen ranges below are
     * doubles.
     */
    public static int followRange() {
        return GameplayConfig.followRangeCache;
    }

    public static int stalkRange() {
        return GameplayConfig.stalkRangeCache;
    }

    public static int attackCooldownTicks() {
        return GameplayConfig.attackCooldownTicksCache;
    }

    public static int screechCooldownTicks() {
        return GameplayConfig.screechCooldownTicksCache;
    }

    public static double screechRange() {
        return GameplayConfig.screechRangeCache;
    }

    public static double acousticListenRange() {
        return GameplayConfig.acousticListenRangeCache;
    }

    /**
     * Health and armor are doubles, and hitsToKill is an int. canKillHush is a separate ungated
     * flag.
     */
    public static double hushMaxHealth() {
        return GameplayConfig.hushMaxHealthCache;
    }

    public static double hushArmor() {
        return GameplayConfig.hushArmorCache;
    }

    public static int hitsToKill() {
        return GameplayConfig.hitsToKillCache;
    }

    public static boolean canKillHush() {
        return GameplayConfig.enableKillableHushCache;
    }

    /**
     * The sanity tuning values are plain doubles and ints passed through unchanged. Whether they
     * matter at all depends on sanitySystemEnabled.
     */
    public static double sanityDrainMultiplier() {
        return GameplayConfig.sanityDrainMultiplierCache;
    }

    public static double sanityLightRecovery() {
        return GameplayConfig.sanityLightRecoveryCache;
    }

    public static double sanityCampfireRecovery() {
        return GameplayConfig.sanityCampfireRecoveryCache;
    }

    public static double sanityDarknessDrain() {
        return GameplayConfig.sanityDarknessDrainCache;
    }

    public static double sanityDarknessDrainTrueDarkness() {
        return GameplayConfig.sanityDarknessDrainTrueDarknessCache;
    }

    public static double sanityAttentionDrainRate() {
        return GameplayConfig.sanityAttentionDrainRateCache;
    }

    /**
     * The close, medium and far drains are matched by name with the sanityProximity...Blocks
     * distances below.
     */
    public static double sanityProximityDrainClose() {
        return GameplayConfig.sanityProximityDrainCloseCache;
    }

    public static double sanityProximityDrainMedium() {
        return GameplayConfig.sanityProximityDrainMediumCache;
    }

    public static double sanityProximityDrainFar() {
        return GameplayConfig.sanityProximityDrainFarCache;
    }

    public static int sanityProximityCloseBlocks() {
        return GameplayConfig.sanityProximityCloseBlocksCache;
    }

    public static int sanityProximityMediumBlocks() {
        return GameplayConfig.sanityProximityMediumBlocksCache;
    }

    public static int sanityProximityFarBlocks() {
        return GameplayConfig.sanityProximityFarBlocksCache;
    }

    /**
     * Thresholds and cooldown bases for hallucinations and whispers are doubles returned as
     * stored.
     */
    public static double sanityHallucinationThreshold() {
        return GameplayConfig.sanityHallucinationThresholdCache;
    }

    public static double sanityWhisperThreshold() {
        return GameplayConfig.sanityWhisperThresholdCache;
    }

    public static double sanityHallucinationCooldownBase() {
        return GameplayConfig.sanityHallucinationCooldownBaseCache;
    }

    public static double sanityWhisperCooldownBase() {
        return GameplayConfig.sanityWhisperCooldownBaseCache;
    }

    public static double sanityDarknessDrainMultiplier() {
        return GameplayConfig.sanityDarknessDrainMultiplierCache;
    }

    /**
     * Chance value only. Whether corruption runs is decided by corruptionEnabled, which is gated
     * by anti-grief mode.
     */
    public static double corruptionChance() {
        return GameplayConfig.corruptionChanceCache;
    }

    public static double proximityDangerRange() {
        return GameplayConfig.proximityDangerRangeCache;
    }

    /**
     * Interval as an int, used together with proximityDangerRange and proximityHeartbeatEnabled.
     */
    public static int proximityHeartbeatInterval() {
        return GameplayConfig.proximityHeartbeatIntervalCache;
    }

    public static int fakePlayerRoutineThreshold() {
        return GameplayConfig.fakePlayerRoutineThresholdCache;
    }

    public static double fakePlayerChance() {
        return GameplayConfig.fakePlayerChanceCache;
    }

    /**
     * The required time is in ticks and the range is a double. longDarkTrackingEnabled is the
     * on/off switch.
     */
    public static int longDarkRequiredTicks() {
        return GameplayConfig.longDarkRequiredTicksCache;
    }

    public static double longDarkHushRange() {
        return GameplayConfig.longDarkHushRangeCache;
    }

    public static int homeReturnRoutineThreshold() {
        return GameplayConfig.homeReturnRoutineThresholdCache;
    }

    public static double homeReturnRange() {
        return GameplayConfig.homeReturnRangeCache;
    }

    /**
     * Distance as a double, while the two spawn-chance values that follow are ints.
     */
    public static double minSpawnPlayerDistance() {
        return SpawnConfig.minSpawnPlayerDistanceCache;
    }

    public static int spawnChanceCalm() {
        return SpawnConfig.spawnChanceCalmCache;
    }

    public static int spawnChanceHaunted() {
        return SpawnConfig.spawnChanceHauntedCache;
    }

    /**
     * Despawn delay in ticks, next to a world-age minimum that is counted in days.
     */
    public static int daylightDespawnTicks() {
        return SpawnConfig.daylightDespawnTicksCache;
    }

    public static int minSpawnWorldAgeDays() {
        return SpawnConfig.minSpawnWorldAgeDaysCache;
    }

    /**
     * Each list accessor returns the List reference held in the SpawnConfig cache field. No copy
     * is made in this class.
     */
    public static List<String> allowedDimensions() {
        return SpawnConfig.allowedDimensionsCache;
    }

    public static List<String> blacklistedDimensions() {
        return SpawnConfig.blacklistedDimensionsCache;
    }

    public static List<String> allowedBiomes() {
        return SpawnConfig.allowedBiomesCache;
    }

    public static List<String> blacklistedBiomes() {
        return SpawnConfig.blacklistedBiomesCache;
    }

    /**
     * Ungated, although nightVisionRemovalMinRoutine further down also ties this feature to the
     * routine value.
     */
    public static boolean nightVisionRemovalEnabled() {
        return FeatureConfig.enableNightVisionRemovalCache;
    }

    public static boolean petReactionsEnabled() {
        return FeatureConfig.enablePetReactionsCache;
    }

    public static boolean acousticMirroringEnabled() {
        return FeatureConfig.enableAcousticMirroringCache;
    }

    public static boolean tooltipGlitchesEnabled() {
        return FeatureConfig.enableTooltipGlitchesCache;
    }

    public static boolean textureGlitchesEnabled() {
        return FeatureConfig.enableTextureGlitchesCache;
    }

    public static boolean lightDimmingEnabled() {
        return FeatureConfig.enableLightDimmingCache;
    }

    /**
     * Gaslighting, remote sabotage, nest item stealing and portal breach all use the anti-grief
     * gate.
     */
    public static boolean gaslightingEnabled() {
        return destructiveFeatureEnabled(FeatureConfig.enableGaslightingCache);
    }

    public static boolean remoteBaseSabotageEnabled() {
        return destructiveFeatureEnabled(FeatureConfig.enableRemoteSabotageCache);
    }

    public static boolean nestItemStealingEnabled() {
        return destructiveFeatureEnabled(FeatureConfig.enableNestItemStealingCache);
    }

    public static boolean portalBreachEnabled() {
        return destructiveFeatureEnabled(FeatureConfig.enablePortalBreachCache);
    }

    /**
     * Ungated master switch for the sanity system.
     */
    public static boolean sanitySystemEnabled() {
        return FeatureConfig.enableSanitySystemCache;
    }

    /**
     * Gated, unlike the ungated corruptionChance value it pairs with.
     */
    public static boolean corruptionEnabled() {
        return destructiveFeatureEnabled(FeatureConfig.enableCorruptionCache);
    }

    public static boolean proximityHeartbeatEnabled() {
        return FeatureConfig.enableProximityHeartbeatCache;
    }

    public static boolean fakePlayerEntriesEnabled() {
        return FeatureConfig.enableFakePlayerEntriesCache;
    }

    public static boolean fakeChatEnabled() {
        return FeatureConfig.enableFakeChatCache;
    }

    public static boolean longDarkTrackingEnabled() {
        return FeatureConfig.enableLongDarkTrackingCache;
    }

    public static boolean homeReturnChestPopEnabled() {
        return FeatureConfig.enableHomeReturnChestPopCache;
    }

    /**
     * Ritual duration is in ticks, and the seal focus time below is in ticks too.
     */
    public static int ritualDurationTicks() {
        return GameplayConfig.ritualDurationTicksCache;
    }

    /**
     * Inverts the stored flag, because the cache holds a "prevent" setting. For example,
     * preventRitualDeactivation true gives false here, meaning deactivation is not allowed.
     */
    public static boolean ritualDeactivationEnabled() {
        return !GameplayConfig.preventRitualDeactivationCache;
    }

    public static boolean ritualReawakenOnFailureEnabled() {
        return GameplayConfig.ritualReawakenOnFailureCache;
    }

    public static boolean ritualForceNightEnabled() {
        return GameplayConfig.ritualForceNightCache;
    }

    /**
     * The seal radius and safe-zone radius are doubles returned as stored.
     */
    public static double ritualSealRadius() {
        return GameplayConfig.ritualSealRadiusCache;
    }

    public static int ritualSealFocusTimeTicks() {
        return GameplayConfig.ritualSealFocusTimeTicksCache;
    }

    public static double ritualSafeZoneRadius() {
        return GameplayConfig.ritualSafeZoneRadiusCache;
    }

    /**
     * Each punishment group below has an enabled flag, an int attention gain and a double sanity
     * drain. None of these groups passes through the anti-grief gate.
     */
    public static boolean hitboxPunishmentEnabled() {
        return GameplayConfig.enableHitboxPunishmentCache;
    }
    public static int hitboxPunishmentAttentionGain() {
        return GameplayConfig.hitboxPunishmentAttentionGainCache;
    }
    public static double hitboxPunishmentSanityDrain() {
        return GameplayConfig.hitboxPunishmentSanityDrainCache;
    }

    public static boolean thirdPersonPunishmentEnabled() {
        return GameplayConfig.enableThirdPersonPunishmentCache;
    }
    public static int thirdPersonPunishmentAttentionGain() {
        return GameplayConfig.thirdPersonPunishmentAttentionGainCache;
    }
    public static double thirdPersonPunishmentSanityDrain() {
        return GameplayConfig.thirdPersonPunishmentSanityDrainCache;
    }

    public static boolean gammaPunishmentEnabled() {
        return GameplayConfig.enableGammaPunishmentCache;
    }
    /**
     * Only the gamma group has a threshold value, returned as a double.
     */
    public static double gammaPunishmentThreshold() {
        return GameplayConfig.gammaPunishmentThresholdCache;
    }
    public static int gammaPunishmentAttentionGain() {
        return GameplayConfig.gammaPunishmentAttentionGainCache;
    }
    public static double gammaPunishmentSanityDrain() {
        return GameplayConfig.gammaPunishmentSanityDrainCache;
    }

    public static boolean nightVisionPunishmentEnabled() {
        return GameplayConfig.enableNightVisionPunishmentCache;
    }
    public static int nightVisionPunishmentAttentionGain() {
        return GameplayConfig.nightVisionPunishmentAttentionGainCache;
    }
    public static double nightVisionPunishmentSanityDrain() {
        return GameplayConfig.nightVisionPunishmentSanityDrainCache;
    }
    /**
     * Only the night-vision group has its own cooldown accessor.
     */
    public static int nightVisionPunishmentCooldown() {
        return GameplayConfig.nightVisionPunishmentCooldownCache;
    }

    public static boolean subtitlesPunishmentEnabled() {
        return GameplayConfig.enableSubtitlesPunishmentCache;
    }
    public static int subtitlesPunishmentAttentionGain() {
        return GameplayConfig.subtitlesPunishmentAttentionGainCache;
    }
    public static double subtitlesPunishmentSanityDrain() {
        return GameplayConfig.subtitlesPunishmentSanityDrainCache;
    }

    public static boolean debugScreenPunishmentEnabled() {
        return GameplayConfig.enableDebugScreenPunishmentCache;
    }
    public static int debugScreenPunishmentAttentionGain() {
        return GameplayConfig.debugScreenPunishmentAttentionGainCache;
    }
    public static double debugScreenPunishmentSanityDrain() {
        return GameplayConfig.debugScreenPunishmentSanityDrainCache;
    }

    public static boolean minimapPunishmentEnabled() {
        return GameplayConfig.enableMinimapPunishmentCache;
    }
    public static int minimapPunishmentAttentionGain() {
        return GameplayConfig.minimapPunishmentAttentionGainCache;
    }
    public static double minimapPunishmentSanityDrain() {
        return GameplayConfig.minimapPunishmentSanityDrainCache;
    }

    public static boolean entityOverlayPunishmentEnabled() {
        return GameplayConfig.enableEntityOverlayPunishmentCache;
    }
    public static int entityOverlayPunishmentAttentionGain() {
        return GameplayConfig.entityOverlayPunishmentAttentionGainCache;
    }
    public static double entityOverlayPunishmentSanityDrain() {
        return GameplayConfig.entityOverlayPunishmentSanityDrainCache;
    }

    /**
     * The fake-error, climax, sabotage and footprint toggles read their flags directly.
     */
    public static boolean fakeErrorMessagesEnabled() {
        return FeatureConfig.enableFakeErrorMessagesCache;
    }

    public static boolean climaxRuleBreakingEnabled() {
        return FeatureConfig.enableClimaxRuleBreakingCache;
    }

    public static boolean environmentalSabotageEnabled() {
        return FeatureConfig.enableEnvironmentalSabotageCache;
    }

    public static boolean shadowFootprintsEnabled() {
        return FeatureConfig.enableShadowFootprintsCache;
    }

    /**
     * Gated by anti-grief mode, while armorStandTamperingEnabled just below is not.
     */
    public static boolean leverTamperingEnabled() {
        return destructiveFeatureEnabled(FeatureConfig.enableLeverTamperingCache);
    }

    public static boolean armorStandTamperingEnabled() {
        return FeatureConfig.enableArmorStandTamperingCache;
    }

    public static boolean rhythmEchoEnabled() {
        return FeatureConfig.enableRhythmEchoCache;
    }

    public static boolean cornerPeekingEnabled() {
        return FeatureConfig.enableCornerPeekingCache;
    }

    public static boolean extremeRareEventsEnabled() {
        return FeatureConfig.enableExtremeRareEventsCache;
    }

    /**
     * Probability used with extremeRareEventsEnabled, returned unchanged.
     */
    public static double extremeRareEventProbability() {
        return FeatureConfig.extremeRareEventProbabilityCache;
    }

    /**
     * Int routine threshold paired with nightVisionRemovalEnabled.
     */
    public static int nightVisionRemovalMinRoutine() {
        return FeatureConfig.nightVisionRemovalMinRoutineCache;
    }

    public static boolean routineSystemEnabled() {
        return GameplayConfig.enableRoutineSystemCache;
    }

    /**
     * Multiplier paired with routineSystemEnabled, both read from GameplayConfig.
     */
    public static double routineGainMultiplier() {
        return GameplayConfig.routineGainMultiplierCache;
    }

    /**
     * Gated by anti-grief mode.
     */
    public static boolean shadowTripwiresEnabled() {
        return destructiveFeatureEnabled(FeatureConfig.enableShadowTripwiresCache);
    }

    /**
     * Same two-condition pattern as canSealTunnels: the mimic-chest flag and illusion placement
     * must both pass the anti-grief gate.
     */
    public static boolean mimicChestsEnabled() {
        return destructiveFeatureEnabled(FeatureConfig.enableMimicChestsCache) && canPlaceIllusions();
    }

    public static boolean soulFlameWarningsEnabled() {
        return FeatureConfig.enableSoulFlameWarningsCache;
    }

    public static boolean environmentalReactionsEnabled() {
        return FeatureConfig.enableEnvironmentalReactionsCache;
    }

    /**
     * The beacon, sign and crafting toggles read their flags directly, with no anti-grief check.
     */
    public static boolean beaconCorruptionEnabled() {
        return FeatureConfig.enableBeaconCorruptionCache;
    }

    public static boolean signScribbleEnabled() {
        return FeatureConfig.enableSignScribbleCache;
    }

    public static boolean craftingTamperingEnabled() {
        return FeatureConfig.enableCraftingTamperingCache;
    }

    public static boolean acousticOcclusionEnabled() {
        return FeatureConfig.enableAcousticOcclusionCache;
    }

    /**
     * The AI-behaviour toggles from here down read their FeatureConfig flags directly.
     */
    public static boolean adaptiveCounterTacticsEnabled() {
        return FeatureConfig.enableAdaptiveCounterTacticsCache;
    }

    public static boolean claimProtectionEnabled() {
        return FeatureConfig.enableClaimProtectionCache;
    }

    public static boolean predictiveAmbushEnabled() {
        return FeatureConfig.enablePredictiveAmbushCache;
    }

    public static boolean vulnerabilityExploitationEnabled() {
        return FeatureConfig.enableVulnerabilityExploitationCache;
    }

    public static boolean feintingEnabled() {
        return FeatureConfig.enableFeintingCache;
    }

    public static boolean victimRemnantsEnabled() {
        return FeatureConfig.enableVictimRemnantsCache;
    }

    public static boolean intensityDirectorEnabled() {
        return FeatureConfig.enableIntensityDirectorCache;
    }

    public static boolean groupSafetyEnabled() {
        return FeatureConfig.enableGroupSafetyCache;
    }

    /**
     * Upper limit paired with groupSafetyEnabled, and hysteriaAmplifierMax plays the same role for
     * massHysteriaEnabled.
     */
    public static double groupSafetyMultiplierMax() {
        return FeatureConfig.groupSafetyMultiplierMaxCache;
    }

    public static boolean massHysteriaEnabled() {
        return FeatureConfig.enableMassHysteriaCache;
    }

    public static double hysteriaAmplifierMax() {
        return FeatureConfig.hysteriaAmplifierMaxCache;
    }

    public static boolean panicAttacksEnabled() {
        return FeatureConfig.enablePanicAttacksCache;
    }

    public static boolean metaScreenEffectsEnabled() {
        return FeatureConfig.enableMetaScreenEffectsCache;
    }

    public static boolean behavioralProfilingEnabled() {
        return FeatureConfig.enableBehavioralProfilingCache;
    }

    public static boolean doppelgangerHallucinationsEnabled() {
        return FeatureConfig.enableDoppelgangerHallucinationsCache;
    }

    public static boolean shadowWallFiguresEnabled() {
        return FeatureConfig.enableShadowWallFiguresCache;
    }

    public static boolean deathSiteHauntingEnabled() {
        return FeatureConfig.enableDeathSiteHauntingCache;
    }

    public static boolean mobMadnessEnabled() {
        return FeatureConfig.enableMobMadnessCache;
    }

    /**
     * The two mob-madness multipliers are doubles applied alongside mobMadnessEnabled.
     */
    public static double mobMadnessProbabilityMultiplier() {
        return FeatureConfig.mobMadnessProbabilityMultiplierCache;
    }

    public static double mobMadnessDurationMultiplier() {
        return FeatureConfig.mobMadnessDurationMultiplierCache;
    }

    /**
     * The preset name is returned as the raw String from DifficultyConfig, and no parsing happens
     * here.
     */
    public static String difficultyPreset() {
        return DifficultyConfig.difficultyPresetCache;
    }

    /**
     * Read from DifficultyConfig. bakeConfig runs applyPresetOverrides after
     * DifficultyConfig.bake, so this returns whatever that call left in the cache.
     */
    public static double attackDamage() {
        return DifficultyConfig.attackDamageCache;
    }

    public static double movementSpeed() {
        return DifficultyConfig.movementSpeedCache;
    }
}
