/*
 * Drives the silence altar ritual on the test server: the start gate, a perfect skill check, its
 * three endings, and a participant killed by the Hush. BeforeAll earns the three gate advancements
 * once and records the day time. BeforeEach builds the altar far from other tests and puts the
 * player 2 blocks from it along z, with the cassette flags and a pocket watch. AfterEach ends any
 * ritual and undoes what it left on the player and the world, and AfterAll revokes what the class
 * granted so later classes don't inherit it.
 */
package com.selranor.thehush;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selranor.thehush.block.HushSilenceAltarBlock;
import com.selranor.thehush.client.HushClientState;
import com.selranor.thehush.client.HushKeyBindings;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.system.HushHorrorDirector;
import com.selranor.thehush.system.HushSanityManager;
import com.selranor.thehush.system.ritual.HushRitualInstance;
import com.selranor.thehush.system.ritual.HushRitualManager;
import com.selranor.thehush.util.HushAdvancements;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RitualTest {
    private static final BlockPos ALTAR = new BlockPos(7500, 64, 0);
    private static final String[] GATE = {"first_encounter", "still_listening", "nest_discovered"};
    /**
     * Read after the first 200 server ticks and restored after each test.
     */
    private static long dayTime;

    @BeforeAll
    static void earnTheGate() {
        while (server().m_129921_() < 200) tick(1);
        dayTime = level().m_46468_();
        for (String path : GATE) {
            HushAdvancements.grant(player(), path);
            // Six ticks follow each grant; the loop below then waits up to 100 ticks for all three
            // to register.
            tick(6);
        }
        for (int i = 0; i < 100 && !java.util.Arrays.stream(GATE).allMatch(g -> HushAdvancements.isGranted(player(), g)); i++) tick(1);
    }

    @AfterAll
    static void forgetTheGate() {
        for (String path : GATE) AdvancementTest.revoke(path);
        AdvancementTest.revoke("survived_the_dark");
        AdvancementTest.revoke("hush_banished");
        AdvancementTest.revoke("perfect_skill_check");
        player().getPersistentData().m_128473_("thehush:played_cassettes");
        AdvancementTest.take(ModItems.CRACKED_COMPASS.get());
    }

    @BeforeEach
    void buildAltar() {
        run("/hushdebug despawn all");
        level().m_46597_(ALTAR, ModBlocks.SILENCE_ALTAR.get().m_49966_());
        player().m_6021_(7500.5, 64, 2.5);
        player().getPersistentData().m_128405_("thehush:played_cassettes", 0b111);
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.POCKET_WATCH.get()));
        run("/hushdebug sanity 100");
    }

    @AfterEach
    void clearAltar() {
        ServerPlayer p = player();
        p.m_20260_(false);
        // A ritual still running is failed through the debug command so nothing carries into the
        // next test.
        if (manager().getInstance(gpos()) != null) run("/hushdebug ritual fail");
        run("/hush dormancy active");
        level().m_46597_(ALTAR, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
        run("/hushdebug despawn all");
        p.getPersistentData().m_128473_("thehush:consumption_room");
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // The sanity debt is cleared in the manager and in the saved tag, so neither copy survives
        // into the next test.
        HushSanityManager.clearRitualSanityDebt(p.m_20148_());
        p.getPersistentData().m_128473_("thehush:ritual_sanity_debt");
        player().m_6021_(0.5, 64, 0.5);
        HushHorrorDirector.clearPlayer(p.m_20148_());
        level().m_8615_(dayTime);
        run("/hushdebug sanity 100");
    }

    private static HushRitualManager manager() {
        return HushWorldEvents.getInstance().getRitualManager();
    }

    private static GlobalPos gpos() {
        return GlobalPos.m_122643_(level().m_46472_(), ALTAR);
    }

    private static void useAltar() {
        BlockState state = level().m_8055_(ALTAR);
        state.m_60734_().m_6227_(state, level(), ALTAR, player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ALTAR), Direction.UP, ALTAR, false));
    }

    private static boolean active() {
        return level().m_8055_(ALTAR).m_61143_(HushSilenceAltarBlock.ACTIVE);
    }

    /**
     * Counts failure messages among everything told, minus the failuresBefore baseline. The
     * completing test zeroes the baseline first so this returns the raw count, then stores it:
     * with 3 earlier failures the baseline is 3, and one new failure gives 1.
     */
    private static long failures() {
        return told().stream().filter("The ritual fails. The Hush is angry."::equals).count() - failuresBefore;
    }

    private static long failuresBefore;

    @Test
    void aRelicStartsTheRitualOnlyOnceTheCampaignGateIsMet() {
        // 0b11 lacks one of the three bits, so the altar refuses, stays inactive and leaves the
        // watch in hand.
        player().getPersistentData().m_128405_("thehush:played_cassettes", 0b11);
        useAltar();
        assertEquals("The altar is silent. It has nothing to answer yet.", lastTold());
        assertFalse(active());
        assertEquals(1, player().m_21205_().m_41613_());
        player().getPersistentData().m_128405_("thehush:played_cassettes", 0b111);
        useAltar();
        assertTrue(active());
        assertTrue(told().contains("The ritual begins. The Hush is coming."));
        assertTrue(player().m_21205_().m_41619_(), "relic not spent");
        assertNotNull(manager().getInstance(gpos()));
    }

    @Test
    void aSkillCheckHitWithKeyRInTheGreatZoneIsPerfect() {
        useAltar();
        HushRitualInstance ritual = manager().getInstance(gpos());
        BlockPos seal = ritual.sealPositions.get(0);
        player().m_6021_(seal.m_123341_() + 0.5, seal.m_123342_(), seal.m_123343_() + 0.5);
        // Standing on the first seal with this flag set is what opens a skill check.
        player().m_20260_(true);
        int id = HushClientState.getSkillCheckId();
        // Waits up to 400 ticks for a skill check with a new id that is not yet resolved.
        for (int i = 0; i < 400 && (HushClientState.getSkillCheckId() == id || HushClientState.isSkillCheckResolved()); i++) tick(1);
        assertNotEquals(id, HushClientState.getSkillCheckId(), "no skill check opened");
        int zone = HushClientState.getSkillCheckZoneStart();
        // The great zone is centred in the zone, in percent: start 60, width 20 and great width 6
        // give 67 to 73. A great zone wider than the zone clamps the offset to 0.
        int great = zone + Math.max(0, (HushClientState.getSkillCheckZoneWidth() - HushClientState.getSkillCheckGreatWidth()) / 2);
        int greatEnd = great + HushClientState.getSkillCheckGreatWidth();
        long start = HushClientState.getSkillCheckServerStartTick();
        int duration = HushClientState.getSkillCheckDurationTicks();
        for (int i = 0; i < duration; i++) {
            // Progress is computed one tick ahead from the client clock: start 1000, duration 50
            // and time 1032 give (1033 - 1000) * 100 / 50 = 66. The loop stops at the first tick
            // whose following tick lands in the great range.
            long percent = (Minecraft.m_91087_().f_91073_.m_46467_() + 1 - start) * 100 / duration;
            if (percent >= great && percent <= greatEnd) break;
            tick(1);
        }
        assertFalse(HushAdvancements.isGranted(player(), "perfect_skill_check"));
        HushKeyBindings.RITUAL_SKILL_CHECK.click();
        // Seven ticks allow the press to be resolved and the advancement granted.
        tick(7);
        assertTrue(HushClientState.isSkillCheckResolved());
        assertTrue(HushAdvancements.isGranted(player(), "perfect_skill_check"), "great press not rewarded");
    }

    @Test
    void completingFailingAndCancellingEndTheRitualDifferently() {
        failuresBefore = 0;
        failuresBefore = failures();
        useAltar();
        assertEquals(1, run("/hushdebug ritual complete"));
        assertFalse(active());
        assertTrue(told().contains("The ritual is complete."));
        assertNull(manager().getInstance(gpos()));
        // The dormancy is set back to active before the next start, as clearAltar does after each
        // test.
        run("/hush dormancy active");

        // A bone tablet also starts the ritual. Failing it adds one failure message, and a second
        // fail returns 0 because nothing is running.
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BONE_TABLET.get()));
        useAltar();
        assertEquals(1, run("/hushdebug ritual fail"));
        assertFalse(active());
        assertEquals(1, failures());
        assertEquals(0, run("/hushdebug ritual fail"));

        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.POCKET_WATCH.get()));
        useAltar();
        // This flag with an empty hand is the cancel gesture. Straight after the start it is
        // refused by the cancel cooldown; after 101 ticks it ends the ritual.
        player().m_20260_(true);
        player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        useAltar();
        assertTrue(active(), "cancelled inside the cancel cooldown");
        tick(101);
        useAltar();
        assertFalse(active());
        assertTrue(told().contains("The ritual is cancelled."));
        // A cancel also adds a failure message, so the count reaches 2.
        assertEquals(2, failures());
    }

    @Test
    void aParticipantKilledByTheHushIsConsumedInsteadOfDying() {
        useAltar();
        run("/hushdebug spawn 3");
        ServerPlayer p = player();
        // Picks the living, non-illusion Hush nearest to the player.
        HushEntity hush = HushEntity.getActiveHushes().stream().filter(h -> h.m_6084_() && !h.isIllusion())
                .min((a, b) -> Double.compare(a.m_20280_(p), b.m_20280_(p))).orElseThrow();
        // The invulnerability counter is zeroed so the 1000-damage hit is applied.
        p.f_19802_ = 0;
        p.m_6469_(level().m_269111_().m_269333_(hush), 1000f);
        // The player survives as the same object, gets the consumption-room tag, and has its
        // effective maximum sanity lowered below 100 by the ritual debt.
        assertTrue(p.m_6084_(), "the participant died");
        assertSame(p, player());
        assertTrue(p.getPersistentData().m_128441_("thehush:consumption_room"));
        assertTrue(HushSanityManager.effectiveMaxSanity(p.m_20148_()) < 100f, "no sanity debt");
    }
}
