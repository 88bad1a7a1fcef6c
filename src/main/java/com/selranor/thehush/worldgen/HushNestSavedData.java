/*
 * Persists nest positions, illusory chest positions and a per-dimension next-allowed time in one
 * SavedData held by the overworld, so every dimension shares the same instance, keyed by its
 * ResourceKey. get obtains it from the overworld's data storage, using load for existing data and
 * the no-argument constructor otherwise. m_7176_ writes the same three lists that load reads. Each
 * mutator calls m_77762_() after changing state; removeIllusoryChest does so only when something
 * was actually removed.
 */
package com.selranor.thehush.worldgen;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public class HushNestSavedData extends SavedData {

    /**
     * Values are compared with the current level time by the placement manager, which stores the
     * current time plus the cooldown on each success.
     */
    private final Map<ResourceKey<Level>, Long> nextAllowedGeneration = new HashMap<>();
    private final Map<ResourceKey<Level>, Set<BlockPos>> generatedNests = new HashMap<>();
    private final Map<ResourceKey<Level>, Set<BlockPos>> illusoryChests = new HashMap<>();

    private static final String ID = "thehush_nest_data";
    /**
     * The caps are per dimension, so each dimension key holds at most 100 nests and 100 chest
     * positions.
     */
    private static final int MAX_NESTS_PER_DIM = 100;
    private static final int MAX_CHESTS_PER_DIM = 100;

    @Nullable
    public static HushNestSavedData get(ServerLevel level) {
        // Returns null when the level, its server or the overworld is absent, so callers must
        // handle a null result.
        if (level == null || level.m_7654_() == null) return null;
        ServerLevel overworld = level.m_7654_().m_129783_();
        if (overworld == null) return null;
        return overworld.m_8895_()
                .m_164861_(HushNestSavedData::load, HushNestSavedData::new, ID);
    }

    public static HushNestSavedData load(CompoundTag tag) {
        HushNestSavedData data = new HushNestSavedData();

        // Each entry carries its own Dimension string. Entries whose string parses to null are
        // skipped, so their values are not kept and are absent from the next save.
        ListTag cooldownList = tag.m_128437_("Cooldowns", 10);
        for (int i = 0; i < cooldownList.size(); i++) {
            CompoundTag cdTag = cooldownList.m_128728_(i);
            String dimStr = cdTag.m_128461_("Dimension");
            ResourceLocation loc = ResourceLocation.m_135820_(dimStr);
            if (loc != null) {
                ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, loc);
                data.nextAllowedGeneration.put(dim, cdTag.m_128454_("NextAllowed"));
            }
        }

        ListTag nestDimList = tag.m_128437_("Nests", 10);
        for (int i = 0; i < nestDimList.size(); i++) {
            CompoundTag dimTag = nestDimList.m_128728_(i);
            String dimStr = dimTag.m_128461_("Dimension");
            ResourceLocation loc = ResourceLocation.m_135820_(dimStr);
            if (loc != null) {
                ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, loc);
                // If a dimension appears twice in the list, the later set replaces the earlier one
                // rather than merging with it.
                Set<BlockPos> set = new HashSet<>();
                ListTag posList = dimTag.m_128437_("Positions", 10);
                for (int j = 0; j < posList.size(); j++) {
                    CompoundTag pTag = posList.m_128728_(j);
                    set.add(new BlockPos(pTag.m_128451_("X"), pTag.m_128451_("Y"), pTag.m_128451_("Z")));
                }
                data.generatedNests.put(dim, set);
            }
        }

        ListTag chestDimList = tag.m_128437_("IllusoryChests", 10);
        for (int i = 0; i < chestDimList.size(); i++) {
            CompoundTag dimTag = chestDimList.m_128728_(i);
            String dimStr = dimTag.m_128461_("Dimension");
            ResourceLocation loc = ResourceLocation.m_135820_(dimStr);
            if (loc != null) {
                ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, loc);
                Set<BlockPos> set = new HashSet<>();
                ListTag posList = dimTag.m_128437_("Positions", 10);
                for (int j = 0; j < posList.size(); j++) {
                    CompoundTag pTag = posList.m_128728_(j);
                    set.add(new BlockPos(pTag.m_128451_("X"), pTag.m_128451_("Y"), pTag.m_128451_("Z")));
                }
                data.illusoryChests.put(dim, set);
            }
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag cooldownList = new ListTag();
        for (Map.Entry<ResourceKey<Level>, Long> entry : nextAllowedGeneration.entrySet()) {
            CompoundTag cdTag = new CompoundTag();
            cdTag.m_128359_("Dimension", entry.getKey().m_135782_().toString());
            cdTag.m_128356_("NextAllowed", entry.getValue());
            cooldownList.add(cdTag);
        }
        tag.m_128365_("Cooldowns", cooldownList);

        ListTag nestDimList = new ListTag();
        for (Map.Entry<ResourceKey<Level>, Set<BlockPos>> entry : generatedNests.entrySet()) {
            CompoundTag dimTag = new CompoundTag();
            dimTag.m_128359_("Dimension", entry.getKey().m_135782_().toString());
            ListTag posList = new ListTag();
            for (BlockPos pos : entry.getValue()) {
                CompoundTag pTag = new CompoundTag();
                pTag.m_128405_("X", pos.m_123341_());
                pTag.m_128405_("Y", pos.m_123342_());
                pTag.m_128405_("Z", pos.m_123343_());
                posList.add(pTag);
            }
            dimTag.m_128365_("Positions", posList);
            nestDimList.add(dimTag);
        }
        tag.m_128365_("Nests", nestDimList);

        ListTag chestDimList = new ListTag();
        for (Map.Entry<ResourceKey<Level>, Set<BlockPos>> entry : illusoryChests.entrySet()) {
            CompoundTag dimTag = new CompoundTag();
            dimTag.m_128359_("Dimension", entry.getKey().m_135782_().toString());
            ListTag posList = new ListTag();
            for (BlockPos pos : entry.getValue()) {
                CompoundTag pTag = new CompoundTag();
                pTag.m_128405_("X", pos.m_123341_());
                pTag.m_128405_("Y", pos.m_123342_());
                pTag.m_128405_("Z", pos.m_123343_());
                posList.add(pTag);
            }
            dimTag.m_128365_("Positions", posList);
            chestDimList.add(dimTag);
        }
        tag.m_128365_("IllusoryChests", chestDimList);

        return tag;
    }

    public long getNextAllowed(ResourceKey<Level> dimension) {
        // A dimension that was never set returns 0, so any non-negative time passes the cooldown
        // check.
        return nextAllowedGeneration.getOrDefault(dimension, 0L);
    }

    public void setNextAllowed(ResourceKey<Level> dimension, long time) {
        nextAllowedGeneration.put(dimension, time);
        m_77762_();
    }

    public Set<BlockPos> getNests(ResourceKey<Level> dimension) {
        Set<BlockPos> set = generatedNests.get(dimension);
        // Returns a read-only view of the live set, not a copy, so later addNest calls show
        // through it while callers cannot change it.
        return set != null ? Collections.unmodifiableSet(set) : Collections.emptySet();
    }

    public void addNest(ResourceKey<Level> dimension, BlockPos pos) {
        Set<BlockPos> set = generatedNests.computeIfAbsent(dimension, k -> new HashSet<>());
        // Stores pos.m_7949_() rather than pos; re-adding a present position leaves the size
        // unchanged and evicts nothing. The 101st distinct position makes the size 101, so one
        // entry is removed to leave 100, and that entry may be the new one.
        set.add(pos.m_7949_());
        // Over the cap: drop one arbitrary entry
        if (set.size() > MAX_NESTS_PER_DIM) {
            Iterator<BlockPos> it = set.iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        m_77762_();
    }

    public Set<BlockPos> getIllusoryChests(ResourceKey<Level> dimension) {
        Set<BlockPos> set = illusoryChests.get(dimension);
        return set != null ? Collections.unmodifiableSet(set) : Collections.emptySet();
    }

    public void addIllusoryChest(ResourceKey<Level> dimension, BlockPos pos) {
        Set<BlockPos> set = illusoryChests.computeIfAbsent(dimension, k -> new HashSet<>());
        set.add(pos.m_7949_());
        // Over the cap: drop one arbitrary entry
        if (set.size() > MAX_CHESTS_PER_DIM) {
            Iterator<BlockPos> it = set.iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        m_77762_();
    }

    /**
     * Matches pos as given, without the m_7949_() conversion applied when adding.
     */
    public boolean isIllusoryChest(ResourceKey<Level> dimension, BlockPos pos) {
        Set<BlockPos> set = illusoryChests.get(dimension);
        return set != null && set.contains(pos);
    }

    public void removeIllusoryChest(ResourceKey<Level> dimension, BlockPos pos) {
        Set<BlockPos> set = illusoryChests.get(dimension);
        // An unknown dimension or position changes nothing and does not call m_77762_().
        if (set != null && set.remove(pos)) {
            m_77762_();
        }
    }
}
