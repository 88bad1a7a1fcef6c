package com.selranor.thehush.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * Helpers for picking believable identities for "the Hush": either the name
 * of a player who is currently online, or a name from a fixed pool of
 * realistic-looking usernames.
 */
public final class HushFakeIdentity {
    /**
     * Instances are never made; all members are static.
     */
    private HushFakeIdentity() {}

    /**
     * Plausible human-style usernames to fall back on when no online player
     * is picked.
     */
    private static final String[] REALISTIC_NAMES = {"AetherRune", "alex_builds", "ArcaneVoid", "ashen_wolf",
            "ashfall_", "Astral_Whisper", "AzureMist", "Backlit", "birch_and_oak", "biscuit_dev", "Blackwood",
            "blaze_em", "BlockHound", "blue_meridian", "BorealFox", "bramble_heart", "brine_", "cascade_7",
            "Cave_Dweller", "charcoal_", "ChillBot", "cinderfall", "Claymore_22", "cloud_wisp", "coal_bones",
            "copper_tone", "Creeper_77", "crosswire", "dapple_grey", "deep_scriber", "Deerhoof", "DimLamp",
            "doot_doot_", "Drained_", "driftwood_", "drowned_lamp", "duskrunner3", "Earth_Tone", "Echo_Frame",
            "emma_plays", "Ender_Tea", "FadingFast", "faded_ember", "Fallow_", "Felsic_", "FeralVoid", "FireFox_",
            "flintAndSteel", "Fogbound", "FoolWind", "frost_rust", "FrostByte_", "gem_finder_", "GlimmerDust",
            "GloomDot", "Gneiss_", "gravel_grin", "GreyEmber", "GrimResin", "HalfTone", "hamster_force", "hardscrabble",
            "hollowpine", "Hush_99", "ICI_", "Inverness_", "ironshod", "JadeRaven", "jetlag_zzz", "Jotun_",
            "kettle_black", "kindling_", "kL_Nova", "knothole_", "Kobold_7", "LatePatch", "LavenderCable",
            "lighthouse_", "LimeRaven", "loden_", "Loam_", "longstride", "Looming_", "low_ember", "Lumen_", "LunarHaze",
            "maple_bench", "Marble_Wisp", "Marrow_", "MidnightCoyote", "Mildew_", "Mithril_77", "Mono_No_Aware",
            "moss_drape", "MossyRock", "Mottle_", "murkfall_", "Mycelium_", "NexusPoint", "niche_", "Nimbus_King",
            "Noctis_", "nocturne_8", "Nodule_", "nova_exe", "oak_and_bone", "ocean_trench", "Old_Iron_", "Old_Stove",
            "Orchid_Void", "Overgrown_", "oxidized_", "PaleRefrain", "pelt_", "Permafrost_", "Perturbed_", "Pinecone_7",
            "PixelJunkie77", "PlumbLine", "powder_keg", "quietstorm14", "rain_check_", "Raven_Nest", "RedShift_",
            "Reed_", "RiftRunner", "Rigging_", "Riparian_", "RoofRat_", "rootmender", "Rune_Quarry", "rust_blood",
            "RustyAnchor", "sagging_porch", "saltmarsh7", "Salvage_", "Sconce_", "scorchmark_", "Scree_", "shadowfax92",
            "shadowplay", "Shale_", "shoal_", "Shutter_", "siltstone", "Singed_", "skarn_", "skitter_", "slate_blue",
            "Sleet_", "SnailTrail", "Snowember", "Sojourner_", "solar_wind_7", "span_", "Spindle_", "squall_line_",
            "Staghead", "starboard_", "Stilt_", "stoker_", "StoneSail", "Stoop_", "Stratus_", "stray_dog_", "stull_",
            "Substrate_", "sunwards", "swayback_", "swinge_", "Talus_", "tarn_", "Tarnished_", "Tempest_7",
            "TidePool99", "Tilted_", "tinder_dry", "ToothMarker", "TornLinen", "Trainspotter", "TramLine", "treeline_",
            "Trestle_", "Tumbled_", "Tundra_", "UmbralRaven", "under_keel", "Underbrush_", "unravel_", "Upturned_",
            "Verdant_Fox", "verdant_pill", "Verglas_", "Vernal_", "Vex_", "Vigil_", "VolcanicGlass", "Wandering_",
            "wanderlust_j", "Ward_", "Waste_", "waxed_copper", "weatherd_", "Weathered_", "WeepHole", "Wend_",
            "Whisper_Silt", "wild_gleam", "Wind_Shear", "Wisp_", "Withershins_", "Wrenlight", "yourfriend22", "Zephyr_",
            "zinc_toe_"};

    /**
     * Chance that a real online player is used instead of a synthetic name.
     */
    private static final double DEFAULT_REAL_PLAYER_CHANCE = 0.70D;

    /**
     * Builds a fresh list on each call from the online players, leaving out exclude by reference.
     * A null exclude leaves out nobody.
     */
    private static List<ServerPlayer> onlineCandidates(ServerLevel level, ServerPlayer exclude) {
        List<ServerPlayer> candidates = new ArrayList<>();
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p == exclude) continue;
            candidates.add(p);
        }
        return candidates;
    }

    /**
     * Picks a name string for emote/whisper delivery. Prefers any online
     * player at the real-player chance; otherwise a synthetic realistic-names
     * pool.
     */
    public static String pickName(ServerLevel level, ServerPlayer exclude, RandomSource random) {
        // The chance roll happens only when someone else is online, because && stops before it.
        // With nobody else online the synthetic pool is always used. Otherwise about 70% of calls
        // return a real player's name.
        List<ServerPlayer> candidates = onlineCandidates(level, exclude);
        if (!candidates.isEmpty() && random.m_188501_() < DEFAULT_REAL_PLAYER_CHANCE) {
            return candidates.get(random.m_188503_(candidates.size())).m_36316_().getName();
        }
        // Uniform over the pool. The bound is the array length, so names can be added or removed
        // without other changes.
        return REALISTIC_NAMES[random.m_188503_(REALISTIC_NAMES.length)];
    }

    /**
     * Returns an online {@link ServerPlayer} at the real-player chance, or
     * null if the chance roll fails.
     *
     * <p>When there are no other online players, a successful roll returns
     * {@code exclude} itself, so single-player worlds still get a real-player
     * target.
     */
    public static ServerPlayer pickOnlinePlayerOrNull(ServerLevel level, ServerPlayer exclude, RandomSource random) {
        // Unlike pickName, the roll still happens when nobody else is online, and a win returns
        // exclude itself. If exclude is null that path returns null either way.
        List<ServerPlayer> candidates = onlineCandidates(level, exclude);
        if (candidates.isEmpty()) {
            if (random.m_188501_() >= DEFAULT_REAL_PLAYER_CHANCE) return null;
            return exclude;
        }
        // The same 70% roll as pickName, then a uniform pick among the other players.
        if (random.m_188501_() >= DEFAULT_REAL_PLAYER_CHANCE) return null;
        return candidates.get(random.m_188503_(candidates.size()));
    }

    /**
     * The same draw as pickName's fallback, without looking at online players.
     */
    public static String randomRealisticName(RandomSource random) {
        return REALISTIC_NAMES[random.m_188503_(REALISTIC_NAMES.length)];
    }
}
