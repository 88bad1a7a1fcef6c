// Stand-in for the host (Minecraft): makes a mob jump on its next AI step.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    private final Mob mob;
    private boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24901_() { this.jump = true; }

    public void m_8124_() {
        this.mob.m_6862_(this.jump);
        this.jump = false;
    }
}
