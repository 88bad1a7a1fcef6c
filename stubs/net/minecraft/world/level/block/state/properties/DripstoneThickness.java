// Stand-in for the host (DripstoneThickness): the values of a block state property.
package net.minecraft.world.level.block.state.properties;

public enum DripstoneThickness { TIP_MERGE, TIP, FRUSTUM, MIDDLE, BASE }
