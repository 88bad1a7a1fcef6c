package com.selranor.thehush.util;

import net.minecraft.world.entity.player.Player;

/** Shared checks on players. */
public final class HushPlayerUtils {

    private HushPlayerUtils() {}

    /** Creative and spectator players are never haunted, hunted or sabotaged. */
    public static boolean isEligibleVictim(Player player) {
        return player != null && !player.m_7500_() && !player.m_5833_();
    }
}
