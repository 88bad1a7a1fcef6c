/*
 * Carries a tick count that, on the client, is passed to HushClientState.setCameraShakeTicks on
 * the main thread. It is written with m_130130_ and read back with m_130242_.
 */
package com.selranor.thehush.network;

import com.selranor.thehush.client.HushClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class HushCameraShakePacket {

    private final int ticks;

    public HushCameraShakePacket(int ticks) {
        this.ticks = ticks;
    }

    public static void encode(HushCameraShakePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.ticks);
    }

    public static HushCameraShakePacket decode(FriendlyByteBuf buf) {
        return new HushCameraShakePacket(buf.m_130242_());
    }

    public static void handle(HushCameraShakePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        int ticks = msg.ticks;
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
            () -> HushClientState.setCameraShakeTicks(ticks)));
        ctx.setPacketHandled(true);
    }
}
