// Stand-in for the host (particle engine): makes each particle through the provider registered for its type and ticks it
// for its life; each particle asked for is recorded on Minecraft.calls, nothing is drawn.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    public <T extends ParticleOptions> void hostRegister(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** A particle for the client level: made by its type's provider; one of the host's own types (no provider here) is only recorded. */
    @SuppressWarnings("unchecked")
    public void hostAdd(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft mc = Minecraft.m_91087_();
        ParticleProvider<ParticleOptions> provider = options instanceof ParticleType<?> type ? (ParticleProvider<ParticleOptions>) providers.get(type) : null;
        ResourceLocation id = options instanceof ParticleType<?> type ? ForgeRegistries.PARTICLE_TYPES.getKey(type) : null;
        String name = "particle " + (id != null ? id : options);
        Particle particle = provider == null || mc.f_91073_ == null ? null : provider.m_6966_(options, mc.f_91073_, x, y, z, dx, dy, dz);
        if (particle == null) {
            mc.record(name);
            return;
        }
        particles.add(particle);
        mc.record(name + " made " + particle.getClass().getSimpleName());
    }

    /** One tick of each live particle; those whose life is over are dropped. */
    public void hostTick() {
        for (Particle particle : new ArrayList<>(particles)) particle.m_5989_();
        particles.removeIf(Particle::hostRemoved);
    }
}
