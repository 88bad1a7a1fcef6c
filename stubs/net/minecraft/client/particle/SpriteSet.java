// Stand-in for the host (particle sprites): the sprites of one particle type; there are no textures here.
package net.minecraft.client.particle;

public interface SpriteSet {
}
