/*
 * Checks that edits to the mod's two TOML files in HushTestServer's run directory show up in the
 * /hush config status report. keepFiles saves both files' text before each test, and restoreFiles
 * writes it back and ticks once, so no edit outlasts its test. Tests change values with edit, let
 * a tick or an explicit reload pick them up, then search the lines returned by statusReport.
 */
package com.selranor.thehush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigTest {
    private Path common;
    private Path client;
    private String commonText;
    private String clientText;

    @BeforeEach
    void keepFiles() throws IOException {
        common = HushTestServer.runDir().resolve("config/thehush-common.toml");
        client = HushTestServer.runDir().resolve("config/thehush-client.toml");
        commonText = Files.readString(common);
        clientText = Files.readString(client);
    }

    @AfterEach
    void restoreFiles() throws IOException {
        Files.writeString(common, commonText);
        Files.writeString(client, clientText);
        // The edit tests rely on this same single tick to see their changes, so it is repeated
        // here after the files are restored.
        HushTestServer.tick(1);
    }

    private static void edit(Path file, String key, String value) throws IOException {
        String text = Files.readString(file);
        // The (?m) flag makes ^ and $ match per line, so only the first line with the key followed
        // by = has its value replaced. Group 1 keeps the key, the spacing and the equals sign.
        // quoteReplacement stops a $ or backslash in the value from being read as a group
        // reference.
        String edited = text.replaceFirst("(?m)^(\\s*" + key + "\\s*=\\s*).*$", "$1" + Matcher.quoteReplacement(value));
        // Fails when nothing matched, unless the file already held the exact text key = value,
        // because in that case the replacement leaves the text unchanged.
        assertTrue(!edited.equals(text) || text.contains(key + " = " + value), key + " not in " + file);
        Files.writeString(file, edited);
    }

    private static List<String> statusReport() {
        // Only lines told after the command are returned, so older messages cannot satisfy the
        // contains checks.
        int before = HushTestServer.told().size();
        assertEquals(1, HushTestServer.run("/hush config status"));
        List<String> all = HushTestServer.told();
        return all.subList(before, all.size());
    }

    @Test
    void startWritesBothFilesAndReportsHealthyDefaults() {
        assertTrue(commonText.contains("difficultyPreset"));
        assertTrue(clientText.contains("accessibilityPreset"));
        List<String> report = statusReport();
        // The default report shows the custom preset with damage 12.0 and speed 0.22, the standard
        // accessibility profile and no warnings.
        assertTrue(report.contains("Difficulty Preset: custom (Damage: 12.0, Speed: 0.22)"), report.toString());
        assertTrue(report.contains("Accessibility Profile: STANDARD"), report.toString());
        assertTrue(report.contains("Status: HEALTHY (0 validation warnings)"), report.toString());
    }

    @Test
    void editedFilesReloadIntoPresetOverridesAndValidationWarnings() throws IOException {
        edit(common, "difficultyPreset", "\"Nightmare\"");
        // A minimum of 80 above a maximum of 20, plus a dimension string that is not a valid id,
        // produce the two warnings counted below. The report shows the heights as 20 to 80 and
        // keeps only the valid dimension.
        edit(common, "minSpawnHeight", "80");
        edit(common, "maxSpawnHeight", "20");
        edit(common, "allowedDimensions", "[\"minecraft:overworld\", \"Not An Id\"]");
        edit(client, "accessibilityPreset", "\"PHOTOSENSITIVE_SAFE\"");
        HushTestServer.tick(1);

        List<String> report = statusReport();
        // The Nightmare preset overrides damage, speed and the per-dimension limit with 30.0, 0.40
        // and 2.
        assertTrue(report.contains("Difficulty Preset: Nightmare (Damage: 30.0, Speed: 0.40)"), report.toString());
        assertTrue(report.stream().anyMatch(l -> l.contains("Max Hush Per Dimension: 2")), report.toString());
        assertTrue(report.stream().anyMatch(l -> l.startsWith("Spawn Heights: 20 to 80")), report.toString());
        assertTrue(report.contains("Allowed Dimensions: [minecraft:overworld]"), report.toString());
        assertTrue(report.contains("Accessibility Profile: PHOTOSENSITIVE_SAFE"), report.toString());
        assertTrue(report.contains("Status: ATTENTION REQUIRED (2 warning(s)):"), report.toString());
    }

    @Test
    void unknownPresetKeepsTheFileValuesOnDebugReload() throws IOException {
        edit(common, "difficultyPreset", "\"brutal\"");
        edit(common, "attackDamage", "17.5");
        // With an unknown preset name the file's own values stay in use. Damage 17.5 is reported
        // unchanged, but speed written as 0.9 is reported as 0.60.
        edit(common, "movementSpeed", "0.9");
        // SPEC.load reads the edited file directly, ahead of /hushdebug reload, rather than
        // waiting for a tick.
        HushConfig.SPEC.load(common);
        assertEquals(1, HushTestServer.run("/hushdebug reload"));
        assertTrue(HushTestServer.lastTold().contains("0 validation warnings"), HushTestServer.lastTold());

        List<String> report = statusReport();
        assertTrue(report.contains("Difficulty Preset: custom (Damage: 17.5, Speed: 0.60)"), report.toString());
        assertTrue(report.stream().anyMatch(l -> l.contains("Max Hush Per Dimension: 1")), report.toString());
    }

    @Test
    void aHushSpawnsAtTheEditedMaxHealth() throws IOException {
        edit(common, "hushMaxHealth", "400.0");
        HushTestServer.tick(1);
        // calm clears every Hush and the player memory so that spawn 8 succeeds. The Hush is
        // despawned before its m_21223_ is read, and the read value must still be 400.
        HushTestServer.calm();
        assertEquals(1, HushTestServer.run("/hushdebug spawn 8"));
        HushEntity hush = HushEntity.getActiveHushes().stream().findFirst().orElseThrow();
        HushTestServer.run("/hushdebug despawn all");
        assertEquals(400.0f, hush.m_21223_());
    }
}
