package com.selranor.thehush.worldgen;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent storage for Hush death-related world data.
 *
 * <p>Tracks two independent things:
 * <ul>
 *   <li><b>Despawn times</b> — the game-time of the last Hush despawn event
 *       per player per dimension.</li>
 *   <li><b>Wipe zones</b> — long keys mapped to the game-time they were
 *       recorded.</li>
 * </ul>
 *
 * <p>Both maps are {@link ConcurrentHashMap}s and are bounded
 * ({@link #MAX_DESPAWN_ENTRIES}, {@link #MAX_WIPE_ZONES}) to prevent
 * unbounded growth.
 */
public class HushDeathData extends SavedData {
    private static final String ID = "thehush_death_data";
    private static final int MAX_DESPAWN_ENTRIES = 200;
    private static final int MAX_WIPE_ZONES      = 50;

    /**
     * Despawns are keyed per player and dimension. The zero UUID is the shared bucket used by the
     * overloads that take no player.
     */
    public record DeathKey(UUID playerUuid, ResourceKey<Level> dimension) {}

    private final Map<DeathKey, Long> lastDespawnTimes = new ConcurrentHashMap<>();
    private final Map<Long, Long>     wipeZones        = new ConcurrentHashMap<>();

    // ── Access ────────────────────────────────────────────────────────────────

    private static MinecraftServer lastServer = null;
    /**
     * Holds only the overworld instance. A different server object replaces it on the next get.
     */
    private static HushDeathData cachedInstance = null;

    public static synchronized HushDeathData get(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        // With no server, a new empty instance is returned that no storage holds, so changes to it
        // are not kept.
        if (server == null) return new HushDeathData();
        
        ServerLevel overworld = server.m_129783_();
        if (overworld == null) {
            // Without an overworld, this level's own storage is used, uncached.
            return level.m_8895_().m_164861_(
                    HushDeathData::load,
                    HushDeathData::new,
                    ID);
        }
        
        // Cache the overworld instance per server
        if (server != lastServer || cachedInstance == null) {
            lastServer = server;
            cachedInstance = overworld.m_8895_().m_164861_(
                    HushDeathData::load,
                    HushDeathData::new,
                    ID);
        }
        return cachedInstance;
    }

    /**
     * After this, the next get loads from storage again.
     */
    public static synchronized void clearRuntimeCache() {
        lastServer = null;
        cachedInstance = null;
    }

    // ── NBT I/O ───────────────────────────────────────────────────────────────

    public static HushDeathData load(CompoundTag tag) {
        HushDeathData data = new HushDeathData();
        ListTag list = tag.m_128437_("Despawns", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Entries without a player UUID fall back to the shared zero UUID
            UUID playerUuid = entry.m_128403_("PlayerUUID") ? entry.m_128342_("PlayerUUID") : new UUID(0, 0);
            // An entry whose dimension yields a null location is dropped. Load does not apply
            // either cap.
            ResourceLocation loc = ResourceLocation.m_135820_(entry.m_128461_("Dimension"));
            if (loc != null) {
                ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, loc);
                data.lastDespawnTimes.put(new DeathKey(playerUuid, dim), entry.m_128454_("LastDespawnTime"));
            }
        }

        ListTag wipeList = tag.m_128437_("WipeZones", 10);
        for (int i = 0; i < wipeList.size(); i++) {
            CompoundTag entry = wipeList.m_128728_(i);
            // Keys and times are stored as given, with no check.
            data.wipeZones.put(entry.m_128454_("Key"), entry.m_128454_("Time"));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<DeathKey, Long> entry : lastDespawnTimes.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("PlayerUUID", entry.getKey().playerUuid());
            t.m_128359_("Dimension", entry.getKey().dimension().m_135782_().toString());
            t.m_128356_("LastDespawnTime", entry.getValue());
            list.add(t);
        }
        tag.m_128365_("Despawns", list);

        ListTag wipeList = new ListTag();
        for (Map.Entry<Long, Long> entry : wipeZones.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Key", entry.getKey());
            t.m_128356_("Time", entry.getValue());
            wipeList.add(t);
        }
        tag.m_128365_("WipeZones", wipeList);
        return tag;
    }

    // ── Despawn tracking ──────────────────────────────────────────────────────

    /** Returns the game-time of the last despawn for the shared zero-UUID entry, or 0 if never. */
    public long getLastDespawnTime(ResourceKey<Level> dimension) {
        return getLastDespawnTime(new UUID(0, 0), dimension);
    }

    public long getLastDespawnTime(UUID playerUuid, ResourceKey<Level> dimension) {
        // Absent keys read as 0.
        return lastDespawnTimes.getOrDefault(new DeathKey(playerUuid, dimension), 0L);
    }

    /** Records a despawn event, trimming to {@link #MAX_DESPAWN_ENTRIES} entries. */
    public void recordDespawn(ResourceKey<Level> dimension, long gameTime) {
        recordDespawn(new UUID(0, 0), dimension, gameTime);
    }

    public void recordDespawn(UUID playerUuid, ResourceKey<Level> dimension, long gameTime) {
        // Overwriting an existing key keeps the size the same, so no entry is dropped.
        lastDespawnTimes.put(new DeathKey(playerUuid, dimension), gameTime);
        if (lastDespawnTimes.size() > MAX_DESPAWN_ENTRIES) {
            // ConcurrentHashMap iterates in hash order, not insertion order. The dropped entry is
            // therefore arbitrary and may be the one just put.
            Iterator<Map.Entry<DeathKey, Long>> it = lastDespawnTimes.entrySet().iterator();
            if (it.hasNext()) { it.next(); it.remove(); }
        }
        m_77762_();
    }

    // ── Wipe zones ────────────────────────────────────────────────────────────

    /** Returns the map of wipe-zone keys → the gameTime they were recorded. */
    public Map<Long, Long> getWipeZones() {
        // Returns the live map, not a copy. Writes through it skip MAX_WIPE_ZONES and m_77762_.
        return wipeZones;
    }

    /** Records a wipe zone under {@code key}. */
    public void recordWipeZone(long key, long gameTime) {
        wipeZones.put(key, gameTime);
        if (wipeZones.size() > MAX_WIPE_ZONES) {
            // Same arbitrary-entry removal as for despawns.
            Iterator<Map.Entry<Long, Long>> it = wipeZones.entrySet().iterator();
            if (it.hasNext()) { it.next(); it.remove(); }
        }
        m_77762_();
    }
}
