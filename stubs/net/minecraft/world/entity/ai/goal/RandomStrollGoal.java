// Stand-in for the host (Minecraft): now and then walks to a random reachable spot nearby.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.pathfinder.Path;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob f_25725_;
    protected final double f_25728_;
    private Path path;

    public RandomStrollGoal(PathfinderMob mob, double speed) {
        this.f_25725_ = mob;
        this.f_25728_ = speed;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (this.f_25725_.m_217043_().m_188503_(120) != 0) return false;
        BlockPos here = this.f_25725_.m_20183_();
        // Any offset within 10 blocks across and 3 up or down is taken, with no check that the mob
        // can stand there, unlike Minecraft's random-position picker.
        BlockPos goal = here.m_7918_(this.f_25725_.m_217043_().m_188503_(21) - 10, this.f_25725_.m_217043_().m_188503_(7) - 3,
                this.f_25725_.m_217043_().m_188503_(21) - 10);
        this.path = this.f_25725_.m_21573_().m_7864_(goal, 1);
        return this.path != null;
    }

    @Override
    public boolean m_8045_() {
        return !this.f_25725_.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() {
        this.f_25725_.m_21573_().m_26536_(this.path, this.f_25728_);
    }

    @Override
    public void m_8041_() {
        this.f_25725_.m_21573_().m_26573_();
        this.path = null;
    }
}
