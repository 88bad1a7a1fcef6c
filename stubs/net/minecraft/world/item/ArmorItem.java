// Stand-in for the host (Minecraft): a piece of armor of a material.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    private final ArmorMaterial material;

    public ArmorItem(ArmorMaterial material, Properties properties) {
        super(properties);
        this.material = material;
    }

    public ArmorMaterial m_40401_() { return this.material; }
}
