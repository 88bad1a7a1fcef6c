/*
 * Checks how other mobs treat a Hush at x 4700. A cow placed 3 blocks from it must end up more
 * than 2 blocks further away after 40 ticks. A zombie given the Hush through m_6710_ must be left
 * with no target. tearDown despawns every Hush, resets attention to 0, calls m_146870_ on any cow
 * or zombie the test made and moves the player back to the origin.
 */
package com.selranor.thehush.entity;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EcosystemTest {
    private static final int X = 4700;
    private Cow cow;
    private Zombie zombie;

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
        // JUnit makes a new instance for each test, so these fields are still null when a test
        // fails before creating the mob; the checks skip them then.
        if (cow != null) cow.m_146870_();
        if (zombie != null) zombie.m_146870_();
        player().m_6021_(0.5, 64, 0.5);
    }

    @Test
    @SuppressWarnings("unchecked")
    void animalsFleeTheHushAndMonstersCannotTargetIt() {
        assertEquals(1, run("/hushdebug spawn 20"));
        player().m_146922_(180);
        HushEntity hush = HushStateRulesTest.hush();
        cow = new Cow((EntityType<Cow>) (EntityType<?>) EntityType.f_20555_, level());
        cow.m_6021_(hush.m_20185_() + 3, 64, hush.m_20189_());
        level().m_7967_(cow);
        // start is read right after the cow is added. The assertion then asks for a gain of more
        // than 2 blocks, so a start of 3 must grow past 5.
        double start = cow.m_20270_(hush);
        tick(40);
        assertTrue(cow.m_20270_(hush) > start + 2, "the cow kept its distance: " + cow.m_20270_(hush));

        zombie = new Zombie((EntityType<Zombie>) (EntityType<?>) EntityType.f_20501_, level());
        zombie.m_6021_(hush.m_20185_() - 3, 64, hush.m_20189_());
        level().m_7967_(zombie);
        zombie.m_6710_(hush);
        // No tick runs between m_6710_ and this read, so the Hush must be refused at once.
        assertNull(zombie.m_5448_());
    }
}
