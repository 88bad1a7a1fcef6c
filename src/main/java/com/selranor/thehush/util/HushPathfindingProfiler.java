package com.selranor.thehush.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * In-memory counters and timings for the Hush's navigation, keyed by a dotted name such as
 * "astar.count" or "astar.duration_us". Durations are passed in nanoseconds and kept in
 * microseconds, as the "_us" names say. The tables are emptied when the mod starts and whenever
 * the world orchestrator resets its runtime state.
 */
public final class HushPathfindingProfiler {

    private HushPathfindingProfiler() {}

    private static final Map<String, LongAdder> COUNTS = new ConcurrentHashMap<>();

    /** Per key: samples, total and maximum, in microseconds. */
    private static final Map<String, long[]> DURATIONS = new ConcurrentHashMap<>();

    /** Called once from the mod constructor. */
    public static void init() {
        clear();
    }

    public static void clear() {
        COUNTS.clear();
        DURATIONS.clear();
    }

    public static void recordCount(String key) {
        COUNTS.computeIfAbsent(key, k -> new LongAdder()).increment();
    }

    public static void recordDuration(String key, long nanos) {
        long micros = Math.max(0L, nanos) / 1000L;
        DURATIONS.compute(key, (k, stats) -> {
            if (stats == null) stats = new long[3];
            stats[0]++;
            stats[1] += micros;
            stats[2] = Math.max(stats[2], micros);
            return stats;
        });
    }
}
