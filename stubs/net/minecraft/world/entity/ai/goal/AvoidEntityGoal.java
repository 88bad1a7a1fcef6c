// Stand-in for the host (Minecraft): flees from the nearest entity of a class that comes too close.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob f_25015_;
    private final Class<T> avoidClass;
    private final float maxDist;
    private final double walkSpeed;
    private final double sprintSpeed;
    protected T f_25016_;
    private Path path;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeed, double sprintSpeed) {
        this.f_25015_ = mob;
        this.avoidClass = avoidClass;
        this.maxDist = maxDist;
        this.walkSpeed = walkSpeed;
        this.sprintSpeed = sprintSpeed;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        T nearest = null;
        double bestSq = (double) this.maxDist * this.maxDist;
        // Every living entity of the class counts here, including spectators and creative players;
        // Minecraft's goal skips them and applies combat targeting rules.
        for (T e : this.f_25015_.m_9236_().m_6443_(this.avoidClass, this.f_25015_.m_20191_().m_82400_(this.maxDist), LivingEntity::m_6084_)) {
            double d = this.f_25015_.m_20280_(e);
            if (d < bestSq) {
                nearest = e;
                bestSq = d;
            }
        }
        if (nearest == null) return false;
        Vec3 away = this.f_25015_.m_20182_().m_82546_(nearest.m_20182_());
        away = away.m_82556_() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : away.m_82541_();
        // The flee point lies straight away from the threat at three quarters of maxDist;
        // Minecraft picks a random spot away from it and rejects a spot no farther from the
        // threat.
        Vec3 dest = this.f_25015_.m_20182_().m_82549_(away.m_82490_(this.maxDist * 0.75D));
        this.path = this.f_25015_.m_21573_().m_7864_(BlockPos.m_274446_(dest), 1);
        this.f_25016_ = nearest;
        return this.path != null;
    }

    @Override
    public boolean m_8045_() {
        return !this.f_25015_.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() {
        this.f_25015_.m_21573_().m_26536_(this.path, this.walkSpeed);
    }

    @Override
    public void m_8041_() {
        this.f_25016_ = null;
    }

    @Override
    public void m_8037_() {
        if (this.f_25016_ != null) {
            this.f_25015_.m_21573_().m_26517_(this.f_25015_.m_20280_(this.f_25016_) < 49.0D ? this.sprintSpeed : this.walkSpeed);
        }
    }
}
