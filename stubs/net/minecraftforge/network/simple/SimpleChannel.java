// Stand-in for the host (Forge network): encodes a message, decodes it and hands it to its handler on the receiving side, in-process.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /**
     * The server player the local client plays as: sendToServer names it as the sender, and only
     * its messages reach the client. Set by the host when its client joins.
     */
    public static volatile Supplier<ServerPlayer> localPlayer = () -> null;

    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public synchronized <M> void registerMessage(int index, Class<M> messageType,
                                                 BiConsumer<M, FriendlyByteBuf> encoder,
                                                 Function<FriendlyByteBuf, M> decoder,
                                                 BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
                                                 Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message id out of range: " + index);
        if (byId.containsKey(index)) throw new IllegalArgumentException("Duplicate message id " + index + " on " + name);
        if (byType.containsKey(messageType)) throw new IllegalArgumentException("Message " + messageType + " registered twice");
        Message<M> m = new Message<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byId.put(index, m);
        byType.put(messageType, m);
    }

    /**
     * Server to client: delivers the message to the client of each target player. The process has
     * one client, the local player's; when none is named, every target's message reaches it.
     */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer local = localPlayer.get();
        for (ServerPlayer player : target.players()) {
            if (player != null && (local == null || local == player)) {
                deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
            }
        }
    }

    /** Client to server: delivers the message to the server, sent by the local player. */
    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, localPlayer.get());
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> m;
        synchronized (this) {
            m = (Message<M>) byType.get(message.getClass());
        }
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        if (m.direction().isPresent() && m.direction().get() != direction) {
            throw new IllegalStateException("Message " + message.getClass().getSimpleName() + " is not valid " + direction);
        }
        ByteBuf raw = Unpooled.buffer();
        raw.writeByte(m.id());
        m.encoder().accept(message, new FriendlyByteBuf(raw));

        int id = raw.readUnsignedByte();
        Message<M> received;
        synchronized (this) {
            received = (Message<M>) byId.get(id);
        }
        M decoded = received.decoder().apply(new FriendlyByteBuf(raw));
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        received.handler().accept(decoded, () -> context);
    }
}
