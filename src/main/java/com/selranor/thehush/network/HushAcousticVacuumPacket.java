/*
 * Carries a tick duration to the client, where ClientPacketHandler.handleAcousticVacuum receives
 * it on the main thread. The int is written with m_130130_ and read with m_130242_, and the two
 * must stay paired.
 */
package com.selranor.thehush.network;

import com.selranor.thehush.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class HushAcousticVacuumPacket {

    private final int durationTicks;

    public HushAcousticVacuumPacket(int durationTicks) {
        this.durationTicks = durationTicks;
    }

    public static void encode(HushAcousticVacuumPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.durationTicks);
    }

    public static HushAcousticVacuumPacket decode(FriendlyByteBuf buf) {
        return new HushAcousticVacuumPacket(buf.m_130242_());
    }

    public static void handle(HushAcousticVacuumPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Copies the duration into a local so the queued lambda captures only the int.
        int ticks = msg.durationTicks;
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> ClientPacketHandler.handleAcousticVacuum(ticks)));
        ctx.setPacketHandled(true);
    }
}
