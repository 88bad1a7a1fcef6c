package com.selranor.thehush.worldgen;

import java.util.ArrayList;
import java.util.List;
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

import org.jetbrains.annotations.Nullable;

/**
 * Tracks every Hush abduction room that the mod places in the world.
 *
 * <p>Rooms are stored as a list of (dimension, origin, ownerUUID, gameTime)
 * entries. The list is trimmed to {@link #MAX_ROOMS} whenever a room is added
 * to prevent unbounded NBT growth.
 *
 * <p>This class has no runtime caching of its own — each call to
 * {@link #get(ServerLevel)} goes through the overworld's data storage.
 */
public class HushAbductionRoomData extends SavedData {
    /**
     * Storage key; rooms saved under any other name are not read.
     */
    private static final String ID     = "thehush_abduction_rooms";
    private static final int    MAX_ROOMS = 50;

    /** One tracked abduction room. */
    public record RoomEntry(
            ResourceKey<Level> dimension,
            BlockPos           origin,
            UUID               owner,
            long               createdGameTime) {}

    /**
     * Insertion order is age order, and addRoom relies on index 0 being the oldest.
     */
    private final List<RoomEntry> rooms = new ArrayList<>();

    // ── Access ────────────────────────────────────────────────────────────────

    /**
     * Returns the SavedData from the overworld, or {@code null} if there is no
     * server or the overworld is not loaded.
     */
    @Nullable
    public static HushAbductionRoomData get(ServerLevel level) {
        // Data lives in the overworld's storage, so rooms from every dimension share one list.
        if (level == null || level.m_7654_() == null) return null;
        ServerLevel overworld = level.m_7654_().m_129783_();
        if (overworld == null) return null;
        return overworld.m_8895_().m_164861_(
                HushAbductionRoomData::load,
                HushAbductionRoomData::new,
                ID);
    }

    // ── NBT I/O ───────────────────────────────────────────────────────────────

    public static HushAbductionRoomData load(CompoundTag tag) {
        HushAbductionRoomData data = new HushAbductionRoomData();
        ListTag list = tag.m_128437_("Rooms", 10); // 10 = CompoundTag
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            String dimStr = t.m_128461_("Dimension");
            ResourceLocation loc = ResourceLocation.m_135820_(dimStr);
            // Entries whose dimension yields a null location, or that fail the Owner check, are
            // skipped. Load does not apply MAX_ROOMS, so a larger saved list shrinks by only one
            // per addRoom.
            if (loc == null || !t.m_128403_("Owner")) continue;
            data.rooms.add(new RoomEntry(
                    ResourceKey.m_135785_(Registries.f_256858_, loc),
                    new BlockPos(t.m_128451_("X"), t.m_128451_("Y"), t.m_128451_("Z")),
                    t.m_128342_("Owner"),
                    t.m_128454_("Created")));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (RoomEntry room : rooms) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Dimension", room.dimension().m_135782_().toString());
            t.m_128405_("X", room.origin().m_123341_());
            t.m_128405_("Y", room.origin().m_123342_());
            t.m_128405_("Z", room.origin().m_123343_());
            t.m_128362_("Owner", room.owner());
            t.m_128356_("Created", room.createdGameTime());
            list.add(t);
        }
        tag.m_128365_("Rooms", list);
        return tag;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /** Registers a new room in the tracker. Trims to {@link #MAX_ROOMS} entries. */
    public void addRoom(ResourceKey<Level> dimension, BlockPos origin, UUID owner, long gameTime) {
        // Duplicates are not checked, so the same origin can be tracked twice. Once the list is
        // full, the 51st room pushes out the first.
        rooms.add(new RoomEntry(dimension, origin.m_7949_(), owner, gameTime));
        if (rooms.size() > MAX_ROOMS) rooms.remove(0); // drop oldest entry
        m_77762_();
    }

    /** Removes a room from the tracker. */
    public void removeRoom(ResourceKey<Level> dimension, BlockPos origin) {
        // Removes every entry with this dimension and origin. m_77762_ runs only if something was
        // removed.
        if (rooms.removeIf(r -> r.dimension().equals(dimension) && r.origin().equals(origin))) {
            m_77762_();
        }
    }

    /** Returns an unmodifiable snapshot of all tracked rooms. */
    public List<RoomEntry> getRooms() {
        // Later adds and removes do not show in the returned copy.
        return List.copyOf(rooms);
    }
}
