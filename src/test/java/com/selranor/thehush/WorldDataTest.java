/*
 * Exercises world data: generating and locating a nest under the player, building a vignette, and
 * a save-and-reload round trip for each saved-data class. saveAndReload marks the data dirty,
 * saves, reads the written file from the run directory through the given loader, and checks that
 * both objects save to equal tags. A field that is not written, or not read back, shows up as a
 * mismatch. Round-trip entries use a test-only dimension key and are removed afterwards where the
 * class offers removal.
 */
package com.selranor.thehush;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selranor.thehush.data.HushBlockRestoreData;
import com.selranor.thehush.data.HushRitualInstanceData;
import com.selranor.thehush.data.HushRitualWorldData;
import com.selranor.thehush.util.HushCodexSavedData;
import com.selranor.thehush.util.HushMemoryData;
import com.selranor.thehush.worldgen.HushAbductionRoomData;
import com.selranor.thehush.worldgen.HushDeathData;
import com.selranor.thehush.worldgen.HushGaslightData;
import com.selranor.thehush.worldgen.HushNestSavedData;
import com.selranor.thehush.worldgen.HushVictimData;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;

import org.junit.jupiter.api.Test;

class WorldDataTest {
    /**
     * Used only as a key inside saved data; no level with this key is needed.
     */
    private static final ResourceKey<Level> ELSEWHERE = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("thehush", "test_elsewhere"));

    @Test
    void aNestIsGeneratedUnderThePlayerAndLocated() {
        run("/hushdebug despawn all");
        player().m_6021_(7200.5, 54, 0.5);
        // Switched back to survival in finally, together with the move home.
        player().f_8941_.m_143473_(GameType.CREATIVE);
        try {
            // Counts the nests first, so the check still holds when earlier runs have left some.
            int before = HushNestSavedData.get(level()).getNests(level().m_46472_()).size();
            assertEquals(1, run("/hushdebug nest legacy"));
            assertEquals(before + 1, HushNestSavedData.get(level()).getNests(level().m_46472_()).size());
            int carved = 0;
            // Scans an 11 by 14 by 11 box under and around the player (x 7195..7205, y 40..53, z
            // −5..5) and counts spots that differ from the compared block; more than 20 counts as
            // carved.
            for (BlockPos pos : BlockPos.m_121940_(new BlockPos(7195, 40, -5), new BlockPos(7205, 53, 5))) {
                if (!level().m_8055_(pos).m_60713_(Blocks.f_50069_)) carved++;
            }
            assertTrue(carved > 20, "nest carved " + carved + " blocks");
            assertEquals(1, run("/hushdebug nest locate"));
            assertTrue(lastTold().startsWith("[HushDebug] Nearest nest is "), lastTold());
        } finally {
            player().f_8941_.m_143473_(GameType.SURVIVAL);
            player().m_6021_(0.5, 64, 0.5);
        }
    }

    @Test
    void aVignetteIsBuiltWhereThePlayerStands() {
        player().m_6021_(7350.5, 64, 0.5);
        try {
            assertEquals(1, run("/hushdebug vignette"));
            assertTrue(lastTold().endsWith("(success=true)"), lastTold());
        } finally {
            player().m_6021_(0.5, 64, 0.5);
        }
    }

    private static <T extends SavedData> T saveAndReload(SavedData data, String id, Function<CompoundTag, T> load) {
        // Marks the data dirty, so the save that follows writes its file.
        data.m_77762_();
        level().m_8895_().m_78151_();
        try {
            // Reads the file as written; the payload sits under the "data" tag, which is what the
            // loader is given.
            CompoundTag root = NbtIo.m_128937_(new File(runDir().toFile(), "data/" + id + ".dat"));
            T back = load.apply(root.m_128469_("data"));
            // Compares re-saved tags rather than fields, so the classes need no equals of their
            // own.
            assertEquals(data.m_7176_(new CompoundTag()), back.m_7176_(new CompoundTag()), id);
            return back;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void everySavedDataSurvivesASaveAndLoad() {
        BlockPos pos = new BlockPos(7400, 40, 0);
        UUID someone = UUID.randomUUID();
        long now = level().m_46467_();

        HushNestSavedData nests = HushNestSavedData.get(level());
        nests.addNest(ELSEWHERE, pos);
        assertTrue(saveAndReload(nests, "thehush_nest_data", HushNestSavedData::load).getNests(ELSEWHERE).contains(pos));

        HushGaslightData gaslight = HushGaslightData.get(level());
        gaslight.addTamperedChest(someone, ELSEWHERE, pos);
        assertTrue(saveAndReload(gaslight, "thehush_gaslight_data_v2", HushGaslightData::load).hasTamperedChest(someone, ELSEWHERE, pos));

        HushVictimData victims = HushVictimData.get(level());
        victims.addVictim(new HushVictimData.Victim("Someone", "Torch", "", "", "", "", "a test", now));
        assertEquals("Someone", saveAndReload(victims, "thehush_victims", HushVictimData::load).getVictims().stream()
                .reduce((a, b) -> b).orElseThrow().username());

        HushDeathData deaths = HushDeathData.get(level());
        deaths.recordDespawn(someone, ELSEWHERE, now);
        assertEquals(now, saveAndReload(deaths, "thehush_death_data", HushDeathData::load).getLastDespawnTime(someone, ELSEWHERE));

        HushAbductionRoomData rooms = HushAbductionRoomData.get(level());
        rooms.addRoom(ELSEWHERE, pos, someone, now);
        assertTrue(saveAndReload(rooms, "thehush_abduction_rooms", HushAbductionRoomData::load).getRooms().stream()
                .anyMatch(r -> r.origin().equals(pos) && r.dimension().equals(ELSEWHERE)));
        // Removed after the check, so the room does not linger in the world's data for other
        // tests.
        rooms.removeRoom(ELSEWHERE, pos);

        HushMemoryData memory = HushMemoryData.get(level());
        HushMemoryData.Snapshot snapshot = new HushMemoryData.Snapshot();
        snapshot.routineScore = 42;
        memory.saveSnapshot(someone, snapshot);
        assertEquals(42, saveAndReload(memory, "thehush_memory", HushMemoryData::load).getSnapshot(someone).routineScore);
        memory.removeSnapshot(someone);

        HushCodexSavedData codex = HushCodexSavedData.get(level());
        codex.unlockPage(3);
        // Page 3 is bit 3, so the mask must contain 1 << 3 = 8.
        assertTrue((saveAndReload(codex, "thehush_codex_data", HushCodexSavedData::load).getSharedBitmask() & 8) != 0);

        HushBlockRestoreData restores = HushBlockRestoreData.get(level());
        restores.put(ELSEWHERE, pos, Blocks.f_50081_.m_49966_(), now + 100);
        assertEquals(Blocks.f_50081_.m_49966_(), saveAndReload(restores, "thehush_block_restores", HushBlockRestoreData::new)
                .entriesFor(ELSEWHERE).get(pos).originalState());
        restores.remove(ELSEWHERE, pos);

        HushRitualWorldData rituals = HushRitualWorldData.get(level());
        // Flips the flag for the round trip, then restores it, so the world's dormancy is as it
        // was.
        boolean dormant = rituals.isDormant();
        rituals.setDormant(!dormant);
        assertEquals(!dormant, saveAndReload(rituals, "thehush_ritual_data", HushRitualWorldData::new).isDormant());
        rituals.setDormant(dormant);

        // Nothing is added here; only the round-trip equality is checked.
        saveAndReload(HushRitualInstanceData.get(level()), "thehush_ritual_instances", HushRitualInstanceData::new);
    }
}
