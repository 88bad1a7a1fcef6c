/*
 * Drives the mod's /hush and /hushdebug commands through HushTestServer.run, which returns each
 * command's result or 0 on failure. It reads what the player was told through HushTestServer.told
 * and lastTold. goToOwnArea and restore bracket every test. The first saves m_20182_ into home and
 * clears every Hush. The second brings back permission level 4, debug commands, the active
 * dormancy state, sanity 100 and the saved position, so a test that changes any of these cannot
 * affect the next one. Message checks look only at the part of the told list that follows a size
 * recorded before the command.
 */
package com.selranor.thehush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.selranor.thehush.config.GameplayConfig;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.system.HushSanityManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandTest {
    /**
     * Filled from m_20182_ before each test; restore passes its three components back to m_6021_.
     */
    private Vec3 home;

    @BeforeEach
    void goToOwnArea() {
        ServerPlayer p = HushTestServer.player();
        home = p.m_20182_();
        p.m_6021_(2500.5, 64, 2500.5);
        // Clearing every Hush first means each test starts with none nearby, which the refusals in
        // badArgumentsAndRepeatsAreRefusedWithAReason depend on.
        HushTestServer.run("/hushdebug despawn all");
    }

    @AfterEach
    void restore() {
        ServerPlayer p = HushTestServer.player();
        // The permission test lowers the level to 1 and can fail before it raises it again, so the
        // level is put back to 4 here unconditionally.
        p.hostSetPermissionLevel(4);
        // The flag is only set and rebaked when a test left debug commands off. This is the same
        // set-then-bakeConfig pair the permission test uses to turn them off.
        if (!HushConfig.debugCommandsEnabled()) {
            GameplayConfig.ENABLE_DEBUG_COMMANDS.set(true);
            HushConfig.bakeConfig();
        }
        // The /hushdebug commands that follow need the flag restored above. Dormancy goes back to
        // active so that a test which banished the Hush does not leave the next test in the
        // dormant state.
        HushTestServer.run("/hush dormancy active");
        HushTestServer.run("/hushdebug despawn all");
        HushTestServer.run("/hushdebug sanity 100");
        HushTestServer.tick(1);
        HushTestServer.player().m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
    }

    /**
     * Joins every message told since the list held before entries, one per line. For example, with
     * 5 messages before and 7 now, it returns messages 6 and 7. subList throws if before exceeds
     * the current size.
     */
    private static String tellsOf(int before) {
        var all = HushTestServer.told();
        return String.join("\n", all.subList(before, all.size()));
    }

    @Test
    void hushDormancyBanishesTheHushAndAwakensIt() {
        // Spawn returns 1 on success. The bare dormancy query returns 0 while active and 1 while
        // dormant, so its result doubles as the state.
        assertEquals(1, HushTestServer.run("/hushdebug spawn 8"));
        assertEquals(0, HushTestServer.run("/hush dormancy"));
        assertTrue(HushTestServer.lastTold().contains("The Hush is active."));

        // Recording the size first lets tellsOf pick out only the messages this command caused,
        // both the plain line and the capitalised one.
        int before = HushTestServer.told().size();
        assertEquals(1, HushTestServer.run("/hush dormancy dormant"));
        String said = tellsOf(before);
        assertTrue(said.contains("The Hush has been banished."), said);
        assertTrue(said.contains("The Hush Is Banished"), said);
        HushTestServer.tick(1);
        // Locate within 100 returns 0 after one tick, so the Hush spawned above is gone once the
        // Hush is banished.
        assertEquals(0, HushTestServer.run("/hushdebug locate 100"));
        assertEquals(1, HushTestServer.run("/hush dormancy"));
        assertTrue(HushTestServer.lastTold().contains("The Hush is dormant."));

        before = HushTestServer.told().size();
        assertEquals(1, HushTestServer.run("/hush dormancy active"));
        said = tellsOf(before);
        assertTrue(said.contains("The Hush has been awakened."), said);
        assertTrue(said.contains("Something stirs again."), said);
    }

    @Test
    void hushdebugDrivesTheHushForOperatorsOnlyAndOnlyWhenEnabled() {
        // The optional third argument picks the starting state by name. Locate then reports each
        // Hush as index, state, distance and health, for example 8.0m and 200/200 for a fresh one.
        assertEquals(1, HushTestServer.run("/hushdebug spawn 8 stalking"));
        assertTrue(HushTestServer.lastTold().contains("Spawned Hush [STALKING]"), HushTestServer.lastTold());
        int before = HushTestServer.told().size();
        assertEquals(1, HushTestServer.run("/hushdebug locate 30"));
        assertTrue(tellsOf(before).contains("#1 [STALKING] 8.0m away | HP: 200/200"), tellsOf(before));
        assertEquals(1, HushTestServer.run("/hushdebug state hunting"));
        // The state command reports the old and new state of the Hush it changed.
        assertTrue(HushTestServer.lastTold().contains("[STALKING] → [HUNTING]"), HushTestServer.lastTold());
        assertEquals(1, HushTestServer.run("/hushdebug sanity 30"));
        assertEquals(30.0f, HushSanityManager.getSanityForPlayer(HushTestServer.player()), 0.01f);
        assertEquals(1, HushTestServer.run("/hushdebug despawn all"));
        assertTrue(HushTestServer.lastTold().contains("Despawned all 1 Hush"), HushTestServer.lastTold());

        // At permission level 1 the debug command returns 0, and sanity stays at the 30 set above.
        HushTestServer.player().hostSetPermissionLevel(1);
        assertEquals(0, HushTestServer.run("/hushdebug sanity 80"));
        assertEquals(30.0f, HushSanityManager.getSanityForPlayer(HushTestServer.player()), 0.01f);
        HushTestServer.player().hostSetPermissionLevel(4);

        // With the flag off, posting RegisterCommandsEvent fills a fresh dispatcher, so
        // registration runs again under the new setting while the live server's dispatcher is left
        // as it was.
        GameplayConfig.ENABLE_DEBUG_COMMANDS.set(false);
        HushConfig.bakeConfig();
        CommandDispatcher<CommandSourceStack> rebuilt = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(rebuilt));
        ServerPlayer p = HushTestServer.player();
        // The source carries the player's current level, which is 4 again here. So it is the
        // absence of the hushdebug node, not permissions, that makes execute throw, while hush
        // config status still parses.
        CommandSourceStack source = new CommandSourceStack(HushTestServer.server(), p.m_284548_(), p,
                p.hostPermissionLevel(), p.m_36316_().getName());
        assertThrows(CommandSyntaxException.class, () -> rebuilt.execute("hushdebug sanity 80", source));
        assertDoesNotThrow(() -> rebuilt.execute("hush config status", source));
    }

    @Test
    void badArgumentsAndRepeatsAreRefusedWithAReason() {
        // Sanity above 100 is refused with a message naming the limit. State names the mod does
        // not know, such as flying and sleeping, are refused by name.
        assertEquals(0, HushTestServer.run("/hushdebug sanity 150"));
        assertTrue(HushTestServer.lastTold().contains("100"), HushTestServer.lastTold());
        assertEquals(0, HushTestServer.run("/hushdebug spawn 8 flying"));
        assertTrue(HushTestServer.lastTold().contains("Invalid state 'flying'"), HushTestServer.lastTold());
        // Locate returns 0 because the failed spawn created nothing, and that is also why the
        // state change fails with the 64-block search message.
        assertEquals(0, HushTestServer.run("/hushdebug locate 100"));
        assertEquals(0, HushTestServer.run("/hushdebug state sleeping"));
        assertTrue(HushTestServer.lastTold().contains("Invalid state 'sleeping'"), HushTestServer.lastTold());
        assertEquals(0, HushTestServer.run("/hushdebug state hunting"));
        assertTrue(HushTestServer.lastTold().contains("No Hush within 64 blocks"), HushTestServer.lastTold());
        // Asking for the state the Hush is already in returns 0, as does an unknown dormancy word.
        assertEquals(0, HushTestServer.run("/hush dormancy active"));
        assertTrue(HushTestServer.lastTold().contains("The Hush is already active."), HushTestServer.lastTold());
        assertEquals(0, HushTestServer.run("/hush dormancy asleep"));

        HushTestServer.player().hostSetPermissionLevel(1);
        // At level 1 the change is refused. The bare query also gives 0, but that value also
        // matches the active state here.
        assertEquals(0, HushTestServer.run("/hush dormancy dormant"));
        assertEquals(0, HushTestServer.run("/hush dormancy"));
    }
}
