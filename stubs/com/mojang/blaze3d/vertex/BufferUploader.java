// Stand-in for the host (draw call): records the batch that would be drawn.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.Minecraft;

public final class BufferUploader {
    private BufferUploader() {
    }

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        Minecraft.m_91087_().record("draw " + buffer.mode() + " " + buffer.format() + " " + buffer.vertexCount() + " vertices");
    }
}
