// Stand-in for the host (GPU texture): an id handed out on first use; loading and binding are recorded, not done.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.blaze3d.platform.GlStateManager;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    protected int f_117950_ = -1;

    public abstract void m_6704_(ResourceManager manager) throws IOException;

    public int m_117963_() {
        if (f_117950_ == -1) f_117950_ = NEXT_ID.getAndIncrement();
        return f_117950_;
    }

    public void m_117966_() {
        GlStateManager._bindTexture(m_117963_());
    }

    @Override
    public void close() {
        f_117950_ = -1;
    }
}
