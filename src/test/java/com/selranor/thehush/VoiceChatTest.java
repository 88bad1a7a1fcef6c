/*
 * Hands a made-up microphone packet to the voice chat listeners that the plugin registered. The
 * tests check that speaking in the dark raises the player's attention and the client noise meter,
 * and that speaking beside a light draws none. Setup first aligns with the attention fade, then
 * carves a two-high den and zeroes memory and attention. Teardown refills the den and its lit
 * neighbour, returns the player and zeroes attention.
 */
package com.selranor.thehush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selranor.thehush.client.HushClientState;
import com.selranor.thehush.util.AttentionTracker;

import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import host.HushExample;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VoiceChatTest {
    private static final BlockPos DEN = new BlockPos(2600, 30, 2600);
    private Vec3 home;

    @BeforeAll
    static void settle() {
        // advancements earned in the first 200 ticks are handed out after them, each one an encounter remembered
        while (HushTestServer.server().m_129921_() < 230) HushTestServer.tick(1);
    }

    @BeforeEach
    void standInADarkDen() {
        ServerPlayer p = HushTestServer.player();
        // attention fades by one every 20 ticks: start just after a fade, so none falls in the test
        HushTestServer.run("/hushdebug attention 10");
        // Sets 10 and ticks until it drops, for at most 21 ticks, which marks a fade as just
        // passed.
        for (int i = 0; i < 21 && AttentionTracker.getAttention(p) == 10; i++) HushTestServer.tick(1);
        HushTestServer.level().m_46597_(DEN, Blocks.f_50016_.m_49966_());
        HushTestServer.level().m_46597_(DEN.m_7494_(), Blocks.f_50016_.m_49966_());
        // Saved before the teleport, so leave can bring the player back.
        home = p.m_20182_();
        p.m_6021_(DEN.m_123341_() + 0.5, DEN.m_123342_(), DEN.m_123343_() + 0.5);
        HushTestServer.run("/hushdebug memory set routine 0");
        HushTestServer.run("/hushdebug memory set tension 0");
        // Zeroed only after the alignment, so each test starts from 0 right after a fade.
        HushTestServer.run("/hushdebug attention 0");
        HushTestServer.tick(5);
    }

    @AfterEach
    void leave() {
        for (BlockPos p : List.of(DEN, DEN.m_7494_(), DEN.m_122029_())) {
            HushTestServer.level().m_46597_(p, Blocks.f_50069_.m_49966_());
        }
        HushTestServer.player().m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
        HushTestServer.run("/hushdebug attention 0");
    }

    /** The voice chat mod reports one loud microphone packet from the player. */
    private static void speak(ServerPlayer player) throws InterruptedException {
        Thread.sleep(120);
        // Both interfaces are implemented as lambdas: the connection returns an object that
        // returns the player.
        VoicechatConnection connection = () -> () -> player;
        MicrophonePacket packet = () -> new byte[160];
        MicrophonePacketEvent event = new MicrophonePacketEvent() {
            @Override
            public VoicechatConnection getSenderConnection() {
                return connection;
            }

            @Override
            public MicrophonePacket getPacket() {
                return packet;
            }
        };
        // Looks up the listeners registered under the event class and calls each one in turn.
        List<Consumer<Object>> listeners = HushExample.VOICE_LISTENERS.get(MicrophonePacketEvent.class);
        assertFalse(listeners == null || listeners.isEmpty(), "the plugin listens to microphones");
        for (Consumer<Object> listener : listeners) listener.accept(event);
        HushTestServer.tick(2); // the noise meter eases up over the client's ticks
    }

    @Test
    void speakingInTheDarkRaisesAttentionAndTheNoiseMeter() throws InterruptedException {
        ServerPlayer p = HushTestServer.player();
        speak(p);
        // From 0, one packet in the dark adds exactly 5.
        assertEquals(5, AttentionTracker.getAttention(p));
        assertTrue(HushClientState.getPeakNoiseLevel() > 0.5f, "noise " + HushClientState.getPeakNoiseLevel());
    }

    @Test
    void speakingInTheLightDrawsNoAttention() throws InterruptedException {
        // Lights the block beside the den, so the same speech must add nothing.
        HushTestServer.level().m_46597_(DEN.m_122029_(), Blocks.f_50141_.m_49966_());
        ServerPlayer p = HushTestServer.player();
        speak(p);
        assertEquals(0, AttentionTracker.getAttention(p));
    }
}
