// Stand-in for the host (Minecraft): a digging tool.
package net.minecraft.world.item;

public class ShovelItem extends DiggerItem {
    public ShovelItem(Properties properties) {
        super(properties);
    }
}
