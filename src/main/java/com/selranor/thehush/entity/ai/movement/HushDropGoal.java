/*
 * Carries the hush through a DROPPING climb state until it lands, times out or enters fluid. Start
 * aims a downward goal velocity toward the preferred stalk target and marks the drop as an ambush
 * when falling from nearly straight above it. Tick waits for m_20096_, then resolves an ambush hit
 * with knockback, particles, sound and advancements. It then sets GROUND, centres the hush on its
 * block and paths toward the target. `landingHandled` ends the goal, and stop always leaves the
 * climb state off DROPPING and applies an attack cooldown of 20.
 */
package com.selranor.thehush.entity.ai.movement;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushAdvancements;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class HushDropGoal extends HushBaseGoal {

    /**
     * Safety limit. On tick 121 the drop is abandoned as a plain landing and the scheduled thud is
     * cleared.
     */
    private static final int MAX_DROP_TICKS = 120;

    private boolean isAmbushDrop  = false;
    private boolean landingHandled = false;
    private int dropTicks         = 0;

    public HushDropGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
    }

    /**
     * The goal only starts when other code has already put the hush into DROPPING. It never starts
     * a drop by itself.
     */
    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        return hush.getClimbState() == HushEntity.ClimbState.DROPPING
                && !hush.hasCommittedSqueeze() && !hush.isVanishing();
    }

    /**
     * Landing, timeout and fluid all set `landingHandled` to true, which ends the goal even if the
     * state were still DROPPING.
     */
    @Override
    public boolean m_8045_() {
        return hush.getClimbState() == HushEntity.ClimbState.DROPPING && !landingHandled;
    }

    /**
     * The per-drop fields are reset here as well as in stop, so a restarted drop never reuses an
     * earlier run's tick count or landing flag.
     */
    @Override
    public void m_8056_() {
        landingHandled = false;
        dropTicks = 0;
        hush.setClimbState(HushEntity.ClimbState.DROPPING);
        hush.triggerHushAnimation("drop_windup");
        hush.scheduleDropThud();

        Player target = hush.getPreferredStalkTarget();
        if (target != null) {
            double dx       = target.m_20185_() - hush.m_20185_();
            double dz       = target.m_20189_() - hush.m_20189_();
            double horizDist = Math.sqrt(dx * dx + dz * dz);
            // Ambush when dropping from almost directly above the target
            isAmbushDrop = horizDist <= 2.5 && hush.m_20186_() > target.m_20186_();

            Vec3 toPlayer = target.m_20182_().m_82546_(hush.m_20182_());
            if (toPlayer.m_82556_() < 0.0001D) {
                toPlayer = Vec3.f_82478_;
            } else {
                // The full 3D offset is normalised, so a steep drop gets little sideways speed.
                // For a target 2 east and 4 below, length is about 4.47 and the ambush scale of
                // 0.15 gives x of about 0.067. Only x and z are kept; y is replaced by -0.3 for an
                // ambush or -0.1 otherwise.
                toPlayer = toPlayer.m_82541_().m_82490_(isAmbushDrop ? 0.15 : 0.35);
            }
            hush.getVelocityPipeline().setGoalVelocity(
                    new Vec3(toPlayer.f_82479_, isAmbushDrop ? -0.3 : -0.1, toPlayer.f_82481_), this);
        } else {
            isAmbushDrop = false;
        }
    }

    @Override
    public void m_8037_() {
        dropTicks++;
        if (dropTicks > MAX_DROP_TICKS) {
            hush.setClimbState(HushEntity.ClimbState.GROUND);
            landingHandled = true;
            isAmbushDrop = false;
            hush.clearPendingDropThud();
            return;
        }

        // Fluid ends the drop with no hit and no repositioning. `isAmbushDrop` is left for stop to
        // reset.
        if (hush.isInFluid()) {
            hush.setClimbState(HushEntity.ClimbState.GROUND);
            landingHandled = true;
            hush.clearPendingDropThud();
            return;
        }

        if (hush.m_20096_()) {
            Player target = hush.getPreferredStalkTarget();

            if (isAmbushDrop && target != null) {
                double dist = hush.m_20270_(target);
                // The ambush hit is checked once, on the landing tick, against 3.5 range and
                // m_142582_. A miss just lands normally.
                if (dist <= 3.5 && hush.m_142582_(target)) {
                    hush.m_7327_(target);
                    hush.applyFearEffects(target);
                    Vec3 knockDir = target.m_20182_().m_82546_(hush.m_20182_());
                    // If the two positions coincide, the target's own m_20154_ vector is used as
                    // the push direction instead of a zero vector.
                    if (knockDir.m_82556_() < 0.0001D) knockDir = target.m_20154_();
                    else knockDir = knockDir.m_82541_();

                    // Pushes the target 0.8 along the horizontal direction away from the hush,
                    // plus 0.45 upward.
                    target.m_20334_(
                            knockDir.f_82479_ * 0.8, 0.45, knockDir.f_82481_ * 0.8);
                    target.f_19864_ = true;

                    if (hush.m_9236_() instanceof ServerLevel serverLevel) {
                        serverLevel.m_8767_(ParticleTypes.f_123813_,
                                hush.m_20185_(), hush.m_20186_() + 0.1, hush.m_20189_(),
                                1, 0.0, 0.0, 0.0, 0.0);
                        serverLevel.m_8767_(ParticleTypes.f_123762_,
                                hush.m_20185_(), hush.m_20186_() + 0.1, hush.m_20189_(),
                                18, 0.6, 0.1, 0.6, 0.04);
                        serverLevel.m_8767_(ParticleTypes.f_123746_,
                                hush.m_20185_(), hush.m_20186_() + 0.3, hush.m_20189_(),
                                6, 0.4, 0.2, 0.4, 0.02);
                    }

                    hush.m_5496_(ModSounds.HUSH_LUNGE.get(), 1.2f,
                            0.75f + hush.m_9236_().f_46441_.m_188501_() * 0.15f);

                    if (target instanceof ServerPlayer serverPlayer) {
                        HushAdvancements.grant(serverPlayer, "first_encounter");
                        HushAdvancements.grant(serverPlayer, "above_you");
                    }
                }
                // Cleared whether or not the hit landed, so a single drop can deliver at most one
                // ambush.
                isAmbushDrop = false;
            }

            hush.setClimbState(HushEntity.ClimbState.GROUND);
            BlockPos bp = hush.m_20183_();
            // Snaps x and z to the centre of the block the hush occupies and keeps the current y.
            hush.m_6027_(bp.m_123341_() + 0.5D, hush.m_20186_(), bp.m_123343_() + 0.5D);
            landingHandled = true;
            if (target != null) {
                hush.m_6710_(target);
                // The landing hands off straight into a chase at speed 1.4 toward the preferred
                // stalk target, if there is one.
                hush.m_21573_().m_5624_(target, 1.4);
            }
        }
    }

    /**
     * Stop runs however the goal ended, including an interrupted drop. The DROPPING check keeps
     * the hush from staying in the falling state.
     */
    @Override
    public void m_8041_() {
        hush.getVelocityPipeline().clearGoalVelocity(this);
        isAmbushDrop = false;
        landingHandled = false;
        dropTicks = 0;
        if (hush.getClimbState() == HushEntity.ClimbState.DROPPING) {
            hush.setClimbState(HushEntity.ClimbState.GROUND);
        }

        // Every drop, ambush or not, ends with an attack cooldown of 20.
        hush.setAttackCooldown(20);
    }

}
