package com.selranor.thehush.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Cues that only one player perceives: sounds, particles and fake block states are sent to that
 * player's connection alone, so nobody else hears or sees them and the world is not changed.
 */
public final class HushPlayerCues {

    private HushPlayerCues() {}

    /** Plays a sound at the given position for this player only; the random source seeds it. */
    public static void playLocalSound(ServerPlayer player, SoundEvent sound, SoundSource source,
                                      double x, double y, double z, float volume, float pitch,
                                      RandomSource random) {
        if (player == null || sound == null) return;
        player.f_8906_.m_9829_(new ClientboundSoundPacket(Holder.m_205709_(sound), source,
                x, y, z, volume, pitch, random.m_188505_()));
    }

    /** Plays a sound at the player's own head, heard by that player only. */
    public static void playHeadSound(ServerPlayer player, SoundEvent sound, SoundSource source,
                                     float volume, float pitch, RandomSource random) {
        if (player == null) return;
        playLocalSound(player, sound, source, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                volume, pitch, random);
    }

    /** Spawns particles that only this player sees. */
    public static void sendLocalParticles(ServerLevel level, ServerPlayer player, ParticleOptions particle,
                                          double x, double y, double z, int count,
                                          double dx, double dy, double dz, double speed) {
        if (level == null || player == null) return;
        level.m_8624_(player, particle, true, x, y, z, count, dx, dy, dz, speed);
    }

    /** Shows this player a block state that is not in the world; restoreRealBlock undoes it. */
    public static void sendFakeBlock(ServerPlayer player, BlockPos pos, BlockState fake) {
        if (player == null) return;
        player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(pos, fake));
    }

    /** Sends this player the block state the world really holds at pos. */
    public static void restoreRealBlock(Level level, ServerPlayer player, BlockPos pos) {
        if (level == null || player == null) return;
        player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(pos, level.m_8055_(pos)));
    }
}
