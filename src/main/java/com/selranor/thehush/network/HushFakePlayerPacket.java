package com.selranor.thehush.network;

import com.selranor.thehush.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries a UUID and a username to the client, where ClientPacketHandler.handleFakePlayer receives
 * them on the main thread. The username uses a length limit of 16 on both write and read.
 */
public class HushFakePlayerPacket {

    private final UUID fakeUuid;
    private final String fakeUsername;

    public HushFakePlayerPacket(UUID fakeUuid, String fakeUsername) {
        this.fakeUuid = fakeUuid;
        this.fakeUsername = fakeUsername;
    }

    public static void encode(HushFakePlayerPacket msg, FriendlyByteBuf buf) {
        // The UUID comes before the name, and decode reads them in that order with the same 16
        // limit.
        buf.m_130077_(msg.fakeUuid);
        buf.m_130072_(msg.fakeUsername, 16);
    }

    public static HushFakePlayerPacket decode(FriendlyByteBuf buf) {
        return new HushFakePlayerPacket(buf.m_130259_(), buf.m_130136_(16));
    }

    public static void handle(HushFakePlayerPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Copies the fields into locals so the queued lambda captures them directly rather than
        // the message.
        UUID uuid = msg.fakeUuid;
        String username = msg.fakeUsername;
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> ClientPacketHandler.handleFakePlayer(uuid, username)));
        ctx.setPacketHandled(true);
    }
}
