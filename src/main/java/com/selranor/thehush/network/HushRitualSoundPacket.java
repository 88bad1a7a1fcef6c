/*
 * Starts or stops a ritual ambient sound at a block position on the client. The phase travels with
 * every packet but is used only when starting.
 */
package com.selranor.thehush.network;

import com.selranor.thehush.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class HushRitualSoundPacket
{

    /**
     * The constant's position in this enum is part of the wire format, as m_130068_ writes it and
     * m_130066_ reads it back against Action.class.
     */
    public enum Action {
        START_AMBIENT,
        STOP_AMBIENT
    }

    private final BlockPos pos;

    private final Action action;

    private final int phase;

    public HushRitualSoundPacket(BlockPos pos, Action action, int phase)
    {
        this.pos = pos;
        this.action = action;
        this.phase = phase;
    }

    public HushRitualSoundPacket(BlockPos pos, Action action)
    {
        // When the caller gives no phase, it defaults to 1.
        this(pos, action, 1);
    }

    public static void encode(HushRitualSoundPacket msg, FriendlyByteBuf buf)
    {
        buf.m_130064_(msg.pos);
        buf.m_130068_(msg.action);
        buf.m_130130_(msg.phase);
    }

    public static HushRitualSoundPacket decode(FriendlyByteBuf buf)
    {
        BlockPos pos = buf.m_130135_();
        Action action = buf.m_130066_(Action.class);
        int phase = buf.m_130242_();

        return new HushRitualSoundPacket(pos, action, phase);
    }

    public static void handle(HushRitualSoundPacket msg, Supplier<NetworkEvent.Context> ctxSupplier)
    {
        NetworkEvent.Context ctx = ctxSupplier.get();

        ctx.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                {
                    // STOP_AMBIENT passes only the position, so any phase value it carries is
                    // ignored.
                    switch (msg.action)
                    {
                        case START_AMBIENT -> ClientPacketHandler.startRitualAmbient(msg.pos, msg.phase);
                        case STOP_AMBIENT -> ClientPacketHandler.stopRitualAmbient(msg.pos);
                    }
                })
        );

        ctx.setPacketHandled(true);
    }
}
