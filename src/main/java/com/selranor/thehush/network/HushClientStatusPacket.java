/*
 * Carries seven client-side flags from a client to the server, where they are forwarded with the
 * sender's UUID and the level's game time to HushParanoiaDirector.reportClientStatus. The flags
 * are written and read in the same fixed order as the constructor parameters.
 */
package com.selranor.thehush.network;

import com.selranor.thehush.system.HushParanoiaDirector;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class HushClientStatusPacket {
    private final boolean hitboxesEnabled;
    private final boolean thirdPerson;
    private final boolean gammaActive;
    private final boolean subtitlesActive;
    private final boolean debugScreenActive;
    private final boolean minimapActive;
    private final boolean entityOverlayActive;

    public HushClientStatusPacket(
        boolean hitboxesEnabled,
        boolean thirdPerson,
        boolean gammaActive,
        boolean subtitlesActive,
        boolean debugScreenActive,
        boolean minimapActive,
        boolean entityOverlayActive
    ) {
        this.hitboxesEnabled = hitboxesEnabled;
        this.thirdPerson = thirdPerson;
        this.gammaActive = gammaActive;
        this.subtitlesActive = subtitlesActive;
        this.debugScreenActive = debugScreenActive;
        this.minimapActive = minimapActive;
        this.entityOverlayActive = entityOverlayActive;
    }

    public static void encode(HushClientStatusPacket msg, FriendlyByteBuf buf) {
        // Write order must match the read order in decode and the constructor parameter order;
        // swapping any pair silently exchanges two flags.
        buf.writeBoolean(msg.hitboxesEnabled);
        buf.writeBoolean(msg.thirdPerson);
        buf.writeBoolean(msg.gammaActive);
        buf.writeBoolean(msg.subtitlesActive);
        buf.writeBoolean(msg.debugScreenActive);
        buf.writeBoolean(msg.minimapActive);
        buf.writeBoolean(msg.entityOverlayActive);
    }

    public static HushClientStatusPacket decode(FriendlyByteBuf buf) {
        return new HushClientStatusPacket(
            buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
            buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean()
        );
    }

    public static void handle(HushClientStatusPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // getSender gives the sending player for packets the server receives; a null sender is
            // ignored.
            ServerPlayer player = ctx.getSender();
            // Players for whom m_7500_ or m_5833_ is true are not reported.
            if (player == null || player.m_7500_() || player.m_5833_()) {
                return;
            }

            HushParanoiaDirector.reportClientStatus(
                player.m_20148_(),
                msg.hitboxesEnabled,
                msg.thirdPerson,
                msg.gammaActive,
                msg.subtitlesActive,
                msg.debugScreenActive,
                msg.minimapActive,
                msg.entityOverlayActive,
                player.m_284548_().m_46467_()
            );
        });
        ctx.setPacketHandled(true);
    }
}
