// Stand-in for the host (Minecraft): what armor is made of.
package net.minecraft.world.item;

public interface ArmorMaterial {
}
