/*
 * Performs a single-tick slam from a wall climb toward the preferred stalk target when that player
 * is close. The gate requires CLIMBING_WALL state, horizontal distance within 4.0, a target no
 * more than 0.75 above the hush and m_142582_ visibility. Start does all the work: it drops to
 * GROUND, launches the hush toward the target, plays sound and particles, damages only at 2.5 or
 * closer, and sets a cooldown of 80. Because continuation always returns false, stop follows at
 * once and releases the velocity claim and target.
 */
package com.selranor.thehush.entity.ai.movement;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.init.ModSounds;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class HushWallSlamGoal extends HushBaseGoal {

    /**
     * Horizontal reach only. Height is limited separately, to the target being at most 0.75 above
     * the hush.
     */
    private static final double TRIGGER_DIST = 4.0;

    public HushWallSlamGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        // Returns false while the base-class cooldown check reports true, so the `setCooldown(80)`
        // at the end of a slam blocks reuse until it runs out.
        if (tickCooldown()) return false;
        if (hush.getClimbState() != HushEntity.ClimbState.CLIMBING_WALL) return false;
        if (hush.isTopOutInProgress()) return false;
        if (hush.hasCommittedSqueeze()) return false;
        if (hush.isVanishing()) return false;

        Player nearest = hush.getPreferredStalkTarget();
        if (nearest == null) return false;
        double dx = nearest.m_20185_() - hush.m_20185_();
        double dz = nearest.m_20189_() - hush.m_20189_();
        double horizDist = Math.sqrt(dx * dx + dz * dz);
        if (horizDist > TRIGGER_DIST) return false;
        if (nearest.m_20186_() > hush.m_20186_() + 0.75) return false;
        if (!hush.m_142582_(nearest)) return false;

        setGoalTarget(nearest);
        return true;
    }

    // One-shot: all work happens in start()
    @Override
    public boolean m_8045_() { return false; }

    @Override
    public void m_8056_() {
        if (getGoalTarget() == null) return;
        hush.setClimbState(HushEntity.ClimbState.GROUND);
        hush.triggerHushAnimation("slam");

        // The launch direction comes from the normalised 3D offset, so height difference shrinks
        // the horizontal push. For an offset of (3, -4, 0), the direction is (0.6, -0.8, 0) and x
        // becomes 0.57. With zero offset, the target's m_20154_ vector reversed is used.
        Vec3 dir = getGoalTarget().m_20182_().m_82546_(hush.m_20182_());
        if (dir.m_82556_() < 0.0001D) dir = getGoalTarget().m_20154_().m_82490_(-1.0);
        else dir = dir.m_82541_();
        // The 0.95 horizontal push and 0.38 lift are registered under this goal and released in
        // stop right after.
        hush.getVelocityPipeline().setGoalVelocity(
                new Vec3(dir.f_82479_ * 0.95, 0.38, dir.f_82481_ * 0.95), this);
        hush.m_21563_().m_24960_(getGoalTarget(), 30f, 30f);
        hush.m_6710_(getGoalTarget());

        hush.m_5496_(ModSounds.HUSH_LUNGE.get(), 1.1f,
                0.8f + hush.m_9236_().f_46441_.m_188501_() * 0.2f);

        // Damage uses the distance before the launch has moved the hush, so a slam started farther
        // than 2.5 away never hits.
        if (hush.m_20270_(getGoalTarget()) <= 2.5) {
            hush.m_7327_(getGoalTarget());
            hush.applyFearEffects(getGoalTarget());
        }

        if (hush.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123762_,
                    hush.m_20185_(), hush.m_20186_() + 0.8, hush.m_20189_(), 10, 0.25, 0.3, 0.25, 0.03);
            serverLevel.m_8767_(ParticleTypes.f_123759_,
                    hush.m_20185_(), hush.m_20186_() + 0.5, hush.m_20189_(), 6, 0.2, 0.2, 0.2, 0.01);
        }

        // Set only after a slam that actually ran. An early return for a null target sets no
        // cooldown.
        setCooldown(80);
    }

    /**
     * Clearing the target here means the next gate check must pick a fresh player.
     */
    @Override
    public void m_8041_() {
        hush.getVelocityPipeline().clearGoalVelocity(this);
        setGoalTarget(null);
    }

}
