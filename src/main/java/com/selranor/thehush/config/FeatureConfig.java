/*
 * Declares the server-side feature switches and tuning numbers for the haunt systems as Forge
 * config entries, and mirrors each one into a plain static field. register has to run first. It
 * opens a "features" section on the given builder, defines each entry with a default and, for
 * numbers, an allowed range, stores each returned handle in a static field, and closes the
 * section. bake then calls get on every handle and copies the result into the matching cache
 * field, so gameplay code can read an ordinary field instead of querying the spec. Until bake
 * runs, the cache fields keep their initial values, which equal the spec defaults.
 */
package com.selranor.thehush.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server-side feature toggles: one boolean/range per subsystem, plus cached
 * copies of every value that bake() refreshes from the spec.
 */
public final class FeatureConfig {
    /**
     * Handle that define returns inside register and that bake reads. None of the spec handles in
     * this class has an initializer, so each one stays null until register assigns it. Calling get
     * on one before that point throws a NullPointerException.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_NIGHT_VISION_REMOVAL;
    /**
     * IntValue made by defineInRange with bounds 0 and 100 and a default of 40. When the spec
     * checks the file, it treats a stored value outside those bounds as invalid. Because of that,
     * bake copies the value into nightVisionRemovalMinRoutineCache with no clamping of its own.
     */
    public static ForgeConfigSpec.IntValue NIGHT_VISION_REMOVAL_MIN_ROUTINE;
    public static ForgeConfigSpec.BooleanValue ENABLE_PET_REACTIONS;
    public static ForgeConfigSpec.BooleanValue ENABLE_ACOUSTIC_MIRRORING;
    /**
     * Holds only the server half of the two-switch gate that the option text describes. This class
     * defines and bakes the world toggle; the per-player switch belongs to a separate client
     * config that nothing here reads.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_TOOLTIP_GLITCHES;
    public static ForgeConfigSpec.BooleanValue ENABLE_TEXTURE_GLITCHES;
    public static ForgeConfigSpec.BooleanValue ENABLE_LIGHT_DIMMING;
    public static ForgeConfigSpec.BooleanValue ENABLE_GASLIGHTING;
    /**
     * The entries whose text carries the Anti-Grief tag, including this one, hold only the raw
     * user switch. Neither register nor bake looks at any mode, so the cache always equals the
     * stored value. Any suppression has to be applied by the code that reads the cache.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_REMOTE_SABOTAGE;
    /** [safe-mode aware] */
    public static ForgeConfigSpec.BooleanValue ENABLE_NEST_ITEM_STEALING;
    /**
     * According to its option text, this switch covers only the item removal when the mimic-chest
     * trap springs. The particles, sounds, jumpscare and note named there do not depend on it.
     * bake copies the switch like any other boolean.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_CHEST_TRAP_ITEM_STEALING;
    public static ForgeConfigSpec.BooleanValue ENABLE_PORTAL_BREACH;
    /**
     * The text calls this a master toggle, but no entry in this class is derived from it.
     * Sanity-based features such as shared paranoia, mass hysteria, panic attacks and mob madness
     * keep their own cached values when this one is off.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_SANITY_SYSTEM;
    public static ForgeConfigSpec.BooleanValue ENABLE_CORRUPTION;
    public static ForgeConfigSpec.BooleanValue ENABLE_PROXIMITY_HEARTBEAT;
    public static ForgeConfigSpec.BooleanValue ENABLE_FAKE_PLAYER_ENTRIES;
    public static ForgeConfigSpec.BooleanValue ENABLE_FAKE_CHAT;
    public static ForgeConfigSpec.BooleanValue ENABLE_LONG_DARK_TRACKING;
    public static ForgeConfigSpec.BooleanValue ENABLE_HOME_RETURN_CHEST_POP;
    public static ForgeConfigSpec.BooleanValue ENABLE_FAKE_ERROR_MESSAGES;
    public static ForgeConfigSpec.BooleanValue ENABLE_CLIMAX_RULE_BREAKING;
    public static ForgeConfigSpec.BooleanValue ENABLE_ENVIRONMENTAL_SABOTAGE;
    public static ForgeConfigSpec.BooleanValue ENABLE_EXTREME_RARE_EVENTS;
    /**
     * DoubleValue limited to 0.0 through 0.1, default 0.008. Treated as a chance per roll, 0.008
     * gives about one success in 125 rolls on average (1 / 0.008 = 125). The 0.1 ceiling keeps it
     * at no more than one in ten.
     */
    public static ForgeConfigSpec.DoubleValue EXTREME_RARE_EVENT_PROBABILITY;
    public static ForgeConfigSpec.BooleanValue ENABLE_SHADOW_FOOTPRINTS;
    public static ForgeConfigSpec.BooleanValue ENABLE_LEVER_TAMPERING;
    public static ForgeConfigSpec.BooleanValue ENABLE_ARMOR_STAND_TAMPERING;
    public static ForgeConfigSpec.BooleanValue ENABLE_RHYTHM_ECHO;
    public static ForgeConfigSpec.BooleanValue ENABLE_CORNER_PEEKING;
    /**
     * The shared-paranoia switch works with the two contagion numbers declared just below. bake
     * copies all three separately, so turning this off leaves contagionRadiusCache and
     * contagionChanceCache at their stored values.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_SHARED_PARANOIA;
    /**
     * Radius in blocks, from 4.0 to 48.0, default 16.0. It is a double, so fractional radii such
     * as 12.5 pass the range check.
     */
    public static ForgeConfigSpec.DoubleValue CONTAGION_RADIUS;
    /**
     * Chance from 0.0 to 1.0, default 0.15. Read as a probability, 0.15 lets about 15 of every 100
     * eligible checks pass. At 0.0 none pass, and at 1.0 every one does.
     */
    public static ForgeConfigSpec.DoubleValue CONTAGION_CHANCE;
    public static ForgeConfigSpec.BooleanValue ENABLE_SHIFTING_CAVE;
    /**
     * Ticks between tunnel-sealing attempts, from 600 to 6000, default 2400. At Minecraft's
     * standard 20 ticks per second, that is 30 seconds to 5 minutes, and 2400 is 2 minutes.
     */
    public static ForgeConfigSpec.IntValue TUNNEL_GASLIGHT_COOLDOWN_TICKS;
    /**
     * The Eclipse Hunt switch on the next line is described as narrowing this window further. Both
     * are still baked on their own, so the eclipse cache can read true while this one reads false.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_NIGHT_OF_THE_HUSH;
    public static ForgeConfigSpec.BooleanValue ENABLE_ECLIPSE_HUNT;
    public static ForgeConfigSpec.BooleanValue ENABLE_SHADOW_TRIPWIRES;
    public static ForgeConfigSpec.BooleanValue ENABLE_MIMIC_CHESTS;
    public static ForgeConfigSpec.BooleanValue ENABLE_SOUL_FLAME_WARNINGS;
    public static ForgeConfigSpec.BooleanValue ENABLE_ENVIRONMENTAL_REACTIONS;
    public static ForgeConfigSpec.BooleanValue ENABLE_BEACON_CORRUPTION;
    public static ForgeConfigSpec.BooleanValue ENABLE_SIGN_SCRIBBLE;
    public static ForgeConfigSpec.BooleanValue ENABLE_CRAFTING_TAMPERING;
    public static ForgeConfigSpec.BooleanValue ENABLE_ACOUSTIC_OCCLUSION;
    public static ForgeConfigSpec.BooleanValue ENABLE_ADAPTIVE_COUNTER_TACTICS;
    public static ForgeConfigSpec.BooleanValue ENABLE_CLAIM_PROTECTION;
    public static ForgeConfigSpec.BooleanValue ENABLE_PREDICTIVE_AMBUSH;
    public static ForgeConfigSpec.BooleanValue ENABLE_VULNERABILITY_EXPLOITATION;
    public static ForgeConfigSpec.BooleanValue ENABLE_FEINTING;
    public static ForgeConfigSpec.BooleanValue ENABLE_VICTIM_REMNANTS;
    public static ForgeConfigSpec.BooleanValue ENABLE_INTENSITY_DIRECTOR;
    /**
     * Extra probability from 0.0 to 1.0, default 0.02, or about 2 in 100 eligible surface spawn
     * attempts. It is registered right after the Night of The Hush toggle, so the file lists it
     * there, even though the field is declared much later.
     */
    public static ForgeConfigSpec.DoubleValue SURFACE_SPAWN_CHANCE;
    /**
     * Ticks from 200 to 12000, default 1800. At 20 ticks per second, the range is 10 seconds to 10
     * minutes, and 1800 is 90 seconds.
     */
    public static ForgeConfigSpec.IntValue MAX_SURFACE_PRESENCE_TICKS;
    public static ForgeConfigSpec.BooleanValue ENABLE_EXPLORERS_CODEX;
    /**
     * Declared beside the codex toggle but registered near the end of register, after the
     * intensity director. Field order here has no effect on the file; only the order of builder
     * calls does.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_SHARE_CODEX_PROGRESS;
    public static ForgeConfigSpec.BooleanValue ENABLE_WARD_CANDLES;
    /**
     * Half-extent in blocks, from 1 to 5, default 2. The box edge is 2 × radius + 1 blocks, so 1
     * gives 3, 2 gives 5, and 5 gives 11, the same on each axis.
     */
    public static ForgeConfigSpec.IntValue WARD_RADIUS;
    /**
     * Ticks from 1200 to 48000, default 24000. At 20 ticks per second, that runs from one minute
     * to two full day-night cycles, and 24000 is one cycle.
     */
    public static ForgeConfigSpec.IntValue WARD_LIFETIME_TICKS;
    /**
     * One of four voice handles that bake treats as possibly null. The fallbacks used in that case
     * are set out in bake.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_VOICE_CHAT_INTEGRATION;
    /**
     * From 1 to 20 attention points per bump, default 5. Paired with the default 80-tick cooldown,
     * continuous talking can add at most 5 points every 4 seconds. That is 15 bumps and 75 points
     * per minute.
     */
    public static ForgeConfigSpec.IntValue VOICE_ATTENTION_GAIN;
    /**
     * From 20 to 600 ticks, default 80. At 20 ticks per second, that is 1 to 30 seconds between
     * bumps for one player, and 80 is 4 seconds.
     */
    public static ForgeConfigSpec.IntValue VOICE_BUMP_COOLDOWN_TICKS;
    /**
     * From 0.25 to 2.0, default 1.0. The option text describes it as a multiplier on microphone
     * intensity, so 0.5 halves the input and 2.0 doubles it.
     */
    public static ForgeConfigSpec.DoubleValue VOICE_SENSITIVITY;
    public static ForgeConfigSpec.BooleanValue ENABLE_GROUP_SAFETY;
    public static ForgeConfigSpec.BooleanValue ENABLE_MASS_HYSTERIA;
    public static ForgeConfigSpec.BooleanValue ENABLE_PANIC_ATTACKS;
    public static ForgeConfigSpec.BooleanValue ENABLE_META_SCREEN_EFFECTS;
    public static ForgeConfigSpec.BooleanValue ENABLE_BEHAVIORAL_PROFILING;
    public static ForgeConfigSpec.BooleanValue ENABLE_DOPPELGANGER_HALLUCINATIONS;
    public static ForgeConfigSpec.BooleanValue ENABLE_SHADOW_WALL_FIGURES;
    public static ForgeConfigSpec.BooleanValue ENABLE_DEATH_SITE_HAUNTING;
    public static ForgeConfigSpec.BooleanValue ENABLE_MOB_MADNESS;
    /**
     * From 0.0 to 5.0, default 1.0. The lower bound is 0.0, so this multiplier can scale the
     * trigger chance all the way to zero.
     */
    public static ForgeConfigSpec.DoubleValue MOB_MADNESS_PROBABILITY_MULTIPLIER;
    /**
     * From 0.1 to 5.0, default 1.0. Unlike the probability multiplier, its lower bound is 0.1
     * rather than 0.0, so a valid stored value can never be zero.
     */
    public static ForgeConfigSpec.DoubleValue MOB_MADNESS_DURATION_MULTIPLIER;
    /**
     * The option text uses this value as the lowest drain multiplier, reached when fully
     * surrounded. It ranges from 0.0 to 1.0, default 0.55, so a fully surrounded player keeps 55%
     * of normal drain. At 0.0 the drain could reach nothing, and at 1.0 grouping gives no
     * reduction.
     */
    public static ForgeConfigSpec.DoubleValue GROUP_SAFETY_MULTIPLIER_MAX;
    /**
     * From 0.0 to 2.0, default 1.0. The option text says this amount is added to 1.0, so the peak
     * hysteria factor is 2.0 by default. It is 1.0 (no change) at 0.0 and 3.0 at the ceiling.
     */
    public static ForgeConfigSpec.DoubleValue HYSTERIA_AMPLIFIER_MAX;

