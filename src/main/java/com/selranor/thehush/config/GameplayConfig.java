/*
 * Defines the gameplay part of a Forge config spec and copies each entry into a plain static field
 * for fast reads. register(Builder) runs while the spec is being built. It defines every entry
 * under an outer gameplay section, with nested sub-sections, and keeps each returned handle in the
 * matching upper-case static. bake() later copies the current value of each handle into the
 * lower-case ...Cache field, so it must run after the config file has loaded, and again after
 * every reload, for the caches to follow the file. Until bake first runs, each cache holds the
 * literal initial value written next to it, and bake also logs a warning when the three sanity
 * proximity distances are not strictly increasing.
 */
package com.selranor.thehush.config;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.ForgeConfigSpec;

import org.slf4j.Logger;

/**
 * Gameplay behavior toggles, spawning rules, combat/AI tuning,
 * core entity attributes, sanity system parameters, and multiplayer settings.
 */
public final class GameplayConfig {

    /**
     * Logger for this class, obtained through LogUtils. Only bake uses it, for the proximity-band
     * warning; register never logs.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    // -- Gameplay Toggles & Rules --
    public static ForgeConfigSpec.BooleanValue ANTI_GRIEF_MODE;
    /**
     * Each upper-case field is a handle into the spec, not a value. It stays null until register
     * assigns it, so calling get on one before register has run throws a NullPointerException.
     * These handles are defined directly under the gameplay section, so their saved keys take the
     * form gameplay.enableBlockBreaking.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_BLOCK_BREAKING;
    public static ForgeConfigSpec.BooleanValue ENABLE_HALLUCINATIONS;
    public static ForgeConfigSpec.BooleanValue ENABLE_PERSISTENT_MEMORY;
    public static ForgeConfigSpec.BooleanValue ENABLE_MULTIPLAYER_FOCAL_TARGETING;
    public static ForgeConfigSpec.BooleanValue ENABLE_DUAL_BLINDSPOT;
    /**
     * Integer handle that register bounds to 8 through 48 blocks, with a default of 24. The spec
     * keeps the stored value inside that band, so bake never copies a witness range outside it
     * into dualBlindspotWitnessRangeCache.
     */
    public static ForgeConfigSpec.IntValue DUAL_BLINDSPOT_WITNESS_RANGE;
    public static ForgeConfigSpec.BooleanValue ENABLE_ILLUSION_BLOCKS;
    public static ForgeConfigSpec.BooleanValue ENABLE_ABDUCTIONS;
    public static ForgeConfigSpec.BooleanValue ENABLE_ESCAPE_MINIGAME;
    public static ForgeConfigSpec.BooleanValue ENABLE_NEST_GENERATION;
    public static ForgeConfigSpec.BooleanValue ENABLE_ECOSYSTEM_AVOIDANCE;
    public static ForgeConfigSpec.BooleanValue ENABLE_PORTAL_FOLLOWING;
    public static ForgeConfigSpec.BooleanValue ENABLE_SOOT_DROPS;
    public static ForgeConfigSpec.BooleanValue ENABLE_DOOR_MANIPULATION;
    public static ForgeConfigSpec.BooleanValue ENABLE_INVENTORY_STEALING;
    public static ForgeConfigSpec.BooleanValue ENABLE_FURNACE_STEALING;
    public static ForgeConfigSpec.BooleanValue ENABLE_MIMIC_SOUNDS;
    public static ForgeConfigSpec.BooleanValue ENABLE_VISUAL_MIMICRY;
    public static ForgeConfigSpec.BooleanValue ENABLE_CHOKEHOLD;
    public static ForgeConfigSpec.BooleanValue ENABLE_SLEEP_BLOCKING;
    public static ForgeConfigSpec.BooleanValue ENABLE_SPOOKY_DEATH_MESSAGES;
    public static ForgeConfigSpec.BooleanValue ENABLE_LOGIN_REMINDER;
    /**
     * Double handle whose range floor is 0.2 rather than zero, so the master multiplier read from
     * it is never zero or negative. Its ceiling is 4.0 and its default is 1.0.
     */
    public static ForgeConfigSpec.DoubleValue SCARE_INTENSITY;
    /**
     * Both minute counts are integer handles with different floors. nestCooldownMinutes accepts 1
     * to 240, while deathRespawnCooldownMinutes accepts 0 to 120, so only the respawn cooldown can
     * be set to zero.
     */
    public static ForgeConfigSpec.IntValue NEST_COOLDOWN_MINUTES;
    public static ForgeConfigSpec.BooleanValue ENFORCE_ATMOSPHERE_ANCHORS;
    public static ForgeConfigSpec.IntValue DEATH_RESPAWN_COOLDOWN_MINUTES;
    /**
     * Plain boolean handle. A change to it in the file reaches enableDebugCommandsCache only when
     * bake runs again; until then the cache keeps the value from the previous bake, or its initial
     * true.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_DEBUG_COMMANDS;
    public static ForgeConfigSpec.BooleanValue ENABLE_ROUTINE_SYSTEM;
    /**
     * Bounded 0.0 to 10.0 with default 1.0. Unlike scareIntensity its floor is zero, so a
     * configured 0.0 is accepted and copied as is into routineGainMultiplierCache.
     */
    public static ForgeConfigSpec.DoubleValue ROUTINE_GAIN_MULTIPLIER;

    // -- Entity Tuning --
    public static ForgeConfigSpec.IntValue FOLLOW_RANGE;
    /**
     * Stalk range and follow range are two separate entries. followRange spans 16 to 256 and
     * stalkRange spans 8 to 128, both defaulting to 64, so a followRange above 128 has no matching
     * stalkRange value.
     */
    public static ForgeConfigSpec.IntValue STALK_RANGE;
    /**
     * Both cooldowns are counted in game ticks. At 20 ticks per second the 55-tick attack default
     * is 2.75 seconds, and the 200-tick screech default is 10 seconds.
     */
    public static ForgeConfigSpec.IntValue ATTACK_COOLDOWN_TICKS;
    public static ForgeConfigSpec.IntValue SCREECH_COOLDOWN_TICKS;
    /**
     * Both ranges are doubles measured in blocks: screech range is bounded 4 to 64 (default 20),
     * listen range 8 to 128 (default 48).
     */
    public static ForgeConfigSpec.DoubleValue SCREECH_RANGE;
    public static ForgeConfigSpec.DoubleValue ACOUSTIC_LISTEN_RANGE;
    /**
     * Health and armor are double handles. Health is bounded 20 to 2000 with default 200, and
     * armor is bounded 0 to 40 with default 4, so armor may be configured to nothing at all.
     */
    public static ForgeConfigSpec.DoubleValue HUSH_MAX_HEALTH;
    public static ForgeConfigSpec.DoubleValue HUSH_ARMOR;
    /**
     * Integer bounded 1 to 20 with default 3. The floor of 1 keeps the value nonzero, so it can
     * serve as a divisor without a zero check.
     */
    public static ForgeConfigSpec.IntValue HITS_TO_KILL;
    /**
     * The only boolean in the entity section, and the one entity toggle that defaults to false.
     * Its cache also starts at false, so code that runs before bake sees the same setting as an
     * untouched file.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_KILLABLE_HUSH;

    // -- Sanity System --
    public static ForgeConfigSpec.DoubleValue SANITY_DRAIN_MULTIPLIER;
    /**
     * These per-update amounts are doubles, each bounded 0.0 to 1.0. None of them can be set
     * negative, which would turn a recovery into a drain or a drain into a recovery.
     */
    public static ForgeConfigSpec.DoubleValue SANITY_LIGHT_RECOVERY;
    public static ForgeConfigSpec.DoubleValue SANITY_CAMPFIRE_RECOVERY;
    public static ForgeConfigSpec.DoubleValue SANITY_DARKNESS_DRAIN;
    public static ForgeConfigSpec.DoubleValue SANITY_DARKNESS_DRAIN_TRUE_DARKNESS;
    /**
     * Has the tightest range in the file, 0.0 to 0.1, with default 0.002. The value is a per-point
     * rate, so it is much smaller than the flat per-update amounts above it.
     */
    public static ForgeConfigSpec.DoubleValue SANITY_ATTENTION_DRAIN_RATE;
    /**
     * One drain amount for each distance band, each bounded 0.0 to 5.0. The defaults step down
     * with distance, from 0.20 for close to 0.08 for medium to 0.04 for far.
     */
    public static ForgeConfigSpec.DoubleValue SANITY_PROXIMITY_DRAIN_CLOSE;
    public static ForgeConfigSpec.DoubleValue SANITY_PROXIMITY_DRAIN_MEDIUM;
    public static ForgeConfigSpec.DoubleValue SANITY_PROXIMITY_DRAIN_FAR;
    /**
     * The three band distances are whole blocks with overlapping spec ranges: close 1..32, medium
     * 1..48, far 1..64. The spec alone therefore lets close reach or pass medium, which is why
     * bake checks the order and warns.
     */
    public static ForgeConfigSpec.IntValue SANITY_PROXIMITY_CLOSE_BLOCKS;
    public static ForgeConfigSpec.IntValue SANITY_PROXIMITY_MEDIUM_BLOCKS;
    public static ForgeConfigSpec.IntValue SANITY_PROXIMITY_FAR_BLOCKS;
    /**
     * Both thresholds are sanity values on a 0 to 100 scale, each bounded on its own. Their
     * relative order depends on the config; the defaults put the hallucination threshold at 10,
     * below the whisper threshold of 30.
     */
    public static ForgeConfigSpec.DoubleValue SANITY_HALLUCINATION_THRESHOLD;
    public static ForgeConfigSpec.DoubleValue SANITY_WHISPER_THRESHOLD;
    /**
     * Cooldown bases are doubles bounded 0.0 to 100.0. The hallucination base defaults to 15,
     * above the whisper base of 10.
     */
    public static ForgeConfigSpec.DoubleValue SANITY_HALLUCINATION_COOLDOWN_BASE;
    public static ForgeConfigSpec.DoubleValue SANITY_WHISPER_COOLDOWN_BASE;
    /**
     * The darkness multiplier defaults to 2.0 rather than 1.0 like sanityDrainMultiplier, and
     * ranges from 0.0 to 10.0.
     */
    public static ForgeConfigSpec.DoubleValue SANITY_DARKNESS_DRAIN_MULTIPLIER;

    // -- World Corruption --
    public static ForgeConfigSpec.DoubleValue CORRUPTION_CHANCE;

    // -- Proximity Heartbeat --
    public static ForgeConfigSpec.DoubleValue PROXIMITY_DANGER_RANGE;
    /**
     * Heartbeat distance is a double in blocks (1 to 32, default 5). The interval is an integer
     * tick count from 10 to 200: the 60-tick default is 3 seconds, and the 10-tick floor is half a
     * second.
     */
    public static ForgeConfigSpec.IntValue PROXIMITY_HEARTBEAT_INTERVAL;

    // -- Fake Player Entries --
    public static ForgeConfigSpec.IntValue FAKE_PLAYER_ROUTINE_THRESHOLD;
    /**
     * The routine threshold is an integer score from 0 to 100 (default 80). The chance is a
     * probability from 0.0 to 1.0, and its default of 0.015 works out to about one success per 67
     * trials.
     */
    public static ForgeConfigSpec.DoubleValue FAKE_PLAYER_CHANCE;

