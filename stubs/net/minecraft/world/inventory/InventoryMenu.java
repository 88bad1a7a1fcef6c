// Stand-in for the host (Minecraft): the player's own inventory menu, open whenever no other menu is.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    private final Inventory inventory;

    public InventoryMenu(Inventory inventory) {
        this.inventory = inventory;
    }
}
