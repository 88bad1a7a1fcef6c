// Stand-in for the host (Minecraft): an item of a tool tier.
package net.minecraft.world.item;

public class TieredItem extends Item {
    public TieredItem(Properties properties) {
        super(properties);
    }
}
