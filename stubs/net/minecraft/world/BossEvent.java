// Stand-in for the host (boss bar): a named bar with progress, colour and style.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    /**
     * Picks its own random id; the game's BossEvent takes the id as a constructor argument.
     */
    private final UUID id = UUID.randomUUID();
    protected Component f_18840_;
    protected float f_146638_ = 1.0F;
    protected BossBarColor f_18842_;
    protected BossBarOverlay f_18843_;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.f_18840_ = name;
        this.f_18842_ = color;
        this.f_18843_ = overlay;
    }

    public UUID m_18860_() { return id; }
    public Component m_18861_() { return f_18840_; }
    public void m_6456_(Component name) { this.f_18840_ = name; }
    public float m_142717_() { return f_146638_; }
    public void m_142711_(float progress) { this.f_146638_ = progress; }
    public BossBarColor m_18862_() { return f_18842_; }
    public void m_6451_(BossBarColor color) { this.f_18842_ = color; }

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
