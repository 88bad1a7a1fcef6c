package com.selranor.thehush.util;

import com.selranor.thehush.TheHushMod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * Network utility for sending packets to nearby players.
 */
public final class NetworkHelper {
    private NetworkHelper() {
    }

    /**
     * Sends a packet to all players within a certain radius of the given position.
     *
     * @param level the level to search in
     * @param pos the center position
     * @param radius the distance in blocks
     * @param packet the mod network packet to send
     */
    public static void sendToNearby(ServerLevel level, BlockPos pos, double radius, Object packet) {
        // Null arguments send nothing rather than throwing.
        if (level == null || pos == null || packet == null) {
            return;
        }

        // Comparing against the squared radius avoids a square root: radius 16 gives 256. A
        // negative radius squares to the same value.
        double radiusSq = radius * radius;
        for (Player player : level.m_6907_()) {
            if (player.m_20183_().m_123331_(pos) <= radiusSq) {
                // The cast assumes every player of a ServerLevel is a ServerPlayer.
                TheHushMod.NETWORK.send(
                        PacketDistributor.PLAYER.with(() -> (ServerPlayer) player),
                        packet
                );
            }
        }
    }
}
