/*
 * Registers eight particle types for the mod. Each is a plain SimpleParticleType that carries no
 * extra data, so the registered object itself can be passed wherever particle options are needed.
 * Suppliers create them once register has attached PARTICLE_TYPES to an event bus and registration
 * has run.
 */
package com.selranor.thehush.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "thehush");

    /**
     * Every type passes false, so none overrides the client's particle limiter; changing one to
     * true affects only that type.
     */
    public static final RegistryObject<SimpleParticleType> HUSH_DARKNESS =
            PARTICLE_TYPES.register("hush_darkness", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> SHADOW_WISP =
            PARTICLE_TYPES.register("shadow_wisp", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> HUSH_GLOW =
            PARTICLE_TYPES.register("hush_glow", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> SPIRIT_LENS_FLASH =
            PARTICLE_TYPES.register("spirit_lens_flash", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> HUSH_SCREECH_WAVE =
            PARTICLE_TYPES.register("hush_screech_wave", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> HUSH_DREAD_DRIP =
            PARTICLE_TYPES.register("hush_dread_drip", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> HUSH_BLOOD_EMBER =
            PARTICLE_TYPES.register("hush_blood_ember", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> PARANOIA_STATIC =
            PARTICLE_TYPES.register("paranoia_static", () -> new SimpleParticleType(false));

    /**
     * Must be called for any of these types to exist; get() on a field before then fails.
     */
    public static void register(IEventBus bus) {
        PARTICLE_TYPES.register(bus);
    }
}
