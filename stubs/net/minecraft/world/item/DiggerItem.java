// Stand-in for the host (Minecraft): a digging tool.
package net.minecraft.world.item;

public class DiggerItem extends TieredItem {
    public DiggerItem(Properties properties) {
        super(properties);
    }
}
