package com.selranor.thehush.network;

import com.selranor.thehush.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries a message and a display duration in ticks to the client, where
 * ClientPacketHandler.handleFakeMessage receives them on the main thread. The message uses a
 * length limit of 120 on both write and read.
 */
public class HushFakeMessagePacket {

    private final String message;
    private final int displayTicks;

    public HushFakeMessagePacket(String message, int displayTicks) {
        this.message = message;
        this.displayTicks = displayTicks;
    }

    public static void encode(HushFakeMessagePacket msg, FriendlyByteBuf buf) {
        // The string comes before the int, and decode reads them in that order with the same 120
        // limit.
        buf.m_130072_(msg.message, 120);
        buf.m_130130_(msg.displayTicks);
    }

    public static HushFakeMessagePacket decode(FriendlyByteBuf buf) {
        return new HushFakeMessagePacket(buf.m_130136_(120), buf.m_130242_());
    }

    public static void handle(HushFakeMessagePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        String text = msg.message;
        int ticks = msg.displayTicks;
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> ClientPacketHandler.handleFakeMessage(text, ticks)));
        ctx.setPacketHandled(true);
    }
}
