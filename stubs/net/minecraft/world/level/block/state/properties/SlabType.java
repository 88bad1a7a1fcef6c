// Stand-in for the host (SlabType): the values of a block state property.
package net.minecraft.world.level.block.state.properties;

public enum SlabType { TOP, BOTTOM, DOUBLE }
