// Stand-in for the host (Minecraft): now and then looks at the nearest entity of a class for a short while.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob f_25512_;
    protected final Class<? extends LivingEntity> f_25515_;
    protected final float f_25513_;
    protected LivingEntity f_25514_;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.f_25512_ = mob;
        this.f_25515_ = lookAtType;
        this.f_25513_ = lookDistance;
        this.m_7021_(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (this.f_25512_.m_217043_().m_188501_() >= 0.02F) return false;
        // The mob's own attack target gets no preference here; Minecraft's goal looks at that
        // target first when the mob has one.
        LivingEntity best = null;
        double bestSq = (double) this.f_25513_ * this.f_25513_;
        for (LivingEntity e : this.f_25512_.m_9236_().m_6443_(this.f_25515_, this.f_25512_.m_20191_().m_82400_(this.f_25513_), LivingEntity::m_6084_)) {
            if (e == this.f_25512_ || e.m_5833_()) continue;
            double d = this.f_25512_.m_20280_(e);
            if (d < bestSq) {
                best = e;
                bestSq = d;
            }
        }
        this.f_25514_ = best;
        return best != null;
    }

    @Override
    public boolean m_8045_() {
        return this.f_25514_ != null && this.f_25514_.m_6084_() && this.lookTime > 0
                && this.f_25512_.m_20280_(this.f_25514_) <= (double) this.f_25513_ * this.f_25513_;
    }

    @Override
    public void m_8056_() {
        this.lookTime = 40 + this.f_25512_.m_217043_().m_188503_(40);
    }

    @Override
    public void m_8041_() {
        this.f_25514_ = null;
    }

    @Override
    public void m_8037_() {
        if (this.f_25514_ != null) this.f_25512_.m_21563_().m_24960_(this.f_25514_, 10.0F, (float) this.f_25512_.m_8132_());
        this.lookTime--;
    }
}
