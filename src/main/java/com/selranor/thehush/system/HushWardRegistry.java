/*
 * Keeps track of lit ward candles across dimensions in static concurrent maps: the active
 * positions, each ward's ignite time, its flame type, and an index from chunk column to the wards
 * whose horizontal reach touches that column. activate, updateFlameType, deactivate and removeIf
 * keep these stores in step. A ward's horizontal radius is the configured base radius times a
 * multiplier for its flame type. That radius decides which columns the ward is indexed under, so
 * isInsideWard only has to scan the lists of the 3x3 columns around the queried block.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.block.entity.HushWardCandleBlockEntity;
import com.selranor.thehush.config.HushConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;

public final class HushWardRegistry {
    private HushWardRegistry() {
    }

    /**
     * The set of live wards; lookups skip any index entry whose position is no longer in this set.
     */
    private static final Set<GlobalPos> ACTIVE_WARDS = ConcurrentHashMap.newKeySet();
    private static final Map<GlobalPos, Long> IGNITE_TIMES = new ConcurrentHashMap<>();
    private static final Map<GlobalPos, HushWardCandleBlockEntity.FlameType> FLAME_TYPES = new ConcurrentHashMap<>();
    
    // Spatial index: every chunk column a ward's radius touches maps to that ward
    private static final Map<ChunkColumnKey, List<GlobalPos>> CHUNK_INDEX = new ConcurrentHashMap<>();

    /**
     * Chunk coordinates are block coordinates shifted right by 4; record equality lets the same
     * dimension and column always hit the same map entry.
     */
    private record ChunkColumnKey(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        static ChunkColumnKey of(ResourceKey<Level> dim, int cx, int cz) {
            return new ChunkColumnKey(dim, cx, cz);
        }
    }

    /** Returns an unmodifiable view of all active ward positions. */
    public static Set<GlobalPos> getActiveWards() {
        // The returned set is a read-only live view, so it reflects later activations and
        // removals.
        return Collections.unmodifiableSet(ACTIVE_WARDS);
    }

    /** Clears all active ward registries. */
    public static void clear() {
        ACTIVE_WARDS.clear();
        IGNITE_TIMES.clear();
        FLAME_TYPES.clear();
        CHUNK_INDEX.clear();
    }

    /** Removes all wards matching the predicate. */
    public static void removeIf(Predicate<GlobalPos> filter) {
        // The index is cleaned first, while FLAME_TYPES still holds each ward's type, so
        // removeFromIndex can work out the exact column range instead of falling back to scanning
        // every list.
        for (GlobalPos gpos : ACTIVE_WARDS) {
            if (filter.test(gpos)) {
                removeFromIndex(gpos);
            }
        }
        ACTIVE_WARDS.removeIf(filter);
        IGNITE_TIMES.keySet().removeIf(filter);
        FLAME_TYPES.keySet().removeIf(filter);
    }

    public static void activate(Level level, BlockPos pos) {
        activate(level, pos, HushWardCandleBlockEntity.FlameType.DEFAULT);
    }

    public static void activate(Level level, BlockPos pos, HushWardCandleBlockEntity.FlameType type) {
        activate(level, pos, type, level.m_46467_());
    }

    public static void activate(Level level, BlockPos pos, HushWardCandleBlockEntity.FlameType type, long igniteTime) {
        // Re-activating a position overwrites its ignite time and flame type, and first drops its
        // old index entries while the old flame type is still stored.
        GlobalPos gpos = GlobalPos.m_122643_(level.m_46472_(), pos);
        // add returns false when the position is already active, and only then are stale index
        // entries removed before the new type is indexed.
        if (!ACTIVE_WARDS.add(gpos)) removeFromIndex(gpos);
        IGNITE_TIMES.put(gpos, igniteTime);
        FLAME_TYPES.put(gpos, type);
        addToIndex(gpos, type);
    }

    public static void updateFlameType(Level level, BlockPos pos, HushWardCandleBlockEntity.FlameType type) {
        GlobalPos gpos = GlobalPos.m_122643_(level.m_46472_(), pos);
        if (ACTIVE_WARDS.contains(gpos)) {
            // Removal must come before the new type is stored, because the old type's radius
            // decides which columns still list this ward.
            removeFromIndex(gpos);
            FLAME_TYPES.put(gpos, type);
            addToIndex(gpos, type);
        }
    }

    /** Returns the game time when this ward was ignited, or 0 if not tracked. */
    public static long getIgniteTime(Level level, BlockPos pos) {
        GlobalPos gpos = GlobalPos.m_122643_(level.m_46472_(), pos);
        return IGNITE_TIMES.getOrDefault(gpos, 0L);
    }

    /**
     * Returns the remaining lifespan in ticks for a ward candle, counting down from defaultLifetime
     * and never going below 20.
     * Returns defaultLifetime if the ward has no recorded ignite time.
     */
    public static int getRemainingTicks(Level level, BlockPos pos, int defaultLifetime) {
        GlobalPos gpos = GlobalPos.m_122643_(level.m_46472_(), pos);
        Long igniteTime = IGNITE_TIMES.get(gpos);
        // Example: defaultLifetime 1200, ignited at time 1000 and queried at 1500, gives 700;
        // queried at 2500 it gives -300, which is clamped to 20.
        if (igniteTime == null) return defaultLifetime;
        long elapsed = level.m_46467_() - igniteTime;
        return (int) Math.max(20, defaultLifetime - elapsed);
    }

    public static void deactivate(Level level, BlockPos pos) {
        GlobalPos gpos = GlobalPos.m_122643_(level.m_46472_(), pos);
        // Same order as removeIf: the index is cleaned while the flame type is still stored.
        removeFromIndex(gpos);
        ACTIVE_WARDS.remove(gpos);
        IGNITE_TIMES.remove(gpos);
        FLAME_TYPES.remove(gpos);
    }

    public static boolean isInsideWard(Level level, BlockPos pos) {
        return isInsideWard(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), level.m_46472_());
    }

    /**
     * Overloaded: accepts BlockGetter + coordinates.
     * The level reference is not needed for the registry lookup — delegates to primary method.
     */
    public static boolean isInsideWard(BlockGetter level, int x, int y, int z, ResourceKey<Level> dimension) {
        return isInsideWard(x, y, z, dimension);
    }

    private static boolean isInsideWard(int x, int y, int z, ResourceKey<Level> dimension) {
        // Early exit when wards are disabled in config or none are lit, so the map lookups are
        // skipped.
        if (!HushConfig.wardCandlesEnabled() || ACTIVE_WARDS.isEmpty()) {
            return false;
        }

        int baseRadius = HushConfig.wardRadius();
        
        // The arithmetic shift floors negative coordinates, so x = -1 maps to column -1 rather
        // than 0.
        int cX = x >> 4;
        int cZ = z >> 4;
        
        for (int dcx = -1; dcx <= 1; dcx++) {
            for (int dcz = -1; dcz <= 1; dcz++) {
                ChunkColumnKey key = ChunkColumnKey.of(dimension, cX + dcx, cZ + dcz);
                List<GlobalPos> chunkWards = CHUNK_INDEX.get(key);
                if (chunkWards != null) {
                    for (GlobalPos ward : chunkWards) {
                        if (!ACTIVE_WARDS.contains(ward)) continue;
                        BlockPos center = ward.m_122646_();
                        HushWardCandleBlockEntity.FlameType type = FLAME_TYPES.getOrDefault(ward, HushWardCandleBlockEntity.FlameType.DEFAULT);
                        
                        // Example with a base radius of 8: SOULFIRE gives 12, BEACON 4, VIGIL
                        // round(4.8) = 5, and any other type 8.
                        float radiusMultiplier = switch (type) {
                            case SOULFIRE -> 1.5f;
                            case BEACON -> 0.5f;
                            case VIGIL -> 0.6f;
                            default -> 1.0f;
                        };
                        
                        int radiusXZ = Math.round(baseRadius * radiusMultiplier);
                        // A base radius of 0 yields 0 here, and such a ward can never match.
                        if (radiusXZ <= 0) continue;
                        
                        int radiusY = 2; // vertical reach is fixed for every ward
                        
                        // The area is a square box rather than a circle, reaching radiusXZ blocks
                        // sideways and 2 blocks up or down.
                        if (isWithinBox(x, y, z, center.m_123341_(), center.m_123342_(), center.m_123343_(), radiusXZ, radiusY)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean isWithinBox(int x, int y, int z, int centerX, int centerY, int centerZ, int radiusXZ, int radiusY) {
        // The bounds are inclusive: a radius of 8 covers 17 blocks across, from center - 8 to
        // center + 8.
        return Math.abs(x - centerX) <= radiusXZ
            && Math.abs(z - centerZ) <= radiusXZ
            && Math.abs(y - centerY) <= radiusY;
    }

    private static void addToIndex(GlobalPos gpos, HushWardCandleBlockEntity.FlameType type) {
        int baseRadius = HushConfig.wardRadius();
        
        float radiusMultiplier = switch (type) {
            case SOULFIRE -> 1.5f;
            case BEACON -> 0.5f;
            case VIGIL -> 0.6f;
            default -> 1.0f;
        };
        
        int radiusXZ = Math.round(baseRadius * radiusMultiplier);
        // A ward with zero radius is never indexed, so lookups never find it even though it stays
        // in ACTIVE_WARDS.
        if (radiusXZ <= 0) return;
        
        BlockPos center = gpos.m_122646_();
        
        // Example: center x = 30 with radius 12 spans blocks 18..42, which is columns 1..2.
        int minCX = (center.m_123341_() - radiusXZ) >> 4;
        int maxCX = (center.m_123341_() + radiusXZ) >> 4;
        int minCZ = (center.m_123343_() - radiusXZ) >> 4;
        int maxCZ = (center.m_123343_() + radiusXZ) >> 4;
        
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                ChunkColumnKey key = ChunkColumnKey.of(gpos.m_122640_(), cx, cz);
                // Each column gets its own list on first use; activate removes old entries first,
                // so re-activating does not add duplicates.
                CHUNK_INDEX.computeIfAbsent(key, k -> new ArrayList<>()).add(gpos);
            }
        }
    }

    private static void removeFromIndex(GlobalPos gpos) {
        HushWardCandleBlockEntity.FlameType type = FLAME_TYPES.get(gpos);
        // With no stored type the column range cannot be rebuilt, so every list is scanned; empty
        // lists are left in place on this path.
        if (type == null) {
            for (List<GlobalPos> list : CHUNK_INDEX.values()) {
                list.remove(gpos);
            }
            return;
        }
        
        int baseRadius = HushConfig.wardRadius();
        float radiusMultiplier = switch (type) {
            case SOULFIRE -> 1.5f;
            case BEACON -> 0.5f;
            case VIGIL -> 0.6f;
            default -> 1.0f;
        };
        // This covers the same columns addToIndex filled only if the configured base radius has
        // not changed since the ward was indexed.
        int radiusXZ = Math.round(baseRadius * radiusMultiplier);
        
        BlockPos center = gpos.m_122646_();
        
        int minCX = (center.m_123341_() - radiusXZ) >> 4;
        int maxCX = (center.m_123341_() + radiusXZ) >> 4;
        int minCZ = (center.m_123343_() - radiusXZ) >> 4;
        int maxCZ = (center.m_123343_() + radiusXZ) >> 4;
        
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                ChunkColumnKey key = ChunkColumnKey.of(gpos.m_122640_(), cx, cz);
                List<GlobalPos> list = CHUNK_INDEX.get(key);
                if (list != null) {
                    list.remove(gpos);
                    // Emptied lists are removed so the index does not keep columns that no ward
                    // reaches.
                    if (list.isEmpty()) {
                        CHUNK_INDEX.remove(key);
                    }
                }
            }
        }
    }
}
