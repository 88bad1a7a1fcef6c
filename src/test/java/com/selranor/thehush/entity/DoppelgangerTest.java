/*
 * Spawns a doppelganger through the debug command near a player at x 4600. It checks that the
 * doppelganger stays alive while seen and sets the sighting flag in the player's persistent data,
 * and that it is gone two ticks after the player steps within two blocks of it. Teardown discards
 * every doppelganger in a 100 by 100 box and returns the player.
 */
package com.selranor.thehush.entity;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DoppelgangerTest {
    private static final int X = 4600;

    @BeforeEach
    void setUp() {
        player().m_6021_(X + 0.5, 64, 0.5);
        player().m_146922_(0);
    }

    @AfterEach
    void tearDown() {
        for (DoppelgangerEntity d : level().m_6443_(DoppelgangerEntity.class, new AABB(X - 50, 0, -50, X + 50, 300, 50), d -> true))
            d.m_146870_();
        player().m_6021_(0.5, 64, 0.5);
    }

    @Test
    void aDoppelgangerSeenByThePlayerMarksTheSightingAndVanishesWhenApproached() {
        assertEquals(1, run("/hushdebug paranoia doppelganger"));
        List<DoppelgangerEntity> found = level().m_6443_(DoppelgangerEntity.class, new AABB(X - 20, 0, -20, X + 20, 300, 20), d -> d.m_6084_());
        assertEquals(1, found.size());
        DoppelgangerEntity doppel = found.get(0);
        // Three ticks give the sighting time to register while the doppelganger is in view.
        tick(3);
        assertTrue(doppel.m_6084_());
        assertTrue(player().getPersistentData().m_128471_("thehush:granted_doppelganger_sighting"));

        // Moves the player 2 blocks along x from the doppelganger, at its height.
        player().m_6021_(doppel.m_20185_() + 2, doppel.m_20186_(), doppel.m_20189_());
        tick(2);
        assertTrue(doppel.m_213877_());
    }
}
