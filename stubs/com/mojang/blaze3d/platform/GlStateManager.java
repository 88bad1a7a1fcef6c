// Stand-in for the host (GL state): texture binds are recorded on Minecraft.calls.
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _bindTexture(int id) {
        Minecraft.m_91087_().record("gl bind texture " + id);
    }
}