    // -- Long Dark Advancement --
    public static ForgeConfigSpec.IntValue LONG_DARK_REQUIRED_TICKS;
    /**
     * The required time is integer ticks from 100 to 72000: 100 ticks is 5 seconds, 72000 is one
     * hour, and the 12000 default is 10 minutes. The range is a double in blocks from 8 to 256.
     */
    public static ForgeConfigSpec.DoubleValue LONG_DARK_HUSH_RANGE;

    // -- Home Return Mechanic --
    public static ForgeConfigSpec.IntValue HOME_RETURN_ROUTINE_THRESHOLD;
    /**
     * The home-return threshold is an integer routine score from 0 to 100 (default 30), and the
     * range is a double in blocks from 1 to 128 (default 32).
     */
    public static ForgeConfigSpec.DoubleValue HOME_RETURN_RANGE;

    // -- Ritual of Silence --
    public static ForgeConfigSpec.IntValue RITUAL_DURATION_TICKS;
    /**
     * Three ritual booleans with different defaults: preventRitualDeactivation starts false, while
     * ritualReawakenOnFailure and ritualForceNight start true.
     */
    public static ForgeConfigSpec.BooleanValue PREVENT_RITUAL_DEACTIVATION;
    public static ForgeConfigSpec.BooleanValue RITUAL_REAWAKEN_ON_FAILURE;
    public static ForgeConfigSpec.BooleanValue RITUAL_FORCE_NIGHT;
    /**
     * Seal radius and safe-zone radius are doubles in blocks. The seal radius spans 4 to 48
     * (default 30) and the safe zone spans 2 to 12 (default 4), so with the defaults the seals lie
     * well outside the safe zone.
     */
    public static ForgeConfigSpec.DoubleValue RITUAL_SEAL_RADIUS;
    /**
     * Integer ticks from 100 to 2000: 5 seconds up to 100 seconds, with a default of 600 ticks,
     * which is 30 seconds.
     */
    public static ForgeConfigSpec.IntValue RITUAL_SEAL_FOCUS_TIME_TICKS;
    public static ForgeConfigSpec.DoubleValue RITUAL_SAFE_ZONE_RADIUS;

    // -- Anti-Cheat / Punishment Settings --
    public static ForgeConfigSpec.BooleanValue ENABLE_HITBOX_PUNISHMENT;
    /**
     * Each punishment kind has the same trio of handles: a boolean switch, an integer attention
     * gain bounded 0 to 50, and a double sanity drain bounded 0.0 to 50.0. Gamma adds a threshold
     * and night vision adds a cooldown as a fourth entry.
     */
    public static ForgeConfigSpec.IntValue HITBOX_PUNISHMENT_ATTENTION_GAIN;
    public static ForgeConfigSpec.DoubleValue HITBOX_PUNISHMENT_SANITY_DRAIN;

    /**
     * Third-person defaults are a gain of 3 and a drain of 1.0, lower than the hitbox defaults of
     * 5 and 2.0 just above.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_THIRD_PERSON_PUNISHMENT;
    public static ForgeConfigSpec.IntValue THIRD_PERSON_PUNISHMENT_ATTENTION_GAIN;
    public static ForgeConfigSpec.DoubleValue THIRD_PERSON_PUNISHMENT_SANITY_DRAIN;

    /**
     * Gamma is the only punishment with a double threshold handle. register defines that threshold
     * before the gain and drain, so it appears first in the saved antiCheat section even though it
     * is declared last here.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_GAMMA_PUNISHMENT;
    public static ForgeConfigSpec.IntValue GAMMA_PUNISHMENT_ATTENTION_GAIN;
    public static ForgeConfigSpec.DoubleValue GAMMA_PUNISHMENT_SANITY_DRAIN;
    /**
     * Bounded 0.5 to 1000.0 with default 1.0, so the cut-off can be set below the default or far
     * above it.
     */
    public static ForgeConfigSpec.DoubleValue GAMMA_PUNISHMENT_THRESHOLD;

    /**
     * Night vision has the highest default drain of the group at 3.0, tied with the entity
     * overlay, and a gain of 6.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_NIGHT_VISION_PUNISHMENT;
    public static ForgeConfigSpec.IntValue NIGHT_VISION_PUNISHMENT_ATTENTION_GAIN;
    public static ForgeConfigSpec.DoubleValue NIGHT_VISION_PUNISHMENT_SANITY_DRAIN;
    /**
     * Integer ticks from 40 to 1200: 2 seconds up to one minute, with a default of 200, which is
     * 10 seconds. Its key in the file is nightVisionPunishmentCooldownTicks, which differs from
     * this field name.
     */
    public static ForgeConfigSpec.IntValue NIGHT_VISION_PUNISHMENT_COOLDOWN;

    /**
     * The subtitles switch defaults to false, but its gain (4) and drain (1.5) are still defined
     * with nonzero defaults. Both are therefore written to the file and copied by bake whatever
     * the switch says.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_SUBTITLES_PUNISHMENT;
    public static ForgeConfigSpec.IntValue SUBTITLES_PUNISHMENT_ATTENTION_GAIN;
    public static ForgeConfigSpec.DoubleValue SUBTITLES_PUNISHMENT_SANITY_DRAIN;

    /**
     * Debug-screen defaults are a gain of 5 and a drain of 2.0, the same as the hitbox pair.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_DEBUG_SCREEN_PUNISHMENT;
    public static ForgeConfigSpec.IntValue DEBUG_SCREEN_PUNISHMENT_ATTENTION_GAIN;
    public static ForgeConfigSpec.DoubleValue DEBUG_SCREEN_PUNISHMENT_SANITY_DRAIN;

    /**
     * Minimap defaults are a gain of 5 and a drain of 2.5.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_MINIMAP_PUNISHMENT;
    public static ForgeConfigSpec.IntValue MINIMAP_PUNISHMENT_ATTENTION_GAIN;
    public static ForgeConfigSpec.DoubleValue MINIMAP_PUNISHMENT_SANITY_DRAIN;

    /**
     * The entity-overlay gain of 7 is the highest default attention gain of the eight punishment
     * kinds, and its 3.0 drain ties night vision for the highest drain.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_ENTITY_OVERLAY_PUNISHMENT;
    public static ForgeConfigSpec.IntValue ENTITY_OVERLAY_PUNISHMENT_ATTENTION_GAIN;
    public static ForgeConfigSpec.DoubleValue ENTITY_OVERLAY_PUNISHMENT_SANITY_DRAIN;

    /**
     * The class holds only static handles and caches, so this private constructor keeps it from
     * being instantiated from outside.
     */
    private GameplayConfig() {}

