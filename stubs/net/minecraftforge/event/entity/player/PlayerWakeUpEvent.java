// Stand-in for the host (Forge events): posted when a player wakes up.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerWakeUpEvent extends PlayerEvent {
    private final boolean updateLevel;

    /** updateLevel: the player left the bed by itself, rather than being woken when the night was slept through. */
    public PlayerWakeUpEvent(Player player, boolean wakeImmediately, boolean updateLevel) {
        super(player);
        this.updateLevel = updateLevel;
    }

    public boolean updateLevel() { return this.updateLevel; }
}
