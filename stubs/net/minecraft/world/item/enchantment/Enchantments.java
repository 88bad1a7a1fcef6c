// Stand-in for the host (Minecraft): the enchantment the mod reads (silk touch, which lets a player take an illusion block whole).
package net.minecraft.world.item.enchantment;

public class Enchantments {
    public static final Enchantment f_44985_ = new Enchantment("minecraft:silk_touch");
}
