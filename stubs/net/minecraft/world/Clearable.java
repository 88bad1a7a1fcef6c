// Stand-in for the host (clearable): something whose contents can be emptied.
package net.minecraft.world;

public interface Clearable {
    void m_6211_();
}
