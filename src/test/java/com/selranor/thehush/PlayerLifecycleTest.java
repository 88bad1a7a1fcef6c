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
import net.minecraft.server.level.ServerLevel;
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
        HushTestServer.run("/hushdebug sanity 100");
    }

    @Test
    void firstLoginGivesCodexAndLensAndTheWelcome() {
        MinecraftServer server = HushTestServer.server();
        ServerLevel level = HushTestServer.level();
        ServerPlayer newcomer = new ServerPlayer(server, level, new GameProfile(
                UUID.nameUUIDFromBytes("OfflinePlayer:Newcomer".getBytes(StandardCharsets.UTF_8)), "Newcomer"));
        newcomer.f_8906_ = new ServerGamePacketListenerImpl(newcomer);
        newcomer.f_8941_.m_143473_(GameType.SURVIVAL);
        newcomer.m_6034_(2700.5, 64, 2700.5);
        server.m_6846_().hostAdd(newcomer);
        level.hostAddPlayer(newcomer);
        try {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(newcomer));
            assertEquals(1, count(newcomer, ModItems.EXPLORERS_CODEX.get()));
            assertEquals(1, count(newcomer, ModItems.SPIRIT_LENS.get()));
            List<String> told = newcomer.hostMessages().stream().map(m -> m.text().getString()).toList();
            assertTrue(told.contains("Something is listening. Keep your lights lit."), told.toString());
        } finally {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(newcomer));
            level.hostRemovePlayer(newcomer);
            server.m_6846_().hostRemove(newcomer);
        }
    }

    @Test
    void aPlayerBackInCreativePaysTheLensFromTheSanityTheySaved() {
        MinecraftServer server = HushTestServer.server();
        ServerLevel level = HushTestServer.level();
        ServerPlayer returner = new ServerPlayer(server, level, new GameProfile(
                UUID.nameUUIDFromBytes("OfflinePlayer:Returner".getBytes(StandardCharsets.UTF_8)), "Returner"));
        returner.f_8906_ = new ServerGamePacketListenerImpl(returner);
        returner.f_8941_.m_143473_(GameType.CREATIVE);
        returner.m_6034_(2800.5, 64, 2800.5);
        // What the player's saved data holds from the last visit.
        returner.getPersistentData().m_128350_("thehush:sanity", 20.0f);
        server.m_6846_().hostAdd(returner);
        level.hostAddPlayer(returner);
        try {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(returner));
            returner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SPIRIT_LENS.get()));
            returner.f_8941_.hostUseItem(InteractionHand.MAIN_HAND);
        } finally {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(returner));
            level.hostRemovePlayer(returner);
            server.m_6846_().hostRemove(returner);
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
        old.f_19802_ = 0;
        List<ItemStack> kept = new ArrayList<>();
        for (int slot = 0; slot < old.m_150109_().m_6643_(); slot++) {
            if (!old.m_150109_().m_8020_(slot).m_41619_()) kept.add(old.m_150109_().m_8020_(slot).m_41777_());
        }
        old.m_6469_(old.m_269291_().m_269104_(null, null), 10_000f);
        HushTestServer.tick(1);

        ServerPlayer now = HushTestServer.player();
        try {
            assertNotSame(old, now);
            assertEquals(35.0f, sanity(), 0.01f);
            assertTrue(now.getPersistentData().m_128471_("thehush:welcomed"));
            assertTrue(now.getPersistentData().m_128471_("thehush:given_codex"));
            assertTrue(now.getPersistentData().m_128471_("thehush:given_spirit_lens"));
        } finally {
            for (ItemStack s : kept) now.m_150109_().m_36054_(s);
        }
    }
}
