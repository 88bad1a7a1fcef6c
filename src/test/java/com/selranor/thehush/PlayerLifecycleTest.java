/*
 * Checks what the mod does when a player first logs in, comes back with saved data, or dies and
 * respawns. arriving builds and registers a player without logging it in; the test then posts the
 * login event itself. leave posts the logout event before taking the player out of the level and
 * the player list. Assertions read inventory counts, received messages and the player's persistent
 * data tags.
 */
package com.selranor.thehush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.system.HushSanityManager;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PlayerLifecycleTest {

    /**
     * Sums the stack sizes of the item over every inventory slot, so two stacks of 1 count as 2
     * and an absent item gives 0.
     */
    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int slot = 0; slot < p.m_150109_().m_6643_(); slot++) {
            ItemStack s = p.m_150109_().m_8020_(slot);
            if (s.m_41720_() == item) n += s.m_41613_();
        }
        return n;
    }

    private static float sanity() {
        return HushSanityManager.getSanityForPlayer(HushTestServer.player());
    }

    @AfterEach
    void restoreSanity() {
        // Several tests change sanity, so it is put back to 100 after each one.
        HushTestServer.run("/hushdebug sanity 100");
    }

    /** A second player on the server, not yet logged in. */
    private static ServerPlayer arriving(String name, GameType mode, double at) {
        MinecraftServer server = HushTestServer.server();
        ServerPlayer p = new ServerPlayer(server, HushTestServer.level(), new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        p.f_8906_ = new ServerGamePacketListenerImpl(p);
        p.f_8941_.m_143473_(mode);
        p.m_6034_(at, 64, at);
        // Registration goes through the host stubs for the player list and the level; no login
        // event is posted here.
        server.m_6846_().hostAdd(p);
        HushTestServer.level().hostAddPlayer(p);
        return p;
    }

    private static void leave(ServerPlayer p) {
        // The logout event is posted while the player is still in the level and the list, so its
        // handlers run against a fully registered player.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        HushTestServer.level().hostRemovePlayer(p);
        HushTestServer.server().m_6846_().hostRemove(p);
    }

    @Test
    void firstLoginGivesCodexAndLensAndTheWelcome() {
        // Each hand-built player stands at its own x and z, 2700.5 here and 2800.5 below.
        ServerPlayer newcomer = arriving("Newcomer", GameType.SURVIVAL, 2700.5);
        try {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(newcomer));
            assertEquals(1, count(newcomer, ModItems.EXPLORERS_CODEX.get()));
            assertEquals(1, count(newcomer, ModItems.SPIRIT_LENS.get()));
            List<String> told = newcomer.hostMessages().stream().map(m -> m.text().getString()).toList();
            assertTrue(told.contains("Something is listening. Keep your lights lit."), told.toString());
        } finally {
            leave(newcomer);
        }
    }

    @Test
    void aPlayerBackInCreativePaysTheLensFromTheSanityTheySaved() {
        ServerPlayer returner = arriving("Returner", GameType.CREATIVE, 2800.5);
        // What the player's saved data holds from the last visit.
        returner.getPersistentData().m_128350_("thehush:sanity", 20.0f);
        try {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(returner));
            returner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SPIRIT_LENS.get()));
            // Using the lens in creative still costs sanity: the 20 loaded at login drops to 15,
            // which is read back from persistent data after leave.
            returner.f_8941_.hostUseItem(InteractionHand.MAIN_HAND);
        } finally {
            leave(returner);
        }
        assertEquals(15.0f, returner.getPersistentData().m_128457_("thehush:sanity"), 0.01f);
    }

    @Test
    void respawnedPlayerKeepsSanityAndOnboardingFlags() {
        ServerPlayer old = HushTestServer.player();
        assertEquals(1, HushTestServer.run("/hushdebug sanity 35"));
        // What the player's saved data holds: a death the Hush had no part in keeps the last stored sanity.
        old.getPersistentData().m_128350_("thehush:sanity", 35.0f);
        old.m_6703_(null);
        // The invulnerability counter is zeroed so the 10,000-damage hit below is not ignored.
        old.f_19802_ = 0;
        // Copies each non-empty stack before the death so the finally block can put them into the
        // respawned player's inventory.
        List<ItemStack> kept = new ArrayList<>();
        for (int slot = 0; slot < old.m_150109_().m_6643_(); slot++) {
            if (!old.m_150109_().m_8020_(slot).m_41619_()) kept.add(old.m_150109_().m_8020_(slot).m_41777_());
        }
        old.m_6469_(old.m_269291_().m_269104_(null, null), 10_000f);
        // One tick lets the respawn happen, after which player() returns a different object.
        HushTestServer.tick(1);

        ServerPlayer now = HushTestServer.player();
        try {
            assertNotSame(old, now);
            // The 35 set before death is what the new player reads, and the three onboarding tags
            // are still set on its persistent data.
            assertEquals(35.0f, sanity(), 0.01f);
            assertTrue(now.getPersistentData().m_128471_("thehush:welcomed"));
            assertTrue(now.getPersistentData().m_128471_("thehush:given_codex"));
            assertTrue(now.getPersistentData().m_128471_("thehush:given_spirit_lens"));
        } finally {
            for (ItemStack s : kept) now.m_150109_().m_36054_(s);
        }
    }
}