    // Cached baked values
    public static boolean enableNightVisionRemovalCache = true;
    /**
     * Equal to the spec default of 40. After bake it holds the stored value, which the spec range
     * keeps between 0 and 100.
     */
    public static int nightVisionRemovalMinRoutineCache = 40;
    public static boolean enablePetReactionsCache = true;
    public static boolean enableAcousticMirroringCache = true;
    public static boolean enableTooltipGlitchesCache = true;
    public static boolean enableTextureGlitchesCache = true;
    public static boolean enableLightDimmingCache = true;
    public static boolean enableGaslightingCache = true;
    public static boolean enableRemoteSabotageCache = true;
    public static boolean enableNestItemStealingCache = true;
    public static boolean enableChestTrapItemStealingCache = true;
    public static boolean enablePortalBreachCache = true;
    public static boolean enableSanitySystemCache = true;
    public static boolean enableCorruptionCache = true;
    public static boolean enableProximityHeartbeatCache = true;
    public static boolean enableFakePlayerEntriesCache = true;
    public static boolean enableFakeChatCache = true;
    public static boolean enableLongDarkTrackingCache = true;
    public static boolean enableHomeReturnChestPopCache = true;
    public static boolean enableFakeErrorMessagesCache = true;
    public static boolean enableClimaxRuleBreakingCache = true;
    public static boolean enableEnvironmentalSabotageCache = true;
    public static boolean enableExtremeRareEventsCache = true;
    /**
     * Starts at the spec default of 0.008. After bake it holds a value that the spec range keeps
     * between 0.0 and 0.1.
     */
    public static double extremeRareEventProbabilityCache = 0.008;
    public static boolean enableShadowFootprintsCache = true;
    public static boolean enableLeverTamperingCache = true;
    public static boolean enableArmorStandTamperingCache = true;
    public static boolean enableRhythmEchoCache = true;
    public static boolean enableCornerPeekingCache = true;
    public static boolean enableSharedParanoiaCache = true;
    /**
     * Contagion radius and chance start at the spec defaults of 16.0 and 0.15, and bake refreshes
     * both together.
     */
    public static double contagionRadiusCache = 16.0;
    public static double contagionChanceCache = 0.15;
    public static boolean enableShiftingCaveCache = true;
    /**
     * Starts at 2400 ticks, the spec default. The spec range keeps the baked value between 600 and
     * 6000.
     */
    public static int tunnelGaslightCooldownTicksCache = 2400;
    public static boolean enableNightOfTheHushCache = true;
    public static boolean enableEclipseHuntCache = true;
    public static boolean enableShadowTripwiresCache = true;
    public static boolean enableMimicChestsCache = true;
    public static boolean enableSoulFlameWarningsCache = true;
    public static boolean enableEnvironmentalReactionsCache = true;
    public static boolean enableBeaconCorruptionCache = true;
    public static boolean enableSignScribbleCache = true;
    public static boolean enableCraftingTamperingCache = true;
    public static boolean enableAcousticOcclusionCache = true;
    public static boolean enableAdaptiveCounterTacticsCache = true;
    public static boolean enableClaimProtectionCache = true;
    public static boolean enablePredictiveAmbushCache = true;
    public static boolean enableVulnerabilityExploitationCache = true;
    public static boolean enableFeintingCache = true;
    public static boolean enableVictimRemnantsCache = true;
    public static boolean enableIntensityDirectorCache = true;
    /**
     * The surface pair starts at 0.02 and 1800, matching the defaults passed to defineInRange in
     * register.
     */
    public static double surfaceSpawnChanceCache = 0.02;
    public static int maxSurfacePresenceTicksCache = 1800;
    public static boolean enableExplorersCodexCache = true;
    public static boolean enableShareCodexProgressCache = true;
    public static boolean enableWardCandlesCache = true;
    /**
     * Ward radius and lifetime start at 2 and 24000, the spec defaults. After bake they stay
     * within 1 to 5 and 1200 to 48000.
     */
    public static int wardRadiusCache = 2;
    public static int wardLifetimeTicksCache = 24000;
    /**
     * Only these four voice caches are volatile. Under the Java memory model, a write that bake
     * makes on one thread is visible to reads on any other thread without locking. The other
     * caches are plain fields with no such guarantee. Each field is published on its own, so a
     * reader in the middle of a bake can see a new gain next to an old cooldown.
     */
    public static volatile boolean enableVoiceChatIntegrationCache = true;
    public static volatile int voiceAttentionGainCache = 5;
    public static volatile int voiceBumpCooldownTicksCache = 80;
    public static volatile double voiceSensitivityCache = 1.0D;
    public static boolean enableGroupSafetyCache = true;
    public static boolean enableMassHysteriaCache = true;
    public static boolean enablePanicAttacksCache = true;
    public static boolean enableMetaScreenEffectsCache = true;
    public static boolean enableBehavioralProfilingCache = true;
    public static boolean enableDoppelgangerHallucinationsCache = true;
    public static boolean enableShadowWallFiguresCache = true;
    public static boolean enableDeathSiteHauntingCache = true;
    public static boolean enableMobMadnessCache = true;
    /**
     * Both mob madness multipliers start at 1.0, which the option text treats as the unscaled
     * default timing and rate.
     */
    public static double mobMadnessProbabilityMultiplierCache = 1.0D;
    public static double mobMadnessDurationMultiplierCache = 1.0D;
    /**
     * Starts at 0.55, matching the spec default for the drain-multiplier floor.
     */
    public static double groupSafetyMultiplierMaxCache = 0.55D;
    /**
     * Starts at 1.0, the spec default. With the option text's "added to 1.0" rule, that gives a
     * peak factor of 2.0.
     */
    public static double hysteriaAmplifierMaxCache = 1.0D;

