/*
 * Checks that a Hush spawned near the player follows them into the nether, and that walking away
 * from the arrival portal breaks it. The test builds the portal and a layer of blocks itself,
 * moves the player with m_8999_, then counts living non-illusion Hush within 30 of the player.
 * comeBack clears every Hush both before and after returning the player to the overworld, and
 * resets routine and attention.
 */
package com.selranor.thehush;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selranor.thehush.entity.HushEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DimensionTravelTest {
    @AfterEach
    void comeBack() {
        run("/hushdebug despawn all");
        player().m_8999_(level(), 0.5, 64, 0.5, 0f, 0f);
        run("/hushdebug despawn all");
        run("/hushdebug memory set routine 0");
        run("/hushdebug attention 0");
        player().m_21219_();
        tick(6);
    }

    @Test
    void aWatchedPlayerIsFollowedThroughTheNetherPortal() {
        while (server().m_129921_() < 200) tick(1);
        ServerPlayer p = player();
        p.m_8999_(level(), 9000.5, 64, 0.5, 0f, 0f);
        run("/hushdebug despawn all");
        assertEquals(1, run("/hushdebug spawn 8"));
        tick(5);

        ServerLevel nether = server().m_129880_(Level.f_46429_);
        // Fills a 37 by 37 square at y 66 around x 9000, z 0, leaving out the 7 by 7 centre where
        // the portal stands.
        for (int x = 8982; x <= 9018; x++) for (int z = -18; z <= 18; z++) {
            // a ceiling at y 66 beyond the portal, so the follower can stand below or on it
            if (Math.abs(x - 9000) > 3 || Math.abs(z) > 3) nether.m_46597_(new BlockPos(x, 66, z), Blocks.f_50069_.m_49966_());
        }
        // Builds a frame 4 wide and 5 tall on z 0, from x 8999 to 9002 and y 64 to 68. The inner 2
        // by 3 cells, at x 9000 to 9001 and y 65 to 67, get the other block.
        for (int x = 8999; x <= 9002; x++) for (int y = 64; y <= 68; y++) {
            boolean inside = x > 8999 && x < 9002 && y > 64 && y < 68;
            nether.m_46597_(new BlockPos(x, y, 0), (inside ? Blocks.f_50142_ : Blocks.f_50080_).m_49966_());
        }
        p.m_8999_(nether, 9000.5, 65, 0.5, 0f, 90f);
        tick(1);

        assertSame(nether, p.m_9236_());
        List<HushEntity> followers = nether.m_6443_(HushEntity.class, p.m_20191_().m_82400_(30), h -> h.m_6084_() && !h.isIllusion());
        assertEquals(1, followers.size());
        HushEntity hush = followers.get(0);
        double dx = hush.m_20185_() - 9000.5, dz = hush.m_20189_() - 0.5;
        double d = Math.sqrt(dx * dx + dz * dz);
        // The follower must arrive between 9 and 19 blocks horizontally from the portal column,
        // and its m_5448_ must be the player.
        assertTrue(d >= 9 && d <= 19, "follower at " + d);
        assertSame(p, hush.m_5448_());

        // Moving 8 blocks along x sets the portal breach flag and leaves air at 9000, 65, 0, which
        // was one of the inner portal cells.
        p.m_8999_(nether, 9008.5, 64, 0.5, 0f, 90f);
        tick(1);
        assertTrue(p.getPersistentData().m_128471_("thehush:granted_portal_breach"));
        assertTrue(nether.m_8055_(new BlockPos(9000, 65, 0)).m_60795_(), "the exit portal is put out");
    }
}
