/*
 * Sends a tinnitus duration in ticks to the client, where handle queues
 * HushPsychoacousticEngine.triggerTinnitus on the main thread. The duration is the only field and
 * makes one m_130130_/m_130242_ round trip.
 */
package com.selranor.thehush.network;

import com.selranor.thehush.client.audio.HushPsychoacousticEngine;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class HushTinnitusPacket {

    private final int ticks;

    public HushTinnitusPacket(int ticks) {
        this.ticks = ticks;
    }

    public static void encode(HushTinnitusPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.ticks);
    }

    public static HushTinnitusPacket decode(FriendlyByteBuf buf) {
        return new HushTinnitusPacket(buf.m_130242_());
    }

    public static void handle(HushTinnitusPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx   = ctxSupplier.get();
        int                  ticks = msg.ticks;

        // The client-only guard keeps the audio engine class from being used on a dedicated
        // server.
        ctx.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> HushPsychoacousticEngine.triggerTinnitus(ticks)
            )
        );
        ctx.setPacketHandled(true);
    }
}
