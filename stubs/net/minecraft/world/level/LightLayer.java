// Stand-in for the host (light layer): sky light or block light.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