    /**
     * Defines every entry on the caller's builder and stores each returned handle in its static
     * field. It has to run before the builder is built, because only entries defined by then
     * belong to the spec whose loaded values bake reads. Sections open with push and close with
     * pop in matching pairs. The comment call before each push or define attaches that text to the
     * item that follows it in the saved file.
     */
    public static void register(ForgeConfigSpec.Builder b) {
        // Opens the outer gameplay section; every key defined until the final pop is saved beneath
        // it. The closing quotes of the text block sit right after the last row of equals signs,
        // so the string has no trailing newline, and Java strips the shared leading indentation.
        b.comment("""
                ==================================================================================================
                 GAMEPLAY SETTINGS
                 Core systems, toggles, spawning constraints, and environmental generation rules.
                ==================================================================================================""").push("gameplay");
        
        // define returns a BooleanValue handle bound to gameplay.antiGriefMode with default false,
        // and bake reads that handle later. The spec looks stored values up by this key string, so
        // renaming it would leave an existing file's value unread and the default would be used.
        ANTI_GRIEF_MODE = b.comment("""
                ==================================================================================================
                 ANTI-GRIEF MODE
                 Prevents The Hush from permanently altering the world, making it safe for shared servers
                 and builds you care about. The Hush will still stalk, haunt, and frighten players — it just
                 won't break blocks, steal from chests, extinguish portals, sabotage redstone, or leave
                 lasting damage in the world. All psychological horror, zero property damage.
                 Note: Most world damage (broken glass, dimmed lights, knocked-open doors) is temporary
                 and reverses itself after a short time — the Hush prefers psychological torment over
                 permanent grief. Anti-Grief just guarantees nothing sticks.
                 If false: the mod runs at full intensity, including environmental destruction.
                 Default: false
                ==================================================================================================""")
                .define("antiGriefMode", false);

        // This flag and anti-grief mode are stored as two independent values, and bake copies each
        // unchanged. Code that reads only enableBlockBreakingCache will therefore not see
        // anti-grief mode.
        ENABLE_BLOCK_BREAKING = b.comment("""
                ==================================================================================================
                 ENABLE BLOCK BREAKING
                 Allows The Hush to break/extinguish lights, break window glass, smash doors, and destroy anti-cheese
                 pillars when pursuing a player.
                 Note: Automatically bypassed if Anti-Grief Mode is active.
                 Default: true
                ==================================================================================================""")
                .define("enableBlockBreaking", true);

        // Saved as gameplay.enableHallucinations with default true, which matches the initial
        // value of enableHallucinationsCache. Before bake runs, readers of the cache get the same
        // setting an untouched file would give.
        ENABLE_HALLUCINATIONS = b.comment("""
                ==================================================================================================
                 ENABLE HALLUCINATIONS
                 Allows client-side visual anomalies, including fake ore updates and momentary target projections,
                 that increase paranoia. Hallucinations are visible only to the targeted player.
                 Default: true
                ==================================================================================================""")
                .define("enableHallucinations", true);

        // Boolean under key enablePersistentMemory, default true. Like the other toggles here, a
        // change takes effect for cache readers only after bake copies it.
        ENABLE_PERSISTENT_MEMORY = b.comment("""
                ==================================================================================================
                 ENABLE PERSISTENT MEMORY
                 Allows the player's route familiarity map (routine scores) to persist in the world saved data.
                 If disabled, memory ticks reset when the server restarts.
                 Default: true
                ==================================================================================================""")
                .define("enablePersistentMemory", true);

        // Saved as gameplay.enableMultiplayerFocalTargeting with default true. Only the boolean is
        // stored here; this section has no count or range that goes with it.
        ENABLE_MULTIPLAYER_FOCAL_TARGETING = b.comment("""
                ==================================================================================================
                 ENABLE MULTIPLAYER FOCAL TARGETING
                 Scales haunting mechanics for co-op servers. When active, focal-target arbitration targets only one
                 player at a time with extreme presence cues, preserving performance and co-op pacing.
                 Default: true
                ==================================================================================================""")
                .define("enableMultiplayerFocalTargeting", true);

        // Pairs with dualBlindspotWitnessRange, defined next. The two are separate entries and
        // bake copies them separately, so the range keeps its value even when this switch is off.
        ENABLE_DUAL_BLINDSPOT = b.comment("""
                ==================================================================================================
                 ENABLE DUAL BLIND-SPOT POSITIONING
                 When multiple players are near the Hush's stalk target, reposition searches require the
                 candidate spot to be hidden from every nearby witness, not just the primary target. Falls
                 back to single-player scoring when only one player is nearby. Default: true
                ==================================================================================================""")
                .define("enableDualBlindspot", true);

        // The int overload of defineInRange takes the key, the default and then the minimum and
        // maximum, so this call means default 24 with bounds 8 and 48. It returns an IntValue
        // handle.
        DUAL_BLINDSPOT_WITNESS_RANGE = b.comment("""
                ==================================================================================================
                 DUAL BLIND-SPOT WITNESS RANGE
                 Blocks. How far from the stalk target to look for other players who count as witnesses that
                 a reposition spot must also stay hidden from. Range: 8 to 48 (Default: 24)
                ==================================================================================================""")
                .defineInRange("dualBlindspotWitnessRange", 24, 8, 48);

        // Boolean under key enableIllusionBlocks, default true, copied into
        // enableIllusionBlocksCache by bake.
        ENABLE_ILLUSION_BLOCKS = b.comment("""
                ==================================================================================================
                 ENABLE ILLUSION BLOCKS
                 Allows The Hush to place fake ore lure blocks (stone/deepslate iron and diamond) along familiar paths
                 that disappear and make an extinguishing sound when mined.
                 Default: true
                ==================================================================================================""")
                .define("enableIllusionBlocks", true);

        // Boolean under key enableAbductions, default true. The escape-minigame switch that
        // follows is a separate entry; this method does not make it depend on this one.
        ENABLE_ABDUCTIONS = b.comment("""
                ==================================================================================================
                 ENABLE ABDUCTIONS
                 Allows the abduction sequence. Instead of dying, a marked player has a chance to be dragged into
                 a deep, dark custom-generated abduction pocket carved out of deepslate bricks.
                 Default: true
                ==================================================================================================""")
                .define("enableAbductions", true);

        // As with block breaking, this switch and anti-grief mode are stored as independent
        // values. bake copies each unchanged, so combining them is up to whoever reads both
        // caches.
        ENABLE_ESCAPE_MINIGAME = b.comment("""
                ==================================================================================================
                 ENABLE ESCAPE MINIGAME [safe-mode aware]
                 Adds a light puzzle, a marked cracked-wall escape route, and lore pages inside the abduction room.
                 Solving the puzzle sends the player straight home. When disabled, the room is the original static
                 sealed pocket (dig-out or decay only). Suppressed when Anti-Grief Mode is active.
                 Default: true
                ==================================================================================================""")
                .define("enableEscapeMinigame", true);

        // Boolean under key enableNestGeneration, default true. The spacing between attempts is
        // the separate nestCooldownMinutes entry defined further down.
        ENABLE_NEST_GENERATION = b.comment("""
                ==================================================================================================
                 ENABLE NEST GENERATION
                 Allows the procedural generation of underground structures (nests) during play. Nests serve as the
                 entity's physical anchor, housing chests with tattered logs and cursed pages.
                 Default: true
                ==================================================================================================""")
                .define("enableNestGeneration", true);

        // Boolean under key enableEcosystemAvoidance, default true, sitting directly under
        // gameplay rather than in a sub-section.
        ENABLE_ECOSYSTEM_AVOIDANCE = b.comment("""
                ==================================================================================================
                 ENABLE ECOSYSTEM AVOIDANCE
                 Forces passive and hostile mobs (villagers, iron golems, zombies, creepers) to actively flee
                 from The Hush, establishing it as a top-tier predatory anomaly in the environment.
                 Default: true
                ==================================================================================================""")
                .define("enableEcosystemAvoidance", true);

        // Boolean under key enablePortalFollowing, default true, copied into
        // enablePortalFollowingCache.
        ENABLE_PORTAL_FOLLOWING = b.comment("""
                ==================================================================================================
                 ENABLE PORTAL FOLLOWING
                 Allows The Hush to follow highly haunted players across dimensions (e.g. from the Overworld to Nether).
                 Default: true
                ==================================================================================================""")
                .define("enablePortalFollowing", true);

        // Boolean under key enableSootDrops, default true. It is a separate entry from
        // enableBlockBreaking, so bake copies it even when block breaking is off.
        ENABLE_SOOT_DROPS = b.comment("""
                ==================================================================================================
                 ENABLE SOOT DROPS
                 If true, breaking or extinguishing a light source drops a single piece of soot (charcoal).
                 Default: true
                ==================================================================================================""")
                .define("enableSootDrops", true);

        // Boolean under key enableDoorManipulation, default true.
        ENABLE_DOOR_MANIPULATION = b.comment("""
                ==================================================================================================
                 ENABLE DOOR MANIPULATION
                 Allows The Hush to open, close, and lock doors to block or isolate the player during active stalks.
                 Default: true
                ==================================================================================================""")
                .define("enableDoorManipulation", true);

        // Inventory and furnace stealing are two separate entries, both defaulting to true, with
        // separate caches.
        ENABLE_INVENTORY_STEALING = b.comment("""
                ==================================================================================================
                 ENABLE INVENTORY STEALING
                 Allows The Hush to pilfer a non-essential item stack directly from a nearby player's inventory.
                 Default: true
                ==================================================================================================""")
                .define("enableInventoryStealing", true);

        ENABLE_FURNACE_STEALING = b.comment("""
                ==================================================================================================
                 ENABLE FURNACE STEALING
                 Allows The Hush to steal smelted items from unattended furnaces and campfires near the player's camp.
                 Default: true
                ==================================================================================================""")
                .define("enableFurnaceStealing", true);

        // Sound mimicry and visual mimicry are two separate booleans, each defaulting to true.
        ENABLE_MIMIC_SOUNDS = b.comment("""
                ==================================================================================================
                 ENABLE MIMIC SOUNDS
                 Allows The Hush to play misdirecting ambient/animal/heartbeat sounds away from its own position.
                 Default: true
                ==================================================================================================""")
                .define("enableMimicSounds", true);

        ENABLE_VISUAL_MIMICRY = b.comment("""
                ==================================================================================================
                 ENABLE VISUAL MIMICRY
                 Allows The Hush to disguise itself near familiar blocks (chests, furnaces, ores) and ambush
                 players who approach. The disguise appears as a normal block until the player gets too close.
                 Default: true
                ==================================================================================================""")
                .define("enableVisualMimicry", true);

        // The key in the file is enableChokeHold with a capital H, while the cache field is
        // enableChokeholdCache. Editors of the file must use the key's spelling.
        ENABLE_CHOKEHOLD = b.comment("""
                ==================================================================================================
                 ENABLE CHOKEHOLD
                 Allows The Hush to navigate to a narrow choke point in the player's path and body-block the way.
                 Default: true
                ==================================================================================================""")
                .define("enableChokeHold", true);

        // Boolean under key enableSleepBlocking, default true, copied into
        // enableSleepBlockingCache.
        ENABLE_SLEEP_BLOCKING = b.comment("""
                ==================================================================================================
                 ENABLE SLEEP BLOCKING
                 Prevents players from sleeping in beds when a stalk or hunt is imminent, prompting the warning message:
                 'The dark will not let you sleep.'
                 Default: true
                ==================================================================================================""")
                .define("enableSleepBlocking", true);

        // Boolean under key enableSpookyDeathMessages, default true.
        ENABLE_SPOOKY_DEATH_MESSAGES = b.comment("""
                ==================================================================================================
                 ENABLE SPOOKY DEATH MESSAGES
                 Overrides generic player death messages with unsettling, atmospheric narratives when killed by The Hush.
                 Default: true
                ==================================================================================================""")
                .define("enableSpookyDeathMessages", true);

        // Boolean under key enableLoginReminder, default true, copied into
        // enableLoginReminderCache.
        ENABLE_LOGIN_REMINDER = b.comment("""
                ==================================================================================================
                 ENABLE LOGIN REMINDER
                 Shows the 'The darkness below feels heavier...' message on every login.
                 When disabled, the message only appears on a player's first-ever join.
                 Default: true
                ==================================================================================================""")
                .define("enableLoginReminder", true);

        // The double overload of defineInRange is used here, so the default and bounds are written
        // as 1.0, 0.2 and 4.0 and the result is a DoubleValue handle.
        SCARE_INTENSITY = b.comment("""
                ==================================================================================================
                 SCARE INTENSITY
                 Master multiplier for psychological cue frequency and attention gain. Higher values trigger all
                 haunts and anomalies more frequently. For per-system tuning, see sanityDrainMultiplier and
                 corruptionChance in their respective sub-sections.
                 Range: 0.2 to 4.0 (Default: 1.0)
                ==================================================================================================""")
                .defineInRange("scareIntensity", 1.0, 0.2, 4.0);

        // Default 20 minutes with bounds 1 and 240. The floor of 1 means the stored cooldown is
        // never zero.
        NEST_COOLDOWN_MINUTES = b.comment("""
                ==================================================================================================
                 NEST COOLDOWN MINUTES
                 Minimum minutes of real-world gameplay between procedural nest generation attempts in a dimension.
                 Range: 1 to 240 (Default: 20)
                ==================================================================================================""")
                .defineInRange("nestCooldownMinutes", 20, 1, 240);

        // One of the few gameplay toggles that default to false, along with antiGriefMode; its
        // cache also starts at false.
        ENFORCE_ATMOSPHERE_ANCHORS = b.comment("""
                ==================================================================================================
                 ENFORCE ATMOSPHERE ANCHORS
                 If true, natural spawns require structural cues (e.g. torch, planks, chain, cobweb) within 6 blocks.
                 Makes spawns feel tied to artificial underground structures rather than open caves or forests.
                 Default: false
                ==================================================================================================""")
                .define("enforceAtmosphereAnchors", false);

        // Bounds 0 to 120 with default 10. Zero is inside the range, so a configured 0 is kept and
        // copied rather than replaced.
        DEATH_RESPAWN_COOLDOWN_MINUTES = b.comment("""
                ==================================================================================================
                 DEATH RESPAWN COOLDOWN MINUTES
                 When the Hush despawns (via /kill, void damage, or vanish), prevents a new natural spawn
                 in the same dimension for this many minutes. Set to 0 to disable the cooldown.
                 Range: 0 to 120 (Default: 10)
                ==================================================================================================""")
                .defineInRange("deathRespawnCooldownMinutes", 10, 0, 120);

        // Boolean under key enableDebugCommands, default true. bake copies it like any other
        // entry; this method only stores it.
        ENABLE_DEBUG_COMMANDS = b.comment("""
                ==================================================================================================
                 ENABLE DEBUG COMMANDS
                 If true, registers /hushdebug commands (op level 2 required). Set to false to disable
                 all debug command access on a server.
                 Default: true
                ==================================================================================================""")
                .define("enableDebugCommands", true);

        // Boolean under key enableRoutineSystem, default true. The gain multiplier defined next is
        // stored separately and is copied even when this switch is off.
        ENABLE_ROUTINE_SYSTEM = b.comment("""
                ==================================================================================================
                 ENABLE ROUTINE SYSTEM
                 If active, the player's familiarity maps (routine scores) will build up over time when spending time
                 in familiar dark/underground/sheltered areas. If false, routine score is always locked at 0.
                 Default: true
                ==================================================================================================""")
                .define("enableRoutineSystem", true);

        // Bounds 0.0 to 10.0 with default 1.0. A low setting such as 0.1 is inside the range and
        // is stored as is.
        ROUTINE_GAIN_MULTIPLIER = b.comment("""
                ==================================================================================================
                 ROUTINE GAIN MULTIPLIER
                 Scales the speed at which routine score builds up when in familiar areas.
                 Set to a low value (e.g. 0.1 or 0.2) to really slow down the routine build-up in the beginning.
                 Range: 0.0 to 10.0 (Default: 1.0)
                ==================================================================================================""")
                .defineInRange("routineGainMultiplier", 1.0, 0.0, 10.0);

        // Pushes entity inside gameplay, so the entries up to the matching pop are saved as
        // gameplay.entity.followRange and so on.
        b.comment("""
                ==================================================================================================
                 ENTITY TUNING
                 Base entity attributes, attack cadence, stalk range, and follow range.
                 Changes to followRange, stalkRange, and attackCooldownTicks take effect on next spawn.
                ==================================================================================================""").push("entity");

        // Integer bounded 16 to 256 with default 64, stored under gameplay.entity.followRange.
        FOLLOW_RANGE = b.comment("""
                ==================================================================================================
                 FOLLOW RANGE
                 The vanilla Minecraft entity tracking attribute (FOLLOW_RANGE). Controls how far the Hush
                 can sense players through the standard AI sensor system. Higher = detects from farther away.
                 Usually kept close to stalkRange. Range: 16 to 256 (Default: 64)
                ==================================================================================================""")
                .defineInRange("followRange", 64, 16, 256);

        // Integer bounded 8 to 128 with default 64. The default equals followRange's, but the
        // upper bounds differ.
        STALK_RANGE = b.comment("""
                ==================================================================================================
                 STALK RANGE
                 Custom game logic range for stalk target selection and stealth pursuit. The Hush uses this
                 to choose which players to stalk and how close it needs to be before initiating behaviors.
                 This is separate from followRange (the standard Minecraft tracking attribute) — tweak this
                 to change stalk behavior without affecting basic entity sensing.
                 Range: 8 to 128 (Default: 64)
                ==================================================================================================""")
                .defineInRange("stalkRange", 64, 8, 128);

        // Integer ticks bounded 5 to 200 with default 55: a quarter of a second up to 10 seconds.
        ATTACK_COOLDOWN_TICKS = b.comment("""
                ==================================================================================================
                 ATTACK COOLDOWN TICKS
                 Minimum ticks between melee attacks during normal combat. Lower values = more aggressive.
                 Range: 5 to 200 (Default: 55)
                ==================================================================================================""")
                .defineInRange("attackCooldownTicks", 55, 5, 200);

        // Integer ticks bounded 20 to 600 with default 200: one second up to 30 seconds.
        SCREECH_COOLDOWN_TICKS = b.comment("""
                ==================================================================================================
                 SCREECH COOLDOWN TICKS
                 Cooldown between intimidation screech attacks.
                 Range: 20 to 600 (Default: 200)
                ==================================================================================================""")
                .defineInRange("screechCooldownTicks", 200, 20, 600);

        // Double blocks bounded 4.0 to 64.0 with default 20.0.
        SCREECH_RANGE = b.comment("""
                ==================================================================================================
                 SCREECH RANGE
                 Maximum range for the disorienting screech attack.
                 Range: 4.0 to 64.0 (Default: 20.0)
                ==================================================================================================""")
                .defineInRange("screechRange", 20.0, 4.0, 64.0);

        // Double blocks bounded 8.0 to 128.0 with default 48.0.
        ACOUSTIC_LISTEN_RANGE = b.comment("""
                ==================================================================================================
                 ACOUSTIC LISTEN RANGE
                 Maximum range for the Hush to detect player sounds (footsteps, item use, etc).
                 Range: 8.0 to 128.0 (Default: 48.0)
                ==================================================================================================""")
                .defineInRange("acousticListenRange", 48.0, 8.0, 128.0);

        // Double bounded 20.0 to 2000.0 with default 200.0, copied into hushMaxHealthCache.
        HUSH_MAX_HEALTH = b.comment("""
                ==================================================================================================
                 HUSH MAX HEALTH
                 Maximum health attribute for The Hush entity.
                 Range: 20.0 to 2000.0 (Default: 200.0)
                ==================================================================================================""")
                .defineInRange("hushMaxHealth", 200.0, 20.0, 2000.0);

        // Double bounded 0.0 to 40.0 with default 4.0.
        HUSH_ARMOR = b.comment("""
                ==================================================================================================
                 HUSH ARMOR
                 Base armor attribute (damage reduction) for The Hush entity.
                 Range: 0.0 to 40.0 (Default: 4.0)
                ==================================================================================================""")
                .defineInRange("hushArmor", 4.0, 0.0, 40.0);

        // Integer bounded 1 to 20 with default 3. The lower bound keeps the stored count at one or
        // more.
        HITS_TO_KILL = b.comment("""
                ==================================================================================================
                 HITS TO KILL
                 Number of hits The Hush needs to kill a player. Each hit deals (maxHealth / hitsToKill)
                 magic damage that bypasses armor. Higher values make the Hush weaker.
                 Range: 1 to 20 (Default: 3)
                ==================================================================================================""")
                .defineInRange("hitsToKill", 3, 1, 20);

        // Defaults to false, and the cache for it starts at false as well.
        ENABLE_KILLABLE_HUSH = b.comment("""
                ==================================================================================================
                 ENABLE KILLABLE HUSH
                 If true, The Hush can be killed through conventional damage instead of being permanently
                 immortal. When killable, it takes full damage but becomes enraged and faster as its health
                 drops, maintaining the terror of the encounter even when a kill is possible.
                 WARNING: This changes the core identity of the mod. Off by default.
                 Default: false
                ==================================================================================================""")
                .define("enableKillableHush", false);

        // Closes entity and returns to the gameplay level, so the sanity push that follows makes a
        // sibling of entity rather than a child of it.
        b.pop();

        // Pushes sanity under gameplay, so these keys are saved as
        // gameplay.sanity.sanityDrainMultiplier and so on, and stay there until the pop after the
        // darkness multiplier.
        b.comment("""
                ==================================================================================================
                 SANITY SYSTEM
                 Controls the secondary player sanity stat (0-100) and its drain/recovery rates.
                 Must be enabled via enableSanitySystem in the Features section to take effect.
                ==================================================================================================""").push("sanity");

        // Double bounded 0.0 to 5.0 with default 1.0. A zero here is accepted and stored
        // unchanged.
        SANITY_DRAIN_MULTIPLIER = b.comment("""
                ==================================================================================================
                 SANITY DRAIN MULTIPLIER
                 Scales all sanity drain (darkness, attention, proximity to The Hush).
                 Range: 0.0 to 5.0 (Default: 1.0)
                ==================================================================================================""")
                .defineInRange("sanityDrainMultiplier", 1.0, 0.0, 5.0);

        // Light and campfire recovery are both bounded 0.0 to 1.0, with the campfire default
        // (0.06) twice the light default (0.03).
        SANITY_LIGHT_RECOVERY = b.comment("""
                ==================================================================================================
                 SANITY LIGHT RECOVERY
                 Sanity recovered per sanity update (every 40 game ticks) in bright light (blockLight >= 8).
                 Range: 0.0 to 1.0 (Default: 0.03)
                ==================================================================================================""")
                .defineInRange("sanityLightRecovery", 0.03, 0.0, 1.0);

        SANITY_CAMPFIRE_RECOVERY = b.comment("""
                ==================================================================================================
                 SANITY CAMPFIRE RECOVERY
                 Sanity recovered per sanity update (every 40 game ticks) near a lit campfire or soul campfire.
                 Range: 0.0 to 1.0 (Default: 0.06)
                ==================================================================================================""")
                .defineInRange("sanityCampfireRecovery", 0.06, 0.0, 1.0);

        // Both darkness drain entries are bounded 0.0 to 1.0. The plain default is 0.025 and the
        // alternate default is 0.04, and each is kept in its own cache.
        SANITY_DARKNESS_DRAIN = b.comment("""
                ==================================================================================================
                 SANITY DARKNESS DRAIN
                 Sanity drained per sanity update (every 40 game ticks) in darkness (block light < 4).
                 Range: 0.0 to 1.0 (Default: 0.025)
                ==================================================================================================""")
                .defineInRange("sanityDarknessDrain", 0.025, 0.0, 1.0);

        SANITY_DARKNESS_DRAIN_TRUE_DARKNESS = b.comment("""
                ==================================================================================================
                 SANITY DARKNESS DRAIN (TRUE DARKNESS COMPAT)
                 Sanity drained per sanity update (every 40 game ticks) when True Darkness is loaded.
                 Range: 0.0 to 1.0 (Default: 0.04)
                ==================================================================================================""")
                .defineInRange("sanityDarknessDrainTrueDarkness", 0.04, 0.0, 1.0);

        // The key is sanityAttentionDrainRate, with bounds 0.0 and 0.1 and default 0.002.
        SANITY_ATTENTION_DRAIN_RATE = b.comment("""
                ==================================================================================================
                 SANITY ATTENTION DRAIN RATE
                 Sanity drained per sanity update per point of the Hush's attention toward this player.
                 Range: 0.0 to 0.1 (Default: 0.002)
                ==================================================================================================""")
                .defineInRange("sanityAttentionDrainRate", 0.002, 0.0, 0.1);

        // Close-band drain, default written as 0.20, which is the same value as the cache's
        // initial 0.2.
        SANITY_PROXIMITY_DRAIN_CLOSE = b.comment("""
                ==================================================================================================
                 SANITY PROXIMITY DRAIN (CLOSE)
                 Extra sanity drain per sanity update when a Hush is within sanityProximityCloseBlocks.
                 Range: 0.0 to 5.0 (Default: 0.2)
                ==================================================================================================""")
                .defineInRange("sanityProximityDrainClose", 0.20, 0.0, 5.0);

        // Medium-band drain, bounded 0.0 to 5.0 with default 0.08.
        SANITY_PROXIMITY_DRAIN_MEDIUM = b.comment("""
                ==================================================================================================
                 SANITY PROXIMITY DRAIN (MEDIUM)
                 Extra sanity drain per sanity update when a Hush is between sanityProximityCloseBlocks and
                 sanityProximityMediumBlocks away.
                 Range: 0.0 to 5.0 (Default: 0.08)
                ==================================================================================================""")
                .defineInRange("sanityProximityDrainMedium", 0.08, 0.0, 5.0);

        // Far-band drain, bounded 0.0 to 5.0 with default 0.04.
        SANITY_PROXIMITY_DRAIN_FAR = b.comment("""
                ==================================================================================================
                 SANITY PROXIMITY DRAIN (FAR)
                 Extra sanity drain per sanity update when a Hush is between sanityProximityMediumBlocks and
                 sanityProximityFarBlocks away.
                 Range: 0.0 to 5.0 (Default: 0.04)
                ==================================================================================================""")
                .defineInRange("sanityProximityDrainFar", 0.04, 0.0, 5.0);

        // Close-band distance in whole blocks, bounded 1 to 32 with default 6. bake compares it
        // against the medium distance.
        SANITY_PROXIMITY_CLOSE_BLOCKS = b.comment("""
                ==================================================================================================
                 SANITY PROXIMITY RANGE (CLOSE)
                 Distance in blocks for the "close" Hush-proximity sanity drain band.
                 Range: 1 to 32 (Default: 6)
                ==================================================================================================""")
                .defineInRange("sanityProximityCloseBlocks", 6, 1, 32);

        // Medium-band distance, bounded 1 to 48 with default 12. bake requires it to lie strictly
        // between close and far before skipping the warning.
        SANITY_PROXIMITY_MEDIUM_BLOCKS = b.comment("""
                ==================================================================================================
                 SANITY PROXIMITY RANGE (MEDIUM)
                 Distance in blocks for the "medium" Hush-proximity sanity drain band.
                 Range: 1 to 48 (Default: 12)
                ==================================================================================================""")
                .defineInRange("sanityProximityMediumBlocks", 12, 1, 48);

        // Far-band distance, bounded 1 to 64 with default 16. It is the outermost of the three
        // values bake compares.
        SANITY_PROXIMITY_FAR_BLOCKS = b.comment("""
                ==================================================================================================
                 SANITY PROXIMITY RANGE (FAR)
                 Distance in blocks for the "far" Hush-proximity sanity drain band.
                 Range: 1 to 64 (Default: 16)
                ==================================================================================================""")
                .defineInRange("sanityProximityFarBlocks", 16, 1, 64);

        // Double on the 0 to 100 sanity scale, default 10.0.
        SANITY_HALLUCINATION_THRESHOLD = b.comment("""
                ==================================================================================================
                 SANITY HALLUCINATION THRESHOLD
                 Below this sanity value, standing in darkness can trigger a hallucination event.
                 Range: 0.0 to 100.0 (Default: 10.0)
                ==================================================================================================""")
                .defineInRange("sanityHallucinationThreshold", 10.0, 0.0, 100.0);

        // Double on the 0 to 100 sanity scale, default 30.0. It is bounded separately from the
        // hallucination threshold.
        SANITY_WHISPER_THRESHOLD = b.comment("""
                ==================================================================================================
                 SANITY WHISPER THRESHOLD
                 Below this sanity value (and above the hallucination threshold), standing in darkness
                 can trigger whisper audio with a small sanity deduction.
                 Range: 0.0 to 100.0 (Default: 30.0)
                ==================================================================================================""")
                .defineInRange("sanityWhisperThreshold", 30.0, 0.0, 100.0);

        // Cooldown scalar, bounded 0.0 to 100.0 with default 15.0.
        SANITY_HALLUCINATION_COOLDOWN_BASE = b.comment("""
                ==================================================================================================
                 SANITY HALLUCINATION COOLDOWN BASE
                 Base cooldown scalar for hallucination events. Higher values increase the delay between
                 hallucinations when sanity is low.
                 Range: 0.0 to 100.0 (Default: 15.0)
                ==================================================================================================""")
                .defineInRange("sanityHallucinationCooldownBase", 15.0, 0.0, 100.0);

        // Cooldown scalar, bounded 0.0 to 100.0 with default 10.0.
        SANITY_WHISPER_COOLDOWN_BASE = b.comment("""
                ==================================================================================================
                 SANITY WHISPER COOLDOWN BASE
                 Base cooldown scalar for whisper audio events. Higher values increase the delay between
                 whispers when sanity is low.
                 Range: 0.0 to 100.0 (Default: 10.0)
                ==================================================================================================""")
                .defineInRange("sanityWhisperCooldownBase", 10.0, 0.0, 100.0);

        // Defined last in the sanity section, so it appears last in the saved gameplay.sanity
        // block even though the related drain amounts come earlier.
        SANITY_DARKNESS_DRAIN_MULTIPLIER = b.comment("""
                ==================================================================================================
                 SANITY DARKNESS DRAIN MULTIPLIER
                 Multiplier applied to all darkness-based sanity drain (both vanilla and True Darkness
                 modes). The drain value from sanityDarknessDrain or sanityDarknessDrainTrueDarkness is
                 multiplied by this before being added to each sanity update.
                 Range: 0.0 to 10.0 (Default: 2.0)
                ==================================================================================================""")
                .defineInRange("sanityDarknessDrainMultiplier", 2.0, 0.0, 10.0);

        // Closes sanity and returns to gameplay.
        b.pop();

        // Pushes corruption under gameplay; it holds a single entry, closed by the pop right after
        // it.
        b.comment("""
                ==================================================================================================
                 WORLD CORRUPTION
                 Controls permanent world block changes (stone→cobblestone, torches→cobwebs, etc.)
                 Must be enabled via enableCorruption in the Features section to take effect.
                ==================================================================================================""").push("corruption");

        // Probability bounded 0.0 to 1.0 with default 0.12, about one success in every eight or
        // nine trials.
        CORRUPTION_CHANCE = b.comment("""
                ==================================================================================================
                 CORRUPTION CHANCE
                 Per-tick probability (0.0-1.0) that a nearby block is marked for future corruption
                 when the Hush is nearby and attention >= 30.
                 Range: 0.0 to 1.0 (Default: 0.12)
                ==================================================================================================""")
                .defineInRange("corruptionChance", 0.12, 0.0, 1.0);

        // Closes corruption.
        b.pop();

        // Pushes proximityHeartbeat under gameplay, for the range and interval entries.
        b.comment("""
                ==================================================================================================
                 PROXIMITY HEARTBEAT
                 Controls the ambient heartbeat sound when a vanished Hush is close but invisible.
                 Must be enabled via enableProximityHeartbeat in the Features section to take effect.
                ==================================================================================================""").push("proximityHeartbeat");

        // Double blocks bounded 1.0 to 32.0 with default 5.0.
        PROXIMITY_DANGER_RANGE = b.comment("""
                ==================================================================================================
                 PROXIMITY DANGER RANGE
                 Distance in blocks within which a vanished Hush triggers proximity heartbeats.
                 Range: 1.0 to 32.0 (Default: 5.0)
                ==================================================================================================""")
                .defineInRange("proximityDangerRange", 5.0, 1.0, 32.0);

        // Integer ticks bounded 10 to 200 with default 60, which is 3 seconds at 20 ticks per
        // second.
        PROXIMITY_HEARTBEAT_INTERVAL = b.comment("""
                ==================================================================================================
                 PROXIMITY HEARTBEAT INTERVAL
                 Minimum ticks between proximity heartbeat sounds.
                 Range: 10 to 200 (Default: 60)
                ==================================================================================================""")
                .defineInRange("proximityHeartbeatInterval", 60, 10, 200);

        // Closes proximityHeartbeat.
        b.pop();

        // Pushes fakePlayer under gameplay, for the threshold and chance entries.
        b.comment("""
                ==================================================================================================
                 FAKE PLAYER ENTRIES
                 Controls tab-list spoofing that adds fake player names to the social horror experience.
                 Must be enabled via enableFakePlayerEntries in the Features section to take effect.
                ==================================================================================================""").push("fakePlayer");

        // Integer routine score bounded 0 to 100 with default 80.
        FAKE_PLAYER_ROUTINE_THRESHOLD = b.comment("""
                ==================================================================================================
                 FAKE PLAYER ROUTINE THRESHOLD
                 Minimum routine score before fake player entries can appear.
                 Range: 0 to 100 (Default: 80)
                ==================================================================================================""")
                .defineInRange("fakePlayerRoutineThreshold", 80, 0, 100);

        // Probability bounded 0.0 to 1.0 with default 0.015, about one success in 67 trials.
        FAKE_PLAYER_CHANCE = b.comment("""
                ==================================================================================================
                 FAKE PLAYER CHANCE
                 Probability per tick (0.0-1.0) of a fake player appearing when threshold is met.
                 Range: 0.0 to 1.0 (Default: 0.015)
                ==================================================================================================""")
                .defineInRange("fakePlayerChance", 0.015, 0.0, 1.0);

        // Closes fakePlayer.
        b.pop();

        // Pushes longDark under gameplay.
        b.comment("""
                ==================================================================================================
                 LONG DARK ADVANCEMENT
                 Tracks cumulative time spent in darkness near the Hush for advancement progress.
                 Must be enabled via enableLongDarkTracking in the Features section to take effect.
                ==================================================================================================""").push("longDark");

        // Default 12000 ticks divided by 20 ticks per second gives 600 seconds, which is 10
        // minutes. The bounds run from 100 ticks, 5 seconds, to 72000 ticks, one hour.
        LONG_DARK_REQUIRED_TICKS = b.comment("""
                ==================================================================================================
                 LONG DARK REQUIRED TICKS
                 Total ticks in darkness near the Hush required to earn The Long Dark advancement.
                 Range: 100 to 72000 (Default: 12000 = 10 minutes)
                ==================================================================================================""")
                .defineInRange("longDarkRequiredTicks", 12000, 100, 72000);

        // Double blocks bounded 8.0 to 256.0 with default 64.0.
        LONG_DARK_HUSH_RANGE = b.comment("""
                ==================================================================================================
                 LONG DARK HUSH RANGE
                 Maximum distance from a Hush entity for darkness time to count toward the advancement.
                 Range: 8.0 to 256.0 (Default: 64.0)
                ==================================================================================================""")
                .defineInRange("longDarkHushRange", 64.0, 8.0, 256.0);

        // Closes longDark.
        b.pop();

        // Pushes homeReturn under gameplay.
        b.comment("""
                ==================================================================================================
                 HOME RETURN MECHANIC
                 Controls the chest-lid-pop sound effect when returning to base after The Hush has visited.
                 Must be enabled via enableHomeReturnChestPop in the Features section to take effect.
                ==================================================================================================""").push("homeReturn");

        // Integer routine score bounded 0 to 100 with default 30, well below the fake-player
        // threshold of 80.
        HOME_RETURN_ROUTINE_THRESHOLD = b.comment("""
                ==================================================================================================
                 HOME RETURN ROUTINE THRESHOLD
                 Minimum routine score before chest-lid pops can trigger on return to base.
                 Range: 0 to 100 (Default: 30)
                ==================================================================================================""")
                .defineInRange("homeReturnRoutineThreshold", 30, 0, 100);

        // Double blocks bounded 1.0 to 128.0 with default 32.0.
        HOME_RETURN_RANGE = b.comment("""
                ==================================================================================================
                 HOME RETURN RANGE
                 Distance in blocks from the player's highest-visit home cell for chest-lid pop to trigger.
                 Range: 1.0 to 128.0 (Default: 32.0)
                ==================================================================================================""")
                .defineInRange("homeReturnRange", 32.0, 1.0, 128.0);

        // Closes homeReturn.
        b.pop();

        // Pushes antiCheat under gameplay. All eight punishment kinds, and the gamma and
        // night-vision extras, are saved beneath it until the pop after the entity-overlay drain.
        b.comment("""
                ==================================================================================================
                 ANTI-CHEAT / PLAYER PUNISHMENT
                 Penalizes players for using debug hitboxes (F3+B) or third-person peeking (F5)
                 to gain an unfair advantage against The Hush.
                ==================================================================================================""").push("antiCheat");

        // Boolean under key enableHitboxPunishment, default true.
        ENABLE_HITBOX_PUNISHMENT = b.comment("""
                ==================================================================================================
                 OPTIONAL HITBOX IMMERSION ADAPTATION
                 If true, players who enable entity hitbox rendering (F3+B) receive attention
                 gain and sanity drain for using it to see the Hush through walls.
                 Default: true
                ==================================================================================================""")
                .define("enableHitboxPunishment", true);

        // Integer bounded 0 to 50 with default 5. Zero is allowed, so the attention gain can be
        // switched off while the punishment stays enabled.
        HITBOX_PUNISHMENT_ATTENTION_GAIN = b.comment("""
                ==================================================================================================
                 HITBOX PUNISHMENT ATTENTION GAIN
                 Attention points added each time the server detects hitboxes are enabled.
                 Range: 0 to 50 (Default: 5)
                ==================================================================================================""")
                .defineInRange("hitboxPunishmentAttentionGain", 5, 0, 50);

        // Double bounded 0.0 to 50.0 with default 2.0.
        HITBOX_PUNISHMENT_SANITY_DRAIN = b.comment("""
                ==================================================================================================
                 HITBOX PUNISHMENT SANITY DRAIN
                 Sanity points deducted each time the server detects hitboxes are enabled.
                 Range: 0.0 to 50.0 (Default: 2.0)
                ==================================================================================================""")
                .defineInRange("hitboxPunishmentSanityDrain", 2.0, 0.0, 50.0);

        // Boolean under key enableThirdPersonPunishment, default true.
        ENABLE_THIRD_PERSON_PUNISHMENT = b.comment("""
                ==================================================================================================
                 ENABLE THIRD-PERSON PUNISHMENT
                 If true, players using third-person view (F5) to peek behind themselves
                 receive attention gain and sanity drain.
                 Default: true
                ==================================================================================================""")
                .define("enableThirdPersonPunishment", true);

        // Integer bounded 0 to 50 with default 3.
        THIRD_PERSON_PUNISHMENT_ATTENTION_GAIN = b.comment("""
                ==================================================================================================
                 THIRD-PERSON PUNISHMENT ATTENTION GAIN
                 Attention points added each time the server detects third-person view is active.
                 Range: 0 to 50 (Default: 3)
                ==================================================================================================""")
                .defineInRange("thirdPersonPunishmentAttentionGain", 3, 0, 50);

        // Double bounded 0.0 to 50.0 with default 1.0.
        THIRD_PERSON_PUNISHMENT_SANITY_DRAIN = b.comment("""
                ==================================================================================================
                 THIRD-PERSON PUNISHMENT SANITY DRAIN
                 Sanity points deducted each time the server detects third-person view is active.
                 Range: 0.0 to 50.0 (Default: 1.0)
                ==================================================================================================""")
                .defineInRange("thirdPersonPunishmentSanityDrain", 1.0, 0.0, 50.0);

        // Boolean under key enableGammaPunishment, default true.
        ENABLE_GAMMA_PUNISHMENT = b.comment("""
                ==================================================================================================
                 ENABLE GAMMA PUNISHMENT
                 If true, players with abnormally high gamma (fullbright/cheat mods) receive
                 attention gain and sanity drain. Detected client-side and reported to server.
                 Default: true
                ==================================================================================================""")
                .define("enableGammaPunishment", true);

        // Defined before the gamma gain and drain, so the threshold appears first among the gamma
        // entries in the file. Bounds 0.5 to 1000.0, default 1.0.
        GAMMA_PUNISHMENT_THRESHOLD = b.comment("""
                ==================================================================================================
                 GAMMA PUNISHMENT THRESHOLD
                 Gamma value above which the client is flagged. Vanilla gamma max is 1.0;
                 fullbright mods typically push gamma to 100+. Values above this trigger punishment.
                 Range: 0.5 to 1000.0 (Default: 1.0)
                ==================================================================================================""")
                .defineInRange("gammaPunishmentThreshold", 1.0, 0.5, 1000.0);

        // Integer bounded 0 to 50 with default 3.
        GAMMA_PUNISHMENT_ATTENTION_GAIN = b.comment("""
                ==================================================================================================
                 GAMMA PUNISHMENT ATTENTION GAIN
                 Attention points added each time the server detects gamma is elevated.
                 Range: 0 to 50 (Default: 3)
                ==================================================================================================""")
                .defineInRange("gammaPunishmentAttentionGain", 3, 0, 50);

        // Double bounded 0.0 to 50.0 with default 1.5.
        GAMMA_PUNISHMENT_SANITY_DRAIN = b.comment("""
                ==================================================================================================
                 GAMMA PUNISHMENT SANITY DRAIN
                 Sanity points deducted each time the server detects gamma is elevated.
                 Range: 0.0 to 50.0 (Default: 1.5)
                ==================================================================================================""")
                .defineInRange("gammaPunishmentSanityDrain", 1.5, 0.0, 50.0);

        // Boolean under key enableNightVisionPunishment, default true.
        ENABLE_NIGHT_VISION_PUNISHMENT = b.comment("""
                ==================================================================================================
                 ENABLE NIGHT VISION PUNISHMENT
                 In addition to stripping Night Vision, also applies escalating attention gain,
                 sanity drain, and confusion for repeatedly using night vision underground.
                 Default: true
                ==================================================================================================""")
                .define("enableNightVisionPunishment", true);

        // Integer bounded 0 to 50 with default 6, the second highest default gain after the entity
        // overlay's 7.
        NIGHT_VISION_PUNISHMENT_ATTENTION_GAIN = b.comment("""
                ==================================================================================================
                 NIGHT VISION PUNISHMENT ATTENTION GAIN
                 Attention points added each time the server strips night vision (on cooldown).
                 Range: 0 to 50 (Default: 6)
                ==================================================================================================""")
                .defineInRange("nightVisionPunishmentAttentionGain", 6, 0, 50);

        // Double bounded 0.0 to 50.0 with default 3.0.
        NIGHT_VISION_PUNISHMENT_SANITY_DRAIN = b.comment("""
                ==================================================================================================
                 NIGHT VISION PUNISHMENT SANITY DRAIN
                 Sanity points deducted each time the server strips night vision (on cooldown).
                 Range: 0.0 to 50.0 (Default: 3.0)
                ==================================================================================================""")
                .defineInRange("nightVisionPunishmentSanityDrain", 3.0, 0.0, 50.0);

        // Saved under nightVisionPunishmentCooldownTicks. The integer runs from 40 to 1200 ticks,
        // 2 to 60 seconds, with default 200.
        NIGHT_VISION_PUNISHMENT_COOLDOWN = b.comment("""
                ==================================================================================================
                 NIGHT VISION PUNISHMENT COOLDOWN
                 Ticks between successive night vision punishment applications (confusion, attention, sanity).
                 Night vision is ALWAYS stripped on detection regardless of this cooldown.
                 Range: 40 to 1200 (Default: 200 = 10 seconds)
                ==================================================================================================""")
                .defineInRange("nightVisionPunishmentCooldownTicks", 200, 40, 1200);

        // Boolean under key enableSubtitlesPunishment. It defaults to false here and its cache
        // also starts at false.
        ENABLE_SUBTITLES_PUNISHMENT = b.comment("""
                ==================================================================================================
                 ENABLE SUBTITLES PUNISHMENT
                 Accessibility policy: subtitles are never penalized. This retained compatibility
                 switch defaults to false and should remain disabled.
                 Default: false
                ==================================================================================================""")
                .define("enableSubtitlesPunishment", false);

        // Integer bounded 0 to 50 with default 4. It is defined and copied regardless of the
        // subtitles switch.
        SUBTITLES_PUNISHMENT_ATTENTION_GAIN = b.comment("""
                ==================================================================================================
                 SUBTITLES PUNISHMENT ATTENTION GAIN
                 Attention points added each time the server detects subtitles are active.
                 Range: 0 to 50 (Default: 4)
                ==================================================================================================""")
                .defineInRange("subtitlesPunishmentAttentionGain", 4, 0, 50);

        // Double bounded 0.0 to 50.0 with default 1.5.
        SUBTITLES_PUNISHMENT_SANITY_DRAIN = b.comment("""
                ==================================================================================================
                 SUBTITLES PUNISHMENT SANITY DRAIN
                 Sanity points deducted each time the server detects subtitles are active.
                 Range: 0.0 to 50.0 (Default: 1.5)
                ==================================================================================================""")
                .defineInRange("subtitlesPunishmentSanityDrain", 1.5, 0.0, 50.0);

        // Boolean under key enableDebugScreenPunishment, default true.
        ENABLE_DEBUG_SCREEN_PUNISHMENT = b.comment("""
                ==================================================================================================
                 ENABLE DEBUG SCREEN PUNISHMENT
                 If true, players who open the F3 debug screen receive attention gain and
                 sanity drain. The debug screen reveals entity counts and other meta-info
                 that betray the Hush's presence.
                 Default: true
                ==================================================================================================""")
                .define("enableDebugScreenPunishment", true);

        // Integer bounded 0 to 50 with default 5.
        DEBUG_SCREEN_PUNISHMENT_ATTENTION_GAIN = b.comment("""
                ==================================================================================================
                 DEBUG SCREEN PUNISHMENT ATTENTION GAIN
                 Attention points added each time the server detects F3 debug screen is open.
                 Range: 0 to 50 (Default: 5)
                ==================================================================================================""")
                .defineInRange("debugScreenPunishmentAttentionGain", 5, 0, 50);

        // Double bounded 0.0 to 50.0 with default 2.0.
        DEBUG_SCREEN_PUNISHMENT_SANITY_DRAIN = b.comment("""
                ==================================================================================================
                 DEBUG SCREEN PUNISHMENT SANITY DRAIN
                 Sanity points deducted each time the server detects F3 debug screen is open.
                 Range: 0.0 to 50.0 (Default: 2.0)
                ==================================================================================================""")
                .defineInRange("debugScreenPunishmentSanityDrain", 2.0, 0.0, 50.0);

        // Boolean under key enableMinimapPunishment, default true.
        ENABLE_MINIMAP_PUNISHMENT = b.comment("""
                ==================================================================================================
                 ENABLE MINIMAP PUNISHMENT
                 If true, players with minimap mods installed (Xaero's Minimap, JourneyMap,
                 etc.) receive persistent attention gain and sanity drain. Minimap entity
                 radars betray the Hush's position at all times.
                 Default: true
                ==================================================================================================""")
                .define("enableMinimapPunishment", true);

        // Integer bounded 0 to 50 with default 5.
        MINIMAP_PUNISHMENT_ATTENTION_GAIN = b.comment("""
                ==================================================================================================
                 MINIMAP PUNISHMENT ATTENTION GAIN
                 Attention points added each time the server detects a minimap mod is installed.
                 Range: 0 to 50 (Default: 5)
                ==================================================================================================""")
                .defineInRange("minimapPunishmentAttentionGain", 5, 0, 50);

        // Double bounded 0.0 to 50.0 with default 2.5.
        MINIMAP_PUNISHMENT_SANITY_DRAIN = b.comment("""
                ==================================================================================================
                 MINIMAP PUNISHMENT SANITY DRAIN
                 Sanity points deducted each time the server detects a minimap mod is installed.
                 Range: 0.0 to 50.0 (Default: 2.5)
                ==================================================================================================""")
                .defineInRange("minimapPunishmentSanityDrain", 2.5, 0.0, 50.0);

        // Boolean under key enableEntityOverlayPunishment, default true.
        ENABLE_ENTITY_OVERLAY_PUNISHMENT = b.comment("""
                ==================================================================================================
                 ENABLE ENTITY OVERLAY PUNISHMENT
                 If true, players with entity info overlay mods installed (Jade, WTHIT,
                 The One Probe, etc.) receive attention gain and sanity drain. These mods
                 show entity names and health bars directly, fully unmasking the Hush.
                 Default: true
                ==================================================================================================""")
                .define("enableEntityOverlayPunishment", true);

        // Integer bounded 0 to 50 with default 7.
        ENTITY_OVERLAY_PUNISHMENT_ATTENTION_GAIN = b.comment("""
                ==================================================================================================
                 ENTITY OVERLAY PUNISHMENT ATTENTION GAIN
                 Attention points added each time the server detects an entity overlay mod is installed.
                 Range: 0 to 50 (Default: 7)
                ==================================================================================================""")
                .defineInRange("entityOverlayPunishmentAttentionGain", 7, 0, 50);

        // Double bounded 0.0 to 50.0 with default 3.0, the last entry in antiCheat.
        ENTITY_OVERLAY_PUNISHMENT_SANITY_DRAIN = b.comment("""
                ==================================================================================================
                 ENTITY OVERLAY PUNISHMENT SANITY DRAIN
                 Sanity points deducted each time the server detects an entity overlay mod is installed.
                 Range: 0.0 to 50.0 (Default: 3.0)
                ==================================================================================================""")
                .defineInRange("entityOverlayPunishmentSanityDrain", 3.0, 0.0, 50.0);

        // Closes antiCheat.
        b.pop();

        // Pushes ritual under gameplay. It is the last sub-section register opens.
        b.comment("""
                ==================================================================================================
                 RITUAL OF SILENCE
                 Configures the climactic Ritual of Silence event triggered at the Silence Altar.
                ==================================================================================================""").push("ritual");

        // Integer ticks bounded 600 to 7200 (30 seconds to 6 minutes) with default 2400, which is
        // 2 minutes. A third of the default is 800 ticks, or 40 seconds.
        RITUAL_DURATION_TICKS = b.comment("""
                ==================================================================================================
                 RITUAL DURATION (TICKS)
                 Total duration of the Ritual of Silence in ticks (20 ticks = 1 second).
                 Each phase occupies 1/3 of this duration. Default: 2400 (2 minutes).
                 Range: 600 to 7200 (Default: 2400)
                ==================================================================================================""")
                .defineInRange("ritualDurationTicks", 2400, 600, 7200);

        // Boolean under key preventRitualDeactivation, default false.
        PREVENT_RITUAL_DEACTIVATION = b.comment("""
                ==================================================================================================
                 PREVENT RITUAL DEACTIVATION
                 By default, successfully completing the Ritual of Silence banishes the Hush: spawning,
                 generation, and all ambient systems go dormant server-wide until it is brought back with
                 '/hush dormancy active' or by performing the ritual again and letting it FAIL.
                 Set to true to disable that consequence entirely — completion instead just grants the
                 classic Cursed Page reward and the Hush is never affected.
                 Default: false
                ==================================================================================================""")
                .define("preventRitualDeactivation", false);

        // Boolean under key ritualReawakenOnFailure, default true. It is stored separately from
        // preventRitualDeactivation.
        RITUAL_REAWAKEN_ON_FAILURE = b.comment("""
                ==================================================================================================
                 RITUAL REAWAKEN ON FAILURE
                 While the Hush is dormant (banished), a failed Ritual of Silence (timeout, boundary abort,
                 or the altar being destroyed mid-ritual) re-awakens it. Set to false to make dormancy
                 command-only — once banished, only '/hush dormancy active' brings the Hush back.
                 Default: true
                ==================================================================================================""")
                .define("ritualReawakenOnFailure", true);

        // Boolean under key ritualForceNight, default true.
        RITUAL_FORCE_NIGHT = b.comment("""
                ==================================================================================================
                 RITUAL FORCE NIGHT
                 Starting the Ritual of Silence during the day forces the world time straight to night
                 (dayTime 13000) so the event isn't undercut by daylight. Set to false to leave the
                 day/night cycle untouched when the ritual starts.
                 Default: true
                ==================================================================================================""")
                .define("ritualForceNight", true);

        // Double blocks bounded 4.0 to 48.0 with default 30.0.
        RITUAL_SEAL_RADIUS = b.comment("""
                ==================================================================================================
                 RITUAL SEAL RADIUS
                 Distance (in blocks) from the altar that the 5 seal markers are placed.
                 Range: 4.0 to 48.0 (Default: 30.0)
                ==================================================================================================""")
                .defineInRange("ritualSealRadius", 30.0, 4.0, 48.0);

        // Integer ticks bounded 100 to 2000 with default 600, which is 30 seconds.
        RITUAL_SEAL_FOCUS_TIME_TICKS = b.comment("""
                ==================================================================================================
                 RITUAL SEAL FOCUS TIME (TICKS)
                 Time (20 ticks = 1 second) a player must hold sneak within range of an unlit seal to fully
                 focus/recover it. All 5 seals must be focused before the binding phase begins.
                 Range: 100 to 2000 (Default: 600, 30 seconds)
                ==================================================================================================""")
                .defineInRange("ritualSealFocusTimeTicks", 600, 100, 2000);

        // Double blocks bounded 2.0 to 12.0 with default 4.0.
        RITUAL_SAFE_ZONE_RADIUS = b.comment("""
                ==================================================================================================
                 RITUAL SAFE ZONE RADIUS
                 Radius (in blocks) around the altar that forms a sanctuary during the seal phase: the Hush
                 cannot enter, and players inside slowly regenerate health and sanity.
                 Range: 2.0 to 12.0 (Default: 4.0)
                ==================================================================================================""")
                .defineInRange("ritualSafeZoneRadius", 4.0, 2.0, 12.0);

        // Closes ritual and returns to gameplay.
        b.pop();

        // Pops the outer gameplay level pushed at the start. The builder ends at the level it had
        // when register was called, so any later definitions on the same builder land outside this
        // section.
        b.pop(); // gameplay
    }

