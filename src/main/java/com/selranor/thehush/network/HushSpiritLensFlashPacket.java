package com.selranor.thehush.network;

import com.selranor.thehush.util.HushClientHooks;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client message with no fields that starts the spirit lens flash on the client.
 */
public class HushSpiritLensFlashPacket {

    public HushSpiritLensFlashPacket() {
    }

    public static void encode(HushSpiritLensFlashPacket msg, FriendlyByteBuf buf) {
        // Nothing to write: the message id alone carries the event.
    }

    public static HushSpiritLensFlashPacket decode(FriendlyByteBuf buf) {
        return new HushSpiritLensFlashPacket();
    }

    public static void handle(HushSpiritLensFlashPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // HushClientHooks runs the flash only on the client.
        ctx.enqueueWork(HushClientHooks::triggerSpiritLensFlash);
        ctx.setPacketHandled(true);
    }
}
