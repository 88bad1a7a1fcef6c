// Stand-in for the host (Minecraft): a goal with its priority and whether it is running.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    /** A higher-priority (lower number) goal may take the flags of this running, interruptible one. */
    public boolean m_26002_(WrappedGoal other) {
        return this.m_6767_() && other.priority < this.priority;
    }

    @Override public boolean m_8036_() { return this.goal.m_8036_(); }
    @Override public boolean m_8045_() { return this.goal.m_8045_(); }
    @Override public boolean m_6767_() { return this.goal.m_6767_(); }
    @Override public boolean m_183429_() { return this.goal.m_183429_(); }
    @Override public void m_8037_() { this.goal.m_8037_(); }
    @Override public EnumSet<Flag> m_7684_() { return this.goal.m_7684_(); }

    @Override
    public void m_8056_() {
        if (this.running) return;
        this.running = true;
        this.goal.m_8056_();
    }

    @Override
    public void m_8041_() {
        if (!this.running) return;
        this.running = false;
        this.goal.m_8041_();
    }

    public boolean m_7620_() { return this.running; }
    public int m_26012_() { return this.priority; }
    public Goal m_26015_() { return this.goal; }
}
