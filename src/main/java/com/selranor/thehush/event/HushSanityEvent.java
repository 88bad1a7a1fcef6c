package com.selranor.thehush.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Cancelable player event describing a sanity change from an old to a new value.
 * The new value can be adjusted and is clamped to 0–100.
 */
@Cancelable
public class HushSanityEvent extends PlayerEvent {

    private final int oldSanity;
    private int newSanity;

    public HushSanityEvent(ServerPlayer player, int oldSanity, int newSanity) {
        super(player);
        this.oldSanity = oldSanity;
        // The constructor stores the value unclamped; only setNewSanity clamps it.
        this.newSanity = newSanity;
    }

    public int getOldSanity() {
        return oldSanity;
    }

    public int getNewSanity() {
        return newSanity;
    }

    public void setNewSanity(int newSanity) {
        // Clamped to 0–100, e.g. 130 becomes 100 and -5 becomes 0.
        this.newSanity = Math.max(0, Math.min(100, newSanity));
    }
}
