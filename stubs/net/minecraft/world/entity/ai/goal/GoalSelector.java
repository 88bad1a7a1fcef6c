// Stand-in for the host (Minecraft): runs a mob's goals by priority; a goal starts only when each of its flags is free or held by a lower-priority interruptible goal.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Comparator;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new TreeSet<>(
            Comparator.comparingInt(WrappedGoal::m_26012_).thenComparingInt(System::identityHashCode));
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) {
        this.availableGoals.add(new WrappedGoal(priority, goal));
    }


    public void m_25373_() {
        // Stop running goals that may not go on.
        for (WrappedGoal w : this.availableGoals) {
            if (w.m_7620_() && !w.m_8045_()) w.m_8041_();
        }
        this.lockedFlags.values().removeIf(w -> !w.m_7620_());
        // Start the goals that can, best priority first.
        for (WrappedGoal w : this.availableGoals) {
            if (w.m_7620_() || !this.flagsFree(w) || !w.m_8036_()) continue;
            for (Goal.Flag flag : w.m_7684_()) {
                WrappedGoal holder = this.lockedFlags.get(flag);
                if (holder != null) holder.m_8041_();
                this.lockedFlags.put(flag, w);
            }
            this.lockedFlags.values().removeIf(held -> !held.m_7620_() && held != w);
            w.m_8056_();
        }
        // Tick the running ones.
        for (WrappedGoal w : new ArrayList<>(this.availableGoals)) {
            if (w.m_7620_()) w.m_8037_();
        }
    }

    private boolean flagsFree(WrappedGoal goal) {
        for (Goal.Flag flag : goal.m_7684_()) {
            WrappedGoal holder = this.lockedFlags.get(flag);
            if (holder != null && holder.m_7620_() && !holder.m_26002_(goal)) return false;
        }
        return true;
    }
}
