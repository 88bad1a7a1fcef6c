// Stand-in for the host (Half): the values of a block state property.
package net.minecraft.world.level.block.state.properties;

public enum Half { TOP, BOTTOM }
