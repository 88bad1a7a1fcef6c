/*
 * Sends a voice-impulse intensity to the client and clamps it to 0..1 at construction. Because
 * decode also goes through the constructor, the clamp holds on both sides, and handle then passes
 * the value to ClientPacketHandler.handleVoiceImpulse.
 */
package com.selranor.thehush.network;

import com.selranor.thehush.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class HushVoiceImpulsePacket {

    private final float intensity;

    public HushVoiceImpulsePacket(float intensity) {
        // NaN and both infinities are treated as zero, because Math.min and Math.max would let NaN
        // through unchanged.
        if (!Float.isFinite(intensity)) {
            intensity = 0.0F;
        }
        // For example, 1.7 becomes 1.0, -0.2 becomes 0.0, and 0.4 stays 0.4.
        this.intensity = Math.max(0.0F, Math.min(1.0F, intensity));
    }

    public float getIntensity() {
        return intensity;
    }

    public static void encode(HushVoiceImpulsePacket msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.intensity);
    }

    public static HushVoiceImpulsePacket decode(FriendlyByteBuf buf) {
        // A received float is sanitized again here, since decode builds the packet through the
        // clamping constructor.
        return new HushVoiceImpulsePacket(buf.readFloat());
    }

    public static void handle(HushVoiceImpulsePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        float intensity = msg.intensity;

        ctx.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleVoiceImpulse(intensity)
            )
        );
        ctx.setPacketHandled(true);
    }
}
