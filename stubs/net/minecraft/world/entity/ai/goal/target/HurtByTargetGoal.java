// Stand-in for the host (Minecraft): targets whoever last hurt the mob, unless of an ignored class.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;
    private int timestamp;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob);
        this.toIgnoreDamage = toIgnoreDamage;
        this.m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity attacker = this.f_26135_.m_21188_();
        // Unlike Minecraft's goal, this check applies no attackability test and no universal-anger
        // rule.
        if (attacker == null || this.f_26135_.m_21215_() == this.timestamp || !attacker.m_6084_()) return false;
        for (Class<?> ignored : this.toIgnoreDamage) {
            if (ignored.isInstance(attacker)) return false;
        }
        return true;
    }

    @Override
    public void m_8056_() {
        this.f_26137_ = this.f_26135_.m_21188_();
        this.timestamp = this.f_26135_.m_21215_();
        super.m_8056_();
    }
}
