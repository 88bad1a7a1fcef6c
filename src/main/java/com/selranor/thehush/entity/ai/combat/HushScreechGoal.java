/*
 * Screeches at a player who is staring at the Hush, once attention is 70 or more and
 * isHuntingOrEnraged is false. findScreechVictim prefers the preferred stalk target if it is
 * alive, within 20 blocks and looking; otherwise it takes the nearest looking player in range.
 * m_8056_ then plays the animation, particles and sound, applies the effect, knockback and sanity
 * loss in one pass, and sets a 200-tick cooldown; m_8045_ always returns false.
 */
package com.selranor.thehush.entity.ai.combat;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushAdvancements;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Triggers a jaw screech at a player who is looking at the Hush:
 * - Plays HUSH_SCREECH sound
 * - Gives the target Nausea and knockback (pushes them back)
 * - Emits particles around the Hush's head.
 */
public class HushScreechGoal extends HushBaseGoal {
    private static final int SCREECH_COOLDOWN = 200;
    /**
     * Used squared as 400 in every distance check.
     */
    private static final double SCREECH_RANGE = 20.0D;

    public HushScreechGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (tickCooldown()) return false;
        if (!isAvailable()) return false;
        if (hush.getAttentionLevel() < 70) return false;
        
        if (isHuntingOrEnraged()) return false;
        
        // The victim is stored through setGoalTarget so m_8056_ can read it back; null makes
        // m_8036_ fail.
        setGoalTarget(findScreechVictim());
        return getGoalTarget() != null;
    }

    @Override
    public boolean m_8045_() {
        // Single-burst goal: runs once in start, then the cooldown
        // stops re-triggering.
        return false;
    }

    @Override
    public void m_8056_() {
        Player target = getGoalTarget();
        if (target == null) return;
        
        hush.m_21563_().m_24960_(target, 30.0F, 30.0F);
        
        // --- Visuals: trigger jaw animation + particles ---
        hush.triggerHushAnimation("screech");
        if (hush.m_9236_() instanceof ServerLevel sl) {
            // Points from the Hush's eyes to the target's; if their positions nearly coincide
            // (squared length at most 0.0001), it falls back to the Hush's own look vector instead
            // of normalising a near-zero vector.
            Vec3 look = target.m_146892_().m_82546_(hush.m_146892_());
            look = look.m_82556_() > 0.0001D ? look.m_82541_() : hush.m_20154_();
            
            // Puff at the head, offset toward the target
            sl.m_8767_(ParticleTypes.f_123746_,
                hush.m_20185_() + look.f_82479_, hush.m_20186_() + hush.m_20192_(),
                hush.m_20189_() + look.f_82481_,
                20, 0.25, 0.25, 0.25, 0.08);
            sl.m_8767_(ParticleTypes.f_123759_,
                hush.m_20185_(), hush.m_20186_() + hush.m_20192_() * 0.8D,
                hush.m_20189_(),
                12, 0.3, 0.2, 0.3, 0.04);
            sl.m_8767_(ParticleTypes.f_123762_,
                hush.m_20185_(), hush.m_20186_() + hush.m_20192_() * 0.8D,
                hush.m_20189_(),
                8, 0.2, 0.15, 0.2, 0.02);
        }
        
        // Plays at volume 1.4 with pitch 0.45 plus up to 0.1 from m_188501_.
        hush.m_5496_(ModSounds.HUSH_SCREECH.get(), 1.4F, 0.45F + hush.m_9236_().f_46441_.m_188501_() * 0.1F);
        
        target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 60, 0, false, true));
        
        // The push is 1.4 times the horizontal unit direction plus 0.35 upward; a target at the
        // Hush's eye position gets no push.
        Vec3 pushDir = target.m_146892_().m_82546_(hush.m_146892_());
        if (pushDir.m_82556_() > 0.0001D) {
            pushDir = pushDir.m_82541_();
            target.m_5997_(pushDir.f_82479_ * 1.4D, 0.35D, pushDir.f_82481_ * 1.4D);
        }
        target.f_19864_ = true;
        
        if (target instanceof ServerPlayer sp) {
            HushAdvancements.grant(sp, "first_encounter");
            HushAdvancements.grant(sp, "dont_stare");
            HushWorldEvents worldEvents = HushWorldEvents.getInstance();
            if (worldEvents != null) {
                // The 12-point sanity deduction only happens when the HushWorldEvents instance
                // exists, so the screech still runs without it.
                worldEvents.getSanityManager().deductSanity(sp, 12.0F);
            }
        }
        
        // Setting the cooldown and clearing the target last means the next attempt picks a fresh
        // victim after 200 ticks.
        setCooldown(SCREECH_COOLDOWN);
        setGoalTarget(null);
    }

    @Override
    public void m_8041_() {
        cleanup();
    }

    private Player findScreechVictim() {
        Player stalkTarget = hush.getPreferredStalkTarget();
        if (stalkTarget != null
                && stalkTarget.m_6084_()
                && !stalkTarget.m_7500_()
                && !stalkTarget.m_5833_()
                && hush.m_20280_(stalkTarget) <= SCREECH_RANGE * SCREECH_RANGE
                && hush.isPlayerLookingAtMe(stalkTarget)) {
            return stalkTarget;
        }
        
        Player best = null;
        // The best distance starts at the range limit, so only players within 20 blocks qualify,
        // and it shrinks as nearer looking players are found. On equal distance the later player
        // replaces the earlier one.
        double bestDistSqr = SCREECH_RANGE * SCREECH_RANGE;
        for (Player p : hush.m_9236_().m_6907_()) {
            if (!p.m_6084_() || p.m_7500_() || p.m_5833_()) continue;
            double distSqr = hush.m_20280_(p);
            if (distSqr > bestDistSqr) continue;
            if (!hush.isPlayerLookingAtMe(p)) continue;
            best = p;
            bestDistSqr = distSqr;
        }
        return best;
    }
}
