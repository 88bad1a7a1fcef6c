/*
 * Handles the hush's fall while its climb state is DROPPING. m_8056_ plays the windup, schedules
 * the landing thud and pushes the hush toward the preferred stalk target. m_8037_ then waits for
 * one of three exits: a 120-tick timeout, fluid, or m_20096_ turning true. Each exit sets the
 * state to GROUND and sets landingHandled, which ends the goal. Only a ground landing after an
 * ambush start can strike the player, and m_8041_ resets the fields and sets a 20-tick attack
 * cooldown.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushAdvancements;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class HushDropGoal extends HushBaseGoal {
    /**
     * This is an upper bound on the fall, so a drop that never lands still ends.
     */
    private static final int MAX_DROP_TICKS = 120;

    private boolean isAmbushDrop = false;
    private boolean landingHandled = false;
    private int dropTicks = 0;

    public HushDropGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        return hush.getClimbState() == HushEntity.ClimbState.DROPPING;
    }

    @Override
    public boolean m_8045_() {
        return hush.getClimbState() == HushEntity.ClimbState.DROPPING && !landingHandled;
    }

    @Override
    public void m_8056_() {
        landingHandled = false;
        dropTicks = 0;
        hush.setClimbState(HushEntity.ClimbState.DROPPING);
        hush.triggerHushAnimation("drop_windup");
        hush.scheduleDropThud();

        Player target = hush.getPreferredStalkTarget();
        if (target != null) {
            double dx = target.m_20185_() - hush.m_20185_();
            double dz = target.m_20189_() - hush.m_20189_();
            double horizDist = Math.sqrt(dx * dx + dz * dz);
            // An ambush needs the player within 2.5 blocks horizontally and lower than the hush,
            // for example 2 blocks to the side and below.
            isAmbushDrop = horizDist <= 2.5 && hush.m_20186_() > target.m_20186_();

            Vec3 toPlayer = target.m_20182_().m_82546_(hush.m_20182_());
            // A zero-length offset cannot be normalized, so the horizontal push falls back to
            // zero.
            if (toPlayer.m_82556_() < 0.0001) {
                toPlayer = Vec3.f_82478_;
            } else {
                toPlayer = toPlayer.m_82541_().m_82490_(isAmbushDrop ? 0.15 : 0.35);
            }

            // Ambush drops move 0.15 sideways and -0.30 down, while other drops drift 0.35
            // sideways at -0.10.
            hush.m_20334_(toPlayer.f_82479_, isAmbushDrop ? -0.30 : -0.10, toPlayer.f_82481_);
        } else {
            isAmbushDrop = false;
        }
    }

    @Override
    public void m_8037_() {
        this.dropTicks++;
        if (this.dropTicks > MAX_DROP_TICKS) {
            hush.setClimbState(HushEntity.ClimbState.GROUND);
            this.landingHandled = true;
            this.isAmbushDrop = false;
            // The scheduled thud is cleared on the timeout and fluid exits; only a ground landing
            // keeps it.
            hush.clearPendingDropThud();
            return;
        }

        if (hush.isInFluid()) {
            hush.setClimbState(HushEntity.ClimbState.GROUND);
            this.landingHandled = true;
            hush.clearPendingDropThud();
            return;
        }

        if (hush.m_20096_()) {
            // The target is looked up again at landing and may differ from the one aimed at in
            // m_8056_.
            Player target = hush.getPreferredStalkTarget();
            if (isAmbushDrop && target != null) {
                double dist = hush.m_20270_(target);
                // The strike needs an m_20270_ of 3.5 or less and a true m_142582_ result;
                // otherwise isAmbushDrop is cleared with no hit.
                if (dist <= 3.5 && hush.m_142582_(target)) {
                    hush.m_7327_(target);
                    hush.applyFearEffects(target);
                    Vec3 knockDir = target.m_20182_().m_82546_(hush.m_20182_());
                    if (knockDir.m_82556_() < 0.0001) knockDir = target.m_20154_(); else knockDir = knockDir.m_82541_();
                    // Knockback is 0.8 along the unit offset plus 0.45 upward, and f_19864_ is set
                    // true with it. When the two positions coincide, the player's m_20154_ gives
                    // the direction instead.
                    target.m_20334_(knockDir.f_82479_ * 0.8, 0.45, knockDir.f_82481_ * 0.8);
                    target.f_19864_ = true;
                    if (hush.m_9236_() instanceof ServerLevel serverLevel) {
                        serverLevel.m_8767_(ParticleTypes.f_123813_, hush.m_20185_(), hush.m_20186_() + 0.1, hush.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
                        serverLevel.m_8767_(ParticleTypes.f_123762_, hush.m_20185_(), hush.m_20186_() + 0.1, hush.m_20189_(), 18, 0.6, 0.1, 0.6, 0.04);
                        serverLevel.m_8767_(ParticleTypes.f_123746_, hush.m_20185_(), hush.m_20186_() + 0.3, hush.m_20189_(), 6, 0.4, 0.2, 0.4, 0.02);
                    }
                    // Pitch ranges from 0.75 to 0.90, drawn from the level random.
                    hush.m_5496_((SoundEvent) ModSounds.HUSH_LUNGE.get(), 1.2F, 0.75F + hush.m_9236_().f_46441_.m_188501_() * 0.15F);
                    if (target instanceof ServerPlayer serverPlayer) {
                        HushAdvancements.grant(serverPlayer, "first_encounter");
                        HushAdvancements.grant(serverPlayer, "above_you");
                    }
                }
                isAmbushDrop = false;
            }
            hush.setClimbState(HushEntity.ClimbState.GROUND);
            BlockPos bp = hush.m_20183_();
            // The hush is moved to the centre of its block at its current height, then chases the
            // target at speed 1.4.
            hush.m_6027_((double) bp.m_123341_() + 0.5,
                    hush.m_20186_(),
                    (double) bp.m_123343_() + 0.5);
            this.landingHandled = true;
            if (target != null) {
                hush.m_6710_(target);
                hush.m_21573_().m_5624_(target, 1.4);
            }
        }
    }

    @Override
    public void m_8041_() {
        this.isAmbushDrop = false;
        this.landingHandled = false;
        this.dropTicks = 0;
        // GROUND is forced only when the goal stops while the state is still DROPPING, so an
        // interrupted fall cannot leave that state stuck.
        if (hush.getClimbState() == HushEntity.ClimbState.DROPPING) {
            hush.setClimbState(HushEntity.ClimbState.GROUND);
        }
        hush.setAttackCooldown(20);
    }
}
