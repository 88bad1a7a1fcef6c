// Stand-in for the host (render shape): how a block is drawn; nothing is drawn here.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL }
