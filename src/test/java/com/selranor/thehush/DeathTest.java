/*
 * Plays through a death caused by the Hush and through the abduction puzzle room. Each test runs
 * /hushdebug commands as the operator player, calls block and entity methods directly, and checks
 * the player's persistent data. There, the HushAbductionRoom int array holds the room origin while
 * the player is trapped and is removed once they escape or the room collapses. comeBack undoes
 * what a test may change: sanity, remembered routine and tension, four advancements, two items and
 * the room key. It then ticks 21 times.
 */
package com.selranor.thehush;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selranor.thehush.block.HushPuzzleLightBlock;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.worldgen.HushVictimData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeathTest {
    @BeforeEach
    void goThere() {
        run("/hushdebug despawn all");
        player().m_6021_(7000.5, 64, 0.5);
    }

    @AfterEach
    void comeBack() {
        run("/hushdebug despawn all");
        player().m_6021_(0.5, 64, 0.5);
        run("/hushdebug sanity 100");
        run("/hushdebug memory set routine 0");
        run("/hushdebug memory set tension 0");
        for (String path : List.of("first_encounter", "missing_something", "taken_alive", "escaped_the_room")) AdvancementTest.revoke(path);
        AdvancementTest.take(ModItems.CRACKED_COMPASS.get());
        AdvancementTest.take(ModItems.POCKET_WATCH.get());
        player().getPersistentData().m_128473_("HushAbductionRoom");
        player().m_21219_();
        tick(21);
    }

    /**
     * The spawn may bring illusions along with the real Hush. The one returned is the living
     * non-illusion with the smallest m_20280_ to the player.
     */
    private static HushEntity spawnHush() {
        assertEquals(1, run("/hushdebug spawn 3"));
        ServerPlayer p = player();
        return HushEntity.getActiveHushes().stream().filter(h -> h.m_6084_() && !h.isIllusion())
                .min((a, b) -> Double.compare(a.m_20280_(p), b.m_20280_(p))).orElseThrow();
    }

    @Test
    void aHushKillIsToldAsAClaimAndRemembered() {
        // A 1000-point hit is not assumed to kill. The loop retries up to 30 times, each with a
        // fresh Hush, and stops at the first try where m_21224_ is true.
        ServerPlayer p = null;
        int victims = HushVictimData.get(level()).getVictims().size();
        for (int i = 0; i < 30; i++) {
            // player() is fetched anew on every try because the player object changes after a
            // death, as the end of the test checks.
            p = player();
            p.m_6021_(7000.5, 64, 0.5);
            HushEntity hush = spawnHush();
            p.f_19802_ = 0;
            p.m_6469_(level().m_269111_().m_269333_(hush), 1000f);
            if (p.m_21224_()) break;
            // A survived hit may have set up an abduction room, so its key is cleared along with
            // every Hush before the next try.
            p.getPersistentData().m_128473_("HushAbductionRoom");
            run("/hushdebug despawn all");
        }
        assertTrue(p.m_21224_(), "never died in 30 tries");
        // The last message must be one of the six death lines, each naming the player Player.
        String told = p.hostMessages().get(p.hostMessages().size() - 1).text().getString();
        assertTrue(Set.of("Player was claimed by the Hush", "Player's heart stopped", "Player is only a memory now",
                "Player was silenced", "Player stopped checking behind them", "Player was taken somewhere").contains(told), told);
        List<HushVictimData.Victim> all = HushVictimData.get(level()).getVictims();
        // The death must add a victim record named Player and leave a non-empty deaths list under
        // thehush:adaptive_difficulty.
        assertTrue(all.size() > victims);
        assertEquals("Player", all.get(all.size() - 1).username());
        assertFalse(p.getPersistentData().m_128469_("thehush:adaptive_difficulty").m_128437_("deaths", 4).isEmpty());
        // One tick later, player() returns a different, living object.
        tick(1);
        assertNotSame(p, player());
        assertTrue(player().m_6084_());
    }

    /**
     * Positions that no longer hold a puzzle light are ignored, so the loop below can keep
     * pressing after the room has collapsed. Otherwise this calls m_6227_ as a main-hand use aimed
     * at the block's upward face.
     */
    private static void press(BlockPos pos) {
        BlockState state = level().m_8055_(pos);
        if (!(state.m_60734_() instanceof HushPuzzleLightBlock)) return;
        state.m_60734_().m_6227_(state, level(), pos, player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    @Test
    void anAbductedPlayerEscapesByLightingThePuzzleInOrder() {
        assertEquals(1, run("/hushdebug kidnap"));
        int[] room = player().getPersistentData().m_128465_("HushAbductionRoom");
        BlockPos origin = new BlockPos(room[0], room[1], room[2]);
        List<BlockPos> lights = new ArrayList<>();
        // Scans the box from -4, -2, -4 to 4, 3, 4 around the room origin, storing each light
        // position through m_7949_.
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-4, -2, -4), origin.m_7918_(4, 3, 4))) {
            if (level().m_8055_(pos).m_60734_() instanceof HushPuzzleLightBlock) lights.add(pos.m_7949_());
        }
        assertEquals(3, lights.size());
        // Sanity is set to 80 before the escape and checked at 40 afterwards, so a successful
        // escape costs 40.
        run("/hushdebug sanity 80");
        // The test does not know the correct order, so it tries all six orders of the three lights
        // until the room key disappears.
        int[][] orders = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
        for (int[] order : orders) {
            // a wrong press puts every light out and starts over; one press on a lit light is wrong
            press(lights.get(0));
            press(lights.get(0));
            BlockState first = level().m_8055_(lights.get(0));
            // If light 0 is still lit after the two presses, one more press is made, so every
            // attempt begins with light 0 dark.
            if (first.m_60734_() instanceof HushPuzzleLightBlock && first.m_61143_(HushPuzzleLightBlock.LIT)) press(lights.get(0));
            for (int i : order) press(lights.get(i));
            if (!player().getPersistentData().m_128441_("HushAbductionRoom")) break;
        }
        assertFalse(player().getPersistentData().m_128441_("HushAbductionRoom"), "still trapped");
        // Escaping puts the player within one block of x 0.5, z 0.5 at their current height and
        // removes the lights.
        assertTrue(player().m_20182_().m_82554_(new Vec3(0.5, player().m_20186_(), 0.5)) < 1.0, "not back at spawn");
        assertEquals(40f, HushWorldEvents.getInstance().getSanityManager().getSanity(player().m_20148_()), 0.5f);
        assertFalse(level().m_8055_(lights.get(0)).m_60734_() instanceof HushPuzzleLightBlock, "room not collapsed");
    }

    @Test
    void aRoomLeftBehindCollapsesOverAChestPlacedInIt() {
        assertEquals(1, run("/hushdebug kidnap"));
        int[] room = player().getPersistentData().m_128465_("HushAbductionRoom");
        BlockPos chest = new BlockPos(room[0], room[1], room[2]);
        // The collapse must cover a chest placed at the room origin. After the player moves away
        // and 21 ticks pass, the key is gone and m_60795_ must be false at that spot.
        level().m_46597_(chest, Blocks.f_50087_.m_49966_());
        player().m_6021_(7000.5, 64, 0.5);
        tick(21);
        assertFalse(player().getPersistentData().m_128441_("HushAbductionRoom"), "room not collapsed");
        assertFalse(level().m_8055_(chest).m_60795_(), "hole where the chest stood");
    }
}
