// Stand-in for the host (Minecraft): a menu a player has open.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    /** Sends changed slots to the viewer; there is no client to send to here. */
    public void m_38946_() {}
}
