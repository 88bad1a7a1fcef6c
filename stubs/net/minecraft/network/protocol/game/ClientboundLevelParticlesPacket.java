// Stand-in for the host (ClientboundLevelParticlesPacket): particles the server spawns for one client: where, how spread, how fast and how many.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

public record ClientboundLevelParticlesPacket(ParticleOptions particle, boolean force, double x, double y, double z,
                                              float dx, float dy, float dz, float speed, int count) implements Packet<ClientGamePacketListener> {
}
