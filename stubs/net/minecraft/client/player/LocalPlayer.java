// Stand-in for the host (local player): the client's own player, mirroring a server player in the same process.
// Game mode is read from the server player; sync() copies position, rotation, motion, health, tick count and the inventory.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends AbstractClientPlayer {
    private final Player server;

    public LocalPlayer(ClientLevel level, Player server) {
        super(level, server.m_36316_());
        this.server = server;
        sync();
    }

    public void sync() {
        this.m_6034_(server.m_20185_(), server.m_20186_(), server.m_20189_());
        this.m_146922_(server.m_146908_());
        this.m_146926_(server.m_146909_());
        this.m_20256_(server.m_20184_());
        this.m_21153_(server.m_21223_());
        this.f_19797_ = server.f_19797_;
        for (int i = 0; i < server.m_150109_().m_6643_(); i++) this.m_150109_().m_6836_(i, server.m_150109_().m_8020_(i).m_41777_());
        this.m_150109_().f_35977_ = server.m_150109_().f_35977_;
    }

    @Override
    public boolean m_7500_() {
        return server.m_7500_();
    }

    @Override
    public boolean m_5833_() {
        return server.m_5833_();
    }
}
