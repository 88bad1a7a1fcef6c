/*
 * Builds a Forge client config spec in a static initializer and mirrors its values into plain
 * static fields for quick reads. The static block creates each value handle inside one client
 * section, then builds SPEC once every define is in place. bake() moves values from the handles
 * into the caches. It unboxes booleans and ints, copies enum constants and narrows the heartbeat
 * multiplier from double to float. The two enums hold the choices for the meter anchors and for
 * the accessibility preset.
 */
package com.selranor.thehush.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Per-player client settings (thehush-client.toml): visual, audio and HUD effects and the
 * accessibility preset. Client code reads the cache fields, which bake() refreshes from the spec
 * after each load and reload. Every cache starts at its define default.
 */
public final class ClientConfig {

    /** Where a HUD meter is anchored; the offsets are added to the anchor in every mode. */
    public enum MeterPosition {
        /**
         * The value lists written in the sanity and noise position texts below repeat these names
         * by hand. Adding or renaming a constant means editing those texts too, and a renamed
         * constant no longer matches choices already saved in players' files.
         */
        HOTBAR_LEFT, HOTBAR_RIGHT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CUSTOM
    }

    /**
     * STANDARD changes nothing. MINIMAL_DISTORTION suppresses tooltip glitches. PHOTOSENSITIVE_SAFE
     * also suppresses meta-screen effects, blackout flashes and other flashing overlays.
     */
    public enum AccessibilityPreset {
        /**
         * The ACCESSIBILITY_PRESET text below restates these three names and their effects by
         * hand, so any change here must be mirrored there.
         */
        STANDARD, MINIMAL_DISTORTION, PHOTOSENSITIVE_SAFE
    }

    /**
     * SPEC is final and is assigned once, at the end of the static block. The value handles below
     * are non-final statics that are set earlier in that same block.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Each handle is null until the static block runs, and that block runs when the class is first
     * initialised. Reading a handle's value with get() is a separate step that needs the config
     * file to have been loaded.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_VIGNETTE;
    public static ForgeConfigSpec.BooleanValue ENABLE_SHADOW_TENDRILS;
    public static ForgeConfigSpec.BooleanValue ENABLE_CHROMATIC_ABERRATION;
    /**
     * The preset Javadoc lists blackout flashes among what PHOTOSENSITIVE_SAFE suppresses, but
     * this flag is stored independently. bake() copies both, and neither one changes the other.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_BLACKOUT_FLASHES;
    public static ForgeConfigSpec.BooleanValue ENABLE_OPTICAL_NOISE;
    public static ForgeConfigSpec.BooleanValue ENABLE_SANITY_METER;
    public static ForgeConfigSpec.BooleanValue ENABLE_SANITY_METER_GLITCH;
    public static ForgeConfigSpec.BooleanValue ENABLE_NOISE_METER;
    public static ForgeConfigSpec.BooleanValue ENABLE_SEAL_HUD;
    public static ForgeConfigSpec.BooleanValue ENABLE_HUNGER_GLITCH;
    public static ForgeConfigSpec.BooleanValue ENABLE_SANITY_FOG;
    public static ForgeConfigSpec.BooleanValue ENABLE_SANITY_SKY_SWAPPING;
    /**
     * ENABLE_HEARTBEAT, ENABLE_HEARTBEAT_FOV_PULSE and HEARTBEAT_VOLUME_MULTIPLIER are three
     * separate values, each with its own cache.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_HEARTBEAT;
    public static ForgeConfigSpec.BooleanValue ENABLE_HEARTBEAT_FOV_PULSE;
    public static ForgeConfigSpec.BooleanValue ENABLE_SCREECH_SHAKE;
    public static ForgeConfigSpec.BooleanValue ENABLE_CAMERA_ROLL;
    public static ForgeConfigSpec.BooleanValue ENABLE_SHADOW_PARTICLES;
    public static ForgeConfigSpec.BooleanValue ENABLE_RAYCAST_OCCLUSION;
    /**
     * This stores only this player's side of the tooltip setting. The server value named in its
     * text is not part of this class.
     */
    public static ForgeConfigSpec.BooleanValue ENABLE_TOOLTIP_GLITCHES;
    public static ForgeConfigSpec.BooleanValue ENABLE_FAKE_CHAT;
    public static ForgeConfigSpec.BooleanValue ENABLE_FAKE_ERROR_MESSAGES;
    public static ForgeConfigSpec.BooleanValue ENABLE_FAKE_PLAYER_ENTRIES;
    public static ForgeConfigSpec.BooleanValue ENABLE_VOICE_CHAT_INTEGRATION;
    /**
     * Enum-valued handles. The file stores the constant's name, which is why the names in
     * MeterPosition matter to saved settings.
     */
    public static ForgeConfigSpec.EnumValue<MeterPosition> SANITY_METER_POSITION;
    public static ForgeConfigSpec.EnumValue<MeterPosition> NOISE_METER_POSITION;
    /**
     * The offsets are four separate ints, an X and a Y for each meter, each limited to -1000..1000
     * by its define. Moving a meter diagonally needs both of its values.
     */
    public static ForgeConfigSpec.IntValue SANITY_METER_OFFSET_X;
    public static ForgeConfigSpec.IntValue SANITY_METER_OFFSET_Y;
    public static ForgeConfigSpec.IntValue NOISE_METER_OFFSET_X;
    public static ForgeConfigSpec.IntValue NOISE_METER_OFFSET_Y;
    /**
     * The spec holds this as a double, but its cache is a float. The narrowing happens in bake().
     */
    public static ForgeConfigSpec.DoubleValue HEARTBEAT_VOLUME_MULTIPLIER;
    public static ForgeConfigSpec.EnumValue<AccessibilityPreset> ACCESSIBILITY_PRESET;

