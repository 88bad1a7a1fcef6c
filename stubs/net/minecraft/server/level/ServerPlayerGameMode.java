// Stand-in for the host (Minecraft): a server player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    public GameType m_9290_() { return this.gameType; }

    public boolean m_143473_(GameType type) {
        if (type == this.gameType) return false;
        this.gameType = type;
        this.f_9245_.m_150110_().f_35937_ = type == GameType.CREATIVE;
        this.f_9245_.m_150110_().f_35936_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        this.f_9245_.m_150110_().f_35934_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        return true;
    }
}
