// Stand-in for the host (ParticleTypes): the vanilla particle kinds the mod spawns, registered under their fields as the mod names no id; spawning only records them.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class ParticleTypes {
    private ParticleTypes() {}

    /**
     * Each type is registered under minecraft plus its field name as the id, unlike the game,
     * whose ids are the particles' own names.
     */
    private static <T extends ParticleType<?>> T vanilla(String field, T type) {
        ForgeRegistries.PARTICLE_TYPES.register(new ResourceLocation("minecraft", field), type);
        return type;
    }

    public static final SimpleParticleType f_123745_ = vanilla("f_123745_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123746_ = vanilla("f_123746_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123755_ = vanilla("f_123755_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123757_ = vanilla("f_123757_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123758_ = vanilla("f_123758_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123759_ = vanilla("f_123759_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123760_ = vanilla("f_123760_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123762_ = vanilla("f_123762_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123765_ = vanilla("f_123765_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123783_ = vanilla("f_123783_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123784_ = vanilla("f_123784_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123786_ = vanilla("f_123786_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123789_ = vanilla("f_123789_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123790_ = vanilla("f_123790_", new SimpleParticleType(false));
    public static final ParticleType<BlockParticleOption> f_123794_ = vanilla("f_123794_", new ParticleType<>(false));
    public static final SimpleParticleType f_123796_ = vanilla("f_123796_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123806_ = vanilla("f_123806_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123809_ = vanilla("f_123809_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123810_ = vanilla("f_123810_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123813_ = vanilla("f_123813_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123815_ = vanilla("f_123815_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175833_ = vanilla("f_175833_", new SimpleParticleType(false));
    public static final SimpleParticleType f_235898_ = vanilla("f_235898_", new SimpleParticleType(false));
}
