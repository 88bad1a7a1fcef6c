/*
 * Persists, through the overworld's data storage, the chest positions marked as tampered for each
 * player UUID in each dimension, plus an end time for each UUID's cooldown. get returns the stored
 * instance or a detached empty one, and load reads back the tag layout that m_7176_ writes. The
 * three mutators end by calling m_77762_, clearTamperedChests only when it removed something. Both
 * collections are capped, and going over a cap evicts the first entry in HashMap or HashSet
 * iteration order, which is not insertion order.
 */
package com.selranor.thehush.worldgen;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent state for the Hush chest gaslight effect.
 *
 * <p>Stores two types of data:
 * <ul>
 *   <li>The set of chest positions marked as tampered, per player and
 *       dimension.</li>
 *   <li>Per-player cooldown timestamps.</li>
 * </ul>
 *
 * <p>The maps here are plain {@code HashMap} / {@code HashSet} (not
 * concurrent), so all accesses are expected on a single thread.
 */
public class HushGaslightData extends SavedData {
    /**
     * Passed to m_164861_ in get, together with load and the no-argument constructor.
     */
    private static final String ID = "thehush_gaslight_data_v2";
    
    // Hard caps on stored entries
    private static final int MAX_CHESTS_PER_PLAYER_DIMENSION = 50;
    /**
     * This cap covers all UUIDs together, unlike the chest cap, which applies to each UUID and
     * dimension pair.
     */
    private static final int MAX_COOLDOWNS = 200;

    /**
     * Nested as UUID, then dimension, then positions. clearTamperedChests drops a UUID's inner map
     * once it is empty, and m_7176_ writes no empty position set.
     */
    private final Map<UUID, Map<ResourceKey<Level>, Set<BlockPos>>> tamperedChests = new HashMap<>();
    /**
     * Holds the game time until which each UUID is on cooldown. Expired entries are never removed
     * here and stay until the cap evicts them.
     */
    private final Map<UUID, Long> gaslightCooldowns = new HashMap<>();

    /**
     * If m_7654_ or the overworld is null, returns a new empty instance that nothing here keeps,
     * so changes to it go nowhere. Otherwise it resolves through the overworld whatever level is
     * passed.
     */
    public static HushGaslightData get(ServerLevel level) {
        if (level.m_7654_() == null) return new HushGaslightData();
        ServerLevel overworld = level.m_7654_().m_129783_();
        if (overworld == null) return new HushGaslightData();
        return overworld.m_8895_().m_164861_(
                HushGaslightData::load,
                HushGaslightData::new,
                ID);
    }

    public static HushGaslightData load(CompoundTag tag) {
        HushGaslightData data = new HushGaslightData();
        
        // Each list entry holds one UUID and dimension pair. Entries without a UUID are skipped,
        // and an entry whose dimension gives null from m_135820_ is dropped with its chests.
        ListTag playerList = tag.m_128437_("TamperedPlayers", 10);
        for (int i = 0; i < playerList.size(); i++) {
            CompoundTag pt = playerList.m_128728_(i);
            if (!pt.m_128403_("UUID")) continue;
            UUID uuid = pt.m_128342_("UUID");
            
            String dimensionStr = pt.m_128461_("Dimension");
            ResourceLocation loc = ResourceLocation.m_135820_(dimensionStr);
            if (loc != null) {
                ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, loc);
                // If two entries share a UUID and dimension, put keeps only the later entry's
                // chests rather than merging them.
                Map<ResourceKey<Level>, Set<BlockPos>> dimMap = data.tamperedChests.computeIfAbsent(uuid, k -> new HashMap<>());
                Set<BlockPos> chests = new HashSet<>();
                
                // No cap is applied while loading. A set can exceed
                // MAX_CHESTS_PER_PLAYER_DIMENSION until addTamperedChest next trims it by one.
                ListTag chestList = pt.m_128437_("Chests", 10);
                for (int j = 0; j < chestList.size(); j++) {
                    CompoundTag ct = chestList.m_128728_(j);
                    chests.add(new BlockPos(ct.m_128451_("X"), ct.m_128451_("Y"), ct.m_128451_("Z")));
                }
                dimMap.put(dim, chests);
            }
        }

