/*
 * Syncs a ritual's full state to the client: its state code, phase, remaining ticks, altar
 * position, per-seal progress, seal focus time and consumed player count. The seal list is
 * length-prefixed and capped at MAX_SEAL_COUNT on both ends, and handle passes every field
 * unchanged to ClientPacketHandler.handleRitualState.
 */
package com.selranor.thehush.network;

import com.selranor.thehush.client.ClientPacketHandler;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class HushRitualStatePacket
{

    /**
     * This one cap guards both sides: encode refuses to send more seals than this, and decode
     * refuses to allocate more.
     */
    private static final int MAX_SEAL_COUNT = 16;

    /**
     * These codes are not checked here; decode accepts any int for the state and passes it
     * through.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_COMPLETE = 2;
    public static final int STATE_CANCELLED = 3;
    public static final int STATE_ABORTED = 4;

    private final int state;
    private final int phase;
    private final int remainingTicks;
    private final BlockPos altarPos;
    private final int[] sealProgress;
    private final int sealFocusTimeTicks;
    private final int consumedPlayerCount;

    public HushRitualStatePacket(int state, int phase, int remainingTicks, BlockPos altarPos,
                                 int[] sealProgress, int sealFocusTimeTicks, int consumedPlayerCount)
    {
        this.state = state;
        this.phase = phase;
        this.remainingTicks = remainingTicks;
        this.altarPos = altarPos;
        // The caller's array reference is stored directly, so changes to it before encoding show
        // up on the wire.
        this.sealProgress = sealProgress;
        this.sealFocusTimeTicks = sealFocusTimeTicks;
        this.consumedPlayerCount = consumedPlayerCount;
    }

    public static void encode(HushRitualStatePacket msg, FriendlyByteBuf buf)
    {
        // The check runs before any byte is written, so an oversized array fails without leaving a
        // partly filled buffer from this packet.
        if (msg.sealProgress.length > MAX_SEAL_COUNT)
        {
            throw new IllegalArgumentException("Ritual seal count exceeds " + MAX_SEAL_COUNT);
        }
        buf.m_130130_(msg.state);
        buf.m_130130_(msg.phase);
        buf.m_130130_(msg.remainingTicks);
        buf.m_130064_(msg.altarPos);
        // The length goes ahead of the entries so decode knows how many progress values to read.
        // For example, three seals write 3 followed by three values.
        buf.m_130130_(msg.sealProgress.length);
        for (int p : msg.sealProgress)
        {
            buf.m_130130_(p);
        }
        buf.m_130130_(msg.sealFocusTimeTicks);
        buf.m_130130_(msg.consumedPlayerCount);
    }

    public static HushRitualStatePacket decode(FriendlyByteBuf buf)
    {
        int state = buf.m_130242_();
        int phase = buf.m_130242_();
        int remainingTicks = buf.m_130242_();
        BlockPos altarPos = buf.m_130135_();
        int sealCount = buf.m_130242_();
        // A negative or oversized count, such as 17, throws DecoderException before new int[]
        // runs, so a bad count cannot trigger a huge allocation. A count of 0 yields an empty
        // array.
        if (sealCount < 0 || sealCount > MAX_SEAL_COUNT)
        {
            throw new DecoderException("Invalid ritual seal count: " + sealCount);
        }
        int[] sealProgress = new int[sealCount];
        for (int i = 0; i < sealCount; i++)
        {
            sealProgress[i] = buf.m_130242_();
        }
        int sealFocusTimeTicks = buf.m_130242_();
        int consumedPlayerCount = buf.m_130242_();

        return new HushRitualStatePacket(state, phase, remainingTicks, altarPos,
                sealProgress, sealFocusTimeTicks, consumedPlayerCount);
    }

    public static void handle(HushRitualStatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier)
    {
        NetworkEvent.Context ctx = ctxSupplier.get();

        ctx.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                {
                    ClientPacketHandler.handleRitualState(
                            msg.state, msg.phase, msg.remainingTicks, msg.altarPos,
                            msg.sealProgress, msg.sealFocusTimeTicks, msg.consumedPlayerCount);
                })
        );

        ctx.setPacketHandled(true);
    }
}
