/*
 * Drives a live test server to check sanity: the darkness drain and the torch recovery on the
 * 40-tick check, the effect of foods, waking, refusing sleep, the one-time breakdown at zero, the
 * tinnitus cue, and a host listener on HushSanityEvent. Each test starts in an emptied two-high
 * pocket at ROOM, with creatures despawned, director state cleared and routine, tension and
 * attention set to 0. Teardown refills the pocket and the torch spot, empties the hand, moves the
 * player back near the origin and resets sanity to 100. The static mode is shared by the tests and
 * the listener and goes back to 0 after each test.
 */
package com.selranor.thehush;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selranor.thehush.event.HushSanityEvent;
import com.selranor.thehush.event.HushWorldEvents;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SanityTest {
    private static final BlockPos ROOM = new BlockPos(6000, 40, 0);
    /** A host-side listener: 0 passes, 1 cancels, 2 sets the new sanity to 77. */
    static volatile int mode;

    /**
     * Registered once for the whole class in listen, so it sees each HushSanityEvent posted in
     * these tests; with mode 0 it leaves the event as it is.
     */
    public static class Listener {
        @SubscribeEvent
        public void onSanity(HushSanityEvent e) {
            // The two checks are separate: mode 2 changes the value without cancelling.
            if (mode == 1) e.setCanceled(true);
            if (mode == 2) e.setNewSanity(77);
        }
    }

    @BeforeAll
    static void listen() {
        MinecraftForge.EVENT_BUS.register(new Listener());
    }

    @BeforeEach
    void enterDarkRoom() {
        run("/hushdebug despawn all");
        com.selranor.thehush.system.HushHorrorDirector.clearPlayer(player().m_20148_());
        for (int dy = 0; dy < 2; dy++) level().m_46597_(ROOM.m_6630_(dy), Blocks.f_50016_.m_49966_());
        player().m_6021_(6000.5, 40, 0.5);
        run("/hushdebug memory set routine 0");
        run("/hushdebug memory set tension 0");
        run("/hushdebug attention 0");
    }

    @AfterEach
    void leave() {
        mode = 0;
        // The spot beside ROOM is refilled too, because the torch test places a block there.
        level().m_46597_(ROOM.m_122012_(), Blocks.f_50069_.m_49966_());
        for (int dy = 0; dy < 2; dy++) level().m_46597_(ROOM.m_6630_(dy), Blocks.f_50069_.m_49966_());
        // Empties the main hand so a food left over from eat does not carry into the next test.
        player().m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player().m_6021_(0.5, 64, 0.5);
        run("/hushdebug sanity 100");
    }

    private static float sanity() {
        return HushWorldEvents.getInstance().getSanityManager().getSanity(player().m_20148_());
    }

    /** The player eats the item from the given sanity, its 32 eating ticks between two 40-tick sanity checks. */
    private static void eat(Item item, int from) {
        run("/hushdebug sanity 99");
        // Sets 99 and ticks until the dark drain moves it, for at most 41 ticks, so a sanity check
        // has just run and the 32 eating ticks fit before the next one.
        for (int t = 0; t < 41 && sanity() == 99f; t++) tick(1);
        // The start value is set only after that alignment, so no check touches it before the food
        // lands.
        run("/hushdebug sanity " + from);
        player().m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(item));
        player().f_8941_.hostUseItem(net.minecraft.world.InteractionHand.MAIN_HAND);
        tick(32);
        // Fails here if eating has not finished, because the caller's equality check would
        // otherwise fail with an unclear message.
        assertFalse(player().m_6117_(), "still eating");
    }

    @Test
    void darknessDrainsSanityAndTorchlightRestoresIt() {
        run("/hushdebug sanity 50");
        // 41 ticks make sure at least one 40-tick check falls in the window, whatever its phase.
        tick(41);
        float drained = sanity();
        assertTrue(drained < 50f, "sanity after 40 dark ticks: " + drained);
        level().m_46597_(ROOM.m_122012_(), Blocks.f_50081_.m_49966_());
        tick(41);
        assertTrue(sanity() > drained, "sanity beside a torch: " + sanity());
    }

    @Test
    void eatingRestoresSanityAndRottenFoodCostsIt() {
        // Worked values: 40 to 75 is +35, 75 to 65 is −10 (the food that costs sanity), 65 to 85
        // is +20 and 50 to 55 is +5. Each start value is set explicitly, so one food's result does
        // not feed into the next.
        eat(Items.f_42436_, 40);
        assertEquals(75f, sanity(), 0.01f);
        eat(Items.f_42583_, 75);
        assertEquals(65f, sanity(), 0.01f);
        eat(Items.f_42400_, 65);
        assertEquals(85f, sanity(), 0.01f);
        eat(Items.f_42406_, 50);
        assertEquals(55f, sanity(), 0.01f);
    }

    @Test
    void wakingUpRestoresSanityInFull() {
        run("/hushdebug sanity 20");
        // Posted straight on the Forge bus, so the wake-up handling runs without a real bed or a
        // real night.
        MinecraftForge.EVENT_BUS.post(new PlayerWakeUpEvent(player(), false, false));
        assertEquals(100f, sanity(), 0.01f);
    }

    @Test
    void sleepIsDeniedToAShakenPlayerByDay() {
        // Saved and restored in finally, so the daytime set here does not leak into later tests
        // even when an assert fails.
        long time = level().m_46468_();
        try {
            level().m_8615_(1000L);
            run("/hushdebug sanity 10");
            PlayerSleepInBedEvent shaken = new PlayerSleepInBedEvent(player(), Optional.of(ROOM));
            MinecraftForge.EVENT_BUS.post(shaken);
            assertEquals(Player.BedSleepingProblem.OTHER_PROBLEM, shaken.getResultStatus());
            assertTrue(told().contains("You are too shaken to sleep."), told().toString());
            run("/hushdebug sanity 100");
            PlayerSleepInBedEvent calm = new PlayerSleepInBedEvent(player(), Optional.of(ROOM));
            MinecraftForge.EVENT_BUS.post(calm);
            // A null status means no handler refused the sleep once sanity was back at 100.
            assertNull(calm.getResultStatus());
        } finally {
            level().m_8615_(time);
        }
    }

    @Test
    void sanityAtZeroBreaksTheMindOnce() {
        run("/hushdebug sanity 0");
        // One check at 0 triggers the breakdown; the second 41-tick wait proves that a later check
        // at 0 does not repeat the message.
        tick(41);
        ServerPlayer p = player();
        assertEquals(1, told().stream().filter("Your mind breaks."::equals).count());
        assertTrue(p.m_21023_(MobEffects.f_19613_));
        tick(41);
        assertEquals(1, told().stream().filter("Your mind breaks."::equals).count());
    }

    @Test
    void sanityEventCancelKeepsSanityAndItsChangeIsStored() {
        // Mode 1 cancels the change, so eating the food that costs sanity leaves the value at 50.
        mode = 1;
        eat(Items.f_42583_, 50);
        assertEquals(50f, sanity(), 0.01f);
        // Mode 2 replaces the new value with 77, which shows that the stored value comes from the
        // event and not from the food's −10.
        mode = 2;
        eat(Items.f_42583_, 50);
        assertEquals(77f, sanity(), 0.01f);
    }

    @Test
    void fallingBelowThirtyRingsTinnitusOnlyOnce() {
        // Sets 100 and runs a check first, so the player sits above 30 and the drop to 25 counts
        // as a fresh crossing.
        run("/hushdebug sanity 100");
        tick(41);
        run("/hushdebug sanity 25");
        // Clears the recorded client calls, so only sounds after the drop are counted.
        Minecraft.m_91087_().calls.clear();
        // The cue leaves with the 40-tick sanity check; each tinnitus tick then pings at 30%.
        for (int t = 0; t < 120 && rings() == 0; t++) tick(1);
        assertEquals(1, rings(), "tinnitus rings");
        Minecraft.m_91087_().calls.clear();
        // A further check while still at 25 must not ring again.
        tick(41);
        assertEquals(0, rings());
    }

    private static long rings() {
        // Counts the recorded client calls that play a sound whose text mentions tinnitus.
        return Minecraft.m_91087_().calls.stream().filter(c -> c.startsWith("sound play") && c.contains("tinnitus")).count();
    }
}
