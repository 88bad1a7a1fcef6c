// Stand-in for the host (Minecraft): who moves an entity.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON }
