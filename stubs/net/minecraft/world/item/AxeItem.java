// Stand-in for the host (Minecraft): a digging tool.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    public AxeItem(Properties properties) {
        super(properties);
    }
}
