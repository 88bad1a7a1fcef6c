// Stand-in for the host (client connection): the tab list the client knows, with the local player in it;
// player-list packets handed to it are recorded on Minecraft.calls.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;

public class ClientPacketListener {
    public PlayerInfo m_104949_(UUID id) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(id)) return new PlayerInfo(mc.f_91074_.m_36316_());
        return null;
    }

    public void m_213565_(ClientboundPlayerInfoRemovePacket packet) {
        Minecraft.m_91087_().record("packet " + packet.getClass().getSimpleName());
    }

    public void m_214045_(ClientboundPlayerInfoUpdatePacket packet) {
        Minecraft.m_91087_().record("packet " + packet.getClass().getSimpleName());
    }
}
