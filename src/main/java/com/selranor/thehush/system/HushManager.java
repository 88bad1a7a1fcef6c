/*
 * Lifecycle hooks for a Hush subsystem: world load and unload, per-level ticks, player join, leave
 * and per-player cleanup, and a full reset. Every method defaults to doing nothing, so an
 * implementer overrides only the hooks it needs.
 */
package com.selranor.thehush.system;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public interface HushManager {
    default void onWorldLoad(ServerLevel level) {}
    default void onWorldUnload(ServerLevel level) {}
    default void tick(ServerLevel level) {}
    default void onPlayerJoin(ServerPlayer player) {}
    default void onPlayerLeave(ServerPlayer player) {}
    default void clearPlayer(UUID uuid) {}
    default void retainPlayers(Set<UUID> onlinePlayers) {}
    default void clear() {}
}
