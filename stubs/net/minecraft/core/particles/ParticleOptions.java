// Stand-in for the host (ParticleOptions): what to spawn as a particle; the stand-in only records it.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
