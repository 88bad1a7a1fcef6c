/*
 * Announces a timed skill check to the client: its id, seal index, start tick on the server,
 * duration, target zone as percentages and a visual seed. handle forwards all eight fields in
 * order to ClientPacketHandler.handleSkillCheck. The checkId is what HushSkillCheckResultPacket
 * later sends back to identify which check a press belongs to.
 */
package com.selranor.thehush.network;

import com.selranor.thehush.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class HushSkillCheckPacket
{

    private final int checkId;
    private final byte sealIndex;
    /**
     * The start tick is a long sent with writeLong, so a large server tick count keeps its full
     * width.
     */
    private final long serverStartTick;
    /**
     * The duration is a short, so it is limited to 32767 ticks.
     */
    private final short durationTicks;
    /**
     * These three percentages are signed bytes, so values above 127 would not come back as
     * written.
     */
    private final byte zoneStartPercent;
    private final byte zoneWidthPercent;
    private final byte greatWidthPercent;
    private final int visualSeed;

    public HushSkillCheckPacket(int checkId, byte sealIndex, long serverStartTick,
                                short durationTicks, byte zoneStartPercent, byte zoneWidthPercent,
                                byte greatWidthPercent, int visualSeed)
    {
        this.checkId = checkId;
        this.sealIndex = sealIndex;
        this.serverStartTick = serverStartTick;
        this.durationTicks = durationTicks;
        this.zoneStartPercent = zoneStartPercent;
        this.zoneWidthPercent = zoneWidthPercent;
        this.greatWidthPercent = greatWidthPercent;
        this.visualSeed = visualSeed;
    }

    public static void encode(HushSkillCheckPacket msg, FriendlyByteBuf buf)
    {
        buf.m_130130_(msg.checkId);
        buf.writeByte(msg.sealIndex);
        buf.writeLong(msg.serverStartTick);
        buf.writeShort(msg.durationTicks);
        buf.writeByte(msg.zoneStartPercent);
        buf.writeByte(msg.zoneWidthPercent);
        buf.writeByte(msg.greatWidthPercent);
        buf.m_130130_(msg.visualSeed);
    }

    public static HushSkillCheckPacket decode(FriendlyByteBuf buf)
    {
        // The arguments are read in exactly the order encode writes them; reordering either side
        // would shift every following field.
        return new HushSkillCheckPacket(
                buf.m_130242_(),
                buf.readByte(),
                buf.readLong(),
                buf.readShort(),
                buf.readByte(),
                buf.readByte(),
                buf.readByte(),
                buf.m_130242_()
        );
    }

    public static void handle(HushSkillCheckPacket msg, Supplier<NetworkEvent.Context> ctxSupplier)
    {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                {
                    ClientPacketHandler.handleSkillCheck(msg.checkId, msg.sealIndex,
                            msg.serverStartTick, msg.durationTicks, msg.zoneStartPercent,
                            msg.zoneWidthPercent, msg.greatWidthPercent, msg.visualSeed);
                }));
        ctx.setPacketHandled(true);
    }
}
