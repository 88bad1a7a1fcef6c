/*
 * Carries a one-byte effect type and a duration in ticks to the client, where handle passes both
 * to HushClientState.triggerMetaScreen. decode must read the fields in the same order encode
 * writes them: the byte first, then the duration through the m_130130_/m_130242_ pair.
 */
package com.selranor.thehush.network;

import com.selranor.thehush.client.HushClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class HushMetaScreenPacket {

    private final byte effectType;
    private final int  durationTicks;

    public HushMetaScreenPacket(byte effectType, int durationTicks) {
        this.effectType    = effectType;
        this.durationTicks = durationTicks;
    }

    public static void encode(HushMetaScreenPacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.effectType);
        buf.m_130130_(msg.durationTicks);
    }

    public static HushMetaScreenPacket decode(FriendlyByteBuf buf) {
        return new HushMetaScreenPacket(buf.readByte(), buf.m_130242_());
    }

    public static void handle(HushMetaScreenPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Both fields are copied into locals so the queued lambda captures plain values.
        byte type      = msg.effectType;
        int  ticks     = msg.durationTicks;

        // enqueueWork runs the call on the main thread. unsafeRunWhenOn runs the inner supplier
        // only on the client, so a dedicated server never loads HushClientState.
        ctx.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> HushClientState.triggerMetaScreen(type, ticks)
            )
        );
        ctx.setPacketHandled(true);
    }
}
