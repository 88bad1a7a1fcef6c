/*
 * Tests how a Hush perceives the player at x 4100 at day time 13000. Seeing the player must bring
 * it to HUNTING or ENRAGED with attention 100, and it must remember where the player stood. A
 * closed door in a stone wall must block that sight while an open one does not. A sprinting player
 * behind the wall must be heard. All perception is read from the Hush's blackboard. setUp saves
 * the day time and tearDown restores it, stops the sprint and clears the wall row at z 8.
 */
package com.selranor.thehush.entity;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HushMindTest {
    private static final int X = 4100;

    /**
     * Saved in setUp and written back in tearDown, so the night set here does not carry into other
     * tests.
     */
    private long dayTime;

    @BeforeEach
    void setUp() {
        dayTime = level().m_46468_();
        level().m_8615_(13000);
        calm();
        player().m_6021_(X + 0.5, 64, 0.5);
        player().m_146922_(0);
    }

    @AfterEach
    void tearDown() {
        level().m_8615_(dayTime);
        run("/hushdebug despawn all");
        run("/hushdebug attention 0");
        player().m_6858_(false);
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(X - 6, 64, 8), new BlockPos(X + 6, 67, 8)))
            level().m_46597_(p, Blocks.f_50016_.m_49966_());
        player().m_21153_(20);
        player().m_6021_(0.5, 64, 0.5);
    }

    @Test
    void aHushThatSeesThePlayerRemembersWhereTheyStoodAndHuntsThem() {
        assertEquals(1, run("/hushdebug spawn 20"));
        HushEntity hush = HushStateRulesTest.hush();
        // Stops on the first tick in either HUNTING or ENRAGED. After 200 ticks the assertion
        // below prints whatever state the Hush is in.
        for (int i = 0; i < 200 && hush.getHushState() != HushEntity.HushState.HUNTING
                && hush.getHushState() != HushEntity.HushState.ENRAGED; i++) {
            tick(1);
        }
        assertTrue(hush.getHushState() == HushEntity.HushState.HUNTING
                || hush.getHushState() == HushEntity.HushState.ENRAGED, hush.getHushState().name());
        assertSame(player(), hush.m_5448_());
        assertEquals(100, hush.getAttentionLevel());
        Vec3 seen = hush.getBlackboard().getLastKnownPos();
        assertNotNull(seen);
        // The player has stood at x 4100.5, z 0.5 since setUp, and the remembered spot must lie
        // within 1 block of that.
        assertTrue(seen.m_82554_(player().m_20182_()) < 1.0);
    }

    @Test
    void aClosedDoorHidesThePlayerAndAnOpenOneDoesNot() {
        // A stone wall on z 8, spanning x ±6 and y 64 to 67, stands between the player and the
        // Hush spawned 20 blocks out.
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(X - 6, 64, 8), new BlockPos(X + 6, 67, 8)))
            level().m_46597_(p, Blocks.f_50069_.m_49966_());
        level().m_46597_(new BlockPos(X, 64, 8), Blocks.f_50166_.m_49966_());
        // The door's upper half is set separately, or the door would have only one block.
        level().m_46597_(new BlockPos(X, 65, 8),
                Blocks.f_50166_.m_49966_().m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        assertEquals(1, run("/hushdebug spawn 20"));
        HushEntity hush = HushStateRulesTest.hush();
        tick(20);
        // After 20 ticks with the door shut, the Hush must have no remembered position.
        assertNull(hush.getBlackboard().getLastKnownPos(), "seen through a closed door");

        for (int y = 64; y <= 65; y++) {
            BlockPos door = new BlockPos(X, y, 8);
            // Sets the open property on both door halves, reading each half's current state first.
            level().m_46597_(door, level().m_8055_(door).m_61124_(DoorBlock.f_52727_, true));
        }
        tick(20);
        assertNotNull(hush.getBlackboard().getLastKnownPos());
    }

    @Test
    void aSprintingPlayerBehindAWallIsHeard() {
        assertEquals(1, run("/hushdebug spawn 15"));
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(X - 6, 64, 8), new BlockPos(X + 6, 67, 8)))
            level().m_46597_(p, Blocks.f_50069_.m_49966_());
        player().m_146922_(180);
        HushEntity hush = HushStateRulesTest.hush();
        tick(10);
        // The player is turned away and still behind the wall, so no sound is heard.
        assertNull(hush.getBlackboard().getLastAcousticPos(), "a still player makes no sound");
        int before = hush.getAttentionLevel();

        // tearDown turns sprinting back off.
        player().m_6858_(true);
        tick(10);
        // The heard spot must match the player's block position exactly.
        assertEquals(player().m_20183_(), hush.getBlackboard().getLastAcousticPos());
        assertTrue(hush.getAttentionLevel() > before);
    }
}
