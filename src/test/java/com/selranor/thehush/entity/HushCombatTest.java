/*
 * Exercises how a Hush fights and is fought, at x 4400 with the player reset to 20 health. The
 * tests cover an aggravated Hush striking the player, a swing at the Hush being cancelled and
 * punished, only void damage getting through, a block placed on it being refused, and a cage
 * around it being broken. A last test checks that the vulnerability strike depends on light. Each
 * test gets its Hush through spawnBehind, which relies on HushStateRulesTest.hush to find it.
 * tearDown despawns every Hush and rebuilds the test area, then resets the hotbar slot, the
 * swing's effect, the health and the player's position.
 */
package com.selranor.thehush.entity;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selranor.thehush.AdvancementTest;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.util.HushAdvancements;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HushCombatTest {
    private static final int X = 4400;

    /**
     * The spawn runs at yaw 0 and must report 1 before the player turns to 180. The returned Hush
     * is whichever live one the shared search finds first, so tearDown must despawn all of them
     * between tests.
     */
    private static HushEntity spawnBehind(int distance) {
        player().m_146922_(0);
        assertEquals(1, run("/hushdebug spawn " + distance));
        player().m_146922_(180);
        return HushStateRulesTest.hush();
    }

    @BeforeEach
    void setUp() {
        calm();
        player().m_6021_(X + 0.5, 64, 0.5);
        player().m_21153_(20);
        player().f_19802_ = 0;
    }

    @AfterEach
    void tearDown() {
        run("/hushdebug despawn all");
        run("/hushdebug attention 0");
        // The floor too: a caged Hush breaks out through it, and the next Hush would fall in.
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(X - 5, 63, -5), new BlockPos(X + 5, 70, 30)))
            level().m_46597_(p, (p.m_123342_() == 63 ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_());
        // Slot 0 is put back, since the dark-strike test selects slot 8.
        player().m_150109_().f_35977_ = 0;
        // Clears the effect that a punished swing gives, which the swing test asserts with
        // m_21023_.
        player().m_21195_(MobEffects.f_19613_);
        player().m_21153_(20);
        player().m_6021_(0.5, 64, 0.5);
    }

    @Test
    void anAggravatedHushStrikesThePlayer() {
        spawnBehind(3);
        assertEquals(1, run("/hushdebug aggro"));
        // Polls for up to 100 ticks and stops on the first tick health leaves 20, so exactly one
        // strike is measured.
        for (int i = 0; i < 100 && player().m_21223_() == 20; i++) tick(1);
        // One strike costs 20 / hitsToKill. With hitsToKill 4, health ends at 15.
        assertEquals(20 - 20f / HushConfig.hitsToKill(), player().m_21223_(), 0.01);
    }

    @Test
    void aSwingAtTheHushIsCancelledAndPunished() {
        HushEntity hush = spawnBehind(20);
        AttackEntityEvent swing = new AttackEntityEvent(player(), hush);
        // Forge's post returns true when a listener cancelled the event, so this asserts the swing
        // is refused.
        assertTrue(MinecraftForge.EVENT_BUS.post(swing));
        assertTrue(player().m_21023_(MobEffects.f_19613_));
        tick(1);
        assertEquals(HushEntity.HushState.ENRAGED, hush.getHushState());
        assertSame(player(), hush.m_5448_());
    }

    @Test
    void onlyVoidAndKillDamageHurtTheHush() {
        HushEntity hush = spawnBehind(20);
        DamageSource arrow = level().m_269111_().m_269104_(player(), player());
        // Both the arrow source and the zombie's attack are rejected even at 500 damage, and
        // health stays at its maximum.
        assertFalse(hush.m_6469_(arrow, 500));
        assertEquals(hush.m_21233_(), hush.m_21223_());

        Zombie zombie = new Zombie((EntityType<Zombie>) (EntityType<?>) EntityType.f_20501_, level());
        assertFalse(hush.m_6469_(level().m_269111_().m_269333_(zombie), 500));
        assertEquals(hush.m_21233_(), hush.m_21223_());

        // Built directly from the key f_268724_ and a new DamageType named outOfWorld, rather than
        // taken from the level's damage sources.
        DamageSource voidDamage = new DamageSource(Holder.of(DamageTypes.f_268724_, new DamageType("outOfWorld")));
        assertTrue(hush.m_6469_(voidDamage, 500));
        // The same removal check the daylight test uses for a Hush that vanished.
        assertTrue(hush.m_213877_());
    }

    @Test
    void aBlockPlacedOnTheHushIsRefusedAndACagedHushBreaksOut() {
        HushEntity hush = spawnBehind(8);
        tick(1);
        BlockPos at = hush.m_20183_();
        BlockEvent.EntityPlaceEvent onHead = new BlockEvent.EntityPlaceEvent(level(), at.m_7494_(), Blocks.f_50069_.m_49966_(), player());
        assertTrue(MinecraftForge.EVENT_BUS.post(onHead));
        // Placing stone on the Hush's head costs the player 3 health, taking 20 down to 17.
        assertEquals(17, player().m_21223_(), 0.01);

        run("/hushdebug despawn all");
        hush = spawnBehind(8);
        tick(1);
        // Centres the Hush on its block at y 64 so the cage built next fits around it.
        hush.m_6021_(hush.m_20183_().m_123341_() + 0.5, 64, hush.m_20183_().m_123343_() + 0.5);
        BlockPos c = hush.m_20183_();
        // The box from c-(1,0,1) to c+(1,2,1) holds 27 blocks. All of them except c and the block
        // above it become stone, so 25 are solid.
        for (BlockPos p : BlockPos.m_121940_(c.m_7918_(-1, 0, -1), c.m_7918_(1, 2, 1)))
            if (!p.equals(c) && !p.equals(c.m_7494_())) level().m_46597_(p, Blocks.f_50069_.m_49966_());
        int solid = 0;
        for (int i = 0; i < 100; i++) {
            tick(1);
            solid = 0;
            for (BlockPos p : BlockPos.m_121940_(c.m_7918_(-1, 0, -1), c.m_7918_(1, 2, 1)))
                if (!level().m_8055_(p).m_60795_()) solid++;
            // solid under 16 means at least 10 of the 25 cage blocks are gone. The loop stops on
            // the first tick that happens, or the last count after 100 ticks decides.
            if (solid < 16) break;
        }
        assertTrue(solid < 16, "the cage still stands");
    }

    @Test
    void aHuntingHushStrikesAPlayerLeftUnarmedInTheDarkButNotInALitSpot() {
        while (server().m_129921_() < 200) tick(1); // the mod holds advancements back until then
        player().m_150109_().f_35977_ = 8; // an empty hotbar slot: nothing in the main hand
        BlockPos beside = new BlockPos(X + 1, 64, 0);
        // The lit round runs first with f_50141_ beside the player, then the dark round with air.
        // Each round gets full health and a new Hush.
        for (boolean lit : new boolean[] {true, false}) {
            level().m_46597_(beside, (lit ? Blocks.f_50141_ : Blocks.f_50016_).m_49966_());
            player().m_21153_(20);
            // From 20 blocks out the reaction window runs out while the Hush closes in, before its lunge reaches.
            spawnBehind(20);
            assertEquals(1, run("/hushdebug aggro"));
            // 120 ticks leaves time for the approach and for any strike.
            tick(120);
            // Only the vulnerability strike grants this, when it hits.
            assertEquals(!lit, HushAdvancements.isGranted(player(), HushAdvancements.VULNERABILITY_STRUCK), lit ? "struck in the light" : "spared in the dark");
            // Despawns the first round's Hush so the second spawnBehind finds only the new one.
            run("/hushdebug despawn all");
        }
        // Reached only if both rounds passed, so a failing run leaves the advancement granted.
        AdvancementTest.revoke(HushAdvancements.VULNERABILITY_STRUCK);
    }
}
