/*
 * Counts live, non-illusion HushEntity instances near a position and decides whether another may
 * spawn under a cap. Counts are cached in one shared concurrent map keyed by dimension and 32-unit
 * cell, so a repeat query within CACHE_TICKS of the stored time skips the scan. countActiveNearby
 * fills the map, trimCache bounds it after each insert, and invalidateCell or clearCache drop
 * entries so the next query rescans.
 */
package com.selranor.thehush.util;

import com.selranor.thehush.entity.HushEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Utility to manage global spawn limits for Hush entities.
 * Uses a spatial cache to avoid O(N) entity scans on every tick.
 */
public final class HushSpawnLimiter {
    private HushSpawnLimiter() {
    }

    private static final int COUNT_RADIUS = 192;
    /**
     * A cell index is the coordinate shifted right by 5, which floors negatives: 31 gives 0, 32
     * gives 1, -1 gives -1.
     */
    private static final int CELL_SIZE_SHIFT = 5;
    private static final long CACHE_TICKS = 40L;
    private static final int MAX_CACHE_ENTRIES = 256;

    private static final Map<CacheKey, CacheEntry> CACHE = new ConcurrentHashMap<>();

    private record CacheKey(ResourceKey<Level> dimension, int cellX, int cellZ) {}
    private record CacheEntry(long gameTime, int count) {}

    public static boolean canSpawn(ServerLevel level, BlockPos pos, int maxHush) {
        // A cap of zero or less refuses spawning without counting anything.
        if (maxHush <= 0) {
            return false;
        }
        return countActiveNearby(level, pos) < maxHush;
    }

    public static int countActiveNearby(ServerLevel level, BlockPos pos) {
        final long gameTime = level.m_46467_();
        // The key is the cell, not the exact position, so every position in the same 32 by 32
        // column reuses one count even though each would centre its circle elsewhere.
        CacheKey key = new CacheKey(
                level.m_46472_(),
                pos.m_123341_() >> CELL_SIZE_SHIFT,
                pos.m_123343_() >> CELL_SIZE_SHIFT);

        CacheEntry cached = CACHE.get(key);
        // The age test is inclusive: an entry stored at 100 is reused through 140 and rescanned at
        // 141.
        if (cached != null && gameTime - cached.gameTime <= CACHE_TICKS) {
            return cached.count;
        }

        int count = 0;
        double rSq = COUNT_RADIUS * (double) COUNT_RADIUS;

        for (HushEntity hush : HushEntity.getActiveHushes()) {
            // The level test compares by identity, so entities in any other level instance are
            // skipped.
            if (!hush.m_6084_() || hush.isIllusion() || hush.m_9236_() != level) {
                continue;
            }
            double dy = hush.m_20186_() - pos.m_123342_();
            // Only entities within 32 vertically count, then a horizontal circle of radius 192 is
            // tested with squared distances, which avoids a square root.
            if (Math.abs(dy) > 32.0) {
                continue;
            }
            double dx = hush.m_20185_() - pos.m_123341_();
            double dz = hush.m_20189_() - pos.m_123343_();
            if (dx * dx + dz * dz <= rSq) {
                count++;
            }
        }

        CACHE.put(key, new CacheEntry(gameTime, count));
        trimCache(gameTime);
        return count;
    }

    private static void trimCache(long gameTime) {
        if (CACHE.size() <= MAX_CACHE_ENTRIES) {
            return;
        }
        var it = CACHE.entrySet().iterator();
        int removed = 0;
        while (it.hasNext()) {
            var entry = it.next();
            // Stale entries go first; the single oldest entry is evicted only when nothing stale
            // was found and the map is still over its limit.
            if (gameTime - entry.getValue().gameTime > CACHE_TICKS) {
                it.remove();
                removed++;
            }
        }
        if (CACHE.size() > MAX_CACHE_ENTRIES && removed == 0) {
            CacheKey oldest = null;
            long oldestTime = Long.MAX_VALUE;
            for (var entry : CACHE.entrySet()) {
                if (entry.getValue().gameTime < oldestTime) {
                    oldestTime = entry.getValue().gameTime;
                    oldest = entry.getKey();
                }
            }
            if (oldest != null) {
                CACHE.remove(oldest);
            }
        }
    }

    /**
     * Drops cached counts for the cells around the given position.
     */
    public static void invalidateCell(ServerLevel level, BlockPos pos) {
        int cellX = pos.m_123341_() >> CELL_SIZE_SHIFT;
        int cellZ = pos.m_123343_() >> CELL_SIZE_SHIFT;
        // 192 shifted by 5 is 6, so a 13 by 13 block of 169 cell keys is removed around the
        // position.
        int radius = COUNT_RADIUS >> CELL_SIZE_SHIFT;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                CACHE.remove(new CacheKey(level.m_46472_(), cellX + dx, cellZ + dz));
            }
        }
    }

    /** Drops every cached count, e.g. when the server stops. */
    public static void clearCache() {
        CACHE.clear();
    }
}
