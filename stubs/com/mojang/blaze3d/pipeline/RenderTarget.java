// Stand-in for the host (framebuffer): the id of its colour texture.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int m_83975_() {
        return 0;
    }
}