    // Cached baked values
    public static boolean enableVignetteCache = true;
    /**
     * These initial values must match the define defaults below, so code that reads a cache before
     * the first bake() sees what a freshly generated file would give. Changing a default means
     * editing both the define and its cache.
     */
    public static boolean enableShadowTendrilsCache = true;
    public static boolean enableChromaticAberrationCache = true;
    public static boolean enableBlackoutFlashesCache = true;
    public static boolean enableOpticalNoiseCache = true;
    public static boolean enableSanityMeterCache = true;
    public static boolean enableSanityMeterGlitchCache = true;
    public static boolean enableNoiseMeterCache = true;
    public static boolean enableSealHudCache = true;
    public static boolean enableHungerGlitchCache = true;
    public static boolean enableSanityFogCache = true;
    public static boolean enableSanitySkySwappingCache = true;
    public static boolean enableHeartbeatCache = true;
    public static boolean enableHeartbeatFovPulseCache = true;
    public static boolean enableScreechShakeCache = true;
    public static boolean enableCameraRollCache = true;
    public static boolean enableShadowParticlesCache = true;
    public static boolean enableRaycastOcclusionCache = true;
    public static boolean enableTooltipGlitchesCache = true;
    public static boolean enableFakeChatCache = true;
    public static boolean enableFakeErrorMessagesCache = true;
    public static boolean enableFakePlayerEntriesCache = true;
    public static boolean enableVoiceChatIntegrationCache = true;
    /**
     * The two meters start on opposite sides of the hotbar, sanity on the left and noise on the
     * right.
     */
    public static MeterPosition sanityMeterPositionCache = MeterPosition.HOTBAR_LEFT;
    public static MeterPosition noiseMeterPositionCache = MeterPosition.HOTBAR_RIGHT;
    /**
     * Zero offsets leave each meter exactly on its anchor.
     */
    public static int sanityMeterOffsetXCache = 0;
    public static int sanityMeterOffsetYCache = 0;
    public static int noiseMeterOffsetXCache = 0;
    public static int noiseMeterOffsetYCache = 0;
    /**
     * 1.0F leaves the heartbeat volume unscaled, matching the define's 1.0D.
     */
    public static float heartbeatVolumeMultiplierCache = 1.0F;
    public static AccessibilityPreset accessibilityPresetCache = AccessibilityPreset.STANDARD;

