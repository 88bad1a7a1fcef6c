// Stand-in for the host (Forge client events): posted on the mod bus so mods name the provider of each particle type; each is given to the client's particle engine.
package net.minecraftforge.client.event;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.Event;

public class RegisterParticleProvidersEvent extends Event {
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
                                                              Function<SpriteSet, ParticleProvider<T>> registration) {
        Minecraft.m_91087_().hostParticleEngine().hostRegister(type, registration.apply(new SpriteSet() {
        }));
    }
}
