// Stand-in for the host (a player's connection): packets sent to the player; titles and subtitles are kept as the player's messages,
// other packets go to the in-process client's connection when this is the local player's, and are dropped otherwise.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.f_9743_ = player; }

    public void m_9829_(Packet<?> packet) {
        if (packet instanceof ClientboundSetTitleTextPacket p) f_9743_.hostTell("title", p.text());
        else if (packet instanceof ClientboundSetSubtitleTextPacket p) f_9743_.hostTell("subtitle", p.text());
        else if (SimpleChannel.localPlayer.get() == f_9743_) {
            ClientPacketListener client = Minecraft.m_91087_().m_91403_();
            if (client != null) client.hostHandle(packet);
        }
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) { f_9743_.m_7678_(x, y, z, yRot, xRot); }
}