    static {
        // Each builder.comment(...) call attaches its text to the next define. That text is
        // written above the key in the generated TOML file.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // push opens the client section, so every key defined before the matching pop appears
        // under a client table in the file.
        builder.comment("""
                ==================================================================================================
                 CLIENT EFFECTS
                 Visual, audio and HUD effects shown to this player only.
                ==================================================================================================""").push("client");

        // The string passed to define is the key stored in the file. Renaming it leaves a player's
        // saved value under the old key, and the setting falls back to its default.
        ENABLE_VIGNETTE = builder.comment("""
                ==================================================================================================
                 ENABLE VIGNETTE
                 Darkens the screen edges as sanity falls.
                 Default: true
                ==================================================================================================""")
                .define("enableVignette", true);

        // The "Default:" lines in these texts are typed by hand. Changing a define's default also
        // needs the text, and the matching cache, updated.
        ENABLE_SHADOW_TENDRILS = builder.comment("""
                ==================================================================================================
                 ENABLE SHADOW TENDRILS
                 Draws shadow tendrils creeping in from the screen edges at high paranoia.
                 Default: true
                ==================================================================================================""")
                .define("enableShadowTendrils", true);

        ENABLE_CHROMATIC_ABERRATION = builder.comment("""
                ==================================================================================================
                 ENABLE CHROMATIC ABERRATION
                 Splits the screen colours during panic.
                 Default: true
                ==================================================================================================""")
                .define("enableChromaticAberration", true);

        // This flag and the accessibility preset are read from different keys. Turning this off
        // does not change the preset, and choosing a preset does not change this value.
        ENABLE_BLACKOUT_FLASHES = builder.comment("""
                ==================================================================================================
                 ENABLE BLACKOUT FLASHES
                 Brief full-screen blackouts at very low sanity.
                 Default: true
                ==================================================================================================""")
                .define("enableBlackoutFlashes", true);

        ENABLE_OPTICAL_NOISE = builder.comment("""
                ==================================================================================================
                 ENABLE OPTICAL NOISE
                 Static dots drawn over the screen at low sanity.
                 Default: true
                ==================================================================================================""")
                .define("enableOpticalNoise", true);

        // This only stores whether the meter is shown. Its position and offsets are separate keys
        // and keep their values while this is false.
        ENABLE_SANITY_METER = builder.comment("""
                ==================================================================================================
                 ENABLE SANITY METER
                 Shows the sanity meter on the HUD.
                 Default: true
                ==================================================================================================""")
                .define("enableSanityMeter", true);

        // The text says it covers both meters, although the name mentions only sanity. It is still
        // a single flag with a single cache.
        ENABLE_SANITY_METER_GLITCH = builder.comment("""
                ==================================================================================================
                 ENABLE SANITY METER GLITCH
                 Lets the sanity and noise meters glitch as sanity falls.
                 Default: true
                ==================================================================================================""")
                .define("enableSanityMeterGlitch", true);

        ENABLE_NOISE_METER = builder.comment("""
                ==================================================================================================
                 ENABLE NOISE METER
                 Shows the zone noise meter on the HUD.
                 Default: true
                ==================================================================================================""")
                .define("enableNoiseMeter", true);

        ENABLE_SEAL_HUD = builder.comment("""
                ==================================================================================================
                 ENABLE SEAL HUD
                 Shows the ritual seal focus HUD during a ritual.
                 Default: true
                ==================================================================================================""")
                .define("enableSealHud", true);

        ENABLE_HUNGER_GLITCH = builder.comment("""
                ==================================================================================================
                 ENABLE HUNGER GLITCH
                 Lets the hunger bar show false values at low sanity.
                 Default: true
                ==================================================================================================""")
                .define("enableHungerGlitch", true);

        ENABLE_SANITY_FOG = builder.comment("""
                ==================================================================================================
                 ENABLE SANITY FOG
                 Thickens the fog as sanity falls.
                 Default: true
                ==================================================================================================""")
                .define("enableSanityFog", true);

        ENABLE_SANITY_SKY_SWAPPING = builder.comment("""
                ==================================================================================================
                 ENABLE SANITY SKY SWAPPING
                 Swaps sky textures at low sanity.
                 Default: true
                ==================================================================================================""")
                .define("enableSanitySkySwapping", true);

        // This is the local switch for the heartbeat. Its field-of-view pulse and its volume are
        // set by their own keys below.
        ENABLE_HEARTBEAT = builder.comment("""
                ==================================================================================================
                 ENABLE HEARTBEAT
                 Plays the proximity heartbeat sent by the server.
                 Default: true
                ==================================================================================================""")
                .define("enableHeartbeat", true);

        // Nothing in this class ties this flag to ENABLE_HEARTBEAT, so it keeps its own value when
        // the heartbeat is turned off.
        ENABLE_HEARTBEAT_FOV_PULSE = builder.comment("""
                ==================================================================================================
                 ENABLE HEARTBEAT FOV PULSE
                 Pulses the field of view with the heartbeat.
                 Default: true
                ==================================================================================================""")
                .define("enableHeartbeatFovPulse", true);

        ENABLE_SCREECH_SHAKE = builder.comment("""
                ==================================================================================================
                 ENABLE SCREECH SHAKE
                 Shakes the camera when the Hush screeches.
                 Default: true
                ==================================================================================================""")
                .define("enableScreechShake", true);

        ENABLE_CAMERA_ROLL = builder.comment("""
                ==================================================================================================
                 ENABLE CAMERA ROLL
                 Rolls the camera slightly at high paranoia.
                 Default: true
                ==================================================================================================""")
                .define("enableCameraRoll", true);

        ENABLE_SHADOW_PARTICLES = builder.comment("""
                ==================================================================================================
                 ENABLE SHADOW PARTICLES
                 Shows shadow particles around ward candles, illusion blocks and the player.
                 Default: true
                ==================================================================================================""")
                .define("enableShadowParticles", true);

        ENABLE_RAYCAST_OCCLUSION = builder.comment("""
                ==================================================================================================
                 ENABLE RAYCAST OCCLUSION
                 Fades the Hush when it stands behind blocks.
                 Default: true
                ==================================================================================================""")
                .define("enableRaycastOcclusion", true);

        // Tooltip glitches also appear in the preset Javadoc. This flag and the preset are still
        // stored and baked separately.
        ENABLE_TOOLTIP_GLITCHES = builder.comment("""
                ==================================================================================================
                 ENABLE TOOLTIP GLITCHES
                 Your own opt-out for glitched item tooltips. The server's enableTooltipGlitches must also be true.
                 Default: true
                ==================================================================================================""")
                .define("enableTooltipGlitches", true);

        ENABLE_FAKE_CHAT = builder.comment("""
                ==================================================================================================
                 ENABLE FAKE CHAT
                 Shows fake chat messages sent by the server.
                 Default: true
                ==================================================================================================""")
                .define("enableFakeChat", true);

        ENABLE_FAKE_ERROR_MESSAGES = builder.comment("""
                ==================================================================================================
                 ENABLE FAKE ERROR MESSAGES
                 Shows fake error messages sent by the server.
                 Default: true
                ==================================================================================================""")
                .define("enableFakeErrorMessages", true);

        ENABLE_FAKE_PLAYER_ENTRIES = builder.comment("""
                ==================================================================================================
                 ENABLE FAKE PLAYER ENTRIES
                 Shows fake player list entries sent by the server.
                 Default: true
                ==================================================================================================""")
                .define("enableFakePlayerEntries", true);

        // Only the player's setting is stored here. Nothing in this class checks whether the voice
        // mod is installed.
        ENABLE_VOICE_CHAT_INTEGRATION = builder.comment("""
                ==================================================================================================
                 ENABLE VOICE CHAT INTEGRATION
                 Lets your microphone activity reach the Hush when Simple Voice Chat is installed.
                 Default: true
                ==================================================================================================""")
                .define("enableVoiceChatIntegration", true);

        // defineEnum limits the value to MeterPosition's constants. The "Values:" line in the text
        // is written by hand, not generated from the enum.
        SANITY_METER_POSITION = builder.comment("""
                ==================================================================================================
                 SANITY METER POSITION
                 Anchor of the sanity meter.
                 Values: HOTBAR_LEFT, HOTBAR_RIGHT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CUSTOM (screen centre)
                 Default: HOTBAR_LEFT
                ==================================================================================================""")
                .defineEnum("sanityMeterPosition", MeterPosition.HOTBAR_LEFT);

        // Same layout as the sanity anchor, but the default is HOTBAR_RIGHT, matching
        // noiseMeterPositionCache's initial value.
        NOISE_METER_POSITION = builder.comment("""
                ==================================================================================================
                 NOISE METER POSITION
                 Anchor of the zone noise meter.
                 Values: HOTBAR_LEFT, HOTBAR_RIGHT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CUSTOM (screen centre)
                 Default: HOTBAR_RIGHT
                ==================================================================================================""")
                .defineEnum("noiseMeterPosition", MeterPosition.HOTBAR_RIGHT);

        // For example, with anchor TOP_LEFT, offsetX 12 and offsetY 8, the meter's position is the
        // anchor point with 12 added to x and 8 added to y. The anchor is not replaced.
        SANITY_METER_OFFSET_X = builder.comment("""
                ==================================================================================================
                 SANITY METER OFFSET X
                 Horizontal offset in pixels added to the sanity meter's position.
                 Range: -1000 to 1000 (Default: 0)
                ==================================================================================================""")
                .defineInRange("sanityMeterOffsetX", 0, -1000, 1000);

        // A file value outside -1000..1000 fails this range check when the config is loaded.
        SANITY_METER_OFFSET_Y = builder.comment("""
                ==================================================================================================
                 SANITY METER OFFSET Y
                 Vertical offset in pixels added to the sanity meter's position.
                 Range: -1000 to 1000 (Default: 0)
                ==================================================================================================""")
                .defineInRange("sanityMeterOffsetY", 0, -1000, 1000);

        NOISE_METER_OFFSET_X = builder.comment("""
                ==================================================================================================
                 NOISE METER OFFSET X
                 Horizontal offset in pixels added to the noise meter's position.
                 Range: -1000 to 1000 (Default: 0)
                ==================================================================================================""")
                .defineInRange("noiseMeterOffsetX", 0, -1000, 1000);

        NOISE_METER_OFFSET_Y = builder.comment("""
                ==================================================================================================
                 NOISE METER OFFSET Y
                 Vertical offset in pixels added to the noise meter's position.
                 Range: -1000 to 1000 (Default: 0)
                ==================================================================================================""")
                .defineInRange("noiseMeterOffsetY", 0, -1000, 1000);

        // The range allows exactly 0.0, which the text says silences the heartbeat, and at most
        // 2.0, which doubles the volume.
        HEARTBEAT_VOLUME_MULTIPLIER = builder.comment("""
                ==================================================================================================
                 HEARTBEAT VOLUME MULTIPLIER
                 Scales the heartbeat volume. 0.0 silences it.
                 Range: 0.0 to 2.0 (Default: 1.0)
                ==================================================================================================""")
                .defineInRange("heartbeatVolumeMultiplier", 1.0D, 0.0D, 2.0D);

        // defineEnum again. The three explanation lines repeat AccessibilityPreset's Javadoc and
        // have to change along with it.
        ACCESSIBILITY_PRESET = builder.comment("""
                ==================================================================================================
                 ACCESSIBILITY PRESET
                 STANDARD: all enabled effects.
                 MINIMAL_DISTORTION: no tooltip glitches.
                 PHOTOSENSITIVE_SAFE: no tooltip glitches, meta-screen effects or flashing overlays.
                 Default: STANDARD
                ==================================================================================================""")
                .defineEnum("accessibilityPreset", AccessibilityPreset.STANDARD);

        // Closes the section opened by push. A define placed after this line would land outside
        // the client table.
        builder.pop();
        // build() must come after every define, because a value defined later would not be part of
        // SPEC.
        SPEC = builder.build();
    }