    /**
     * Caches are plain public statics that other code reads directly. Each holds the literal value
     * written here until bake overwrites it, and bake is the only method in this class that writes
     * them.
     */
    public static boolean antiGriefModeCache = false;
    public static boolean enableBlockBreakingCache = true;
    public static boolean enableHallucinationsCache = true;
    public static boolean enablePersistentMemoryCache = true;
    public static boolean enableMultiplayerFocalTargetingCache = true;
    public static boolean enableDualBlindspotCache = true;
    public static int dualBlindspotWitnessRangeCache = 24;
    public static boolean enableIllusionBlocksCache = true;
    public static boolean enableAbductionsCache = true;
    public static boolean enableEscapeMinigameCache = true;
    public static boolean enableNestGenerationCache = true;
    public static boolean enableEcosystemAvoidanceCache = true;
    public static boolean enablePortalFollowingCache = true;
    public static boolean enableSootDropsCache = true;
    public static boolean enableDoorManipulationCache = true;
    public static boolean enableInventoryStealingCache = true;
    public static boolean enableFurnaceStealingCache = true;
    public static boolean enableMimicSoundsCache = true;
    public static boolean enableVisualMimicryCache = true;
    public static boolean enableChokeholdCache = true;
    public static boolean enableSleepBlockingCache = true;
    public static boolean enableSpookyDeathMessagesCache = true;
    public static boolean enableLoginReminderCache = true;
    public static double scareIntensityCache = 1.0;
    public static int nestCooldownMinutesCache = 20;
    public static boolean enforceAtmosphereAnchorsCache = false;
    public static int deathRespawnCooldownMinutesCache = 10;
    public static boolean enableDebugCommandsCache = true;
    public static boolean enableRoutineSystemCache = true;
    public static double routineGainMultiplierCache = 1.0;
    /**
     * Entity caches start at 64, 64, 55, 200, 20.0, 48.0, 200.0, 4.0, 3 and false. Each is
     * replaced by the loaded value on every bake.
     */
    public static int followRangeCache = 64;
    public static int stalkRangeCache = 64;
    public static int attackCooldownTicksCache = 55;
    public static int screechCooldownTicksCache = 200;
    public static double screechRangeCache = 20.0;
    public static double acousticListenRangeCache = 48.0;
    public static double hushMaxHealthCache = 200.0;
    public static double hushArmorCache = 4.0;
    public static int hitsToKillCache = 3;
    public static boolean enableKillableHushCache = false;
    /**
     * Sanity caches copy their entries one to one. None is computed from another here, so a
     * multiplier and the amount it scales are read as two separate fields.
     */
    public static double sanityDrainMultiplierCache = 1.0;
    public static double sanityLightRecoveryCache = 0.03;
    public static double sanityCampfireRecoveryCache = 0.06;
    public static double sanityDarknessDrainCache = 0.025;
    public static double sanityDarknessDrainTrueDarknessCache = 0.04;
    public static double sanityAttentionDrainRateCache = 0.002;
    public static double sanityProximityDrainCloseCache = 0.2;
    public static double sanityProximityDrainMediumCache = 0.08;
    public static double sanityProximityDrainFarCache = 0.04;
    public static int sanityProximityCloseBlocksCache = 6;
    public static int sanityProximityMediumBlocksCache = 12;
    public static int sanityProximityFarBlocksCache = 16;
    public static double sanityHallucinationThresholdCache = 10.0;
    public static double sanityWhisperThresholdCache = 30.0;
    public static double sanityHallucinationCooldownBaseCache = 15.0;
    public static double sanityWhisperCooldownBaseCache = 10.0;
    public static double sanityDarknessDrainMultiplierCache = 2.0;
    /**
     * The corruption, heartbeat, fake-player, long-dark and home-return caches each mirror a
     * single entry of the matching sub-section.
     */
    public static double corruptionChanceCache = 0.12;
    public static double proximityDangerRangeCache = 5.0;
    public static int proximityHeartbeatIntervalCache = 60;
    public static int fakePlayerRoutineThresholdCache = 80;
    public static double fakePlayerChanceCache = 0.015;
    public static int longDarkRequiredTicksCache = 12000;
    public static double longDarkHushRangeCache = 64.0;
    public static int homeReturnRoutineThresholdCache = 30;
    public static double homeReturnRangeCache = 32.0;

