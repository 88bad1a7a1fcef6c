// Stand-in for the host (FluidTags): the vanilla fluid tags the mod tests, with their plain members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private FluidTags() {}

    public static final TagKey<Fluid> f_13131_ = vanilla("water")
            .with("minecraft:water", "minecraft:flowing_water");
    public static final TagKey<Fluid> f_13132_ = vanilla("lava")
            .with("minecraft:lava", "minecraft:flowing_lava");

    public static TagKey<Fluid> create(ResourceLocation id) { return TagKey.m_203882_(Registries.FLUID, id); }

    private static TagKey<Fluid> vanilla(String path) { return create(new ResourceLocation("minecraft", path)); }
}
