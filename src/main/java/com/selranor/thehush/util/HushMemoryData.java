/*
 * Keeps one saved record per player UUID for the Hush on the overworld's data storage, plus a
 * hand-off slot for the pathfinding learning model. Callers fetch the instance with get, read a
 * detached copy with getSnapshot, change it, then write it back with saveSnapshot, which flags the
 * data for writing; reads alone never change what is saved. Loading rebuilds snapshots from the
 * Players list and parks any LearningModel tag until consumeStagedLearningModel takes it, while
 * saving writes the snapshots and asks HushPathfindingLearningModel for the current model.
 */
package com.selranor.thehush.util;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-saved persistent memory of the Hush's relationship with each player.
 *
 * Stored in the overworld's {@code DataStorage} so the data survives world
 * saves.
 *
 * <p>The saved file also carries the global pathfinding learning model from
 * {@link HushPathfindingLearningModel}.
 */
public class HushMemoryData extends SavedData {
    private static final String ID = "thehush_memory";

    /** Maximum number of player snapshots kept; the least recently used one is dropped beyond that. */
    private static final int MAX_SAVED_PLAYERS = 10000;

    /**
     * Access-ordered: each get or put moves the entry to the end, so the first entry in iteration
     * order is the least recently used one, which saveSnapshot evicts.
     */
    private final Map<UUID, Snapshot> players = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Transient (not persisted) staging slot for the global pathfinding
     * learning model. {@link #load} writes the loaded model here and it is
     * pulled once via {@link #consumeStagedLearningModel}.
     */
    private Map<UUID, net.minecraft.nbt.CompoundTag> stagedLearningModel;

    public static HushMemoryData get(ServerLevel level) {
        // A null level, a level without a server, or a missing overworld yields a new unregistered
        // instance whose changes are never written to disk.
        if (level == null || level.m_7654_() == null) {
            return new HushMemoryData();
        }

        ServerLevel overworld = level.m_7654_().m_129783_();
        if (overworld == null) {
            return new HushMemoryData();
        }

        // Every dimension resolves to the overworld's storage, so all levels share one instance,
        // loaded from the file on first access or created empty.
        return overworld.m_8895_().m_164861_(HushMemoryData::load, HushMemoryData::new, ID);
    }

    public static HushMemoryData load(CompoundTag tag) {
        HushMemoryData data = new HushMemoryData();
        // 10 = compound tag type
        ListTag list = tag.m_128437_("Players", 10);

        for (int i = 0; i < list.size(); i++) {
            // Each entry is parsed in its own try, so a malformed entry is logged and skipped
            // while the rest still load.
            try {
                CompoundTag playerTag = list.m_128728_(i);
                if (!playerTag.m_128403_("UUID")) {
                    continue;
                }

                UUID uuid = playerTag.m_128342_("UUID");
                Snapshot snapshot = new Snapshot();
                // Keys read without a presence check fall back to 0 when absent; the checked ones
                // supply their own defaults, e.g. an entry lacking Sanity starts at 100.0 and one
                // lacking FirstSeenGameTime at -1.
                snapshot.routineScore = playerTag.m_128451_("RoutineScore");
                snapshot.obsessionScore = playerTag.m_128441_("ObsessionScore") ? playerTag.m_128451_("ObsessionScore") : 0;
                snapshot.firstSeenGameTime = playerTag.m_128441_("FirstSeenGameTime") ? playerTag.m_128454_("FirstSeenGameTime") : -1L;
                snapshot.ignoredCues = playerTag.m_128451_("IgnoredCues");
                snapshot.sanity = playerTag.m_128441_("Sanity") ? playerTag.m_128457_("Sanity") : 100.0F;
                snapshot.tensionScore = playerTag.m_128441_("TensionScore") ? playerTag.m_128459_("TensionScore") : 0.0D;
                snapshot.tensionBreatherUntilGameTime = playerTag.m_128441_("TensionBreather") ? playerTag.m_128454_("TensionBreather") : -1L;
                snapshot.attention = playerTag.m_128441_("Attention") ? playerTag.m_128451_("Attention") : 0;

                ListTag routes = playerTag.m_128437_("Routes", 10);
                for (int j = 0; j < routes.size(); j++) {
                    CompoundTag routeTag = routes.m_128728_(j);
                    snapshot.routeVisits.put(routeTag.m_128454_("Cell"), routeTag.m_128451_("Visits"));
                }

                // Entries go in in list order, and saving writes the least recently used first, so
                // the eviction order survives a reload.
                data.players.put(uuid, snapshot);
            } catch (Exception ex) {
                LogUtils.getLogger().error("[TheHush] Failed to parse player memory entry at index {}", i, ex);
            }
        }

        // Global pathfinding learning model, saved as a sibling key. Saves
        // without it leave the staging slot null.
        if (tag.m_128441_("LearningModel")) {
            CompoundTag lmTag = tag.m_128469_("LearningModel");
            ListTag profiles = lmTag.m_128437_("Profiles", 10);
            data.stagedLearningModel = new HashMap<>();
            for (int i = 0; i < profiles.size(); i++) {
                CompoundTag pt = profiles.m_128728_(i);
                // Profiles lacking a UUID are skipped.
                if (!pt.m_128403_("UUID")) continue;
                data.stagedLearningModel.put(pt.m_128342_("UUID"), pt.m_128469_("Profile"));
            }
        }

        return data;
    }

    /**
     * One-shot accessor for whichever learning-model snapshot {@link #load}
     * left on the SavedData. Returns null if nothing was loaded or the
     * staging slot has already been consumed.
     */
    public Map<UUID, net.minecraft.nbt.CompoundTag> consumeStagedLearningModel() {
        Map<UUID, net.minecraft.nbt.CompoundTag> staged = stagedLearningModel;
        stagedLearningModel = null;
        return staged;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();

        // Writes every snapshot in iteration order, least recently used first, with all fields set
        // explicitly, so the defaults in load only apply to entries missing those keys.
        for (Map.Entry<UUID, Snapshot> entry : players.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("UUID", entry.getKey());

            Snapshot snapshot = entry.getValue();
            playerTag.m_128405_("RoutineScore", snapshot.routineScore);
            playerTag.m_128405_("ObsessionScore", snapshot.obsessionScore);
            playerTag.m_128356_("FirstSeenGameTime", snapshot.firstSeenGameTime);
            playerTag.m_128405_("IgnoredCues", snapshot.ignoredCues);
            playerTag.m_128350_("Sanity", snapshot.sanity);
            playerTag.m_128347_("TensionScore", snapshot.tensionScore);
            playerTag.m_128356_("TensionBreather", snapshot.tensionBreatherUntilGameTime);
            playerTag.m_128405_("Attention", snapshot.attention);

            ListTag routes = new ListTag();
            for (Map.Entry<Long, Integer> route : snapshot.routeVisits.entrySet()) {
                CompoundTag routeTag = new CompoundTag();
                routeTag.m_128356_("Cell", route.getKey());
                routeTag.m_128405_("Visits", route.getValue());
                routes.add(routeTag);
            }
            playerTag.m_128365_("Routes", routes);
            list.add(playerTag);
        }

        tag.m_128365_("Players", list);

        // Piggy-back the global pathfinding learning model into the same
        // saved file.
        net.minecraft.nbt.CompoundTag learningModelTag =
                HushPathfindingLearningModel.saveAllToNbt();
        // An empty model writes no LearningModel key, so the next load leaves the staging slot
        // null rather than staging an empty map.
        if (!learningModelTag.m_128456_()) {
            tag.m_128365_("LearningModel", learningModelTag);
        }
        return tag;
    }

    public Snapshot getSnapshot(UUID uuid) {
        Snapshot existing = players.get(uuid);
        // Edits to the returned object reach storage only through saveSnapshot; the lookup also
        // counts as a use for eviction order.
        return existing == null ? new Snapshot() : existing.copy();
    }

    public void saveSnapshot(UUID uuid, Snapshot snapshot) {
        // Eviction happens only when a new UUID arrives at capacity: with 10000 stored, the first
        // entry is dropped before the insert, keeping the size at 10000; updating a stored UUID
        // never evicts, and containsKey does not change access order.
        if (players.size() >= MAX_SAVED_PLAYERS && !players.containsKey(uuid)) {
            Iterator<Map.Entry<UUID, Snapshot>> it = players.entrySet().iterator();
            it.next();
            it.remove();
        }
        // Storing a copy keeps later edits to the caller's object out of the map; the put also
        // makes this entry the most recently used.
        players.put(uuid, snapshot.copy());
        m_77762_();
    }

    /**
     * Wipes a player's whole saved Hush snapshot.
     */
    public void removeSnapshot(UUID uuid) {
        // The data is flagged for writing only when an entry was actually removed.
        if (players.remove(uuid) != null) {
            m_77762_();
        }
    }

    public static class Snapshot {
        public final LinkedHashMap<Long, Integer> routeVisits = new LinkedHashMap<>();
        public int routineScore;
        public int obsessionScore;
        public long firstSeenGameTime = -1L;
        public int ignoredCues;
        public float sanity = 100.0F;
        public double tensionScore;
        public long tensionBreatherUntilGameTime = -1L;
        /**
         * Persisted Hush "interest" level for this player.
         */
        public int attention;

        public Snapshot copy() {
            Snapshot copy = new Snapshot();
            // Long keys and Integer values are immutable, so copying the entries gives a route map
            // independent of the original.
            copy.routeVisits.putAll(this.routeVisits);
            copy.routineScore = this.routineScore;
            copy.obsessionScore = this.obsessionScore;
            copy.firstSeenGameTime = this.firstSeenGameTime;
            copy.ignoredCues = this.ignoredCues;
            copy.sanity = this.sanity;
            copy.tensionScore = this.tensionScore;
            copy.tensionBreatherUntilGameTime = this.tensionBreatherUntilGameTime;
            copy.attention = this.attention;
            return copy;
        }
    }
}