    /**
     * Ritual caches take their configured values the first time bake runs.
     */
    public static int ritualDurationTicksCache = 2400;
    public static boolean preventRitualDeactivationCache = false;
    public static boolean ritualReawakenOnFailureCache = true;
    public static boolean ritualForceNightCache = true;
    public static double ritualSealRadiusCache = 16.0;
    public static int ritualSealFocusTimeTicksCache = 600;
    public static double ritualSafeZoneRadiusCache = 4.0;

    /**
     * Punishment caches come in the same groups as their handles: switch, gain and drain, plus the
     * gamma threshold and the night-vision cooldown.
     */
    public static boolean enableHitboxPunishmentCache = true;
    public static int    hitboxPunishmentAttentionGainCache    = 5;
    public static double hitboxPunishmentSanityDrainCache      = 2.0;

    public static boolean enableThirdPersonPunishmentCache = true;
    public static int    thirdPersonPunishmentAttentionGainCache = 3;
    public static double thirdPersonPunishmentSanityDrainCache   = 1.0;

    public static boolean enableGammaPunishmentCache = true;
    public static int    gammaPunishmentAttentionGainCache   = 3;
    public static double gammaPunishmentSanityDrainCache     = 1.5;
    public static double gammaPunishmentThresholdCache       = 1.0;

