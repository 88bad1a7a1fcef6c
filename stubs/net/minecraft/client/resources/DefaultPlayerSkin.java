// Stand-in for the host (default skins): a player without a known skin gets the wide or slim default by UUID parity.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final ResourceLocation WIDE = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    private static final ResourceLocation SLIM = new ResourceLocation("minecraft", "textures/entity/player/slim/alex.png");

    private DefaultPlayerSkin() {
    }

    private static boolean isSlim(UUID uuid) {
        return (uuid.hashCode() & 1) == 1;
    }

    public static ResourceLocation m_118627_(UUID uuid) {
        return isSlim(uuid) ? SLIM : WIDE;
    }

    public static String m_118629_(UUID uuid) {
        return isSlim(uuid) ? "slim" : "default";
    }
}
