package com.selranor.thehush.util;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player path-trace debug toggle. State lives only in memory, so every
 * server restart turns all traces back off.
 */
public final class HushPathTraceDebug {
    private HushPathTraceDebug() {}

    /**
     * A concurrent key set shared by all callers. toggle is the only thing that adds or removes
     * entries.
     */
    private static final Set<UUID> TRACED = ConcurrentHashMap.newKeySet();

    /** Toggle a player's path-trace state. Returns the new state (true = on). */
    public static boolean toggle(UUID playerId) {
        // remove returns true when the player was traced, which turns tracing off. Otherwise the
        // player is added and tracing turns on.
        if (!TRACED.remove(playerId)) {
            TRACED.add(playerId);
            return true;
        }
        return false;
    }

    /** Whether path tracing is on for the player. */
    public static boolean isTraced(UUID playerId) {
        return TRACED.contains(playerId);
    }
}
