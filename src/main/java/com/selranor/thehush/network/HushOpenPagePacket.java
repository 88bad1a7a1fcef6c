/*
 * Tells the client to show a page variant together with a bitmask of unlocked entries and a flag
 * that says whether to open the GUI. handle clamps the variant and then queues
 * ClientPacketHandler.openHushPage on the client's main thread.
 */
package com.selranor.thehush.network;

import com.selranor.thehush.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class HushOpenPagePacket {

    private final int variant;

    private final int unlockedMask;

    private final boolean openGui;

    public HushOpenPagePacket(int variant, int unlockedMask, boolean openGui) {
        this.variant      = variant;
        this.unlockedMask = unlockedMask;
        this.openGui      = openGui;
    }

    public HushOpenPagePacket(int variant, int unlockedMask) {
        // With no explicit flag, the GUI opens only for a variant of zero or more. For example,
        // variant -1 gives openGui false.
        this(variant, unlockedMask, variant >= 0);
    }

    public static void encode(HushOpenPagePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.variant);
        buf.m_130130_(msg.unlockedMask);
        // The boolean goes last, after the two m_130130_ ints, and decode reads it back in that
        // same position.
        buf.writeBoolean(msg.openGui);
    }

    public static HushOpenPagePacket decode(FriendlyByteBuf buf) {
        int     variant      = buf.m_130242_();
        int     unlockedMask = buf.m_130242_();
        boolean openGui      = buf.readBoolean();
        return new HushOpenPagePacket(variant, unlockedMask, openGui);
    }

    public static void handle(HushOpenPagePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx      = ctxSupplier.get();
        // Keeps the variant within 0..21: -1 becomes 0 and 30 becomes 21. The open flag is not
        // re-derived from the clamped value, so a packet built with -1 arrives as variant 0 with
        // open still false.
        int                  variant  = Math.max(0, Math.min(21, msg.variant));
        int                  unlocked = msg.unlockedMask;
        boolean              open     = msg.openGui;

        ctx.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.openHushPage(variant, unlocked, open)
            )
        );
        ctx.setPacketHandled(true);
    }
}