        ListTag cooldownList = tag.m_128437_("GaslightCooldowns", 10);
        for (int i = 0; i < cooldownList.size(); i++) {
            CompoundTag ct = cooldownList.m_128728_(i);
            if (ct.m_128403_("UUID")) {
                data.gaslightCooldowns.put(ct.m_128342_("UUID"), ct.m_128454_("Until"));
            }
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag playerList = new ListTag();
        for (Map.Entry<UUID, Map<ResourceKey<Level>, Set<BlockPos>>> playerEntry : tamperedChests.entrySet()) {
            UUID uuid = playerEntry.getKey();
            for (Map.Entry<ResourceKey<Level>, Set<BlockPos>> dimEntry : playerEntry.getValue().entrySet()) {
                // An empty set, which load can create from an empty Chests list, is not written.
                if (dimEntry.getValue().isEmpty()) continue;
                
                CompoundTag pt = new CompoundTag();
                pt.m_128362_("UUID", uuid);
                pt.m_128359_("Dimension", dimEntry.getKey().m_135782_().toString());
                
                ListTag chestList = new ListTag();
                for (BlockPos pos : dimEntry.getValue()) {
                    CompoundTag ct = new CompoundTag();
                    ct.m_128405_("X", pos.m_123341_());
                    ct.m_128405_("Y", pos.m_123342_());
                    ct.m_128405_("Z", pos.m_123343_());
                    chestList.add(ct);
                }
                pt.m_128365_("Chests", chestList);
                playerList.add(pt);
            }
        }
        tag.m_128365_("TamperedPlayers", playerList);

        ListTag cooldownList = new ListTag();
        for (Map.Entry<UUID, Long> entry : gaslightCooldowns.entrySet()) {
            CompoundTag ct = new CompoundTag();
            ct.m_128362_("UUID", entry.getKey());
            ct.m_128356_("Until", entry.getValue());
            cooldownList.add(ct);
        }
        tag.m_128365_("GaslightCooldowns", cooldownList);

        return tag;
    }

    /**
     * Returns the stored set itself, not a copy, so the caller sees later additions and evictions.
     * With nothing stored it returns an immutable empty set.
     */
    public Set<BlockPos> getTamperedChests(UUID uuid, ResourceKey<Level> dimension) {
        Map<ResourceKey<Level>, Set<BlockPos>> dimMap = tamperedChests.get(uuid);
        if (dimMap == null) return Collections.emptySet();
        return dimMap.getOrDefault(dimension, Collections.emptySet());
    }

    public boolean hasTamperedChest(UUID uuid, ResourceKey<Level> dimension, BlockPos pos) {
        Map<ResourceKey<Level>, Set<BlockPos>> dimMap = tamperedChests.get(uuid);
        if (dimMap == null) return false;
        Set<BlockPos> set = dimMap.get(dimension);
        return set != null && set.contains(pos);
    }

    /**
     * Stores pos.m_7949_() rather than pos. A duplicate leaves the size unchanged but still calls
     * m_77762_. When a set reaches 51 entries one is evicted, and HashSet order can make that the
     * position just added.
     */
    public void addTamperedChest(UUID uuid, ResourceKey<Level> dimension, BlockPos pos) {
        Set<BlockPos> set = tamperedChests
                .computeIfAbsent(uuid, k -> new HashMap<>())
                .computeIfAbsent(dimension, k -> new HashSet<>());
        set.add(pos.m_7949_());
        
        // Over the cap: drop the first entry in iteration order
        if (set.size() > MAX_CHESTS_PER_PLAYER_DIMENSION) {
            Iterator<BlockPos> it = set.iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        
        m_77762_();
    }

    /**
     * Removes the whole dimension entry and, if it was the UUID's last dimension, the UUID too.
     */
    public void clearTamperedChests(UUID uuid, ResourceKey<Level> dimension) {
        Map<ResourceKey<Level>, Set<BlockPos>> dimMap = tamperedChests.get(uuid);
        if (dimMap != null && dimMap.remove(dimension) != null) {
            if (dimMap.isEmpty()) tamperedChests.remove(uuid);
            m_77762_();
        }
    }

    /**
     * The comparison is strict: with an end time of 1000 the cooldown holds at game time 999 and
     * ends at 1000. An unknown UUID defaults to 0, so it is off cooldown at any game time of 0 or
     * more.
     */
    public boolean isOnCooldown(UUID uuid, long gameTime) {
        return gaslightCooldowns.getOrDefault(uuid, 0L) > gameTime;
    }

    /**
     * Overwrites any earlier end time, even a later one. Eviction takes the first HashMap entry,
     * which may be an active cooldown or the one just set.
     */
    public void setCooldown(UUID uuid, long untilGameTime) {
        gaslightCooldowns.put(uuid, untilGameTime);
        
        // Over the cap: drop the first entry in iteration order
        if (gaslightCooldowns.size() > MAX_COOLDOWNS) {
            Iterator<Map.Entry<UUID, Long>> it = gaslightCooldowns.entrySet().iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        
        m_77762_();
    }
}
