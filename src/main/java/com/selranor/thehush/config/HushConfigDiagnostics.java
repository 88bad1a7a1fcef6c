/*
 * Builds a multi-line text report of the effective configuration from HushConfig accessors, the
 * ClientConfig accessibility cache and the warnings gathered by ConfigValidationHelper. The values
 * are whatever was last baked, and the warnings are those added since the last resetWarnings, so
 * the report reflects the most recent load and validation pass.
 */
package com.selranor.thehush.config;

import java.util.List;

import org.jetbrains.annotations.ApiStatus;

/** Human-readable diagnostics and validation report helpers for {@link HushConfig}. */
public final class HushConfigDiagnostics {

    private HushConfigDiagnostics() {}

    @ApiStatus.Internal
    public static String generateDiagnosticReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== THE HUSH CONFIGURATION DIAGNOSTIC REPORT ===\n");
        // Anti-grief mode is shown first; the destructive-feature toggles listed under FEATURE
        // TOGGLES are printed as their raw accessor results.
        sb.append(String.format("Anti-Grief Mode: %s\n", HushConfig.antiGriefMode() ? "ENABLED (Destructive features suppressed)" : "DISABLED"));
        sb.append(String.format("Difficulty Preset: %s (Damage: %.1f, Speed: %.2f)\n",
                HushConfig.difficultyPreset(), HushConfig.attackDamage(), HushConfig.movementSpeed()));
        sb.append(String.format("Accessibility Profile: %s\n", ClientConfig.accessibilityPresetCache));

        sb.append("\n--- FEATURE TOGGLES & SAFETY ---\n");
        sb.append(String.format("Block Breaking: %s | Illusions: %s | Abductions: %s\n",
                HushConfig.canBreakBlocks(), HushConfig.canPlaceIllusions(), HushConfig.canAbductPlayers()));
        sb.append(String.format("Sanity System: %s | Corruption: %s | Hallucinations: %s\n",
                HushConfig.sanitySystemEnabled(), HushConfig.corruptionEnabled(), HushConfig.hallucinationsEnabled()));
        sb.append(String.format("Voice Chat Integration: %s (Gain: %d)\n",
                HushConfig.voiceChatIntegrationEnabled(), HushConfig.voiceAttentionGain()));

        sb.append("\n--- SPAWNING & WORLD BOUNDS ---\n");
        sb.append(String.format("Spawn Rate Multiplier: %.2f | Max Hush Per Dimension: %d\n",
                HushConfig.spawnRateMultiplier(), HushConfig.maxHushPerLevel()));
        sb.append(String.format("Spawn Heights: %d to %d (Enforced: %s)\n",
                HushConfig.minSpawnHeight(), HushConfig.maxSpawnHeight(), HushConfig.enforceSpawnHeight()));
        // An empty allowed list prints as ANY and an empty blacklist as NONE. Each accessor is
        // called twice, once for the emptiness test and once for the printed value.
        sb.append(String.format("Allowed Dimensions: %s\n",
                HushConfig.allowedDimensions().isEmpty() ? "ANY" : HushConfig.allowedDimensions()));
        sb.append(String.format("Blacklisted Dimensions: %s\n",
                HushConfig.blacklistedDimensions().isEmpty() ? "NONE" : HushConfig.blacklistedDimensions()));

        sb.append("\n--- VALIDATION & HEALTH STATUS ---\n");
        // A snapshot copy, so warnings added by another thread cannot change this loop. With two
        // warnings the header reads "(2 warning(s))" followed by one indented line for each.
        List<String> warnings = ConfigValidationHelper.getLastValidationWarnings();
        if (warnings.isEmpty()) {
            sb.append("Status: HEALTHY (0 validation warnings)\n");
        } else {
            sb.append(String.format("Status: ATTENTION REQUIRED (%d warning(s)):\n", warnings.size()));
            for (String w : warnings) {
                sb.append(String.format("  - %s\n", w));
            }
        }
        sb.append("================================================");
        return sb.toString();
    }
}
