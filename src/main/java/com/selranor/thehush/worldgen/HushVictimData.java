/*
 * Keeps a rolling record of the most recent 50 victims, each with a username, equipment strings, a
 * death cause and a timestamp, as SavedData on the overworld, falling back to the given level when
 * no overworld is returned. load and m_7176_ map each record field to a tag of the same name
 * inside a Victims list.
 */
package com.selranor.thehush.worldgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class HushVictimData extends SavedData {
    private static final String ID = "thehush_victims";
    private static final int MAX_TRACKED_VICTIMS = 50;

    public record Victim(
            String username,
            String heldItem,
            String helmet,
            String chestplate,
            String leggings,
            String boots,
            String deathCause,
            long timestamp
    ) {}

    private final List<Victim> victims = new ArrayList<>();

    public static HushVictimData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        ServerLevel storageLevel = overworld != null ? overworld : level;
        return storageLevel.m_8895_().m_164861_(HushVictimData::load, HushVictimData::new, ID);
    }

    public static HushVictimData load(CompoundTag tag) {
        HushVictimData data = new HushVictimData();
        // Entries are read back in stored order, so the oldest-first order written by m_7176_
        // survives a reload.
        ListTag list = tag.m_128437_("Victims", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            data.victims.add(new Victim(
                    entry.m_128461_("Username"),
                    entry.m_128461_("HeldItem"),
                    entry.m_128461_("Helmet"),
                    entry.m_128461_("Chestplate"),
                    entry.m_128461_("Leggings"),
                    entry.m_128461_("Boots"),
                    entry.m_128461_("DeathCause"),
                    entry.m_128454_("Timestamp")
            ));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Victim v : victims) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Username", v.username());
            entry.m_128359_("HeldItem", v.heldItem());
            entry.m_128359_("Helmet", v.helmet());
            entry.m_128359_("Chestplate", v.chestplate());
            entry.m_128359_("Leggings", v.leggings());
            entry.m_128359_("Boots", v.boots());
            entry.m_128359_("DeathCause", v.deathCause());
            entry.m_128356_("Timestamp", v.timestamp());
            list.add(entry);
        }
        tag.m_128365_("Victims", list);
        return tag;
    }

    public void addVictim(Victim victim) {
        victims.add(victim);
        // Appends and then trims from the front, so the oldest victim goes first: adding the 51st
        // removes index 0, leaving 50.
        while (victims.size() > MAX_TRACKED_VICTIMS) {
            victims.remove(0);
        }
        m_77762_();
    }

    public List<Victim> getVictims() {
        // A read-only view of the live list, so victims added later show through it.
        return Collections.unmodifiableList(victims);
    }

    public boolean isEmpty() {
        return victims.isEmpty();
    }
}
