// Stand-in for the host (fluid): a fluid type by registry id.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;

public class Fluid {
    private final ResourceLocation id;

    public Fluid(ResourceLocation id) { this.id = id; }

    public ResourceLocation hostId() { return id; }
}
