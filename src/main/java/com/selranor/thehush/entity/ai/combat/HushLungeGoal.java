/*
 * Runs the close-range lunge attack. The gate picks a nearby visible player and only passes when
 * attention is at least 55. Start sets a five-tick windup and, beyond 2.0 distance, a
 * forward-and-up velocity impulse owned by this goal. Tick plays the cue once, counts the shared
 * `attackCooldown` down, then strikes within 2.8 and re-arms for 25 ticks. Stop releases the
 * velocity claim. The goal ends once the target leaves 6.0, the hush leaves the ground, or it
 * starts vanishing, repositioning, topping out or squeezing.
 */
package com.selranor.thehush.entity.ai.combat;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.init.ModSounds;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class HushLungeGoal extends HushBaseGoal {

    /**
     * Initial `attackCooldown` value. Because tick decrements before it checks, five ticks count 5
     * down to 0 and the first strike check falls on the sixth tick.
     */
    private static final int LUNGE_WINDUP_TICKS = 5;
    private static final int ATTACK_RECOVERY_TICKS = 20;
    /**
     * Used for both the windup and the recovery after a hit. While it is positive, tick only
     * counts it down and skips pathing and striking.
     */
    private int attackCooldown = 0;
    /**
     * Set in start and cleared at the end of the first tick, so the lunge cue can play at most
     * once per run.
     */
    private boolean windupPending = false;

    public HushLungeGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Each check is a cheap state flag before the player scan. A passing result stores the chosen
     * player as the goal target for start and tick.
     */
    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        if (!isAvailable()) return false;
        if (hush.isTopOutInProgress()) return false;
        if (hush.hasCommittedSqueeze()) return false;
        if (hush.getAttentionLevel() < 55) return false;

        Player player = findLungeTarget();
        if (player == null) return false;
        setGoalTarget(player);
        return true;
    }

    /**
     * The lunge is picked within 5.5 but keeps running out to 6.0. A target just past 5.5 does not
     * end the goal at once, and any climb state other than GROUND does.
     */
    @Override
    public boolean m_8045_() {
        return getGoalTarget() != null
                && getGoalTarget().m_6084_()
                && !getGoalTarget().m_7500_()
                && !getGoalTarget().m_5833_()
                && !hush.isVanishing()
                && !hush.isRepositioning()
                && !hush.isTopOutInProgress()
                && !hush.hasCommittedSqueeze()
                && hush.getClimbState() == HushEntity.ClimbState.GROUND
                && hush.m_20270_(getGoalTarget()) <= 6.0;
    }

    /**
     * The windup counter is armed before anything else so the first tick sees exactly
     * `LUNGE_WINDUP_TICKS`. The impulse is skipped at 2.0 or closer, where the hush is already in
     * reach.
     */
    @Override
    public void m_8056_() {
        attackCooldown = LUNGE_WINDUP_TICKS;
        windupPending = true;
        hush.m_6710_(getGoalTarget());
        if (getGoalTarget() != null && hush.m_20270_(getGoalTarget()) > 2.0) {
            double dx = getGoalTarget().m_20185_() - hush.m_20185_();
            double dz = getGoalTarget().m_20189_() - hush.m_20189_();
            // Only the horizontal offset is normalised. For dx=3, dz=4, dist=5, the goal velocity
            // is (0.39, 0.25, 0.52): a fixed 0.65 horizontal push plus 0.25 upward, whatever the
            // distance. The 0.1 guard avoids dividing by a near-zero length.
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 0.1) {
                hush.getVelocityPipeline().setGoalVelocity(
                        new Vec3(dx / dist * 0.65, 0.25, dz / dist * 0.65), this);
                hush.m_21573_().m_26573_();
            }
        }
    }

    @Override
    public void m_8037_() {
        if (getGoalTarget() == null) return;
        hush.m_21563_().m_24960_(getGoalTarget(), 30f, 30f);
        // Pathing is reissued on every fifth tick or when m_26572_ reports false, and never during
        // the windup or recovery countdown, so it does not override the lunge impulse.
        if (!hush.isClimbing() && attackCooldown <= 0 &&
                (hush.f_19797_ % 5 == 0 || !hush.m_21573_().m_26572_())) {
            hush.m_21573_().m_5624_(getGoalTarget(), 1.2);
        }

        // Cue plays once, on the first tick of the windup
        if (windupPending && attackCooldown == LUNGE_WINDUP_TICKS
                && hush.m_20270_(getGoalTarget()) <= 6.0
                && hush.m_142582_(getGoalTarget())) {
            playLungeCue();
        }
        // Cleared on every tick, whether or not the cue played. If the target is out of range or
        // unseen on that first tick, the lunge goes ahead silently.
        windupPending = false;

        if (attackCooldown > 0) {
            attackCooldown--;
            return;
        }

        // The strike needs both 2.8 range and m_142582_ at the moment the countdown reaches zero.
        // On a miss the counter stays at 0 and the check repeats next tick.
        if (hush.m_20270_(getGoalTarget()) <= 2.8 && hush.m_142582_(getGoalTarget())) {
            hush.m_7327_(getGoalTarget());
            hush.applyFearEffects(getGoalTarget());
            // Strikes land at least 26 ticks apart: 25 ticks of countdown, then the check on the
            // following tick.
            attackCooldown = 25;

            // If the target fails m_6084_ right after the hit, the hush vanishes and despawns
            // instead of continuing.
            if (!getGoalTarget().m_6084_()) {
                hush.vanishAndDespawn();
            }
        }
    }

    /**
     * Releases only the goal velocity registered under this goal, then runs the base-class
     * cleanup.
     */
    @Override
    public void m_8041_() {
        hush.getVelocityPipeline().clearGoalVelocity(this);
        cleanup();
    }

    private void playLungeCue() {
        // The animation is triggered only when the level's `f_46443_` flag is false, while the
        // sound call below runs either way. Pitch ranges from 0.9 to 1.1.
        if (!hush.m_9236_().f_46443_) {
            hush.triggerHushAnimation("lunge");
        }
        hush.m_5496_(ModSounds.HUSH_LUNGE.get(), 1.1F,
                0.9F + hush.m_9236_().f_46441_.m_188501_() * 0.2F);
    }

    /**
     * The preferred stalk target wins whenever it qualifies, even if another player is closer.
     * Otherwise the nearest qualifying player is used. Both paths apply the same rules: within 5.5
     * (squared 30.25), at most 2.0 above the hush, and visible by m_142582_.
     */
    private Player findLungeTarget() {
        Player stalkTarget = hush.getPreferredStalkTarget();
        if (stalkTarget != null
                && stalkTarget.m_6084_()
                && !stalkTarget.m_7500_()
                && !stalkTarget.m_5833_()
                && stalkTarget.m_20186_() - hush.m_20186_() <= 2.0
                && hush.m_20280_(stalkTarget) <= (5.5 * 5.5)
                && hush.m_142582_(stalkTarget)) {
            return stalkTarget;
        }

        Player best = null;
        double bestDistSqr = 5.5 * 5.5;
        for (Player player : hush.m_9236_().m_6907_()) {
            if (!player.m_6084_() || player.m_7500_() || player.m_5833_()) continue;
            // Only height above the hush is limited. A player far below still qualifies if the
            // straight-line distance fits.
            if (player.m_20186_() - hush.m_20186_() > 2.0) continue;
            double distSqr = hush.m_20280_(player);
            // Equal distances are not skipped, so among tied players the last one in the list
            // wins. The starting bound of 30.25 makes the method return null when nobody lies
            // within 5.5.
            if (distSqr > bestDistSqr || !hush.m_142582_(player)) continue;
            best = player;
            bestDistSqr = distSqr;
        }
        return best;
    }

}