    /**
     * Not meant to be instantiated; every member is static.
     */
    private ClientConfig() {
    }

    /**
     * Copies every spec value into its cache. Call after the client config loads and on every
     * reload; before that the caches hold their defaults.
     */
    public static void bake() {
        // Each line unboxes a handle's Boolean into its primitive cache. A new setting needs a
        // handle, a define, a cache and a line here. Without the line, its cache keeps the initial
        // value after every reload.
        enableVignetteCache = ENABLE_VIGNETTE.get();
        enableShadowTendrilsCache = ENABLE_SHADOW_TENDRILS.get();
        enableChromaticAberrationCache = ENABLE_CHROMATIC_ABERRATION.get();
        enableBlackoutFlashesCache = ENABLE_BLACKOUT_FLASHES.get();
        enableOpticalNoiseCache = ENABLE_OPTICAL_NOISE.get();
        enableSanityMeterCache = ENABLE_SANITY_METER.get();
        enableSanityMeterGlitchCache = ENABLE_SANITY_METER_GLITCH.get();
        enableNoiseMeterCache = ENABLE_NOISE_METER.get();
        enableSealHudCache = ENABLE_SEAL_HUD.get();
        enableHungerGlitchCache = ENABLE_HUNGER_GLITCH.get();
        enableSanityFogCache = ENABLE_SANITY_FOG.get();
        enableSanitySkySwappingCache = ENABLE_SANITY_SKY_SWAPPING.get();
        enableHeartbeatCache = ENABLE_HEARTBEAT.get();
        enableHeartbeatFovPulseCache = ENABLE_HEARTBEAT_FOV_PULSE.get();
        enableScreechShakeCache = ENABLE_SCREECH_SHAKE.get();
        enableCameraRollCache = ENABLE_CAMERA_ROLL.get();
        enableShadowParticlesCache = ENABLE_SHADOW_PARTICLES.get();
        enableRaycastOcclusionCache = ENABLE_RAYCAST_OCCLUSION.get();
        enableTooltipGlitchesCache = ENABLE_TOOLTIP_GLITCHES.get();
        enableFakeChatCache = ENABLE_FAKE_CHAT.get();
        enableFakeErrorMessagesCache = ENABLE_FAKE_ERROR_MESSAGES.get();
        enableFakePlayerEntriesCache = ENABLE_FAKE_PLAYER_ENTRIES.get();
        enableVoiceChatIntegrationCache = ENABLE_VOICE_CHAT_INTEGRATION.get();
        // The enum caches take the constant straight from the handle, with no conversion.
        sanityMeterPositionCache = SANITY_METER_POSITION.get();
        noiseMeterPositionCache = NOISE_METER_POSITION.get();
        // These Integers are unboxed into int caches, and the range check on load keeps them
        // within -1000..1000.
        sanityMeterOffsetXCache = SANITY_METER_OFFSET_X.get();
        sanityMeterOffsetYCache = SANITY_METER_OFFSET_Y.get();
        noiseMeterOffsetXCache = NOISE_METER_OFFSET_X.get();
        noiseMeterOffsetYCache = NOISE_METER_OFFSET_Y.get();
        // Narrowed with floatValue(). A file value of 1.25 becomes exactly 1.25F, while 0.1
        // becomes the nearest float. The 0.0..2.0 range keeps the value well inside float limits.
        heartbeatVolumeMultiplierCache = HEARTBEAT_VOLUME_MULTIPLIER.get().floatValue();
        // The order of these assignments doesn't matter, because each line reads only its own
        // handle and writes only its own cache.
        accessibilityPresetCache = ACCESSIBILITY_PRESET.get();
    }
}
