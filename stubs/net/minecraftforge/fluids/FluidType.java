// Stand-in for the host (Forge fluids): the kind of fluid an entity is in (water, lava...).
package net.minecraftforge.fluids;

public class FluidType {
}
