/*
 * Sends the client a routine score, a heartbeat interval in ticks, a float sanity value and a
 * one-byte tension band. handle forwards all four to ClientPacketHandler.handleParanoia on the
 * client's main thread. The getters expose the same values to other code that holds a packet. The
 * wire order, two m_130130_ ints then a float then a byte, must match decode exactly.
 */
package com.selranor.thehush.network;

import com.selranor.thehush.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class HushParanoiaPacket {

    private final int routineScore;

    private final int heartbeatIntervalTicks;

    private final float sanity;

    /**
     * The band is a single signed byte, so only values from -128 to 127 survive the round trip.
     */
    private final byte tensionBand;

    public HushParanoiaPacket(int routineScore, int heartbeatIntervalTicks, float sanity, byte tensionBand) {
        this.routineScore           = routineScore;
        this.heartbeatIntervalTicks = heartbeatIntervalTicks;
        this.sanity                 = sanity;
        this.tensionBand            = tensionBand;
    }

    public int getRoutineScore()           { return routineScore; }
    public int getHeartbeatIntervalTicks() { return heartbeatIntervalTicks; }
    public float getSanity()               { return sanity; }
    public byte getTensionBand()           { return tensionBand; }

    public static void encode(HushParanoiaPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.routineScore);
        buf.m_130130_(msg.heartbeatIntervalTicks);
        // writeFloat sends the sanity value as-is; unlike HushVoiceImpulsePacket, this class
        // neither clamps it nor rejects non-finite values.
        buf.writeFloat(msg.sanity);
        buf.writeByte(msg.tensionBand);
    }

    public static HushParanoiaPacket decode(FriendlyByteBuf buf) {
        return new HushParanoiaPacket(
            buf.m_130242_(),
            buf.m_130242_(),
            buf.readFloat(),
            buf.readByte()
        );
    }

    public static void handle(HushParanoiaPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();

        // The values are copied out before queuing, so the lambda holds primitives rather than the
        // packet.
        int   score      = msg.routineScore;
        int   hbTicks    = msg.heartbeatIntervalTicks;
        float sanity     = msg.sanity;
        byte  tensionBand = msg.tensionBand;

        ctx.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleParanoia(score, hbTicks, sanity, tensionBand)
            )
        );
        ctx.setPacketHandled(true);
    }
}
