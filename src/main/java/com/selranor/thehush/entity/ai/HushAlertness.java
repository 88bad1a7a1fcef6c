package com.selranor.thehush.entity.ai;

/**
 * Central alertness gates for Hush goals.
 *
 * <p>Collects the attention thresholds used by the goal classes in one place. Low attention
 * enables subtle cues, high attention unlocks committed aggression.
 *
 * <p>A {@code _MIN}/{@code _MAX} pair describes a range checked with
 * {@link HushBaseGoal#attentionInRange(int, int)} (min inclusive, max exclusive).
 */
public final class HushAlertness {

    /**
     * Holds constants only, so it is never instantiated.
     */
    private HushAlertness() {}

    // --- Telegraph windows ---

    public static final int SCREECH_SHAKE_TICKS = 69;

    // --- Core states ---

    public static final int STALK                          = 40;
    /**
     * Many ranges below use 80 as their exclusive max, so at attention 80 or more those goals are
     * out of range.
     */
    public static final int HUNT                           = 80;

    // --- Readable mid-tier ---

    public static final int MIMIC_SOUND_MIN                = 30;
    /**
     * Range checks take min inclusive and max exclusive, so this window covers attention 30
     * through 79.
     */
    public static final int DOOR_INTERACTION_MIN           = 30;
    public static final int DOOR_INTERACTION_MAX           = 80;
    public static final int CORRUPT_FAMILIAR_PATH_MIN      = 30;
    public static final int CORRUPT_FAMILIAR_PATH_MAX      = 80;
    public static final int TUNNEL_GASLIGHT_MIN            = 30;
    public static final int TUNNEL_GASLIGHT_MAX            = 80;
    public static final int SHADOW_TRIPWIRE_MIN            = 25;
    public static final int SHADOW_TRIPWIRE_MAX            = 80;

    // --- Hard abilities ---

    public static final int STEAL_ITEM_MIN                 = 40;
    public static final int WORLD_STEAL_MIN                = 50;
    public static final int BREACH_MIN                     = 55;
    public static final int BREACH_CONTINUE_MIN            = 40;
    /**
     * Each start threshold sits above its continue threshold (70 vs 50 here), leaving a band where
     * a running action may keep going but a new one cannot begin.
     */
    public static final int CHOKEHOLD_START_MIN            = 70;
    public static final int CHOKEHOLD_CONTINUE_MIN         = 50;
    public static final int EXTINGUISH_START_MIN          = 60;
    public static final int EXTINGUISH_CONTINUE_MIN       = 50;

    // --- Stalk layers (very low = subtle; high = lethal intent) ---

    public static final int VISUAL_MIMIC_MIN               = 25;
    public static final int VISUAL_MIMIC_MAX               = 60;
    public static final int OBSERVE_MIN                    = 10;
    public static final int OBSERVE_MAX                    = 80;
    public static final int CIRCLE_MIN                     = 30;
    /**
     * With the exclusive max, circling covers attention 30 through 55.
     */
    public static final int CIRCLE_MAX                     = 56;
    public static final int AMBUSH_MIN                     = 35;
    public static final int AMBUSH_MAX                     = 80;
    public static final int FLANK_MIN                      = 50;
    public static final int FLANK_MAX                      = 80;
    public static final int LURE_PLAYER_MIN               = 50;
    public static final int LURE_PLAYER_MAX                = 80;
    public static final int CORNER_START_MIN               = 60;
    public static final int CORNER_CONTINUE_MIN             = 60;

    // --- Hunt-only mobility / commitment ---

    public static final int RELOCATE_MIN                   = 45;
    public static final int RELOCATE_MAX                   = 90;
    public static final int LEAP_TO_CEILING_MIN            = 40;
    public static final int LEAP_TO_CEILING_FAST_CLIMB      = 80;
    public static final int LUNGE_MIN                      = 55;
    /**
     * Fake retreat is derived from this value, so raising it also raises that threshold (70 + 12 =
     * 82 now).
     */
    public static final int SCREECH_MIN                    = 70;
    /** Fake-retreat threshold, above {@link #SCREECH_MIN}. */
    public static final int FAKE_RETREAT_MIN               = SCREECH_MIN + 12;
}
