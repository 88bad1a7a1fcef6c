/*
 * Runs a close-range strike on a player. It can be picked only when the entity is available, not
 * topping out, not committed to a squeeze, with attention of at least 55, and only when
 * findLungeTarget returns a player. On start it sets a five-tick windup and may push the body
 * toward the target. Each tick it faces and follows the target, plays the lunge cue on the first
 * windup tick, and counts the windup down. After that it strikes within 2.8, applies fear effects
 * and waits 25 ticks, then despawns if the target's m_6084_ turned false.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModSounds;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Short-range final strike. Delegates to the manual body twitch,
 * plays lunge cue, applies fear effects, despawns after kill.
 */
public class HushLungeGoal extends HushBaseGoal {

    /**
     * Trace: start sets the countdown to 5, and the first tick plays the cue and drops it to 4.
     * The countdown reaches 0 on the fifth tick, so the first strike check and path following both
     * happen on the sixth tick.
     */
    private static final int LUNGE_WINDUP_TICKS = 5;
    /**
     * A hit adds 5 more ticks, so the strike check waits 25 ticks.
     */
    private static final int ATTACK_RECOVERY_TICKS = 20;
    private int attackCooldown = 0;
    /**
     * Set only in start and cleared at the end of the first tick, so the cue can fire at most once
     * per run.
     */
    private boolean windupPending = false;

    public HushLungeGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!isAvailable()) return false;
        if (hush.isTopOutInProgress()) return false;
        if (hush.hasCommittedSqueeze()) return false;
        if (hush.getAttentionLevel() < 55) return false;

        Player target = findLungeTarget();
        if (target == null) return false;
        // Stored so that start and tick act on the same player without searching again.
        this.target = target;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Stops once the target fails the same m_6084_, m_7500_ and m_5833_ tests used in the
        // search. It also stops when the entity leaves GROUND, starts vanishing, repositioning,
        // topping out or squeezing, or when m_20270_ goes past 6.0.
        return target != null && target.m_6084_()
                && !target.m_7500_() && !target.m_5833_()
                && !hush.isVanishing()
                && !hush.isRepositioning()
                && !hush.isTopOutInProgress()
                && !hush.hasCommittedSqueeze()
                && hush.getClimbState() == HushEntity.ClimbState.GROUND
                && hush.m_20270_(target) <= 6.0;
    }

    @Override
    public void m_8056_() {
        attackCooldown = LUNGE_WINDUP_TICKS;
        windupPending = true;
        hush.m_6710_(target);
        // Manual body twitch toward target
        if (target != null && hush.m_20270_(target) > 2.0) {
            double dx = target.m_20185_() - hush.m_20185_();
            double dz = target.m_20189_() - hush.m_20189_();
            // Normalises the horizontal offset so the push is 0.65 toward the target plus 0.25
            // upward. For example, dx 3 and dz 4 give dist 5 and a velocity of (0.39, 0.25, 0.52).
            // The 0.1 guard avoids dividing by a near-zero length.
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 0.1) {
                hush.m_20334_(dx / dist * 0.65, 0.25, dz / dist * 0.65);
                hush.m_21573_().m_26573_();
            }
        }
    }

    @Override
    public void m_8037_() {
        if (target == null) return;
        hush.m_21563_().m_24960_(target, 30f, 30f);
        if (!hush.isClimbing() && attackCooldown <= 0) {
            // Paths every fifth f_19797_ tick, or right away when m_26572_ reports false. Pathing
            // happens only once the countdown is at or below 0 and the entity is not climbing.
            if (hush.f_19797_ % 5 == 0 || !hush.m_21573_().m_26572_()) {
                hush.m_21573_().m_5624_(target, 1.2);
            }
        }

        if (windupPending && attackCooldown == LUNGE_WINDUP_TICKS
                && hush.m_20270_(target) <= 6.0
                && hush.m_142582_(target)) {
            playLungeCue();
        }
        // Cleared even if the distance or m_142582_ check failed, so a skipped cue is not retried
        // during this run.
        windupPending = false;

        if (attackCooldown > 0) {
            attackCooldown--;
            return;
        }

        // Strikes only within 2.8 and when m_142582_ holds. Otherwise the goal keeps following
        // with the countdown at 0.
        if (hush.m_20270_(target) <= 2.8 && hush.m_142582_(target)) {
            hush.m_7327_(target);
            hush.applyFearEffects(target);
            attackCooldown = ATTACK_RECOVERY_TICKS + 5;
            // If the hit leaves m_6084_ false, the entity vanishes instead of preparing another
            // strike.
            if (!target.m_6084_()) {
                hush.vanishAndDespawn();
            }
        }
    }

    @Override
    public void m_8041_() {
        cleanup();
    }

    private void playLungeCue() {
        // The animation trigger runs only where f_46443_ is false, while the sound plays on both
        // sides, with pitch between 0.9 and 1.1.
        if (!hush.m_9236_().f_46443_) {
            hush.triggerAnim("body_twitch", "lunge");
        }
        hush.m_5496_(ModSounds.HUSH_LUNGE.get(), 1.1f, 0.9f + hush.m_9236_().f_46441_.m_188501_() * 0.2f);
    }

    private Player findLungeTarget() {
        Player stalkTarget = hush.getPreferredStalkTarget();
        // The preferred stalk target wins when it passes the player tests, is no more than 2.0
        // above, and is within 30.25 squared distance (5.5 squared, the same bound as the scan).
        if (stalkTarget != null && stalkTarget.m_6084_() && !stalkTarget.m_7500_()
                && !stalkTarget.m_5833_()
                && stalkTarget.m_20186_() - hush.m_20186_() <= 2.0
                && hush.m_20280_(stalkTarget) <= 30.25
                && hush.m_142582_(stalkTarget)) {
            return stalkTarget;
        }

        Player best = null;
        // Keeps the nearest qualifying player within 5.5. Because the test is <=, a later player
        // at an equal distance replaces the earlier one.
        double bestDistSqr = 5.5 * 5.5;
        for (Player p : hush.m_9236_().m_6907_()) {
            if (!p.m_6084_() || p.m_7500_() || p.m_5833_()) continue;
            // Only players more than 2.0 above are skipped; there is no lower bound.
            if (p.m_20186_() - hush.m_20186_() > 2.0) continue;
            double distSqr = hush.m_20280_(p);
            if (distSqr <= bestDistSqr && hush.m_142582_(p)) {
                best = p;
                bestDistSqr = distSqr;
            }
        }
        return best;
    }
}