    /**
     * The private constructor stops instances from being created; all state lives in static
     * fields.
     */
    private FeatureConfig() {}

    // ---- Lifecycle --------------------------------------------------------

    public static void register(ForgeConfigSpec.Builder builder) {
        // Call this once, before the spec is built from this builder and before any bake. Each
        // define call both records an entry and returns the handle that is stored in a static
        // field. Calling it again with a new builder would replace every handle with one from the
        // new spec. Entries appear in the file in the order of these calls, which differs in
        // places from the order of the field declarations.
        builder
                .comment(
                    "==================================================================================================\n" +
                    " FEATURE SWITCHES\n" +
                    " Individual toggles to enable or disable specific sub-components of the haunt systems.\n" +
                    " Features marked [safe-mode aware] are automatically suppressed when Anti-Grief Mode is active.\n" +
                    "=================================================================================================="
                )
                .push("features");

        // Every define in this method passes true, so a newly generated file enables every
        // feature. The file stores the key string, not the field name; if a key is renamed, an
        // existing file has no value under the new key and the default is used.
        ENABLE_NIGHT_VISION_REMOVAL = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE NIGHT VISION REMOVAL\n" +
                    " Continuously strips any active Night Vision effect from all players.\n" +
                    " Prevents trivially bypassing cave darkness with potions or beacons.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableNightVisionRemoval", true);
        // Integer default and bounds make this an IntValue. bake copies the value unchecked,
        // relying on the 0 to 100 range that the spec enforces.
        NIGHT_VISION_REMOVAL_MIN_ROUTINE = builder
                .comment(
                    "==================================================================================================\n" +
                    " NIGHT VISION REMOVAL MIN ROUTINE\n" +
                    " Minimum routine score before night vision is stripped from the player.\n" +
                    " Range: 0 to 100 (Default: 40)\n" +
                    "=================================================================================================="
                )
                .defineInRange("nightVisionRemovalMinRoutine", 40, 0, 100);
        // Stored only as a switch. Nothing here ties it to the heartbeat or sound entries, so
        // turning it off changes only enablePetReactionsCache.
        ENABLE_PET_REACTIONS = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE PET REACTIONS\n" +
                    " Allows tamed pets (wolves, cats, horses) to sense the anomaly through solid block barriers,\n" +
                    " causing them to whimper, hiss, or rear in terror (Whispering Walls).\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enablePetReactions", true);
        // The parent switch named in the rhythm echo text. The two are baked independently, so
        // this off and enableRhythmEcho on still leaves enableRhythmEchoCache true.
        ENABLE_ACOUSTIC_MIRRORING = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE ACOUSTIC MIRRORING\n" +
                    " Replays player sound signatures (mining, placing, sprinting) from dark passages behind them a few\n" +
                    " seconds later to simulate auditory hallucinations.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableAcousticMirroring", true);
        // The builder writes this multi-sentence text above the enableTooltipGlitches key in the
        // features section. The only value stored is the boolean.
        ENABLE_TOOLTIP_GLITCHES = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE TOOLTIP GLITCHES\n" +
                    " World/server-side toggle: allows item tooltips to glitch into disturbing names as player\n" +
                    " paranoia (routine score) scales up (Misremembered Tooltips). Each player also has their own\n" +
                    " 'enableTooltipGlitches' in the client config to opt out individually — both must be true for\n" +
                    " that player to actually see glitches; this one gates whether the routine score is tracked at all.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableTooltipGlitches", true);
        ENABLE_TEXTURE_GLITCHES = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE TEXTURE GLITCHES\n" +
                    " Causes peripheral block textures to swap momentarily to carved faces or sculk before reverting\n" +
                    " as soon as looked at directly (Shivering Textures).\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableTextureGlitches", true);
        ENABLE_LIGHT_DIMMING = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE LIGHT DIMMING\n" +
                    " Causes nearby torches and lanterns to temporarily dim and fade to a soul fire hue when\n" +
                    " The Hush is close by (Dimming Light).\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableLightDimming", true);
        // The first of six entries whose text carries the Anti-Grief tag: gaslighting, remote
        // sabotage, nest stealing, chest-trap stealing, portal breach and corruption. The tag is
        // only text; each of these values is built and baked like any other toggle.
        ENABLE_GASLIGHTING = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE GASLIGHTING [safe-mode aware]\n" +
                    " Allows The Hush to subtly interact with the player's base when they are away, opening doors,\n" +
                    " leaving markings, and popping open chest lids. Suppressed when Anti-Grief Mode is active.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableGaslighting", true);
        // The witness check and Anti-Grief suppression in this text describe behaviour outside
        // this class. This entry stores only a boolean, default true, baked into
        // enableRemoteSabotageCache.
        ENABLE_REMOTE_SABOTAGE = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE REMOTE SABOTAGE [safe-mode aware]\n" +
                    " When enabled, allows The Hush to manipulate a player's base while not physically present.\n" +
                    " A witness proximity check prevents other players from observing ghost actions.\n" +
                    " Suppressed when Anti-Grief Mode is active.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableRemoteSabotage", true);
        ENABLE_NEST_ITEM_STEALING = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE NEST ITEM STEALING [safe-mode aware]\n" +
                    " Allows generating nests to steal a minor item from nearby player base chests, placing it inside the\n" +
                    " nest chest as a sign of intrusion. Suppressed when Anti-Grief Mode is active.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableNestItemStealing", true);
        ENABLE_CHEST_TRAP_ITEM_STEALING = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE CHEST TRAP ITEM STEALING [safe-mode aware]\n" +
                    " When an illusory mimic chest right-click/break trap springs, one item from the player's main hand\n" +
                    " (or a random hotbar slot) is deleted. When disabled or in Anti-Grief Mode, the trap still springs\n" +
                    " with particles, sounds, jumpscare, and the taunting note — but no item is removed.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableChestTrapItemStealing", true);
        // Another Anti-Grief-tagged toggle. bake copies it into enablePortalBreachCache exactly as
        // stored.
        ENABLE_PORTAL_BREACH = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE PORTAL BREACH [safe-mode aware]\n" +
                    " Allows portal breach effects, including extinguishing portals crossed by highly haunted players\n" +
                    " and leaving soot on the obsidian frame. Suppressed when Anti-Grief Mode is active.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enablePortalBreach", true);
        // The sanity-based entries that come later hold separate keys. Disabling this master
        // switch leaves their stored values and caches unchanged.
        ENABLE_SANITY_SYSTEM = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE SANITY SYSTEM\n" +
                    " Master toggle for the player sanity mechanic (drain in darkness, whispers at low sanity).\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableSanitySystem", true);
        // The last of the Anti-Grief-tagged toggles. Like the other five, it is a plain boolean
        // with no mode check in register or bake.
        ENABLE_CORRUPTION = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE CORRUPTION [safe-mode aware]\n" +
                    " Master toggle for permanent world block changes (stone→cobblestone, torches→cobwebs, etc.).\n" +
                    " Suppressed when Anti-Grief Mode is active.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableCorruption", true);
        ENABLE_PROXIMITY_HEARTBEAT = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE PROXIMITY HEARTBEAT\n" +
                    " Master toggle for the ambient heartbeat sound when a vanished Hush is close but invisible.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableProximityHeartbeat", true);
        // The tab-list and fake chat switches use separate keys and separate caches, so either can
        // be off while the other stays on.
        ENABLE_FAKE_PLAYER_ENTRIES = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE FAKE PLAYER ENTRIES\n" +
                    " Master toggle for tab-list spoofing that adds unsettling fake player names.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableFakePlayerEntries", true);
        // Registered right after the tab-list entry, so the two sit next to each other in the
        // file. bake copies them on neighbouring lines too.
        ENABLE_FAKE_CHAT = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE FAKE CHAT\n" +
                    " Master toggle for fake chat messages from imaginary players.\n" +
                    " Can be disabled independently of fake player tab-list entries.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableFakeChat", true);
        ENABLE_LONG_DARK_TRACKING = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE LONG DARK TRACKING\n" +
                    " Master toggle for tracking cumulative time in darkness near the Hush for advancement progress.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableLongDarkTracking", true);
        ENABLE_HOME_RETURN_CHEST_POP = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE HOME RETURN CHEST POP\n" +
                    " Master toggle for chest-lid pop sounds when returning to base after The Hush has visited.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableHomeReturnChestPop", true);
        // A plain boolean defaulting to true, baked into enableFakeErrorMessagesCache. The
        // description in the text is all that ties it to client rendering.
        ENABLE_FAKE_ERROR_MESSAGES = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE FAKE ERROR MESSAGES\n" +
                    " Shows fake Minecraft error messages (\"Connection lost\", \"Out of memory\", etc.) on the player's\n" +
                    " screen during high-stress encounters. Appears briefly and fades. Visual-only, no server impact.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableFakeErrorMessages", true);
        // A plain boolean with no threshold of its own in this class. The reputation level its
        // text refers to is not a config entry here.
        ENABLE_CLIMAX_RULE_BREAKING = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE CLIMAX RULE BREAKING\n" +
                    " At high reputation (repeated rule violations), the Hush no longer retreats when stared at —\n" +
                    " instead it advances or hunts. Rewards experienced players with escalating tension.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableClimaxRuleBreaking", true);
        ENABLE_ENVIRONMENTAL_SABOTAGE = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE ENVIRONMENTAL SABOTAGE\n" +
                    " During active stalking, the Hush may trigger subtle environmental distractions: phantom block-\n" +
                    " place sounds nearby, flickering furnaces/campfires, rotated item frames, and muffled footsteps.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableEnvironmentalSabotage", true);
        // The attention and routine thresholds quoted in the text, 90 and 85, are fixed wording,
        // not config values. Only the enable flag and the probability on the next entry are
        // configurable.
        ENABLE_EXTREME_RARE_EVENTS = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE EXTREME RARE EVENTS\n" +
                    " At very high attention (≥90) or routine (≥85), extremely rare events can occur:\n" +
                    " brief disorientation effects, chat ghost messages, subtle block changes, and item-name glitches.\n" +
                    " These events are designed to be memorable but very uncommon.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableExtremeRareEvents", true);
        // Double literals for the default and both bounds select the double overload and produce a
        // DoubleValue. Writing integer literals would pick the int overload and would not compile
        // against this DoubleValue field.
        EXTREME_RARE_EVENT_PROBABILITY = builder
                .comment(
                    "==================================================================================================\n" +
                    " EXTREME RARE EVENT PROBABILITY\n" +
                    " Per-tick probability (0.0-1.0) of checking for extreme rare events at high attention/routine.\n" +
                    " Range: 0.0 to 0.1 (Default: 0.008 = 0.8% per tick)\n" +
                    "=================================================================================================="
                )
                .defineInRange("extremeRareEventProbability", 0.008, 0.0, 0.1);
        // Registered like the other cosmetic toggles: a boolean, default true, baked into
        // enableShadowFootprintsCache.
        ENABLE_SHADOW_FOOTPRINTS = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE SHADOW FOOTPRINTS\n" +
                    " While stalking invisible and unobserved, the Hush leaves a trail of decaying dark ember\n" +
                    " footprints the target player can find. Purely cosmetic client particles, no world changes.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableShadowFootprints", true);
        ENABLE_LEVER_TAMPERING = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE LEVER TAMPERING\n" +
                    " Allows the Hush to flip a nearby unobserved lever, letting any wired mechanism visibly react.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableLeverTampering", true);
        // The text ties this to remote base sabotage, but the two entries are baked separately.
        // Each cache follows only its own key.
        ENABLE_ARMOR_STAND_TAMPERING = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE ARMOR STAND TAMPERING\n" +
                    " During remote base sabotage, turns a nearby armor stand to face the door the Hush just opened.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableArmorStandTampering", true);
        // The text says this requires enableAcousticMirroring, but neither register nor bake
        // enforces that. The cache follows this key alone, whatever the mirroring switch holds.
        ENABLE_RHYTHM_ECHO = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE RHYTHM ECHO\n" +
                    " Requires enableAcousticMirroring. When an echo triggers, replays the player's recent action\n" +
                    " cadence as a full timed sequence instead of a single sound. Falls back to a single echo when off.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableRhythmEcho", true);
        // The 15-degree angle in the text is fixed wording, not a config entry. Only the enable
        // flag can be set here.
        ENABLE_CORNER_PEEKING = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE CORNER PEEKING\n" +
                    " Spawns an ultra-faint silhouette peeking from a nearby corner/doorway that vanishes instantly\n" +
                    " once the player's crosshair swings within 15 degrees of it.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableCornerPeeking", true);
        // The two contagion entries are registered immediately after this switch, so the file
        // groups all three together. The sanity value of 20 in the text is not configurable here.
        ENABLE_SHARED_PARANOIA = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE SHARED PARANOIA\n" +
                    " When a nearby teammate's sanity drops below 20 or they become MARKED, other players within\n" +
                    " contagionRadius have a chance each check to receive a subtle echo scare of their own.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableSharedParanoia", true);
        // Range 4.0 to 48.0, default 16.0. The doubles let the file hold fractional distances.
        CONTAGION_RADIUS = builder
                .comment(
                    "==================================================================================================\n" +
                    " CONTAGION RADIUS\n" +
                    " Blocks. How close a teammate must be to a broken (low-sanity/MARKED) player to be eligible\n" +
                    " for a contagious paranoia echo. Range: 4.0 to 48.0 (Default: 16.0)\n" +
                    "=================================================================================================="
                )
                .defineInRange("contagionRadius", 16.0, 4.0, 48.0);
        // Range 0.0 to 1.0, the full span of a probability. Any stored value in that span passes
        // the spec check.
        CONTAGION_CHANCE = builder
                .comment(
                    "==================================================================================================\n" +
                    " CONTAGION CHANCE\n" +
                    " Probability per eligibility check that a nearby teammate receives a contagious paranoia echo.\n" +
                    " Range: 0.0 to 1.0 (Default: 0.15)\n" +
                    "=================================================================================================="
                )
                .defineInRange("contagionChance", 0.15, 0.0, 1.0);
        // The text names enableIllusionBlocks as a requirement, but no entry with that key is
        // defined in this method. bake copies this flag without looking at any other.
        ENABLE_SHIFTING_CAVE = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE THE SHIFTING CAVE\n" +
                    " When a player walks forward down an enclosed mined stone/deepslate corridor, the Hush may\n" +
                    " seal a temporary false wall behind them. Mining it reveals the tunnel was intact all along.\n" +
                    " Requires enableIllusionBlocks. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableShiftingCave", true);
        // The lower bound of 600 ticks means no stored value can bring sealing attempts closer
        // than 30 seconds apart at 20 ticks per second.
        TUNNEL_GASLIGHT_COOLDOWN_TICKS = builder
                .comment(
                    "==================================================================================================\n" +
                    " TUNNEL GASLIGHT COOLDOWN\n" +
                    " Ticks. Minimum time between successive tunnel-sealing attempts by the same Hush.\n" +
                    " Range: 600 to 6000 (Default: 2400 = 2 minutes)\n" +
                    "=================================================================================================="
                )
                .defineInRange("tunnelGaslightCooldownTicks", 2400, 600, 6000);
        // Followed in registration order by the surface spawn chance and surface presence limit,
        // which places the three Night of The Hush settings next to each other in the file.
        ENABLE_NIGHT_OF_THE_HUSH = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE NIGHT OF THE HUSH\n" +
                    " During thunderstorms or very dark (new-moon/rainy) nights, the Hush may briefly stalk — and\n" +
                    " rarely spawn — on the surface instead of retreating underground. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableNightOfTheHush", true);
        // Defined as a fraction from 0.0 to 1.0. With the default 0.02, roughly one in fifty
        // eligible surface attempts would pass this extra roll.
        SURFACE_SPAWN_CHANCE = builder
                .comment(
                    "==================================================================================================\n" +
                    " SURFACE SPAWN CHANCE\n" +
                    " Extra independent probability roll (on top of all normal spawn gating) required for a\n" +
                    " surface-eligible spawn during Night of The Hush conditions. Range: 0.0 to 1.0 (Default: 0.02)\n" +
                    "=================================================================================================="
                )
                .defineInRange("surfaceSpawnChance", 0.02, 0.0, 1.0);
        // The upper bound of 12000 ticks is half of the 24000-tick day that the ward lifetime text
        // uses, or 10 minutes at 20 ticks per second.
        MAX_SURFACE_PRESENCE_TICKS = builder
                .comment(
                    "==================================================================================================\n" +
                    " MAX SURFACE PRESENCE TICKS\n" +
                    " Ticks. How long the Hush may stay on the surface under Night of The Hush conditions before\n" +
                    " being forced to retreat regardless of weather. Range: 200 to 12000 (Default: 1800 = 90s)\n" +
                    "=================================================================================================="
                )
                .defineInRange("maxSurfacePresenceTicks", 1800, 200, 12000);
        // The sharing switch for codex progress is registered separately, much later, with its own
        // key and cache. This flag covers only the bonus unlock.
        ENABLE_EXPLORERS_CODEX = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE EXPLORER'S CODEX BONUS UNLOCKS\n" +
                    " When a player survives a Hush encounter (any newly-granted mod advancement), unlock one\n" +
                    " random still-locked Cursed Page in their Codex as a reward. Reading a Cursed Page directly\n" +
                    " always unlocks its own entry regardless of this setting. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableExplorersCodex", true);
        // Followed directly by the radius and lifetime ranges, so all three ward settings share a
        // block in the file.
        ENABLE_WARD_CANDLES = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE WARD CANDLES\n" +
                    " Player-placeable, craftable candle that, when lit with Flint & Steel, raises an anti-intrusion\n" +
                    " perimeter the Hush cannot path or teleport into until it burns down. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableWardCandles", true);
        // Integer bounds 1 and 5 keep the perimeter between a 3-block and an 11-block edge, since
        // the edge is 2 × radius + 1.
        WARD_RADIUS = builder
                .comment(
                    "==================================================================================================\n" +
                    " WARD RADIUS\n" +
                    " Blocks. Horizontal (X/Z) and vertical (Y) half-extent of a lit ward candle's perimeter box\n" +
                    " around its own position — e.g. 2 means a 5x5 horizontal footprint, +/-2 vertically.\n" +
                    " Range: 1 to 5 (Default: 2)\n" +
                    "=================================================================================================="
                )
                .defineInRange("wardRadius", 2, 1, 5);
        // The 1200-tick lower bound equals one minute at 20 ticks per second. The 48000 upper
        // bound is twice the 24000 default.
        WARD_LIFETIME_TICKS = builder
                .comment(
                    "==================================================================================================\n" +
                    " WARD LIFETIME TICKS\n" +
                    " Ticks. How long a lit ward candle burns before extinguishing and dropping its perimeter.\n" +
                    " Range: 1200 to 48000 (Default: 24000 = one Minecraft day)\n" +
                    "=================================================================================================="
                )
                .defineInRange("wardLifetimeTicks", 24000, 1200, 48000);
        // The text says this has no effect without the voice chat mod. Within this class, the only
        // related behaviour is the null fallback bake applies to the four voice handles.
        ENABLE_VOICE_CHAT_INTEGRATION = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE VOICE CHAT INTEGRATION\n" +
                    " If the Simple Voice Chat mod is installed on the server, a player speaking into their\n" +
                    " microphone drives their Noise Meter and, in darkness, gradually raises Hush attention.\n" +
                    " Has no effect at all if Simple Voice Chat is not installed. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableVoiceChatIntegration", true);
        // From 1 to 20 points. bake falls back to 5, the same as this default, when the handle is
        // null.
        VOICE_ATTENTION_GAIN = builder
                .comment(
                    "==================================================================================================\n" +
                    " VOICE ATTENTION GAIN\n" +
                    " Attention points added (both to the hidden per-player tracker and to a nearby live Hush,\n" +
                    " if one exists) each time a player is heard talking into their mic while in the dark.\n" +
                    " Range: 1 to 20 (Default: 5)\n" +
                    "=================================================================================================="
                )
                .defineInRange("voiceAttentionGain", 5, 1, 20);
        // From 20 to 600 ticks. bake falls back to 80, matching this default, when the handle is
        // null.
        VOICE_BUMP_COOLDOWN_TICKS = builder
                .comment(
                    "==================================================================================================\n" +
                    " VOICE BUMP COOLDOWN TICKS\n" +
                    " Ticks. Minimum time between successive voice-chat attention bumps for the same player, so\n" +
                    " continuous talking doesn't spike attention every microphone packet.\n" +
                    " Range: 20 to 600 (Default: 80 = 4 seconds)\n" +
                    "=================================================================================================="
                )
                .defineInRange("voiceBumpCooldownTicks", 80, 20, 600);
        // From 0.25 to 2.0. bake falls back to 1.0, matching this default, when the handle is
        // null.
        VOICE_SENSITIVITY = builder
                .comment(
                    "==================================================================================================\n" +
                    " VOICE SENSITIVITY\n" +
                    " Multiplies microphone intensity before it drives the Noise Meter and attention gain.\n" +
                    " Range: 0.25 to 2.0 (Default: 1.0)\n" +
                    "=================================================================================================="
                )
                .defineInRange("voiceSensitivity", 1.0D, 0.25D, 2.0D);
        // Registered after the voice entries, so it appears after them in the file, although its
        // field is declared beside the Night of The Hush field. The text describes it as narrowing
        // that window, but its stored value does not depend on the other toggle.
        ENABLE_ECLIPSE_HUNT = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE ECLIPSE HUNT\n" +
                    " A rarer, more dangerous tier of Night of The Hush: on the single darkest (new-moon)\n" +
                    " night, during a thunderstorm or rain, the Hush's attention is pinned at maximum for the\n" +
                    " whole night. Surviving until dawn grants a bonus Cursed Codex page. Requires\n" +
                    " enableNightOfTheHush's underlying surface-open window to already be reachable — this only\n" +
                    " narrows it further. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableEclipseHunt", true);
        // ===================================================================================================
        // FEATURE: Shadow Tendril Floor Traps
        // Flat tendril tripwires placed on dark cave/base floors. Mining disarms safely; stepping on
        // one whispers, briefly slows, and pings the player's position to a nearby Hush.
        // ===================================================================================================
        ENABLE_SHADOW_TRIPWIRES = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE SHADOW TENDRIL FLOOR TRAPS\n" +
                    " Flat tendril tripwires placed on dark cave/base floors. Mining disarms safely; stepping on\n" +
                    " one whispers, briefly slows, and pings the player's position to a nearby Hush.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableShadowTripwires", true);
        // ===================================================================================================
        // FEATURE: Illusory Mimic Chests
        // Structure-bound lure chests using the same telegraph/disarm rules as illusion ore blocks.
        // ===================================================================================================
        ENABLE_MIMIC_CHESTS = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE ILLUSORY MIMIC CHESTS\n" +
                    " Structure-bound lure chests using the same telegraph/disarm rules as illusion ore blocks.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableMimicChests", true);
        // ===================================================================================================
        // FEATURE: Soul-Flame Corruptions
        // Pre-sabotage warning: torches near a tampering invisible Hush briefly flare purple soul-fire
        // particles. Cosmetic only — no block-state change.
        // ===================================================================================================
        ENABLE_SOUL_FLAME_WARNINGS = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE SOUL-FLAME CORRUPTIONS\n" +
                    " Pre-sabotage warning: torches near a tampering invisible Hush briefly flare purple soul-fire\n" +
                    " particles. Cosmetic only — no block-state change. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableSoulFlameWarnings", true);
        // ===================================================================================================
        // FEATURE: Environmental Reactions
        // Extended environmental interactions with vanilla blocks (bells, anvils, jukeboxes, note blocks,
        // bookshelves, lecterns, ladders, beds, paintings, signs, beacons, pressure plates,
        // brewing stands, enchanting tables).
        // ===================================================================================================
        ENABLE_ENVIRONMENTAL_REACTIONS = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE ENVIRONMENTAL REACTIONS\n" +
                    " Master toggle for extended environmental interaction events (bells, anvils, jukeboxes,\n" +
                    " note blocks, bookshelves, lecterns, ladders, beds, paintings, signs, beacons, pressure\n" +
                    " plates, brewing stands, enchanting tables). Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableEnvironmentalReactions", true);
        // The text says this requires enableEnvironmentalReactions. As with the sign and crafting
        // entries below, neither register nor bake enforces that link.
        ENABLE_BEACON_CORRUPTION = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE BEACON CORRUPTION\n" +
                    " Allows the Hush to briefly corrupt beacon beams with dark soul-flame particles and sounds.\n" +
                    " Requires enableEnvironmentalReactions. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableBeaconCorruption", true);
        // Baked independently of the environmental reactions master switch, so this cache can read
        // true while that one reads false.
        ENABLE_SIGN_SCRIBBLE = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE SIGN SCRIBBLE\n" +
                    " Allows the Hush to temporarily overwrite sign text with creepy messages.\n" +
                    " Requires enableEnvironmentalReactions. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableSignScribble", true);
        // ===================================================================================================
        // FEATURE: Crafting Table Tampering
        // Allows the Hush to briefly flicker nearby crafting tables with ghost crafting sounds.
        // ===================================================================================================
        ENABLE_CRAFTING_TAMPERING = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE CRAFTING TABLE TAMPERING\n" +
                    " Allows the Hush to briefly flicker nearby crafting tables with ghost crafting sounds.\n" +
                    " Requires enableEnvironmentalReactions. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableCraftingTampering", true);
        // ===================================================================================================
        // FEATURE: Cave Echo Reverberation
        // Geometry-aware occlusion/muffling for Hush cue sounds passing through solid rock.
        // ===================================================================================================
        ENABLE_ACOUSTIC_OCCLUSION = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE CAVE ECHO REVERBERATION\n" +
                    " Geometry-aware occlusion/muffling for Hush cue sounds passing through solid rock.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableAcousticOcclusion", true);
        // The banner wording differs from the key: the text says "adaptive predator AI" while the
        // key is enableAdaptiveCounterTactics. The key string is what the file stores and what the
        // handle reads.
        ENABLE_ADAPTIVE_COUNTER_TACTICS = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE ADAPTIVE PREDATOR AI\n" +
                    " Counters shield-turtling (unblockable screech disables the shield) and 1x1 box-camping\n" +
                    " (light-snuffing/tripwires/breach instead of a suicidal charge). Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableAdaptiveCounterTactics", true);
        // Only the on/off value is stored. The claim systems named in the text are not referenced
        // anywhere in this class.
        ENABLE_CLAIM_PROTECTION = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE CLAIMED BASE PROTECTION GUARD\n" +
                    " Gates base sabotage block mutations behind claim-protection checks (generic permission probe,\n" +
                    " plus soft integration with FTB Chunks / WorldGuard / Minecolonies when installed).\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableClaimProtection", true);
        // A plain boolean, default true, baked into enablePredictiveAmbushCache.
        ENABLE_PREDICTIVE_AMBUSH = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE PREDICTIVE AMBUSH PATHING\n" +
                    " Lets the Hush predict a familiar destination and arrive first to set up an ambush instead of\n" +
                    " only trailing the player's past route. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enablePredictiveAmbush", true);
        // The conditions listed in the text, such as open screens, eating or sleeping, are not
        // configurable here. Only this enable flag is.
        ENABLE_VULNERABILITY_EXPLOITATION = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE VULNERABILITY EXPLOITATION\n" +
                    " Presses the attack while the player is mechanically distracted (inventory/crafting/chat open,\n" +
                    " eating, sleeping, unarmed). Skipped in lit/protected bases; delayed for a fair reaction window.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableVulnerabilityExploitation", true);
        // The text's limit of one feint per ten minutes is fixed wording, not a config entry. Ten
        // minutes is 12000 ticks at 20 ticks per second.
        ENABLE_FEINTING = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE FEINTING & DECEPTION\n" +
                    " The Hush may fake a despawn/retreat, hide nearby, and circle back to strike once the player\n" +
                    " relaxes. Limited to one feint per 10 minutes per Hush. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableFeinting", true);
        // A plain boolean, default true. The death records it describes are kept outside this
        // class.
        ENABLE_VICTIM_REMNANTS = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE VICTIM REMNANTS\n" +
                    " Records Hush-caused player deaths and decorates nests/abduction rooms with remnants\n" +
                    " (signs, item frames, skulls) of previous victims. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableVictimRemnants", true);
        // The bands named in the text are not configurable here. Only whether the director runs is
        // stored.
        ENABLE_INTENSITY_DIRECTOR = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE PROCEDURAL INTENSITY DIRECTOR\n" +
                    " Tracks a per-player tension score that ramps horror intensity through calm/unease/tension/dread/\n" +
                    " crisis bands, with a guaranteed calm breather after every crisis. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableIntensityDirector", true);
        // Unlike its neighbours, this entry has a one-line comment with no banner. Registered
        // here, it lands after the intensity director in the file. bake guards this handle against
        // null.
        ENABLE_SHARE_CODEX_PROGRESS = builder
                .comment("When true, page fragments unlocked by any player are shared server-wide across all players (default: true).")
                .define("enableShareCodexProgress", true);
        // ===================================================================================================
        // FEATURE: Group Safety Buff
        // When multiple players are near each other, individual sanity drain is reduced per nearby
        // teammate (12% reduction each, up to the groupSafetyMultiplierMax floor).
        // ===================================================================================================
        ENABLE_GROUP_SAFETY = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE GROUP SAFETY BUFF\n" +
                    " When multiple players are near each other, individual sanity drain is reduced per nearby\n" +
                    " teammate (12% reduction each, up to the groupSafetyMultiplierMax floor).\n" +
                    " Safety in numbers. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableGroupSafety", true);
        // Range 0.0 to 1.0 with double bounds, default 0.55. The 12% step in the surrounding text
        // is fixed wording and not configurable.
        GROUP_SAFETY_MULTIPLIER_MAX = builder
                .comment(
                    "==================================================================================================\n" +
                    " GROUP SAFETY MULTIPLIER MAX\n" +
                    " The minimum drain multiplier when fully surrounded by teammates (drain *= this value).\n" +
                    " Range: 0.0 to 1.0 (Default: 0.55)\n" +
                    "=================================================================================================="
                )
                .defineInRange("groupSafetyMultiplierMax", 0.55D, 0.0D, 1.0D);
        // ===================================================================================================
        // FEATURE: Mass Hysteria
        // When 2+ nearby players are all at critical sanity (<30) or MARKED, their paranoia effects
        // are amplified by the hysteria factor. Shared terror feeds on itself.
        // ===================================================================================================
        ENABLE_MASS_HYSTERIA = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE MASS HYSTERIA\n" +
                    " When 2+ nearby players are all at critical sanity (<30) or MARKED, their paranoia effects\n" +
                    " are amplified by the hysteria factor. Shared terror feeds on itself.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableMassHysteria", true);
        // Range 0.0 to 2.0. The count of five in the text is fixed wording; only the maximum
        // amplification is stored here.
        HYSTERIA_AMPLIFIER_MAX = builder
                .comment(
                    "==================================================================================================\n" +
                    " HYSTERIA AMPLIFIER MAX\n" +
                    " The maximum additional amplification (added to 1.0) from mass hysteria (hysteriaCount >= 5).\n" +
                    " Range: 0.0 to 2.0 (Default: 1.0)\n" +
                    "=================================================================================================="
                )
                .defineInRange("hysteriaAmplifierMax", 1.0D, 0.0D, 2.0D);
        // ===================================================================================================
        // FEATURE: Panic Attacks
        // When sanity drops below 15, attention is high, and the Hush is nearby, a structured
        // multi-phase panic attack sequence fires with stacked audio/visual/hallucination effects.
        // ===================================================================================================
        ENABLE_PANIC_ATTACKS = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE PANIC ATTACKS\n" +
                    " When sanity drops below 15, attention is high, and the Hush is nearby, a structured\n" +
                    " multi-phase panic attack sequence fires with stacked audio/visual/hallucination effects.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enablePanicAttacks", true);
        // ===================================================================================================
        // FEATURE: Meta / Screen Effects
        // 4th-wall-breaking screen overlays: fake disconnect, saving hang, death screen, settings reset.
        // ===================================================================================================
        ENABLE_META_SCREEN_EFFECTS = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE META SCREEN EFFECTS\n" +
                    " 4th-wall-breaking screen overlays: fake disconnect, saving hang, death screen, settings reset.\n" +
                    " These appear at high paranoia to make players doubt the game itself (Eternal Darkness style).\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableMetaScreenEffects", true);
        // ===================================================================================================
        // FEATURE: Behavioral Profiling
        // Classifies players as RUNNER, FIGHTER, BUILDER, HIDER, or STARER based on their
        // actions and tailors horror responses to counter their preferred strategy.
        // ===================================================================================================
        ENABLE_BEHAVIORAL_PROFILING = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE BEHAVIORAL PROFILING\n" +
                    " Classifies players as RUNNER, FIGHTER, BUILDER, HIDER, or STARER based on their\n" +
                    " actions and tailors horror responses to counter their preferred strategy.\n" +
                    " Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableBehavioralProfiling", true);
        // ===================================================================================================
        // FEATURE: Doppelganger Hallucinations
        // Spawns a player-mirroring illusion that stands motionless in the dark facing you.
        // Vanishes when you look directly at it.
        // ===================================================================================================
        ENABLE_DOPPELGANGER_HALLUCINATIONS = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE DOPPELGANGER HALLUCINATIONS\n" +
                    " Spawns a player-mirroring illusion that stands motionless in the dark facing you.\n" +
                    " Vanishes when you look directly at it. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableDoppelgangerHallucinations", true);
        // ===================================================================================================
        // FEATURE: Shadow Wall Figures
        // Projects 2D shadow-figure illusions onto nearby solid wall surfaces.
        // ===================================================================================================
        ENABLE_SHADOW_WALL_FIGURES = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE SHADOW WALL FIGURES\n" +
                    " Projects 2D shadow-figure illusions onto nearby solid wall surfaces, visible only\n" +
                    " in peripheral vision. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableShadowWallFigures", true);
        // ===================================================================================================
        // FEATURE: Death Site Haunting
        // Records player death locations and amplifies paranoia when returning to death sites.
        // ===================================================================================================
        ENABLE_DEATH_SITE_HAUNTING = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE DEATH SITE HAUNTING\n" +
                    " Records player death locations (30-minute memory) and amplifies paranoia effects\n" +
                    " when the player returns to where they died. Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableDeathSiteHaunting", true);
        // ===================================================================================================
        // FEATURE: Mob Madness
        // When player sanity drops, nearby vanilla mobs exhibit increasingly strange behavior —
        // staring, attacking each other, playing wrong sounds, inverted heads, and more.
        // Gated per sanity threshold (70/50/30/10).
        // ===================================================================================================
        ENABLE_MOB_MADNESS = builder
                .comment(
                    "==================================================================================================\n" +
                    " ENABLE MOB MADNESS\n" +
                    " When player sanity drops, nearby vanilla mobs exhibit increasingly strange behavior:\n" +
                    " staring, attacking each other, playing wrong sounds, inverted heads, false creeper\n" +
                    " ignition, and more. Gated per sanity threshold (70/50/30/10). Default: true\n" +
                    "=================================================================================================="
                )
                .define("enableMobMadness", true);
        // Range 0.0 to 5.0, default 1.0. A stored 0.0 is valid, so this multiplier can zero out
        // the trigger chance.
        MOB_MADNESS_PROBABILITY_MULTIPLIER = builder
                .comment(
                    "==================================================================================================\n" +
                    " MOB MADNESS PROBABILITY MULTIPLIER\n" +
                    " Scales the per-tick chance of a mob madness effect triggering. 1.0 = default rates.\n" +
                    " Higher values produce more frequent effects. Range: 0.0 - 5.0. Default: 1.0\n" +
                    "=================================================================================================="
                )
                .defineInRange("mobMadnessProbabilityMultiplier", 1.0D, 0.0D, 5.0D);
        // Range 0.1 to 5.0. The 0.1 floor keeps this multiplier above zero for any value the spec
        // accepts.
        MOB_MADNESS_DURATION_MULTIPLIER = builder
                .comment(
                    "==================================================================================================\n" +
                    " MOB MADNESS DURATION MULTIPLIER\n" +
                    " Scales how long mob madness effects last and how short cooldowns become.\n" +
                    " 1.0 = default timings. Higher values produce longer effects + shorter cooldowns.\n" +
                    " Range: 0.1 - 5.0. Default: 1.0\n" +
                    "=================================================================================================="
                )
                .defineInRange("mobMadnessDurationMultiplier", 1.0D, 0.1D, 5.0D);
        // Closes the features section opened at the start of register. Without it, any entries
        // another caller later adds to the same builder would end up under features.
        builder.pop();
    }

    /** Copies the current config values into the cached fields. */
    public static void bake() {
        // Reads each handle in turn and copies it to its cache. This requires register to have
        // assigned the handles and the config to have been loaded. Apart from the guarded
        // codex-sharing and voice lines, any handle still null throws a NullPointerException here.
        // The caches never refresh on their own, so bake must run again after the config is
        // reloaded or edited.
        enableNightVisionRemovalCache = ENABLE_NIGHT_VISION_REMOVAL.get();
        nightVisionRemovalMinRoutineCache = NIGHT_VISION_REMOVAL_MIN_ROUTINE.get();
        enablePetReactionsCache = ENABLE_PET_REACTIONS.get();
        enableAcousticMirroringCache = ENABLE_ACOUSTIC_MIRRORING.get();
        enableTooltipGlitchesCache = ENABLE_TOOLTIP_GLITCHES.get();
        enableTextureGlitchesCache = ENABLE_TEXTURE_GLITCHES.get();
        enableLightDimmingCache = ENABLE_LIGHT_DIMMING.get();
        enableGaslightingCache = ENABLE_GASLIGHTING.get();
        enableRemoteSabotageCache = ENABLE_REMOTE_SABOTAGE.get();
        enableNestItemStealingCache = ENABLE_NEST_ITEM_STEALING.get();
        enableChestTrapItemStealingCache = ENABLE_CHEST_TRAP_ITEM_STEALING.get();
        enablePortalBreachCache = ENABLE_PORTAL_BREACH.get();
        enableSanitySystemCache = ENABLE_SANITY_SYSTEM.get();
        enableCorruptionCache = ENABLE_CORRUPTION.get();
        enableProximityHeartbeatCache = ENABLE_PROXIMITY_HEARTBEAT.get();
        enableFakePlayerEntriesCache = ENABLE_FAKE_PLAYER_ENTRIES.get();
        enableFakeChatCache = ENABLE_FAKE_CHAT.get();
        enableLongDarkTrackingCache = ENABLE_LONG_DARK_TRACKING.get();
        enableHomeReturnChestPopCache = ENABLE_HOME_RETURN_CHEST_POP.get();
        enableFakeErrorMessagesCache = ENABLE_FAKE_ERROR_MESSAGES.get();
        enableClimaxRuleBreakingCache = ENABLE_CLIMAX_RULE_BREAKING.get();
        enableEnvironmentalSabotageCache = ENABLE_ENVIRONMENTAL_SABOTAGE.get();
        enableExtremeRareEventsCache = ENABLE_EXTREME_RARE_EVENTS.get();
        // Copied as stored. No further clamping happens here, because the 0.0 to 0.1 range is
        // applied by the spec.
        extremeRareEventProbabilityCache = EXTREME_RARE_EVENT_PROBABILITY.get();
        enableShadowFootprintsCache = ENABLE_SHADOW_FOOTPRINTS.get();
        enableLeverTamperingCache = ENABLE_LEVER_TAMPERING.get();
        enableArmorStandTamperingCache = ENABLE_ARMOR_STAND_TAMPERING.get();
        enableRhythmEchoCache = ENABLE_RHYTHM_ECHO.get();
        enableCornerPeekingCache = ENABLE_CORNER_PEEKING.get();
        enableSharedParanoiaCache = ENABLE_SHARED_PARANOIA.get();
        // Radius and chance are copied on neighbouring lines, right after the shared-paranoia
        // switch they go with.
        contagionRadiusCache = CONTAGION_RADIUS.get();
        contagionChanceCache = CONTAGION_CHANCE.get();
        enableShiftingCaveCache = ENABLE_SHIFTING_CAVE.get();
        // The int from the 600 to 6000 range is copied directly, with no conversion to seconds.
        tunnelGaslightCooldownTicksCache = TUNNEL_GASLIGHT_COOLDOWN_TICKS.get();
        enableNightOfTheHushCache = ENABLE_NIGHT_OF_THE_HUSH.get();
        enableEclipseHuntCache = ENABLE_ECLIPSE_HUNT.get();
        enableShadowTripwiresCache = ENABLE_SHADOW_TRIPWIRES.get();
        enableMimicChestsCache = ENABLE_MIMIC_CHESTS.get();
        enableSoulFlameWarningsCache = ENABLE_SOUL_FLAME_WARNINGS.get();
        enableEnvironmentalReactionsCache = ENABLE_ENVIRONMENTAL_REACTIONS.get();
        enableBeaconCorruptionCache = ENABLE_BEACON_CORRUPTION.get();
        enableSignScribbleCache = ENABLE_SIGN_SCRIBBLE.get();
        enableCraftingTamperingCache = ENABLE_CRAFTING_TAMPERING.get();
        enableAcousticOcclusionCache = ENABLE_ACOUSTIC_OCCLUSION.get();
        enableAdaptiveCounterTacticsCache = ENABLE_ADAPTIVE_COUNTER_TACTICS.get();
        enableClaimProtectionCache = ENABLE_CLAIM_PROTECTION.get();
        enablePredictiveAmbushCache = ENABLE_PREDICTIVE_AMBUSH.get();
        enableVulnerabilityExploitationCache = ENABLE_VULNERABILITY_EXPLOITATION.get();
        enableFeintingCache = ENABLE_FEINTING.get();
        enableVictimRemnantsCache = ENABLE_VICTIM_REMNANTS.get();
        enableIntensityDirectorCache = ENABLE_INTENSITY_DIRECTOR.get();
        // The two surface values are copied without any check against enableNightOfTheHushCache,
        // which bake refreshes separately.
        surfaceSpawnChanceCache = SURFACE_SPAWN_CHANCE.get();
        maxSurfacePresenceTicksCache = MAX_SURFACE_PRESENCE_TICKS.get();
        enableExplorersCodexCache = ENABLE_EXPLORERS_CODEX.get();
        // Guarded against a null handle. If ENABLE_SHARE_CODEX_PROGRESS has not been assigned, the
        // cache gets true, the same as the initializer and spec default, instead of throwing.
        enableShareCodexProgressCache = ENABLE_SHARE_CODEX_PROGRESS != null ? ENABLE_SHARE_CODEX_PROGRESS.get() : true;
        enableWardCandlesCache = ENABLE_WARD_CANDLES.get();
        wardRadiusCache = WARD_RADIUS.get();
        wardLifetimeTicksCache = WARD_LIFETIME_TICKS.get();
        // A null handle gives false here, not the true held by the initializer and the spec
        // default. Because && short-circuits, get is never called on a null handle.
        enableVoiceChatIntegrationCache = ENABLE_VOICE_CHAT_INTEGRATION != null && ENABLE_VOICE_CHAT_INTEGRATION.get();
        // Null handles fall back to 5, 80 and 1.0, the same numbers as the spec defaults and the
        // initializers. Each volatile write is published on its own as it happens.
        voiceAttentionGainCache = VOICE_ATTENTION_GAIN != null ? VOICE_ATTENTION_GAIN.get() : 5;
        voiceBumpCooldownTicksCache = VOICE_BUMP_COOLDOWN_TICKS != null ? VOICE_BUMP_COOLDOWN_TICKS.get() : 80;
        voiceSensitivityCache = VOICE_SENSITIVITY != null ? VOICE_SENSITIVITY.get() : 1.0D;
        enableGroupSafetyCache = ENABLE_GROUP_SAFETY.get();
        // The floor value is copied right after its enable switch. Both come from the group safety
        // pair defined in register.
        groupSafetyMultiplierMaxCache = GROUP_SAFETY_MULTIPLIER_MAX.get();
        enableMassHysteriaCache = ENABLE_MASS_HYSTERIA.get();
        // Copied as stored within 0.0 to 2.0. The "added to 1.0" step from the text is not applied
        // here.
        hysteriaAmplifierMaxCache = HYSTERIA_AMPLIFIER_MAX.get();
        enablePanicAttacksCache = ENABLE_PANIC_ATTACKS.get();
        enableMetaScreenEffectsCache = ENABLE_META_SCREEN_EFFECTS.get();
        enableBehavioralProfilingCache = ENABLE_BEHAVIORAL_PROFILING.get();
        enableDoppelgangerHallucinationsCache = ENABLE_DOPPELGANGER_HALLUCINATIONS.get();
        enableShadowWallFiguresCache = ENABLE_SHADOW_WALL_FIGURES.get();
        enableDeathSiteHauntingCache = ENABLE_DEATH_SITE_HAUNTING.get();
        // The madness switch and both multipliers are copied last, in the same order register
        // defines them.
        enableMobMadnessCache = ENABLE_MOB_MADNESS.get();
        mobMadnessProbabilityMultiplierCache = MOB_MADNESS_PROBABILITY_MULTIPLIER.get();
        mobMadnessDurationMultiplierCache = MOB_MADNESS_DURATION_MULTIPLIER.get();
    }

}
