// Stand-in for the host (Minecraft): body pose of an entity.
package net.minecraft.world.entity;

public enum Pose { STANDING, CROUCHING, SWIMMING, SLEEPING, DYING }
