// Stand-in for the host (Forge client events): posted on the mod bus so mods name the provider of each particle type; recorded only.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.Event;

public class RegisterParticleProvidersEvent extends Event {
    private final Map<ParticleType<?>, Function<SpriteSet, ?>> providers = new LinkedHashMap<>();

    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
                                                              Function<SpriteSet, ParticleProvider<T>> registration) {
        providers.put(type, registration);
    }

    public Map<ParticleType<?>, Function<SpriteSet, ?>> getProviders() {
        return providers;
    }
}
