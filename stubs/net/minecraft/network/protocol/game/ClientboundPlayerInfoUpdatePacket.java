// Stand-in for the host (ClientboundPlayerInfoUpdatePacket): adds or updates players in the client's tab list.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    /** Built from server players, one entry each. */
    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = actions;
        this.entries = players.stream().map(p -> new Entry(p.m_20148_(), p.m_36316_(), true, 0, p.f_8941_.m_9290_(), null, null)).toList();
    }

    public EnumSet<Action> actions() { return actions; }
    public List<Entry> entries() { return entries; }

    public enum Action { ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME }

    /** One tab-list row; the chat session is not modelled. */
    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
                        Component displayName, Object chatSession) {
    }
}
