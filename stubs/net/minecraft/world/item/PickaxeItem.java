// Stand-in for the host (Minecraft): a digging tool.
package net.minecraft.world.item;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Properties properties) {
        super(properties);
    }
}
