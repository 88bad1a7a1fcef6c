// Stand-in for the host (Minecraft): a server player's game mode, and the player's use of the item in a hand.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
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

    /**
     * The player uses the item in the hand, as the server does on the client's use packet: not as a
     * spectator or while the item cools down; the hand then holds what the use returned.
     */
    public InteractionResult hostUseItem(InteractionHand hand) {
        ItemStack stack = this.f_9245_.m_21120_(hand);
        if (this.gameType == GameType.SPECTATOR || stack.m_41619_() || this.f_9245_.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(this.f_9245_.m_9236_(), this.f_9245_, hand);
        if (result.m_19095_() != stack) this.f_9245_.m_21008_(hand, result.m_19095_());
        return result.m_19089_();
    }
}
