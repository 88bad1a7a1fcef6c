/*
 * Checks that a hunting Hush climbs a 3x3 stone pillar to a player standing on its top. The pillar
 * spans y 64 to 68 at x 4300. The Hush must be seen in CLIMBING_WALL at least once and reach y
 * 68.9. pillar(true) builds the column and pillar(false) clears it again in tearDown.
 */
package com.selranor.thehush.entity;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HushMovementTest {
    private static final int X = 4300;

    private static void pillar(boolean stone) {
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(X - 1, 64, -1), new BlockPos(X + 1, 68, 1)))
            level().m_46597_(p, (stone ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_());
    }

    @BeforeEach
    void setUp() {
        calm();
    }

    @AfterEach
    void tearDown() {
        run("/hushdebug despawn all");
        run("/hushdebug attention 0");
        pillar(false);
        player().m_21153_(20);
        player().m_6021_(0.5, 64, 0.5);
    }

    @Test
    void aHuntingHushClimbsTheWallToAPlayerOnAPillar() {
        // The spawn runs from z 3.5, before the pillar exists.
        player().m_6021_(X + 0.5, 64, 3.5);
        player().m_146922_(0);
        assertEquals(1, run("/hushdebug spawn 5"));
        pillar(true);
        player().m_6021_(X + 0.5, 69, 0.5);
        assertEquals(1, run("/hushdebug aggro"));
        HushEntity hush = HushStateRulesTest.hush();
        boolean climbed = false;
        // The top block is y 68, so 68.9 sits just below the surface at 69. The player is put back
        // on top each tick, and the wait is capped at 120 ticks.
        for (int i = 0; i < 120 && hush.m_20186_() < 68.9; i++) {
            player().m_6021_(X + 0.5, 69, 0.5);
            tick(1);
            climbed |= hush.getClimbState() == HushEntity.ClimbState.CLIMBING_WALL;
        }
        assertTrue(climbed);
        assertTrue(hush.m_20186_() >= 68.9, "reached the top at y " + hush.m_20186_());
    }
}
