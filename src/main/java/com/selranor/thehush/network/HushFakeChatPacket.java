package com.selranor.thehush.network;

import com.selranor.thehush.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries a sender name and a message to the client, where ClientPacketHandler.handleFakeChat
 * receives them on the main thread. Each string is written and read with matching length limits,
 * 16 for the name and 256 for the message.
 */
public class HushFakeChatPacket {

    private final String senderName;
    private final String message;

    public HushFakeChatPacket(String senderName, String message) {
        this.senderName = senderName;
        this.message = message;
    }

    public static void encode(HushFakeChatPacket msg, FriendlyByteBuf buf) {
        // The limits 16 and 256 must match those passed to m_130136_ in decode.
        buf.m_130072_(msg.senderName, 16);
        buf.m_130072_(msg.message, 256);
    }

    public static HushFakeChatPacket decode(FriendlyByteBuf buf) {
        return new HushFakeChatPacket(buf.m_130136_(16), buf.m_130136_(256));
    }

    public static void handle(HushFakeChatPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        String senderName = msg.senderName;
        String message = msg.message;
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> ClientPacketHandler.handleFakeChat(senderName, message)));
        ctx.setPacketHandled(true);
    }
}
