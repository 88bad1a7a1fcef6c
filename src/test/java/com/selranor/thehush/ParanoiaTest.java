/*
 * Exercises the paranoia and madness features against the shared test server, driving it with
 * debug commands and ticks. Results are checked on the server and on the client stub, whose calls
 * list records drawn text, sounds and packets. calm runs before each test and again at the end of
 * restore, so each test starts with no spawned entities, cleared director state, sanity 100,
 * attention 0 and an empty call record. Tests that depend on timing first call
 * justAfterSanityCheck, so the periodic 40-tick sanity check cannot shift the values they assert.
 */
package com.selranor.thehush;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selranor.thehush.client.HushClientState;
import com.selranor.thehush.client.screen.HushPageScreen;
import com.selranor.thehush.event.HushWorldEvents;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ParanoiaTest {
    @BeforeEach
    void calm() {
        run("/hushdebug despawn all");
        com.selranor.thehush.system.HushHorrorDirector.clearPlayer(player().m_20148_());
        run("/hushdebug sanity 100");
        run("/hushdebug attention 0");
        Minecraft.m_91087_().calls.clear();
    }

    @AfterEach
    void restore() {
        // Clears the debug-screen flag and the open screen that the punishment and page tests
        // leave on the client, then lets one tick pass before calm resets the server side.
        Minecraft.m_91087_().f_91066_.f_92063_ = false;
        Minecraft.m_91087_().m_91152_(null);
        tick(1);
        calm();
    }

    /** Waits out the 40-tick sanity check, so its light recovery stays out of the next 39 ticks. */
    private static void justAfterSanityCheck() {
        // Setting 99 rather than 100 leaves room for the check's recovery to show. The loop stops
        // on the first tick where sanity leaves 99, or after 41 ticks if nothing changes it.
        run("/hushdebug sanity 99");
        for (int t = 0; t < 41 && sanity() == 99f; t++) tick(1);
    }

    private static float sanity() {
        return HushWorldEvents.getInstance().getSanityManager().getSanity(player().m_20148_());
    }

    @Test
    void directorKeepsTheClientSanityInStep() {
        // Counting from the check, 9 + 31 ticks reach the next check at tick 40, and sanity is set
        // to 40 just after it. The one tick that follows finishes the 32-tick apple begun at tick
        // 9, so 40 rises to 75 with no check recovery mixed in.
        justAfterSanityCheck();
        tick(9);
        // the apple, eaten for 32 ticks, is done one tick after the next check
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42436_));
        player().f_8941_.hostUseItem(InteractionHand.MAIN_HAND);
        tick(31);
        run("/hushdebug sanity 40");
        tick(1);
        assertEquals(75f, sanity(), 0.01f);
        // The client's copy is read only after 21 more ticks, which gives the server time to sync
        // the 75.
        tick(21);
        assertEquals(75f, HushClientState.getSanity(), 0.01f);
    }

    @Test
    @SuppressWarnings("unchecked")
    void forcedMobMadnessReachesTheZombiesBesideThePlayer() {
        List<Zombie> zombies = new ArrayList<>();
        try {
            for (int i = 0; i < 6; i++) {
                Zombie zombie = new Zombie((EntityType<Zombie>) (EntityType<?>) EntityType.f_20501_, level());
                zombie.m_6021_(player().m_20185_() + 2 + i, player().m_20186_(), player().m_20189_());
                level().m_7967_(zombie);
                zombies.add(zombie);
            }
            // A positive command result is taken as the madness reaching them, and lastTold
            // supplies the command feedback as the failure message.
            assertTrue(run("/hushdebug madness force 40") > 0, lastTold());
        } finally {
            // Removing the zombies in finally keeps them out of later tests even when the
            // assertion fails.
            zombies.forEach(Zombie::m_146870_);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void zombiesMaddenedTwiceWalkStraightAgainOnceTheMadnessWearsOff() {
        // Keyed by identity, so each zombie maps to the exact MoveControl object it was built
        // with; assertSame checks that same object at the end.
        Map<Zombie, MoveControl> own = new IdentityHashMap<>();
        try {
            for (int i = 0; i < 24; i++) {
                Zombie zombie = new Zombie((EntityType<Zombie>) (EntityType<?>) EntityType.f_20501_, level());
                zombie.m_6021_(player().m_20185_() + 2 + i, player().m_20186_(), player().m_20189_());
                zombie.m_21557_(true); // it stands and leaves the player be
                level().m_7967_(zombie);
                own.put(zombie, zombie.m_21566_());
            }
            // at sanity 5 half the zombies walk backwards for 100 ticks, so some are hit both times
            assertTrue(run("/hushdebug madness force 5") > 0, lastTold());
            // Forcing twice means some zombies are maddened while already maddened. The test
            // passes only if each still ends with the control recorded before the first force.
            assertTrue(run("/hushdebug madness force 5") > 0, lastTold());
            // 101 ticks is one past the 100-tick madness span.
            tick(101);
            own.forEach((zombie, control) -> assertSame(control, zombie.m_21566_()));
        } finally {
            own.keySet().forEach(Zombie::m_146870_);
        }
    }

    @Test
    void debugParanoiaReachesTheClient() {
        HushClientState.clearAll(); // a fake message from an earlier test would hold this one back for 5 s
        assertEquals(1, run("/hushdebug paranoia fake_message"));
        tick(2);
        assertTrue(Minecraft.m_91087_().calls.stream().anyMatch(c -> c.startsWith("gui text <Watcher> ...I see you...")),
                "no fake message drawn");
        assertEquals(1, run("/hushdebug paranoia page"));
        tick(2);
        assertInstanceOf(HushPageScreen.class, Minecraft.m_91087_().f_91080_);
        // No tick follows the creak command, so its sound must already be among the recorded calls
        // when the command returns.
        assertEquals(1, run("/hushdebug paranoia creak"));
        assertTrue(Minecraft.m_91087_().calls.stream().anyMatch(c -> c.startsWith("sound play thehush:hush_creak AMBIENT")),
                "no creak heard");
        // An unknown paranoia kind returns 0.
        assertEquals(0, run("/hushdebug paranoia nonsense"));
    }

    @Test
    void aFakePlayerLeavesTheTabListWhileTheRoutineScoreIsLow() throws InterruptedException {
        HushClientState.clearAll(); // an earlier fake player would hold this one back for 5 s
        run("/hushdebug memory set routine 0");
        tick(21);
        assertEquals(1, run("/hushdebug paranoia fake_player"));
        tick(1);
        assertTrue(Minecraft.m_91087_().calls.contains("packet ClientboundPlayerInfoUpdatePacket"), "no fake player listed");
        // The listing time is wall-clock, so the test sleeps rather than ticks; the tick after the
        // sleep lets the removal packet go out.
        Thread.sleep(3000); // it stays listed for 1.5 to 3 s
        tick(1);
        assertTrue(Minecraft.m_91087_().calls.contains("packet ClientboundPlayerInfoRemovePacket"), "the fake player stays listed");
    }

    @Test
    void aTorchSnuffedAtLowSanityIsDarkForThePlayerAloneUntilTheModSendsItBack() {
        BlockPos at = player().m_20183_().m_7918_(2, 0, 0);
        BlockState torch = Blocks.f_50081_.m_49966_();
        level().m_46597_(at, torch);
        try {
            run("/hushdebug memory reset");
            run("/hushdebug sanity 10");
            // Polls the client's copy of the block for up to 1200 ticks, with sanity 10 and a
            // reset memory, until it is no longer the torch.
            for (int t = 0; t < 1200 && Minecraft.m_91087_().f_91073_.m_8055_(at) == torch; t++) tick(1);
            assertTrue(Minecraft.m_91087_().f_91073_.m_8055_(at).m_60795_(), "the torch never went out");
            // The server level still holds the torch, so the darkness exists on this client only.
            assertEquals(torch, level().m_8055_(at));
            // a snuff lasts 60 ticks, but the torch may be snuffed again in the tick it comes back
            for (int t = 0; t < 600 && Minecraft.m_91087_().f_91073_.m_8055_(at) != torch; t++) tick(1);
            assertEquals(torch, Minecraft.m_91087_().f_91073_.m_8055_(at));
        } finally {
            // Overwrites the torch position in finally so no torch is left for other tests.
            level().m_46597_(at, Blocks.f_50016_.m_49966_());
        }
    }

    @Test
    void debugScreenReportedByTheClientIsPunished() {
        justAfterSanityCheck();
        run("/hushdebug sanity 100");
        // Turns on the client's debug-screen option. The client reports it, and within 21 ticks
        // the server answers with the warning and takes sanity from 100 to 98.
        Minecraft.m_91087_().f_91066_.f_92063_ = true;
        tick(21);
        assertTrue(told().contains("It knows what you are doing."), told().toString());
        assertEquals(98f, sanity(), 0.1f);
    }
}
