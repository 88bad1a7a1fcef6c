// Stand-in for the host (server boss bar): a boss bar with the players who see it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new ArrayList<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) { super(name, color, overlay); }

    /**
     * Minecraft's boss bar also sends a newly added player the bar's packet while it is visible;
     * here the player is only recorded.
     */
    public void m_6543_(ServerPlayer player) { if (!players.contains(player)) players.add(player); }
    public void m_6539_(ServerPlayer player) { players.remove(player); }
    public void m_7706_() { players.clear(); }
    public Collection<ServerPlayer> m_8324_() { return List.copyOf(players); }
    public boolean m_8323_() { return visible; }
    public void m_8321_(boolean visible) { this.visible = visible; }
}
