/*
 * Persists the in-progress rituals of all dimensions as one flat list of PersistedRitual
 * snapshots. The list is kept in the storage of one fixed level, so every dimension reaches the
 * same instance. replaceAll rebuilds the whole list from the live ritual instances and calls
 * m_77762_, and getEntries exposes that list after the tag constructor fills it on load. m_7176_
 * writes each ritual as a compound under "Rituals" holding the dimension, the packed altar
 * position, the phase name, the tick counters, the seal positions and timers, the binding
 * progress, the consequence flag and a nested list of transformed blocks with their states.
 */
package com.selranor.thehush.data;

import com.mojang.logging.LogUtils;
import com.selranor.thehush.system.ritual.HushRitualInstance;
import com.selranor.thehush.system.ritual.HushRitualPhase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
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

public class HushRitualInstanceData extends SavedData {
    private static final String ID = "thehush_ritual_instances";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The field is not final because replaceAll swaps in a new list instead of editing this one.
     */
    private List<PersistedRitual> entries = new ArrayList<>();

    /**
     * The calling level is used only to reach the server. The data always comes from the level
     * named by Level.f_46428_, not from the level passed in.
     */
    public static HushRitualInstanceData get(ServerLevel level) {
        return level.m_7654_().m_129880_(Level.f_46428_).m_8895_()
                .m_164861_(HushRitualInstanceData::new, HushRitualInstanceData::new, ID);
    }

    public HushRitualInstanceData() {
    }

    public HushRitualInstanceData(CompoundTag tag) {
        // 10 = compound tag type
        ListTag list = tag.m_128437_("Rituals", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            String dimStr = e.m_128461_("Dimension");
            ResourceLocation dimLoc = ResourceLocation.m_135820_(dimStr);
            // If the dimension id cannot be parsed, the parse yields null. Only that ritual is
            // skipped, and the remaining entries still load.
            if (dimLoc == null) {
                LOGGER.warn("Skipping persisted Hush ritual with invalid dimension '{}'", dimStr);
                continue;
            }
            ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, dimLoc);

            BlockPos pos = BlockPos.m_122022_(e.m_128454_("Pos"));

            String phaseName = e.m_128461_("Phase");
            HushRitualPhase phase;
            // The phase is stored by enum constant name. A name that matches no HushRitualPhase
            // constant makes valueOf throw, and that ritual is skipped with a warning.
            try {
                phase = HushRitualPhase.valueOf(phaseName);
            } catch (IllegalArgumentException ex) {
                LOGGER.warn("Skipping persisted Hush ritual at {} with invalid phase '{}'", pos, phaseName);
                continue;
            }

            // Seal positions are stored as packed longs in list order, so the loaded list has the
            // same order that m_7176_ wrote.
            long[] sealLongs = e.m_128467_("SealPositions");
            List<BlockPos> sealPositions = new ArrayList<>(sealLongs.length);
            for (long l : sealLongs) {
                sealPositions.add(BlockPos.m_122022_(l));
            }

            // Load transformed blocks
            Map<BlockPos, BlockState> transformedBlocks = new HashMap<>();
            // Transformed blocks are loaded into a HashMap, so their written order is not kept,
            // and a repeated position keeps only the last state read.
            ListTag transformedList = e.m_128437_("TransformedBlocks", 10);
            for (int j = 0; j < transformedList.size(); j++) {
                CompoundTag te = transformedList.m_128728_(j);
                BlockPos tPos = BlockPos.m_122022_(te.m_128454_("Pos"));
                HolderLookup.RegistryLookup<Block> blockLookup = BuiltInRegistries.f_256975_.m_255303_();
                BlockState tState = NbtUtils.m_247651_(blockLookup, te.m_128469_("State"));
                transformedBlocks.put(tPos, tState);
            }

            // The arguments are positional and must follow the record's component order, which
            // matches the fields written in m_7176_.
            entries.add(new PersistedRitual(
                    dimension, pos, phase,
                    e.m_128451_("Remaining"), e.m_128451_("Total"),
                    sealPositions, e.m_128465_("SealTimers"),
                    e.m_128451_("BindingProgress"),
                    e.m_128471_("ConsequenceApplied"),
                    transformedBlocks
            ));
        }
    }

    @Override
    public @NotNull CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (PersistedRitual p : entries) {
            CompoundTag e = new CompoundTag();
            e.m_128359_("Dimension", p.dimension().m_135782_().toString());
            e.m_128356_("Pos", p.pos().m_121878_());
            e.m_128359_("Phase", p.phase().name());
            e.m_128405_("Remaining", p.remainingTicks());
            e.m_128405_("Total", p.totalTicks());
            // Each seal position is packed into one long so the whole list fits in a single long
            // array tag.
            long[] sealLongs = new long[p.sealPositions().size()];
            for (int i = 0; i < sealLongs.length; i++) {
                sealLongs[i] = p.sealPositions().get(i).m_121878_();
            }
            e.m_128388_("SealPositions", sealLongs);
            e.m_128385_("SealTimers", p.sealTimers());
            e.m_128405_("BindingProgress", p.bindingProgress());
            e.m_128379_("ConsequenceApplied", p.consequenceApplied());

            // Save transformed blocks
            ListTag transformedList = new ListTag();
            for (Map.Entry<BlockPos, BlockState> te : p.transformedBlocks().entrySet()) {
                CompoundTag t = new CompoundTag();
                t.m_128356_("Pos", te.getKey().m_121878_());
                t.m_128365_("State", NbtUtils.m_129202_(te.getValue()));
                transformedList.add(t);
            }
            e.m_128365_("TransformedBlocks", transformedList);

            list.add(e);
        }
        tag.m_128365_("Rituals", list);
        return tag;
    }

    /**
     * Returns the field itself, not a copy. A caller that keeps this list across a later
     * replaceAll still sees the old entries.
     */
    public List<PersistedRitual> getEntries() {
        return entries;
    }

    public void replaceAll(Collection<HushRitualInstance> live) {
        List<PersistedRitual> next = new ArrayList<>(live.size());
        for (HushRitualInstance instance : live) {
            // altarPos supplies both the dimension key and the block position. A null
            // sealPositions becomes an empty list so m_7176_ can size its array. sealTimers and
            // transformedBlocks are passed as the same objects the live instance holds, so a later
            // save writes their contents as they are at that moment.
            next.add(new PersistedRitual(
                    instance.altarPos.m_122640_(), instance.altarPos.m_122646_(), instance.phase,
                    instance.remainingTicks, instance.totalTicks,
                    instance.sealPositions == null ? List.of() : instance.sealPositions,
                    instance.sealTimers,
                    instance.bindingProgress,
                    instance.consequenceApplied,
                    instance.transformedBlocks
            ));
        }
        entries = next;
        this.m_77762_();
    }

    /**
     * A plain snapshot of one ritual; the record keeps the list, array and map it is given without
     * copying them.
     */
    public record PersistedRitual(
            ResourceKey<Level> dimension, BlockPos pos, HushRitualPhase phase,
            int remainingTicks, int totalTicks,
            List<BlockPos> sealPositions, int[] sealTimers,
            int bindingProgress, boolean consequenceApplied,
            Map<BlockPos, BlockState> transformedBlocks
    ) {
    }
}
