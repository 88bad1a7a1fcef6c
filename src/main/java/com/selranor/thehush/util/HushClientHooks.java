/*
 * Lets shared code trigger client-only effects and cassette playback without touching client
 * classes on a dedicated server. Each method wraps a call into HushClientState or
 * ClientPacketHandler in DistExecutor.unsafeRunWhenOn(Dist.CLIENT, ...), whose outer supplier is
 * only invoked on the client, so the inner call and the classes it names are reached there alone.
 */
package com.selranor.thehush.util;

import com.selranor.thehush.client.ClientPacketHandler;
import com.selranor.thehush.client.HushClientState;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * Dist-safe gateway for client-only side effects; each call only runs on the client.
 */
public final class HushClientHooks {
    private HushClientHooks() {}

    public static void triggerAcousticImpulse(float intensity) {
        // Nothing is returned, so a caller can't tell whether the effect ran; on the server side
        // the call simply does nothing.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> HushClientState.triggerAcousticImpulse(intensity));
    }

    public static void animateShadowEpigraph(BlockState state, Level level,
                                              BlockPos pos, RandomSource random) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> HushClientState.animateShadowEpigraph(state, level, pos, random));
    }

    public static void startCassettePlayback(BlockPos pos) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ClientPacketHandler.startCassettePlayback(pos));
    }

    public static void startCassetteTrack(BlockPos pos, ResourceLocation soundId) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ClientPacketHandler.startCassetteTrack(pos, soundId));
    }

    public static void stopCassettePlayback(BlockPos pos) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ClientPacketHandler.stopCassettePlayback(pos));
    }

    public static void triggerSpiritLensFlash() {
        // The method reference serves as the inner runnable, matching the double lambda used by
        // the other methods.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> HushClientState::triggerSpiritLensFlash);
    }
}
