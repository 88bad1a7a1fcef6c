/*
 * Tells clients to start a crackle, start a track, or stop playback for the cassette at a block
 * position. The sound id is present only for START_TRACK and is null for the other actions.
 * Handling is queued onto the main thread and runs only on the client distribution.
 */
package com.selranor.thehush.network;

import com.selranor.thehush.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class CassetteSoundPacket {
    public enum Action {
        START_CRACKLE,
        START_TRACK,
        STOP
    }

    private final BlockPos pos;
    private final Action action;
    private final ResourceLocation soundId;

    public CassetteSoundPacket(BlockPos pos, Action action) {
        this(pos, action, null);
    }

    public CassetteSoundPacket(BlockPos pos, Action action, ResourceLocation soundId) {
        this.pos = pos;
        this.action = action;
        this.soundId = soundId;
    }

    public static void encode(CassetteSoundPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        // The sound id is written only for START_TRACK; decode applies the same condition, and if
        // the two disagree every later read is misaligned.
        buf.m_130068_(msg.action);
        if (msg.action == Action.START_TRACK) {
            buf.m_130085_(msg.soundId);
        }
    }

    public static CassetteSoundPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        Action action = buf.m_130066_(Action.class);
        ResourceLocation soundId = action == Action.START_TRACK ? buf.m_130281_() : null;
        return new CassetteSoundPacket(pos, action, soundId);
    }

    public static void handle(CassetteSoundPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Runs only when on the client distribution, dispatching each action to its
        // ClientPacketHandler call.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            switch (msg.action) {
                case START_CRACKLE -> ClientPacketHandler.startCassettePlayback(msg.pos);
                case START_TRACK -> ClientPacketHandler.startCassetteTrack(msg.pos, msg.soundId);
                case STOP -> ClientPacketHandler.stopCassettePlayback(msg.pos);
            }
        }));
        ctx.setPacketHandled(true);
    }
}
