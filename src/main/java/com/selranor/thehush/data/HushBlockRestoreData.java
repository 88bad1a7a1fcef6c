/*
 * Keeps a persistent schedule of blocks to put back. For each dimension, a block position maps to
 * the block state it originally had and the game time at which it is due to be restored. get
 * always resolves the instance through the server's overworld, so every dimension shares one
 * instance. put and remove change the schedule and call m_77762_ after each real change, and
 * entriesFor hands out a read-only snapshot. The tag constructor rebuilds the map from a flat
 * "Restores" list, and m_7176_ writes the same list back with one compound per position.
 */
package com.selranor.thehush.data;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class HushBlockRestoreData extends SavedData {
    private static final String ID = "thehush_block_restores";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The outer key is the dimension and the inner key is the block position. LinkedHashMap keeps
     * insertion order at both levels, and m_7176_ writes entries in that order. Each position
     * holds at most one pending restore.
     */
    private final Map<ResourceKey<Level>, LinkedHashMap<BlockPos, PersistedRestore>> entries = new LinkedHashMap<>();

    public static HushBlockRestoreData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(HushBlockRestoreData::new, HushBlockRestoreData::new, ID);
    }

    public HushBlockRestoreData() {
    }

    public HushBlockRestoreData(CompoundTag tag) {
        // 10 = compound tag type
        ListTag list = tag.m_128437_("Restores", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entryTag = list.m_128728_(i);
            ResourceLocation location = ResourceLocation.m_135820_(entryTag.m_128461_("Dimension"));
            // If the dimension id cannot be parsed, the parse yields null. Only that entry is
            // dropped, with a warning, and the rest of the list still loads.
            if (location == null) {
                LOGGER.warn("Skipping persisted Hush block repair with invalid dimension");
                continue;
            }
            ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, location);
            HolderLookup.RegistryLookup<Block> blockLookup = BuiltInRegistries.f_256975_.m_255303_();
            BlockState original = NbtUtils.m_247651_(blockLookup, entryTag.m_128469_("State"));
            LinkedHashMap<BlockPos, PersistedRestore> dimensionEntries = entries.computeIfAbsent(dimension, ignored -> new LinkedHashMap<>());
            // If the list repeats a position, the later entry overwrites the earlier one but keeps
            // the earlier one's place in the order.
            dimensionEntries.put(BlockPos.m_122022_(entryTag.m_128454_("Pos")), new PersistedRestore(original, entryTag.m_128454_("RestoreAt")));
        }
    }

    @Override
    public @NotNull CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<ResourceKey<Level>, LinkedHashMap<BlockPos, PersistedRestore>> dimension : entries.entrySet()) {
            for (Map.Entry<BlockPos, PersistedRestore> restore : dimension.getValue().entrySet()) {
                CompoundTag entryTag = new CompoundTag();
                entryTag.m_128359_("Dimension", dimension.getKey().m_135782_().toString());
                entryTag.m_128356_("Pos", restore.getKey().m_121878_());
                entryTag.m_128365_("State", NbtUtils.m_129202_(restore.getValue().originalState()));
                entryTag.m_128356_("RestoreAt", restore.getValue().restoreAtGameTime());
                list.add(entryTag);
            }
        }
        tag.m_128365_("Restores", list);
        return tag;
    }

    public Map<BlockPos, PersistedRestore> entriesFor(ResourceKey<Level> dimension) {
        Map<BlockPos, PersistedRestore> dimensionEntries = entries.get(dimension);
        // Map.copyOf gives an unmodifiable snapshot, so callers cannot edit the schedule through
        // it. Its iteration order is unspecified and does not follow insertion order.
        return dimensionEntries == null ? Map.of() : Map.copyOf(dimensionEntries);
    }

    public void put(ResourceKey<Level> dimension, BlockPos pos, BlockState original, long restoreAt) {
        LinkedHashMap<BlockPos, PersistedRestore> dimensionEntries = entries.computeIfAbsent(dimension, ignored -> new LinkedHashMap<>());
        // Putting a position that is already scheduled replaces both its original state and its
        // restore time.
        dimensionEntries.put(pos.m_7949_(), new PersistedRestore(original, restoreAt));
        m_77762_();
    }

    public void remove(ResourceKey<Level> dimension, BlockPos pos) {
        LinkedHashMap<BlockPos, PersistedRestore> dimensionEntries = entries.get(dimension);
        // m_77762_ is reached only when an entry was actually removed, so removing an unknown
        // position or dimension changes nothing.
        if (dimensionEntries != null && dimensionEntries.remove(pos) != null) {
            // Empty dimension maps are dropped so the outer map only holds dimensions that still
            // have pending restores.
            if (dimensionEntries.isEmpty()) {
                entries.remove(dimension);
            }
            m_77762_();
        }
    }

    public record PersistedRestore(BlockState originalState, long restoreAtGameTime) {
    }
}
