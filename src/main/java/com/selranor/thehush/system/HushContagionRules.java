package com.selranor.thehush.system;

import com.selranor.thehush.config.HushConfig;

/**
 * Helpers for the contagion risk math.
 *
 * These rules avoid Minecraft types.
 */
public final class HushContagionRules {

    private static final float BROKEN_SANITY_THRESHOLD = 20.0f;
    private static final float MASS_HYSTERIA_SANITY_THRESHOLD = 30.0f;
    public static final double GROUP_SAFETY_RANGE = 8.0;

    private HushContagionRules() {}

    /**
     * Being marked makes a player broken at any sanity. Sanity of exactly 20 does not count.
     */
    public static boolean isBroken(float sanity, boolean marked) {
        return sanity < BROKEN_SANITY_THRESHOLD || marked;
    }

    /**
     * Squared distance is compared with the squared radius. A radius of zero or less disables
     * triggering, even at distance zero.
     */
    public static boolean shouldEchoTrigger(double distanceSqr, double contagionRadius, double roll, double chance) {
        if (contagionRadius <= 0.0) return false;
        return distanceSqr <= contagionRadius * contagionRadius && roll < chance;
    }

    public static float getGroupSafetyMultiplier(int nearbyTeammates) {
        if (nearbyTeammates <= 0) return 1.0f;
        if (!HushConfig.groupSafetyEnabled()) return 1.0f;
        // Each teammate nearby reduces the chance multiplier.
        // Linear scale from 1.0 down to the configured minimum, reached at 5 teammates.
        float maxReduction = 1.0f - (float) HushConfig.groupSafetyMultiplierMax();
        // With a configured value of 0.5, each teammate removes 0.1. Three teammates give 0.7, and
        // five or more give the floor of 0.5.
        float perPlayerReduction = maxReduction / 5.0f;
        return Math.max((float) HushConfig.groupSafetyMultiplierMax(), 1.0f - nearbyTeammates * perPlayerReduction);
    }

    public static float getMassHysteriaAmplifier(int hystericalCount) {
        if (hystericalCount < 2) return 1.0f;
        if (!HushConfig.massHysteriaEnabled()) return 1.0f;
        // Each hysterical player past the first adds 0.25, capped at the configured maximum.
        float amplMax = (float) HushConfig.hysteriaAmplifierMax();
        // The cap limits only the added part, so the result can reach 1 + amplMax. With a cap of
        // 1.0, three hysterical players give 1.5.
        return 1.0f + Math.min(amplMax, (hystericalCount - 1) * 0.25f);
    }

    /**
     * The threshold is above the broken one, so every broken player is also hysterical.
     */
    public static boolean isHysterical(float sanity, boolean marked) {
        return sanity < MASS_HYSTERIA_SANITY_THRESHOLD || marked;
    }
}
