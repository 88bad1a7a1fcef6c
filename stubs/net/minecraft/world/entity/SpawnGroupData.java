// Stand-in for the host (Minecraft): data shared by a group of spawned mobs.
package net.minecraft.world.entity;

public interface SpawnGroupData {}
