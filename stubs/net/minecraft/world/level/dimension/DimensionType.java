// Stand-in for the host (dimension type): whether a dimension has sky light.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_223549_) {
    public static final DimensionType OVERWORLD = new DimensionType(true);
    public static final DimensionType NO_SKY = new DimensionType(false);
}
