/*
 * A cancelable Forge player event carrying a server player and a paranoia type string that
 * listeners can read.
 */
package com.selranor.thehush.api.events;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class HushParanoiaEvent extends PlayerEvent {
    /**
     * Any string is accepted, and nothing checks it.
     */
    private final String paranoiaType;

    public HushParanoiaEvent(ServerPlayer player, String paranoiaType) {
        super(player);
        this.paranoiaType = paranoiaType;
    }

    public String getParanoiaType() { return paranoiaType; }
}
