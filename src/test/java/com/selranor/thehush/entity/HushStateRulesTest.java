/*
 * Tests the Hush's state rules at x 4200 and holds the helpers the other Hush tests share. hush()
 * finds the Hush, spawn() runs the debug spawn and then sets the player's yaw, and fill() sets a
 * box to stone or air. The tests cover the attention thresholds through WATCHING, STALKING, the
 * pre-hunt screech and HUNTING. They also cover daylight retreat with and without a roof, the
 * despawn of a dormant Hush, and how lit ground changes a path. tearDown sets day time 13000 and
 * clears x ±20, y 64 to 67, z -20 to 40.
 */
package com.selranor.thehush.entity;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HushStateRulesTest {
    private static final int X = 4200;

    static HushEntity hush() {
        // The box covers x 3990 to 5010 and z -200 to 200, which takes in every test class's X
        // from 4100 to 4700. Only entities passing the filter count. When several do, the list's
        // first one is taken.
        List<HushEntity> all = level().m_6443_(HushEntity.class, new AABB(3990, 0, -200, 5010, 300, 200), h -> h.m_6084_());
        // Returns null when no Hush is found.
        return all.isEmpty() ? null : all.get(0);
    }

    private static HushEntity spawn(int distance, float playerYawAfter) {
        assertEquals(1, run("/hushdebug spawn " + distance));
        player().m_146922_(playerYawAfter);
        return hush();
    }

    private static void fill(int x0, int y0, int z0, int x1, int y1, int z1, boolean stone) {
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1)))
            level().m_46597_(p, (stone ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_());
    }

    @BeforeEach
    void setUp() {
        calm();
        player().m_6021_(X + 0.5, 64, 0.5);
        player().m_146922_(0);
    }

    @AfterEach
    void tearDown() {
        run("/hushdebug despawn all");
        run("/hushdebug attention 0");
        // setUp sets no time, but the daylight test leaves it at 1000, so night is put back here.
        level().m_8615_(13000);
        fill(X - 20, 64, -20, X + 20, 67, 40, false);
        player().m_21153_(20);
        player().m_6021_(0.5, 64, 0.5);
    }

    @Test
    void attentionThresholdsMoveTheHushFromWatchingToStalkingToHunting() {
        HushEntity hush = null;
        // A stalking Hush may roll a reposition or a feint on any tick (under 1%), which puts the
        // screech off; such a run starts over.
        for (int attempt = 0; attempt < 3 && (hush == null || hush.isRepositioning()); attempt++) {
            // Entered first because hush is null. The loop runs at most 3 times and repeats only
            // while the last Hush is repositioning.
            run("/hushdebug despawn all");
            run("/hushdebug attention 0");
            hush = spawn(30, 180);
            tick(1);
            assertEquals(HushEntity.HushState.WATCHING, hush.getHushState());

            run("/hushdebug attention 50");
            tick(1);
            // The loop condition then sees isRepositioning and starts a new attempt.
            if (hush.isRepositioning()) continue;
            assertEquals(HushEntity.HushState.STALKING, hush.getHushState());

            run("/hushdebug attention 85");
            tick(1);
        }
        // If all 3 attempts repositioned, these checks run on the third attempt's Hush anyway.
        assertTrue(hush.isPreHuntScreechActive(), "crossing 80 screeches first");
        assertEquals(HushEntity.HushState.STALKING, hush.getHushState());
        // The Hush stays in STALKING while the screech plays, and must be HUNTING 32 ticks later.
        tick(32);
        assertEquals(HushEntity.HushState.HUNTING, hush.getHushState());
    }

    @Test
    void daylightOnOpenGroundSendsTheHushAwayButNotUnderARoof() {
        fill(X - 4, 67, 16, X + 4, 67, 24, true);
        // The roof at y 67 spans x ±4 and z 16 to 24, around where a 20-block spawn at yaw 0
        // lands.
        HushEntity sheltered = spawn(20, 180);
        level().m_8615_(1000);
        tick(40);
        assertTrue(sheltered.m_6084_());
        assertNotEquals(HushEntity.HushState.RETREATING, sheltered.getHushState());
        assertNotEquals(HushEntity.HushState.DESPAWNING, sheltered.getHushState());
        run("/hushdebug despawn all");

        level().m_8615_(13000);
        // Yaw 90 at the spawn and 270 after it, so this Hush lands away from the roof.
        player().m_146922_(90);
        HushEntity exposed = spawn(20, 270);
        level().m_8615_(1000);
        tick(2);
        // Two ticks of daylight are enough to start the retreat, and 150 more to remove it.
        assertEquals(HushEntity.HushState.RETREATING, exposed.getHushState());
        tick(150);
        assertTrue(exposed.m_213877_(), "no cover in sight: it vanishes");
    }

    @Test
    void aDormantHushWithNoReturnTargetDespawns() {
        HushEntity hush = spawn(20, 180);
        assertEquals(1, run("/hushdebug state dormant"));
        tick(1);
        assertTrue(hush.m_213877_());
    }

    @Test
    void aWatchingHushPaysForLitGroundButAHuntingOneGoesStraight() {
        // open sky at night is lit (4); a roofed lane two blocks aside is dark
        fill(X + 2, 67, 2, X + 16, 67, 3, true);
        // The lane roof covers x X+2 to X+16 at z 2 to 3, which lies beside the straight run from
        // start to goal.
        player().m_146922_(270);
        HushEntity hush = spawn(4, 180);
        BlockPos start = hush.m_20183_();
        BlockPos goal = start.m_7918_(10, 0, 0);
        hush.m_6710_(null);

        // Both paths use the same goal and the same second argument 0. Only the Hush's state
        // differs between them.
        Path sneaking = hush.m_21573_().m_7864_(goal, 0);
        assertNotNull(sneaking);
        // The lane's z 2 to 3 is the only dark ground, so reaching it means a z offset of at least
        // 2.
        assertTrue(maxOffsetZ(sneaking, start) >= 2, "detours through the dark lane");

        hush.setHushState(HushEntity.HushState.HUNTING);
        Path hunting = hush.m_21573_().m_7864_(goal, 0);
        assertEquals(0, maxOffsetZ(hunting, start));
    }

    /**
     * Takes the largest |z - start z| over the path's nodes. Nodes at z 0, 1, 2, 2, 0 from start 0
     * give 2. An empty path gives 0.
     */
    private static int maxOffsetZ(Path path, BlockPos start) {
        int max = 0;
        for (int i = 0; i < path.m_77398_(); i++)
            max = Math.max(max, Math.abs(path.m_77375_(i).f_77273_ - start.m_123343_()));
        return max;
    }
}
