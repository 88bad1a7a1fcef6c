// Stand-in for the host (fluid state): the fluid in a cell, if any, and whether it is a source.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    public static final FluidState EMPTY = new FluidState(null, false);

    private final Fluid fluid;
    private final boolean source;

    public FluidState(Fluid fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    public boolean m_76178_() { return fluid == null; }
    public boolean m_76170_() { return source; }
    public Fluid m_76152_() { return fluid; }
    public boolean m_205070_(TagKey<Fluid> tag) { return fluid != null && tag.contains(fluid.hostId()); }
}
