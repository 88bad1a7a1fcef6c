/*
 * A cancelable Forge player event carrying a sanity change; listeners can read the old value and
 * replace the new one.
 */
package com.selranor.thehush.api.events;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class HushSanityEvent extends PlayerEvent {
    private final int oldSanity;
    private int newSanity;
    public HushSanityEvent(ServerPlayer player, int oldSanity, int newSanity) { super(player); this.oldSanity = oldSanity; this.newSanity = newSanity; }
    public int getOldSanity() { return oldSanity; }
    public int getNewSanity() { return newSanity; }
    /**
     * Clamps to 0..100, so 130 becomes 100; the constructor stores its value unclamped.
     */
    public void setNewSanity(int newSanity) { this.newSanity = Math.max(0, Math.min(100, newSanity)); }
}
