package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Shared base for Hush AI goals.
 *
 * <p>Owns the per-goal target, a cooldown that decays by elapsed game time, a navigation
 * failure stamp with a 30-tick backoff, and throttled repath / move helpers that go through
 * {@link com.selranor.thehush.entity.ai.movement.HushNavigation} ownership when available.
 *
 * <p>Replan cadence:
 * <ul>
 *   <li>Slow-moving goals: {@code shouldRepath(20)} for a ~1 Hz cadence.</li>
 *   <li>Hunt/stalk goals: {@code shouldRepath(5)} for a 4 Hz cadence.</li>
 * </ul>
 *
 * <p><b>Cooldown:</b> {@link #tickCooldown()} subtracts elapsed game time, not the number of
 * goal tick invocations, so cooldowns keep decaying while the goal is not being ticked.
 */
public abstract class HushBaseGoal extends Goal {

    protected final HushEntity hush;

    /** Cached preferred target for goals that latch onto one player. Subclasses set + read freely. */
    private Player target;

    /** Goal-local cooldown in game ticks. */
    protected int cooldown = 0;

    /** Game time of this goal's most recent navigation failure, or {@code -1}. */
    private long lastNavFailTick = -1L;

    /** Game time at which {@link #shouldRepath} last returned {@code true}, or {@code -1}. */
    private long lastRepathTick = -1L;

    /** Last game time seen by {@link #tickCooldown()}. */
    private long lastCooldownGameTime = Long.MIN_VALUE;

    /**
     * Phase offset for {@link #shouldRepath(int)}, derived from the goal's identity. Spreads
     * repaths so that not every active goal replans on the same entity tick.
     */
    private final int repathPhaseOffset;

    /**
     * Each instance gets a fixed repath phase here, so two goals built on the same Hush usually
     * replan on different ticks.
     */
    protected HushBaseGoal(HushEntity hush, EnumSet<Flag> flags) {
        this.hush = hush;
        this.repathPhaseOffset = Math.abs(System.identityHashCode(this)) % 997;
        this.m_7021_(flags);
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    /** The currently-locked target, or {@code null}. */
    @Nullable
    protected Player getGoalTarget() {
        return target;
    }

    /** Publish a target for this goal. */
    protected void setGoalTarget(@Nullable Player player) {
        this.target = player;
    }

    /** Remaining cooldown ticks. */
    protected int getCooldown() {
        return cooldown;
    }

    /** Set this goal's cooldown in ticks. */
    protected void setCooldown(int ticks) {
        this.cooldown = ticks;
    }

    /** Game time at which this goal's navigation last failed, or {@code -1}. */
    protected long getLastNavFailTick() {
        return lastNavFailTick;
    }

    /** Set the game time of this goal's last navigation failure. */
    protected void setLastNavFailTick(long tick) {
        this.lastNavFailTick = tick;
    }

    /**
     * Clear the repath stamp so the next {@link #shouldRepath(int)} call repaths as soon as
     * navigation is no longer in progress.
     */
    protected void resetRepathTimer() {
        this.lastRepathTick = -1L;
    }

    // --- Core availability checks ---

    /**
     * Gate check for the common case: the Hush exists, is alive, is not in a pre-hunt screech,
     * vanishing or repositioning, and is on the ground.
     */
    protected boolean isAvailable() {
        // The null checks come first so the state queries below never run on a missing Hush or
        // level.
        if (hush == null || hush.m_9236_() == null) return false;
        if (!hush.m_6084_()) return false;
        if (hush.isPreHuntScreechActive()) return false;
        if (hush.isVanishing()) return false;
        if (hush.isRepositioning()) return false;
        if (hush.getClimbState() != HushEntity.ClimbState.GROUND) return false;
        return true;
    }

    /** Preferred current stalk candidate for passive/aggro behaviors. */
    @Nullable
    protected Player getValidTarget() {
        // The level comparison in isValidVictim drops a preferred target that is in another level.
        if (hush == null || hush.m_9236_() == null) return null;
        Player p = hush.getPreferredStalkTarget();
        return HushGoalUtils.isValidVictim(p, hush.m_9236_()) ? p : null;
    }

    // --- Wall-clock decrement ---

    /**
     * Decrement {@link #cooldown} by the game-time delta since the last call, so pauses in goal
     * ticking don't freeze cooldowns relative to game time.
     *
     * @return {@code true} if the cooldown is still active (goal cannot start).
     */
    protected boolean tickCooldown() {
        // When the cooldown is spent, the time stamp is cleared so the next positive cooldown
        // starts counting from its first check.
        if (cooldown <= 0) {
            lastCooldownGameTime = Long.MIN_VALUE;
            return false;
        }
        // Without a level the goal reports no cooldown, and the remaining ticks are kept for
        // later.
        if (hush == null || hush.m_9236_() == null) {
            return false;
        }
        long now = hush.m_9236_().m_46467_();
        // The first check after a cooldown is set only records the time and counts zero elapsed
        // ticks. Example: cooldown 40 seen first at 1000, then at 1010 it drops to 30, and at 1050
        // it reaches 0.
        if (lastCooldownGameTime == Long.MIN_VALUE) {
            lastCooldownGameTime = now;
        }
        long elapsed = now - lastCooldownGameTime;
        lastCooldownGameTime = now;
        // A zero or backwards time delta leaves the cooldown unchanged rather than raising it.
        if (elapsed > 0) {
            if (elapsed >= cooldown) {
                cooldown = 0;
            } else {
                // The cast cannot overflow because elapsed is smaller than cooldown on this
                // branch.
                cooldown -= (int) elapsed;
            }
        }
        return cooldown > 0;
    }

    // --- Awareness checks ---

    /**
     * Shared stalk awareness gate: true when the target is not looking at the Hush and no
     * player within {@code radius} is looking either.
     */
    protected boolean isUnobserved(Player player, double observeRadius) {
        return !hush.isPlayerLookingAtMe(player) && !hush.isAnyPlayerLooking(observeRadius, player);
    }

    /** Check if attention is in the given range (min inclusive, max exclusive). */
    protected boolean attentionInRange(int min, int max) {
        // Example: with attention 55, attentionInRange(50, 80) is true and attentionInRange(30,
        // 56) is true, but attentionInRange(30, 55) is false.
        int attention = hush.getAttentionLevel();
        return attention >= min && attention < max;
    }

    // --- Throttled navigation helpers ---

    /**
     * Should this goal refresh its navigation path this tick? Returns {@code true} when the
     * phase-offset entity tick modulo {@code interval} hits zero, OR when navigation is no longer
     * in progress and at least 30 ticks have passed since the last repath.
     *
     * @param interval entity-ticks between regular replans, must be &gt; 0.
     * @return {@code true} when the caller should re-issue {@code moveTo}.
     */
    protected boolean shouldRepath(int interval) {
        long now = hush.m_9236_().m_46467_();
        // interval must be positive, because a zero interval makes the modulo throw. Example:
        // interval 5, phase offset 3, entity tick 12 gives 15 % 5 == 0, so the goal repaths.
        boolean cadenceTick = ((hush.f_19797_ + repathPhaseOffset) % interval) == 0;
        // The stuck path fires only when navigation has stopped, and at most once per 30 ticks
        // after the last repath.
        boolean stuck = !hush.m_21573_().m_26572_()
                && (lastRepathTick < 0L || now - lastRepathTick >= 30L);
        if (cadenceTick || stuck) {
            lastRepathTick = now;
            return true;
        }
        return false;
    }

    /**
     * Throttled raw {@code moveTo}. Returns {@code false} while still within 30 ticks of the
     * last navigation failure; otherwise returns the underlying result.
     *
     * <p>With {@link com.selranor.thehush.entity.ai.movement.HushNavigation}, targets on
     * backoff are skipped, control is requested at priority 0 (returns {@code false} if denied),
     * and the destination's failure record is cleared or recorded based on the result.
     */
    protected boolean tryMoveTo(double x, double y, double z, double speed) {
        long now = hush.m_9236_().m_46467_();
        // Any failed destination blocks every move for 30 ticks. Example: a failure at 100 rejects
        // calls through 129, and the move is tried again at 130.
        if (lastNavFailTick != -1L && now - lastNavFailTick < 30L) {
            return false;
        }
        com.selranor.thehush.entity.ai.movement.HushNavigation hushNav =
                hush.m_21573_() instanceof com.selranor.thehush.entity.ai.movement.HushNavigation hn
                        ? hn : null;
        // targetPos is the key for the per-destination failure records in HushNavigation.
        net.minecraft.core.BlockPos targetPos = net.minecraft.core.BlockPos.m_274561_(x, y, z);
        if (hushNav != null) {
            // Backoff is checked before asking for control, so a rejected target never takes
            // ownership.
            if (hushNav.isTargetOnBackoff(targetPos)) {
                return false;
            }
            // A refused control request returns without touching the failure stamp or the target
            // records.
            if (!hushNav.requestControl(this, 0)) {
                return false;
            }
        }
        boolean ok = hush.m_21573_().m_26519_(x, y, z, speed);
        // A success clears the goal-wide stamp, and a failure restarts the 30-tick wait from now.
        lastNavFailTick = ok ? -1L : now;
        if (hushNav != null) {
            if (ok) {
                hushNav.clearTargetFail(targetPos);
            } else {
                hushNav.recordTargetFail(targetPos);
            }
        }
        return ok;
    }

    /**
     * Throttled move to a player's current position. Routes through
     * {@link #tryMoveTo(double, double, double, double)} for backoff and ownership.
     */
    protected boolean tryMoveToPlayer(Player player, double speed) {
        return tryMoveTo(player.m_20185_(), player.m_20186_(), player.m_20189_(), speed);
    }

    /**
     * Overload of {@link #tryMoveTo(double, double, double, double)} that takes a block position.
     * Centers the destination on the block's XZ.
     */
    protected boolean tryMoveToBlock(net.minecraft.core.BlockPos pos, double speed) {
        // Example: block (10, 64, -3) becomes destination (10.5, 64, -2.5).
        return tryMoveTo(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, speed);
    }

    // --- Lifecycle hooks ---

    /** Drop the cached target. */
    protected void resetTarget() {
        this.target = null;
    }

    /** Clear the failure stamp, stop navigation and release HushNavigation ownership. */
    protected void resetNavigation() {
        // This leaves the target, cooldown and repath stamp unchanged. Use cleanup() to drop the
        // target as well.
        lastNavFailTick = -1L;
        hush.m_21573_().m_26573_();
        releaseNavOwnership();
    }

    /** Full cleanup: drop target, stop nav, release ownership. */
    protected void cleanup() {
        // Cooldown and the repath stamp survive cleanup.
        target = null;
        lastNavFailTick = -1L;
        hush.m_21573_().m_26573_();
        releaseNavOwnership();
    }

    /** Release HushNavigation ownership held by this goal. */
    private void releaseNavOwnership() {
        // Without HushNavigation there is no ownership to release, so this does nothing.
        if (hush.m_21573_() instanceof com.selranor.thehush.entity.ai.movement.HushNavigation hn) {
            hn.releaseControl(this);
        }
    }

    // --- Goal helpers for common state gates ---

    /**
     * Gate for non-aggressive goals.
     *
     * @return {@code true} if the Hush is neither hunting nor enraged.
     */
    protected boolean isNotHuntingOrEnraged() {
        HushEntity.HushState state = hush.getHushState();
        return state != HushEntity.HushState.HUNTING && state != HushEntity.HushState.ENRAGED;
    }

    /**
     * Gate for aggressive goals.
     *
     * @return {@code true} if the Hush is hunting or enraged, {@code false} otherwise.
     */
    protected boolean isHuntingOrEnraged() {
        HushEntity.HushState state = hush.getHushState();
        return state == HushEntity.HushState.HUNTING || state == HushEntity.HushState.ENRAGED;
    }
}
