/*
 * Wraps reads of HushConfig values so that a missing spec, an unloaded spec, a null value or a
 * throwing read all yield the caller's default. It also supplies small correcting validators for
 * height bounds, proximity tiers, probabilities, non-negative numbers and resource-location lists.
 * Each correction goes through logWarning, which both logs the message and appends it to one
 * shared list. resetWarnings clears that list and getLastValidationWarnings returns a copy of it,
 * so a caller resets before a validation pass and reads the list afterwards to report what was
 * changed.
 */
package com.selranor.thehush.config;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;

import org.slf4j.Logger;

/** 
 * Safe access, range clamping, and structural validation helpers for The Hush config values.
 */
public final class ConfigValidationHelper {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Shared mutable state; every access goes through a synchronized static method, so all of them
     * lock on the same class object.
     */
    private static final List<String> LAST_VALIDATION_WARNINGS = new ArrayList<>();

    private ConfigValidationHelper() {}

    /* ------------------------------------------------------------------ */
    /* Safe Fetch & Reset                                                  */
    /* ------------------------------------------------------------------ */

    public static <T> T getSafe(ForgeConfigSpec.ConfigValue<T> configValue, T defaultValue) {
        // The loaded check comes first so a value is never read before the config file is in
        // place; in that case the default is returned without logging anything.
        if (configValue == null || HushConfig.SPEC == null || !HushConfig.SPEC.isLoaded()) {
            return defaultValue;
        }
        try {
            T val = configValue.get();
            return val != null ? val : defaultValue;
        } catch (Exception e) {
            LOGGER.debug("Unable to fetch config value, falling back to default: {}", e.getMessage());
            return defaultValue;
        }
    }

    public static synchronized void resetWarnings() {
        LAST_VALIDATION_WARNINGS.clear();
    }

    public static synchronized List<String> getLastValidationWarnings() {
        return List.copyOf(LAST_VALIDATION_WARNINGS);
    }

    /**
     * Turns SLF4J-style placeholders into String.format ones, so "{} ({})" with ("x", -1) becomes
     * "x (-1)". A literal percent sign in the format would be read as a format directive.
     */
    private static synchronized void logWarning(String format, Object... args) {
        String msg = String.format(format.replace("{}", "%s"), args);
        LAST_VALIDATION_WARNINGS.add(msg);
        LOGGER.warn("[TheHush Config Validation] {}", msg);
    }

    /* ------------------------------------------------------------------ */
    /* Custom Structured Validation Helpers                                */
    /* ------------------------------------------------------------------ */

    public static int[] validateHeightBounds(String context, int minHeight, int maxHeight, int defaultMin, int defaultMax) {
        // Equal bounds pass through unchanged; reversed bounds are swapped, so min 100 and max 20
        // return {20, 100}.
        if (minHeight > maxHeight) {
            logWarning("{}: minHeight ({}) is greater than maxHeight ({}). Swapping values to restore valid boundary bounds.",
                    context, minHeight, maxHeight);
            return new int[]{maxHeight, minHeight};
        }
        return new int[]{minHeight, maxHeight};
    }

    public static int[] validateProximityTiers(int close, int medium, int far) {
        // Each tier is raised to at least one above the tier before it, so (0, 0, 5) becomes (1,
        // 2, 5) and (10, 5, 3) becomes (10, 11, 12). The warning fires only when some value
        // changed.
        int c = Math.max(1, close);
        int m = Math.max(c + 1, medium);
        int f = Math.max(m + 1, far);
        if (c != close || m != medium || f != far) {
            logWarning("Sanity proximity tiers must maintain close < medium < far. Adjusted from [{}, {}, {}] to [{}, {}, {}].",
                    close, medium, far, c, m, f);
        }
        return new int[]{c, m, f};
    }

    public static double clampProbability(String keyName, double value) {
        // NaN fails both comparisons and is returned unchanged without a warning.
        if (value < 0.0) {
            logWarning("{} ({}) is less than 0.0. Clamping to 0.0.", keyName, value);
            return 0.0;
        }
        if (value > 1.0) {
            logWarning("{} ({}) is greater than 1.0. Clamping to 1.0.", keyName, value);
            return 1.0;
        }
        return value;
    }

    public static List<String> validateResourceLocationList(String configName, List<String> rawList) {
        List<String> validList = new ArrayList<>();
        for (String entry : rawList) {
            // Null and blank entries are dropped without a warning. The rest are parsed and kept
            // in the string form that ResourceLocation.toString produces.
            if (entry == null || entry.isBlank()) {
                continue;
            }
            ResourceLocation rl = ResourceLocation.m_135820_(entry);
            if (rl == null) {
                logWarning("{}: '{}' is not a valid ResourceLocation identifier (expected format namespace:path). Skipping entry.", configName, entry);
            } else {
                validList.add(rl.toString());
            }
        }
        return validList;
    }

    public static int enforceNonNegative(String keyName, int value) {
        if (value < 0) {
            logWarning("{} ({}) cannot be negative. Resetting to 0.", keyName, value);
            return 0;
        }
        return value;
    }

    public static double enforceNonNegative(String keyName, double value) {
        if (value < 0.0) {
            logWarning("{} ({}) cannot be negative. Resetting to 0.0.", keyName, value);
            return 0.0;
        }
        return value;
    }
}
