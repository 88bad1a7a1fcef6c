// Stand-in for the host (Minecraft): a goal that sets the mob's target and keeps it while the target stays alive and in range.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {
    protected final Mob f_26135_;
    protected LivingEntity f_26137_;

    public TargetGoal(Mob mob) {
        this.f_26135_ = mob;
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = this.f_26135_.m_5448_();
        if (target == null) target = this.f_26137_;
        if (target == null || !target.m_6084_() || target.m_5833_()) return false;
        double range = this.f_26135_.m_21133_(Attributes.f_22277_);
        if (this.f_26135_.m_20280_(target) > range * range) return false;
        this.f_26135_.m_6710_(target);
        return true;
    }

    @Override
    public void m_8056_() {
        this.f_26135_.m_6710_(this.f_26137_);
    }

    @Override
    public void m_8041_() {
        this.f_26135_.m_6710_(null);
        this.f_26137_ = null;
    }
}
