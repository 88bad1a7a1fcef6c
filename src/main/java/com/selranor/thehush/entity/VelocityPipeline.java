package com.selranor.thehush.entity;

import com.selranor.thehush.util.HushPathfindingProfiler;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Single-sink velocity pipeline for {@link HushEntity}.
 *
 * <p>Systems that want to move the entity submit an intended
 * delta-velocity here instead of calling {@code setDeltaMovement} directly.
 * The pipeline applies a fixed priority hierarchy, then triggers one physical
 * move via {@link #travel(Vec3)}.
 *
 * <p>Priority order (highest to lowest):
 * <ol>
 *   <li>DODGE</li>
 *   <li>STALL</li>
 *   <li>SQUEEZE  – 1-block crawl motion</li>
 *   <li>MANTLE</li>
 *   <li>SURFACE</li>
 *   <li>COMBAT</li>
 *   <li>FLUID</li>
 *   <li>NAVIGATION</li>
 * </ol>
 *
 * <p>{@link #submitAdditive} allows subsystems to push a small corrective delta
 * that is summed on top of the resolved motion rather than replacing it.
 *
 * <p>A DODGE submission always wins, even if STALL is also submitted.
 */
public class VelocityPipeline {

    // ── Priority enum ─────────────────────────────────────────────────────────

    /** Intent priorities, highest first. */
    public enum Priority {
        /**
         * Declaration order is the priority. resolveIntents walks values() and the first one set
         * wins, so reordering changes the winner.
         */
        DODGE,
        STALL,
        SQUEEZE,
        MANTLE,
        SURFACE,
        COMBAT,
        FLUID,
        NAVIGATION
    }

    // ── Internal constants ────────────────────────────────────────────────────

    /** Horizontal speed cap applied while climbing a wall. */
    private static final double WALL_MAX_SPEED = 0.42D;

    /**
     * This fraction of horizontal speed is kept each ceiling tick, and vertical speed is zeroed.
     */
    private static final double CEILING_FRICTION        = 0.85D;
    /**
     * 0.0016 equals a speed of 0.04 blocks per tick.
     */
    private static final double SWIM_FACING_MIN_SPEED_SQR = 0.0016D;
    private static final float  SWIM_FACING_LERP          = 0.35F;
    private static final double WALL_HORIZONTAL_FRICTION  = 0.82D;

    // ── State ─────────────────────────────────────────────────────────────────

    private final HushEntity entity;

    /**
     * Per-tick intent storage. {@link EnumMap} gives O(1) priority lookup;
     * {@link #resolveIntents()} iterates {@link Priority#values()} in order
     * (lower ordinal = higher priority) and picks the first set entry.
     */
    private final Map<Priority, Vec3>   baseIntents        = new EnumMap<>(Priority.class);
    /**
     * This is used only to count conflicts between sources at the same priority and to let
     * clear(source) find entries.
     */
    private final Map<Priority, Object> baseIntentSources  = new EnumMap<>(Priority.class);
    private final List<Vec3>            additiveIntents    = new ArrayList<>();

    /** Last position at which the ceiling walk animation was updated. */
    private Vec3 lastCeilingAnimPos = Vec3.f_82478_;

    /**
     * Set to {@code true} when a base-layer priority resolves to a non-null intent
     * during the current tick's {@link #resolveIntents()} call. Used by
     * {@link #iceTraction()} to skip boosts when any system already owns the tick.
     * Reset at the start of each {@link #travel(Vec3)} call.
     */
    private boolean wonThisTick = false;
    /**
     * wallTravel reads this so SURFACE and MANTLE can own vertical speed.
     */
    private Priority winningPriority = null;

    // ── Constructor ───────────────────────────────────────────────────────────

    public VelocityPipeline(HushEntity entity) {
        this.entity = entity;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Runs one physics tick.
     *
     * <p>First resolves queued base-layer intents (setting motion), then
     * dispatches to the appropriate physics path based on entity
     * state (fluid / ceiling / wall / ground).
     */
    public void travel(Vec3 input) {
        // Intents resolve before any physics path reads motion. The queues empty on every call, so
        // an intent lasts for one travel call.
        resolveIntents();

        if (entity.isInFluid()) {
            waterTravel(input);
        } else if (entity.getClimbState() == HushEntity.ClimbState.ON_CEILING) {
            ceilingTravel(input);
        } else if (entity.getClimbState() == HushEntity.ClimbState.CLIMBING_WALL) {
            wallTravel(input);
        } else {
            // Ground / dropping: vanilla physics handles gravity, friction, and
            // horizontal movement from deltaMovement.
            entity.superTravel(input);
            // This runs after vanilla physics, so the speed cap applies to motion after friction.
            iceTraction();
        }
    }

    /**
     * Submits a velocity intent at the given priority level.
     *
     * <p>Only the first set priority in {@link Priority} ordinal order wins at
     * end-of-tick resolution. Calling with a lower-priority flag after a higher
     * one has set an intent is a no-op at resolution time — the higher one wins.
     */
    public void submit(Vec3 velocity, Priority priority, Object source) {
        // A different source at the same priority overwrites the earlier one and is counted. The
        // same source resubmitting is silent.
        Object existingSource = baseIntentSources.get(priority);
        if (existingSource != null && existingSource != source) {
            HushPathfindingProfiler.recordCount("movement.intent_conflict."
                + shortName(existingSource) + "_vs_" + shortName(source));
        }
        baseIntents.put(priority, velocity);
        baseIntentSources.put(priority, source);
    }

    /**
     * Queues an additive delta-velocity that is summed on top of the resolved
     * motion at resolution time rather than replacing it.
     *
     * <p>Intended for subsystems that want to nudge entity momentum without
     * overriding an active base owner.
     */
    public void submitAdditive(Vec3 velocity) {
        // Additive deltas apply even when no base intent was submitted.
        additiveIntents.add(velocity);
    }

    /**
     * Returns {@code true} if any base-layer intent has been queued for the
     * current tick. Callers can use this to bail out early when a higher-priority
     * system already owns this tick's motion.
     */
    public boolean hasPendingBaseIntent() {
        // This stays true only until the next travel call clears the queues.
        return !baseIntents.isEmpty();
    }

    /**
     * Removes all queued intents submitted by {@code source}.
     *
     * <p>Called when a subsystem wants to abandon its slot mid-tick.
     */
    public void clear(Object source) {
        // Only base intents are removed; additive deltas stay queued.
        baseIntentSources.entrySet().removeIf(e -> {
            boolean matches = e.getValue() == source;
            if (matches) baseIntents.remove(e.getKey());
            return matches;
        });
    }

    /**
     * A goal's one-tick velocity (a leap, dodge or drop), queued at COMBAT priority like the
     * strike goal's own submissions.
     */
    public void setGoalVelocity(Vec3 velocity, Object goal) {
        submit(velocity, Priority.COMBAT, goal);
    }

    /** Withdraws whatever the goal still has queued. */
    public void clearGoalVelocity(Object goal) {
        clear(goal);
    }

    // ── Resolution ────────────────────────────────────────────────────────────

    private static String shortName(Object o) {
        return o == null ? "null" : o.getClass().getSimpleName();
    }

    /**
     * Resolves all queued intents for this tick:
     * <ol>
     *   <li>Picks the highest-priority set base intent and applies it to
     *       {@code entity.setDeltaMovement}.</li>
     *   <li>Sums all additive intents on top of the resolved motion.</li>
     * </ol>
     *
     * <p>Called at the start of {@link #travel(Vec3)} so all subsequent
     * physics calls see the final intended motion.
     */
    private void resolveIntents() {
        Vec3 winner = null;
        winningPriority = null;
        for (Priority p : Priority.values()) {
            Vec3 v = baseIntents.get(p);
            if (v != null) {
                winner = v;
                winningPriority = p;
                break;
            }
        }
        // The queues are cleared before physics runs, so submissions made during physics carry
        // over to the next tick.
        baseIntents.clear();
        baseIntentSources.clear();
        wonThisTick = winner != null;

        if (winner != null) {
            // With no base intent, the existing motion is left unchanged.
            entity.m_20256_(winner);
        }

        if (!additiveIntents.isEmpty()) {
            // Additive deltas sum onto the resolved motion. Example: winner (0.18, 0, 0) plus
            // additive (0, 0.05, 0) gives (0.18, 0.05, 0).
            Vec3 sum = entity.m_20184_();
            for (Vec3 add : additiveIntents) {
                sum = sum.m_82549_(add);
            }
            entity.m_20256_(sum);
            additiveIntents.clear();
        }
    }

    // ── Physics paths ─────────────────────────────────────────────────────────

    private void waterTravel(Vec3 input) {
        // HUNTING or ENRAGED doubles the swim acceleration.
        float swimAccel = 0.04F;
        HushEntity.HushState state = entity.getHushState();
        if (state == HushEntity.HushState.HUNTING || state == HushEntity.HushState.ENRAGED) {
            swimAccel = 0.08F;
        }

        entity.m_19920_(swimAccel, input);
        entity.m_6478_(MoverType.SELF, entity.m_20184_());
        // Fluid drag, matching vanilla water slowdown, keeps speed bounded when no intent set it.
        if (!wonThisTick) {
            entity.m_20256_(entity.m_20184_().m_82490_(0.8D));
        }

        // Orient body to match the movement direction.
        faceSwimmingDirection(entity.m_20184_());
        // Reset every tick so no fall distance builds up while swimming.
        entity.f_19789_ = 0.0F;
    }

    /**
     * Smoothly rotates body + head toward the entity's current horizontal movement direction while swimming.
     *
     * <p>Pitch is applied from the vertical velocity component so rising/sinking
     * also tilts the body. No-op when the entity is nearly still.
     */
    private void faceSwimmingDirection(Vec3 velocity) {
        if (velocity.m_82556_() < SWIM_FACING_MIN_SPEED_SQR) return;

        double horizontalSpeed = velocity.m_165924_();
        float targetYaw = entity.m_146908_();
        if (horizontalSpeed > 0.001D) {
            // The angle is converted from radians to degrees and offset by 90 to match the yaw
            // convention.
            targetYaw = (float) (Mth.m_14136_(velocity.f_82481_, velocity.f_82479_) * 180.0D / Math.PI) - 90.0F;
        }
        // Negated so that rising motion gives a negative pitch.
        float targetPitch = (float) -(Mth.m_14136_(velocity.f_82480_, horizontalSpeed) * 180.0D / Math.PI);

        // Each tick covers SWIM_FACING_LERP of the remaining angle.
        float yaw   = Mth.m_14189_(SWIM_FACING_LERP, entity.m_146908_(), targetYaw);
        float pitch = Mth.m_14189_(SWIM_FACING_LERP, entity.m_146909_(), targetPitch);

        entity.m_146922_(yaw);
        entity.m_5616_(yaw);
        entity.m_5618_(yaw);
        entity.m_146926_(pitch);
    }

    private void ceilingTravel(Vec3 input) {
        entity.m_19920_(0.04F, input);

        Vec3 motion = entity.m_20184_();
        double upwardStick = entity.m_20068_() ? 0.02D : 0.0D;
        entity.m_6478_(MoverType.SELF, new Vec3(motion.f_82479_, motion.f_82480_ + upwardStick, motion.f_82481_));

        Vec3 postMove = entity.m_20184_();
        // Vertical speed is zeroed after the move so nothing builds up between ceiling ticks.
        entity.m_20334_(postMove.f_82479_ * CEILING_FRICTION, 0.0D, postMove.f_82481_ * CEILING_FRICTION);

        entity.f_19789_ = 0.0F;

        // The walk animation advances only when the position actually changed.
        if (!entity.m_20182_().equals(lastCeilingAnimPos)) {
            entity.m_267651_(false);
            lastCeilingAnimPos = entity.m_20182_();
        }
    }

    /**
     * Wall-climbing travel: applies upward climb speed, strafes horizontally,
     * and caps horizontal speed at {@link #WALL_MAX_SPEED}.
     *
     * <p>Called from {@link #travel} when
     * {@code climbState == CLIMBING_WALL}.
     */
    private void wallTravel(Vec3 input) {
        Vec3 motion = entity.m_20184_();
        HushEntity.HushState state = entity.getHushState();
        boolean hunting = state == HushEntity.HushState.HUNTING || state == HushEntity.HushState.ENRAGED;
        double climbY = hunting ? 0.18D : 0.1D;
        if (entity.f_19863_ && motion.f_82480_ > 0.0D) climbY = 0.0D;

        float strafeSpeed = entity.m_20068_() ? 0.0F : 0.06F;
        entity.m_19920_(strafeSpeed, input);
        entity.m_6478_(MoverType.SELF, entity.m_20184_());

        Vec3 postMove = entity.m_20184_();
        double horizSpeed = Math.sqrt(postMove.f_82479_ * postMove.f_82479_ + postMove.f_82481_ * postMove.f_82481_);
        double cappedHorizSpeed = Math.min(horizSpeed, WALL_MAX_SPEED);
        // Example: a speed of 0.6 is capped to 0.42, giving a scale of 0.7. The 0.82 friction then
        // applies on top, so the highest kept speed is about 0.344.
        double horizScale = horizSpeed > 0.001D ? cappedHorizSpeed / horizSpeed : 1.0D;

        // SURFACE and MANTLE routes set their own vertical speed, so the climb floor is skipped.
        boolean routeControlsVertical = winningPriority == Priority.SURFACE
            || winningPriority == Priority.MANTLE;
        double yVel;
        if (routeControlsVertical) {
            yVel = entity.f_19863_ ? 0.0D : postMove.f_82480_;
        } else {
            // climbY is normally a lower bound on vertical speed. When the flag is set it becomes
            // an upper bound, which is 0 when rising.
            yVel = entity.f_19863_ ? Math.min(postMove.f_82480_, climbY) : Math.max(postMove.f_82480_, climbY);
        }

        // Apply horizontal friction and upward/downward control while wall-attached.
        entity.m_20334_(
            postMove.f_82479_ * WALL_HORIZONTAL_FRICTION * horizScale,
            yVel,
            postMove.f_82481_ * WALL_HORIZONTAL_FRICTION * horizScale
        );

        entity.f_19789_ = 0.0F;
    }

    /**
     * Gives a small horizontal boost toward a visible target when grounded on ice
     * while no other system owns the tick's motion, and caps horizontal speed.
     *
     * <p>No-op when striking, when a base intent won this tick, or during a
     * committed squeeze.
     */
    private void iceTraction() {
        // Any winning base intent, squeeze included, suppresses the boost.
        if (entity.isStriking() || wonThisTick || entity.hasCommittedSqueeze()) {
            return;
        }

        if (!entity.m_20096_() || !entity.isOnIceLikeBlock()) return;

        Vec3 motion = entity.m_20184_();

        Player target = entity.m_5448_() instanceof Player p
            ? p
            : entity.getPreferredStalkTarget();
        HushEntity.HushState state = entity.getHushState();
        // An attention level of 80 or more counts as hunting here.
        boolean hunting = state == HushEntity.HushState.HUNTING || state == HushEntity.HushState.ENRAGED || entity.getAttentionLevel() >= 80;
        double traction = hunting ? 0.065D : 0.035D;
        double maxSpeed = hunting ? 0.46D : 0.34D;

        if (target != null && entity.m_142582_(target)) {
            Vec3 toTarget = new Vec3(target.m_20185_() - entity.m_20185_(), 0.0D, target.m_20189_() - entity.m_20189_());
            if (toTarget.m_82556_() > 0.0001D) {
                Vec3 direction = toTarget.m_82541_();
                motion = motion.m_82520_(direction.f_82479_ * traction, 0.0D, direction.f_82481_ * traction);
            }
        }

        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        // The cap applies even without a visible target. For example, 0.5 becomes 0.34 when not
        // hunting.
        if (horizontal > maxSpeed) {
            double scale = maxSpeed / horizontal;
            motion = new Vec3(motion.f_82479_ * scale, motion.f_82480_, motion.f_82481_ * scale);
        }

        entity.m_20334_(motion.f_82479_, motion.f_82480_, motion.f_82481_);
    }

}
