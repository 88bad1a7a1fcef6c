package com.selranor.thehush;

import host.HushExample;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The mod started once per test run, the way the example starts it (its listeners and the client
 * are process-wide), with the example's operator player. Tests drive it as that player would.
 */
public final class HushTestServer {
    private static MinecraftServer server;
    private static Path runDir;

    private HushTestServer() {
    }

    public static synchronized MinecraftServer server() {
        if (server == null) {
            try {
                runDir = Files.createTempDirectory("hush-test");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server = HushExample.start(runDir);
        }
        return server;
    }

    public static Path runDir() {
        server();
        return runDir;
    }

    public static ServerLevel level() {
        return server().m_129783_();
    }

    public static ServerPlayer player() {
        return HushExample.player(server());
    }

    /** Runs a line as the player's chat command; the command's result, 0 on failure. */
    public static int run(String line) {
        return HushExample.command(server(), line);
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) HushExample.tick(server());
    }

    /** No Hush about, attention at zero, and the mod's memory of the player (routine, tension) fresh. */
    public static void calm() {
        run("/hushdebug despawn all");
        run("/hushdebug memory set routine 0");
        run("/hushdebug memory set tension 0");
        run("/hushdebug attention 0");
    }

    /** What the current player has been told so far, one string a message. */
    public static List<String> told() {
        return player().hostMessages().stream().map(m -> m.text().getString()).collect(Collectors.toList());
    }

    /** The last message the current player was told, or "" when none. */
    public static String lastTold() {
        List<String> all = told();
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }
}
