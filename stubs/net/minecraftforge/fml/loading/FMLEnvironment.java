// Stand-in for the host (Forge mod loading): the physical side this process runs as, set by the loader.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Client by default: the stand-in runs the server and one local client in the same process. */
    public static volatile Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