    public static boolean enableNightVisionPunishmentCache           = true;
    public static int     nightVisionPunishmentAttentionGainCache     = 6;
    public static double  nightVisionPunishmentSanityDrainCache       = 3.0;
    public static int     nightVisionPunishmentCooldownCache          = 200;

    /**
     * The subtitles switch cache starts at false, while its gain and drain caches start at nonzero
     * values.
     */
    public static boolean enableSubtitlesPunishmentCache           = false;
    public static int     subtitlesPunishmentAttentionGainCache     = 4;
    public static double  subtitlesPunishmentSanityDrainCache       = 1.5;

    public static boolean enableDebugScreenPunishmentCache           = true;
    public static int     debugScreenPunishmentAttentionGainCache     = 5;
    public static double  debugScreenPunishmentSanityDrainCache       = 2.0;

    public static boolean enableMinimapPunishmentCache           = true;
    public static int     minimapPunishmentAttentionGainCache     = 5;
    public static double  minimapPunishmentSanityDrainCache       = 2.5;

    public static boolean enableEntityOverlayPunishmentCache           = true;
    public static int     entityOverlayPunishmentAttentionGainCache     = 7;
    public static double  entityOverlayPunishmentSanityDrainCache       = 3.0;

    /**
     * Reads all gameplay values from the loaded config into static cache fields.
     */
    public static void bake() {
        // Copies are made one field at a time with unsynchronized stores, so code reading the
        // caches on another thread while bake is running can see some fields updated and others
        // not yet. Each get unboxes an Integer, Double or Boolean into the primitive cache.
        antiGriefModeCache = ANTI_GRIEF_MODE.get();
        // Sanity check: the proximity-drain bands rely on strictly-increasing block counts
        // (close < medium < far) so each drain tier is reachable. Warn if a bad config slips
        // through rather than silently letting two bands collapse into one.
        int close = SANITY_PROXIMITY_CLOSE_BLOCKS.get();
        int medium = SANITY_PROXIMITY_MEDIUM_BLOCKS.get();
        int far = SANITY_PROXIMITY_FAR_BLOCKS.get();
        // With the defaults 6, 12 and 16, both comparisons are false and nothing is logged. With
        // close 12, medium 12 and far 16, the first comparison is true and the warning fires. With
        // close 6, medium 20 and far 16, the second comparison is true.
        if (close >= medium || medium >= far) {
            // The warning only logs the three values. bake carries on and copies them unchanged
            // into the band caches further down.
            LOGGER.warn("[TheHush] Sanity proximity bands are not strictly increasing (close={}, medium={}, far={}); one or more drain tiers will never trigger. Fix your config.",
                    close, medium, far);
        }
        // The remaining copies do not depend on one another, so their order can change without
        // changing the result.
        enableBlockBreakingCache = ENABLE_BLOCK_BREAKING.get();
        enableHallucinationsCache = ENABLE_HALLUCINATIONS.get();
        enablePersistentMemoryCache = ENABLE_PERSISTENT_MEMORY.get();
        enableMultiplayerFocalTargetingCache = ENABLE_MULTIPLAYER_FOCAL_TARGETING.get();
        enableDualBlindspotCache = ENABLE_DUAL_BLINDSPOT.get();
        // Integer handles unbox straight into int caches. The spec bounds mean this value lies
        // between 8 and 48.
        dualBlindspotWitnessRangeCache = DUAL_BLINDSPOT_WITNESS_RANGE.get();
        enableIllusionBlocksCache = ENABLE_ILLUSION_BLOCKS.get();
        enableAbductionsCache = ENABLE_ABDUCTIONS.get();
        enableEscapeMinigameCache = ENABLE_ESCAPE_MINIGAME.get();
        enableNestGenerationCache = ENABLE_NEST_GENERATION.get();
        enableEcosystemAvoidanceCache = ENABLE_ECOSYSTEM_AVOIDANCE.get();
        enablePortalFollowingCache = ENABLE_PORTAL_FOLLOWING.get();
        enableSootDropsCache = ENABLE_SOOT_DROPS.get();
        enableDoorManipulationCache = ENABLE_DOOR_MANIPULATION.get();
        enableInventoryStealingCache = ENABLE_INVENTORY_STEALING.get();
        enableFurnaceStealingCache = ENABLE_FURNACE_STEALING.get();
        enableMimicSoundsCache = ENABLE_MIMIC_SOUNDS.get();
        enableVisualMimicryCache = ENABLE_VISUAL_MIMICRY.get();
        enableChokeholdCache = ENABLE_CHOKEHOLD.get();
        enableSleepBlockingCache = ENABLE_SLEEP_BLOCKING.get();
        enableSpookyDeathMessagesCache = ENABLE_SPOOKY_DEATH_MESSAGES.get();
        enableLoginReminderCache = ENABLE_LOGIN_REMINDER.get();
        // Double handles unbox into double caches, so scareIntensityCache lies between 0.2 and
        // 4.0.
        scareIntensityCache = SCARE_INTENSITY.get();
        nestCooldownMinutesCache = NEST_COOLDOWN_MINUTES.get();
        enforceAtmosphereAnchorsCache = ENFORCE_ATMOSPHERE_ANCHORS.get();
        deathRespawnCooldownMinutesCache = DEATH_RESPAWN_COOLDOWN_MINUTES.get();
        enableDebugCommandsCache = ENABLE_DEBUG_COMMANDS.get();
        enableRoutineSystemCache = ENABLE_ROUTINE_SYSTEM.get();
        routineGainMultiplierCache = ROUTINE_GAIN_MULTIPLIER.get();
        // The entity values are copied here like all others. bake itself does nothing else with
        // them.
        followRangeCache = FOLLOW_RANGE.get();
        stalkRangeCache = STALK_RANGE.get();
        attackCooldownTicksCache = ATTACK_COOLDOWN_TICKS.get();
        screechCooldownTicksCache = SCREECH_COOLDOWN_TICKS.get();
        screechRangeCache = SCREECH_RANGE.get();
        acousticListenRangeCache = ACOUSTIC_LISTEN_RANGE.get();
        hushMaxHealthCache = HUSH_MAX_HEALTH.get();
        hushArmorCache = HUSH_ARMOR.get();
        hitsToKillCache = HITS_TO_KILL.get();
        enableKillableHushCache = ENABLE_KILLABLE_HUSH.get();
        sanityDrainMultiplierCache = SANITY_DRAIN_MULTIPLIER.get();
        sanityLightRecoveryCache = SANITY_LIGHT_RECOVERY.get();
        sanityCampfireRecoveryCache = SANITY_CAMPFIRE_RECOVERY.get();
        sanityDarknessDrainCache = SANITY_DARKNESS_DRAIN.get();
        sanityDarknessDrainTrueDarknessCache = SANITY_DARKNESS_DRAIN_TRUE_DARKNESS.get();
        sanityAttentionDrainRateCache = SANITY_ATTENTION_DRAIN_RATE.get();
        sanityProximityDrainCloseCache = SANITY_PROXIMITY_DRAIN_CLOSE.get();
        sanityProximityDrainMediumCache = SANITY_PROXIMITY_DRAIN_MEDIUM.get();
        sanityProximityDrainFarCache = SANITY_PROXIMITY_DRAIN_FAR.get();
        // The band distances are copied even when the check above warned, so an out-of-order set
        // reaches the caches as configured.
        sanityProximityCloseBlocksCache = SANITY_PROXIMITY_CLOSE_BLOCKS.get();
        sanityProximityMediumBlocksCache = SANITY_PROXIMITY_MEDIUM_BLOCKS.get();
        sanityProximityFarBlocksCache = SANITY_PROXIMITY_FAR_BLOCKS.get();
        sanityHallucinationThresholdCache = SANITY_HALLUCINATION_THRESHOLD.get();
        sanityWhisperThresholdCache = SANITY_WHISPER_THRESHOLD.get();
        sanityHallucinationCooldownBaseCache = SANITY_HALLUCINATION_COOLDOWN_BASE.get();
        sanityWhisperCooldownBaseCache = SANITY_WHISPER_COOLDOWN_BASE.get();
        sanityDarknessDrainMultiplierCache = SANITY_DARKNESS_DRAIN_MULTIPLIER.get();
        corruptionChanceCache = CORRUPTION_CHANCE.get();
        proximityDangerRangeCache = PROXIMITY_DANGER_RANGE.get();
        proximityHeartbeatIntervalCache = PROXIMITY_HEARTBEAT_INTERVAL.get();
        fakePlayerRoutineThresholdCache = FAKE_PLAYER_ROUTINE_THRESHOLD.get();
        fakePlayerChanceCache = FAKE_PLAYER_CHANCE.get();
        longDarkRequiredTicksCache = LONG_DARK_REQUIRED_TICKS.get();
        longDarkHushRangeCache = LONG_DARK_HUSH_RANGE.get();
        homeReturnRoutineThresholdCache = HOME_RETURN_ROUTINE_THRESHOLD.get();
        homeReturnRangeCache = HOME_RETURN_RANGE.get();
        // Ritual entries are copied in the same order they are defined in register.
        ritualDurationTicksCache = RITUAL_DURATION_TICKS.get();
        preventRitualDeactivationCache = PREVENT_RITUAL_DEACTIVATION.get();
        ritualReawakenOnFailureCache = RITUAL_REAWAKEN_ON_FAILURE.get();
        ritualForceNightCache = RITUAL_FORCE_NIGHT.get();
        ritualSealRadiusCache = RITUAL_SEAL_RADIUS.get();
        ritualSealFocusTimeTicksCache = RITUAL_SEAL_FOCUS_TIME_TICKS.get();
        ritualSafeZoneRadiusCache = RITUAL_SAFE_ZONE_RADIUS.get();
        // Punishment entries are copied in groups: switch first, then gain, then drain, with
        // gamma's threshold and night vision's cooldown after their drains.
        enableHitboxPunishmentCache = ENABLE_HITBOX_PUNISHMENT.get();
        hitboxPunishmentAttentionGainCache = HITBOX_PUNISHMENT_ATTENTION_GAIN.get();
        hitboxPunishmentSanityDrainCache = HITBOX_PUNISHMENT_SANITY_DRAIN.get();
        enableThirdPersonPunishmentCache = ENABLE_THIRD_PERSON_PUNISHMENT.get();
        thirdPersonPunishmentAttentionGainCache = THIRD_PERSON_PUNISHMENT_ATTENTION_GAIN.get();
        thirdPersonPunishmentSanityDrainCache = THIRD_PERSON_PUNISHMENT_SANITY_DRAIN.get();
        enableGammaPunishmentCache = ENABLE_GAMMA_PUNISHMENT.get();
        gammaPunishmentAttentionGainCache = GAMMA_PUNISHMENT_ATTENTION_GAIN.get();
        gammaPunishmentSanityDrainCache = GAMMA_PUNISHMENT_SANITY_DRAIN.get();
        gammaPunishmentThresholdCache = GAMMA_PUNISHMENT_THRESHOLD.get();
        enableNightVisionPunishmentCache = ENABLE_NIGHT_VISION_PUNISHMENT.get();
        nightVisionPunishmentAttentionGainCache = NIGHT_VISION_PUNISHMENT_ATTENTION_GAIN.get();
        nightVisionPunishmentSanityDrainCache = NIGHT_VISION_PUNISHMENT_SANITY_DRAIN.get();
        nightVisionPunishmentCooldownCache = NIGHT_VISION_PUNISHMENT_COOLDOWN.get();
        enableSubtitlesPunishmentCache = ENABLE_SUBTITLES_PUNISHMENT.get();
        subtitlesPunishmentAttentionGainCache = SUBTITLES_PUNISHMENT_ATTENTION_GAIN.get();
        subtitlesPunishmentSanityDrainCache = SUBTITLES_PUNISHMENT_SANITY_DRAIN.get();
        enableDebugScreenPunishmentCache = ENABLE_DEBUG_SCREEN_PUNISHMENT.get();
        debugScreenPunishmentAttentionGainCache = DEBUG_SCREEN_PUNISHMENT_ATTENTION_GAIN.get();
        debugScreenPunishmentSanityDrainCache = DEBUG_SCREEN_PUNISHMENT_SANITY_DRAIN.get();
        enableMinimapPunishmentCache = ENABLE_MINIMAP_PUNISHMENT.get();
        minimapPunishmentAttentionGainCache = MINIMAP_PUNISHMENT_ATTENTION_GAIN.get();
        minimapPunishmentSanityDrainCache = MINIMAP_PUNISHMENT_SANITY_DRAIN.get();
        enableEntityOverlayPunishmentCache = ENABLE_ENTITY_OVERLAY_PUNISHMENT.get();
        entityOverlayPunishmentAttentionGainCache = ENTITY_OVERLAY_PUNISHMENT_ATTENTION_GAIN.get();
        // The last copy. bake returns nothing and leaves the handles untouched, so it can run
        // again after a reload to refresh every cache.
        entityOverlayPunishmentSanityDrainCache = ENTITY_OVERLAY_PUNISHMENT_SANITY_DRAIN.get();
    }
}
