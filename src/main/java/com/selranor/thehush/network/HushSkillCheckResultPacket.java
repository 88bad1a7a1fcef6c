/*
 * Reports a player's skill-check press to the server as a check id and the client's press tick.
 * handle drops the report unless a sender exists and both m_7500_ and m_5833_ are false; otherwise
 * it hands the report to the ritual manager's handleSkillCheckResult.
 */
package com.selranor.thehush.network;

import com.selranor.thehush.event.HushWorldEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class HushSkillCheckResultPacket
{

    private final int checkId;
    private final int clientPressTick;

    public HushSkillCheckResultPacket(int checkId, int clientPressTick)
    {
        this.checkId = checkId;
        this.clientPressTick = clientPressTick;
    }

    public static void encode(HushSkillCheckResultPacket msg, FriendlyByteBuf buf)
    {
        buf.m_130130_(msg.checkId);
        buf.m_130130_(msg.clientPressTick);
    }

    public static HushSkillCheckResultPacket decode(FriendlyByteBuf buf)
    {
        return new HushSkillCheckResultPacket(
                buf.m_130242_(),
                buf.m_130242_()
        );
    }

    public static void handle(HushSkillCheckResultPacket msg, Supplier<NetworkEvent.Context> ctxSupplier)
    {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() ->
        {
            ServerPlayer player = ctx.getSender();
            // getSender is null when there is no sending player, and the press is then ignored.
            if (player == null) return;
            // If either m_7500_ or m_5833_ returns true, the press is discarded before reaching
            // the ritual manager.
            if (player.m_7500_() || player.m_5833_()) return;
            HushWorldEvents.getInstance().getRitualManager()
                    .handleSkillCheckResult(player, msg.checkId, msg.clientPressTick);
        });
        ctx.setPacketHandled(true);
    }
}
