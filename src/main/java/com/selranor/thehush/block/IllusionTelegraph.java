package com.selranor.thehush.block;

import com.selranor.thehush.config.ClientConfig;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushPlayerCues;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared ambient telegraph for Illusion Blocks: a faint shadow shiver, a low
 * whisper when a sneaking player is close, and the occasional flicker on
 * adjacent torches.
 *
 * <p>Each cue samples independently at low odds per call.</p>
 */
public final class IllusionTelegraph {

    /**
     * Static helpers only; not instantiated.
     */
    private IllusionTelegraph() {}

    /** 1-in-N ticks: particle dissolve cadence. */
    private static final int VISUAL_CHANCE = 6;
    /** 1-in-N ticks: whisper cadence. */
    private static final int ACOUSTIC_CHANCE = 140;
    /** 1-in-N ticks for an adjacent torch flicker. */
    private static final int LIGHT_CHANCE = 20;
    /** Whisper range — only close sneaking players hear the wall talk. */
    private static final double ACOUSTIC_RADIUS = 3.0D;

    /** Low, close shadow tendrils dissolving off the block. */
    public static void tickVisual(Level level, BlockPos pos, RandomSource random) {
        if (!ClientConfig.enableShadowParticlesCache) return;
        // The config gate is checked before the roll, so disabling particles costs no random draw.
        if (random.m_188503_(VISUAL_CHANCE) != 0) return;

        // Keeps the particle inside the middle 0.6 of the block horizontally and in its top 0.4.
        // For example, a draw of 0.5 gives an offset of 0.5 on x.
        double x = pos.m_123341_() + 0.2D + random.m_188500_() * 0.6D;
        double y = pos.m_123342_() + 0.6D + random.m_188500_() * 0.4D;
        double z = pos.m_123343_() + 0.2D + random.m_188500_() * 0.6D;
        level.m_7106_(ModParticles.HUSH_DARKNESS.get(), x, y, z, 0.0D, 0.0D, 0.0D);
    }

    /** Whisper, audible only to a nearby player who is sneaking. */
    public static void tickAcoustic(Level level, BlockPos pos, RandomSource random) {
        // Client-only. On the server this returns before any lookup.
        if (!level.f_46443_) return;
        // The nearest-player search runs on every call, before the 1-in-140 roll.
        Player player = level.m_45924_(
                pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, ACOUSTIC_RADIUS, false);
        if (player == null || !player.m_6047_()) return;
        if (random.m_188503_(ACOUSTIC_CHANCE) != 0) return;

        // Quiet volume 0.2, with pitch between 0.6 and 0.75.
        level.m_7785_(
                pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D,
                ModSounds.HUSH_WHISPER.get(), SoundSource.AMBIENT,
                0.2F, 0.6F + random.m_188501_() * 0.15F, false);
    }

    /** Occasionally flicker particles on any torch directly touching the block. */
    public static void tickLight(Level level, BlockPos pos, RandomSource random) {
        if (!ClientConfig.enableShadowParticlesCache) return;
        if (random.m_188503_(LIGHT_CHANCE) != 0) return;

        // Checks all six neighbours. Each torch-like neighbour gets its own particle from a single
        // roll.
        for (Direction dir : Direction.values()) {
            BlockPos neighbor = pos.m_121945_(dir);
            BlockState nState = level.m_8055_(neighbor);
            if (isTorchLike(nState)) {
                level.m_7106_(ParticleTypes.f_123745_,
                        neighbor.m_123341_() + 0.5D, neighbor.m_123342_() + 0.6D, neighbor.m_123343_() + 0.5D,
                        0.0D, 0.01D, 0.0D);
            }
        }
    }

    /** Convenience: run all three cues in one call (client only). */
    public static void tickAll(Level level, BlockPos pos, RandomSource random) {
        // All three cues share one RandomSource but roll independently, so any combination can
        // fire in one call.
        tickVisual(level, pos, random);
        tickAcoustic(level, pos, random);
        tickLight(level, pos, random);
    }

    // --- Server-side ambient cues -----------------------------------------
    //
    // Thin mirror of the client cues, driven from the server.  Each function
    // owns its own sampling rate (no additive master gate).

    /** Low, close shadow tendrils dissolving off the block. */
    public static void tickServerVisual(ServerLevel level, BlockPos pos, RandomSource random) {
        // No ClientConfig gate on the server side. Only the roll limits it.
        if (random.m_188503_(VISUAL_CHANCE) != 0) return;
        double x = pos.m_123341_() + 0.5D;
        double y = pos.m_123342_() + 0.9D;
        double z = pos.m_123343_() + 0.5D;
        // One particle near the top centre, spread by 0.3 horizontally and 0.2 vertically.
        level.m_8767_(ModParticles.HUSH_DARKNESS.get(),
                x, y, z, 1, 0.3D, 0.2D, 0.3D, 0.0D);
    }

    /** Whisper, audible to a server-side player sneaking nearby. */
    public static void tickServerAcoustic(ServerLevel level, BlockPos pos, RandomSource random) {
        Player player = level.m_45924_(
                pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, ACOUSTIC_RADIUS, false);
        // Only a sneaking ServerPlayer qualifies. The sound goes to that player alone through
        // HushPlayerCues.
        if (!(player instanceof ServerPlayer sp) || !player.m_6047_()) return;
        if (random.m_188503_(ACOUSTIC_CHANCE) != 0) return;

        HushPlayerCues.playLocalSound(sp,
                ModSounds.HUSH_WHISPER.get(), SoundSource.AMBIENT,
                pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D,
                0.2F, 0.6F + random.m_188501_() * 0.15F, random);
    }

    /** Occasionally flicker particles on any torch directly touching the block. */
    public static void tickServerLight(ServerLevel level, BlockPos pos, RandomSource random) {
        if (random.m_188503_(LIGHT_CHANCE) != 0) return;
        for (Direction dir : Direction.values()) {
            BlockPos neighbor = pos.m_121945_(dir);
            BlockState nState = level.m_8055_(neighbor);
            if (isTorchLike(nState)) {
                level.m_8767_(ParticleTypes.f_123745_,
                        neighbor.m_123341_() + 0.5D, neighbor.m_123342_() + 0.6D, neighbor.m_123343_() + 0.5D,
                        1, 0.0D, 0.0D, 0.0D, 0.01D);
            }
        }
    }

    /** Server-side convenience mirroring {@link #tickAll}. */
    public static void tickAllServer(ServerLevel level, BlockPos pos, RandomSource random) {
        tickServerVisual(level, pos, random);
        tickServerAcoustic(level, pos, random);
        tickServerLight(level, pos, random);
    }

    private static boolean isTorchLike(BlockState state) {
        return state.m_60713_(Blocks.f_50081_) || state.m_60713_(Blocks.f_50082_) || state.m_60713_(Blocks.f_50681_);
    }
}
