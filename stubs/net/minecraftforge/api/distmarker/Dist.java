// Stand-in for the host (Forge): the physical side a class or subscriber belongs to.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
