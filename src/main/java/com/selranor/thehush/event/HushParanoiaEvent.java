package com.selranor.thehush.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Cancelable player event carrying the type of a paranoia effect.
 */
@Cancelable
public class HushParanoiaEvent extends PlayerEvent {

    /**
     * Stored exactly as passed, with no check, so listeners may see null or any string.
     */
    private final String paranoiaType;

    public HushParanoiaEvent(ServerPlayer player, String paranoiaType) {
        super(player);
        this.paranoiaType = paranoiaType;
    }

    /** Returns the type of paranoia being dispatched. */
    public String getParanoiaType() {
        return paranoiaType;
    }
}
