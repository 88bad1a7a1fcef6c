/*
 * Tests two sabotage behaviours at night at x 4500. In the first, a Hush kept 20 blocks away must
 * lay no tripwire for 600 ticks, then lay one near the player within 60 ticks once attention is
 * set to 30. In the second, the paranoia sabotage command must remove a light placed near the
 * Hush. tripwire() scans the box that aroundPlayer() gives. tearDown restores the day time and
 * clears that box from y 64 up.
 */
package com.selranor.thehush.entity;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selranor.thehush.init.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HushSabotageTest {
    private static final int X = 4500;

    private static Iterable<BlockPos> aroundPlayer() {
        BlockPos at = player().m_20183_();
        // The box runs from (-5,-1,-5) to (+5,+2,+5) around the player's block, which is 11 x 4 x
        // 11 = 484 positions.
        return BlockPos.m_121940_(at.m_7918_(-5, -1, -5), at.m_7918_(5, 2, 5));
    }

    private static BlockPos tripwire() {
        for (BlockPos p : aroundPlayer())
            if (level().m_8055_(p).m_60713_(ModBlocks.HUSH_SHADOW_TRIPWIRE.get())) return p.m_7949_();
        // Returns null when the box holds no tripwire.
        return null;
    }

    private long dayTime;

    @BeforeEach
    void setUp() {
        dayTime = level().m_46468_();
        level().m_8615_(13000);
        calm();
        player().m_6021_(X + 0.5, 64, 0.5);
    }

    @AfterEach
    void tearDown() {
        level().m_8615_(dayTime);
        run("/hushdebug despawn all");
        run("/hushdebug attention 0");
        for (BlockPos p : aroundPlayer())
            if (p.m_123342_() >= 64) level().m_46597_(p, Blocks.f_50016_.m_49966_());
        player().m_21153_(20);
        player().m_6021_(0.5, 64, 0.5);
    }

    @Test
    void anUnwatchedHushLaysAShadowTripwireNearThePlayer() {
        player().m_146922_(0);
        assertEquals(1, run("/hushdebug spawn 20"));
        player().m_146922_(180);
        // the trap waits out its first 600 ticks, while the Hush creeps closer: the player keeps 20 blocks away, out of its aggro range
        for (int i = 0; i < 12; i++) {
            // 12 rounds of 50 ticks make the 600 ticks the trap waits out.
            tick(50);
            HushEntity hush = HushStateRulesTest.hush();
            // The player's z only ever decreases, to the Hush's z minus 20 at most. For example, a
            // Hush at z 15 moves the player to z -5.
            if (hush != null) player().m_6021_(X + 0.5, 64, Math.min(player().m_20189_(), hush.m_20189_() - 20));
        }
        assertNull(tripwire());
        assertEquals(1, run("/hushdebug attention 30"));
        for (int i = 0; i < 60 && tripwire() == null; i++) tick(1);
        assertNotNull(tripwire());
    }

    @Test
    void aHushPutsOutAGlowstoneLightInItsSight() {
        player().m_146922_(0);
        assertEquals(1, run("/hushdebug spawn 6"));
        HushEntity hush = HushStateRulesTest.hush();
        // The light goes at offset (2,1,1) from the Hush's block.
        BlockPos light = hush.m_20183_().m_7918_(2, 1, 1);
        level().m_46597_(light, Blocks.f_50141_.m_49966_());
        assertEquals(1, run("/hushdebug paranoia sabotage"));
        // No tick runs after the command, so the light must already be gone when checked.
        assertFalse(level().m_8055_(light).m_60713_(Blocks.f_50141_), "the glowstone hid behind its own box");
    }
}
