/*
 * Extends ground navigation for a HushEntity with its own movement rules: arbitration over which
 * caller may drive it, a per-target failure backoff, a wall and ceiling surface route, and stuck
 * handling. Callers claim control through requestControl or requestSurfaceControl. Surface routes
 * are queued on HushPathfindingExecutor, and the result is installed as an active path plus cursor
 * that goal code steps through by segment type. Each server tick samples velocity to nudge,
 * repath, drop off a surface or escalate. m_183431_ rejects straight segments that cross trapdoor
 * or carpet hazards, or are lit or visible, outside HUNTING and ENRAGED; its results are cached
 * per game tick and reused by the path smoothing that runs when a path is set.
 */
package com.selranor.thehush.entity.ai.movement;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.util.HushPathfindingProfiler;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class HushNavigation extends GroundPathNavigation {

    // ── Stuck / anti-reroute tuning ───────────────────────────────────────────

    /** Velocity below which Hush is considered stuck (squared blocks/tick). */
    private static final double STUCK_VELOCITY_THRESHOLD_SQ = 1.0E-4;

    /** Ticks between consecutive stuck velocity samples. */
    private static final int STUCK_CHECK_INTERVAL_TICKS = 12;

    /** Cooldown between repaths so the vanilla moveTo is not hammered each tick. */
    private static final int STUCK_RECOMPUTE_COOLDOWN_TICKS = 20;

    /** Stuck ticks before abandoning the path, marking the target as failed and flagging escalation. */
    private static final int STUCK_ESCALATION_THRESHOLD_TICKS = 200;

    // ── Local steering / smooth path ──────────────────────────────────────────

    /** Lookahead distance used to sample forward blockers. */
    private static final double STEERING_LOOKAHEAD = 2.5D;

    /** Strength of lateral detour nudge injected as an additive velocity. */
    private static final double STEERING_DETOUR_STRENGTH = 0.18D;

    /** Radius used for local blocker checks. */
    private static final double STEERING_BLOCKING_RADIUS = 0.9D;

    /** How many side-step probes per detour direction. */
    private static final int STEERING_DETOUR_ATTEMPTS_PER_SIDE = 3;

    /** Maximum number of {@code m_183431_} checks before path smoothing hard stops. */
    private static final int SMOOTH_PATH_BUDGET = 100;

    /** Number of nodes to probe forward when looking for a safe shortcut. */
    private static final int SMOOTH_PATH_MAX_LOOKAHEAD = 12;

    // ── m_183431_ block-traversal tuning ─────────────────────────────────────

    private static final double TRAP_CHECK_SAMPLE_DENSITY = 2.0D;

    /** Segments shorter than this skip trap checks. */
    private static final double TRAP_CHECK_MIN_DIST = 0.5D;

    /**
     * Stealth tuning: a sample is rejected when block light exceeds 3, or when it lies between 1
     * and 32 blocks (squared 1 and 1024) from the player's eye inside a view cone whose cosine is
     * above 0.4 (about 66 degrees off the look direction) and has a clear line from the eye.
     */
    private static final double STEALTH_CHECK_MIN_DIST = 0.5D;
    private static final double STEALTH_CHECK_SAMPLE_DENSITY = 2.0D;
    private static final int STEALTH_LIGHT_THRESHOLD = 3;
    private static final double STEALTH_FOV_DOT_THRESHOLD = 0.4D;
    private static final double STEALTH_LOS_MIN_DIST_SQ = 1.0D;
    private static final double STEALTH_LOS_MAX_DIST_SQ = 32.0D * 32.0D;

    // ── Surface stuck tuning ──────────────────────────────────────────────────

    private static final double SURFACE_STUCK_VELOCITY_THRESHOLD_SQ = 5.0E-5;
    /**
     * Climb counter limit: each stuck sample adds STUCK_CHECK_INTERVAL_TICKS (12), so five
     * consecutive stuck samples (60) abandon the climb.
     */
    private static final int SURFACE_STUCK_MAX_TICKS = 60;

    /**
     * Set by the tick's escalation branch and consumed by needsEscalation, which clears it on
     * read.
     */
    private boolean stuckNeedsEscalation = false;

    /**
     * Game time of the last stuck repath or steering attempt; starting at -1 lets the first
     * attempt pass the 20-tick cooldown at once.
     */
    private long lastStuckRecomputeTick = -1L;

    /**
     * Shared by the climb retry counter (+12 per stuck sample) and the ground repath counter (+20
     * per attempt); each branch resets it, so time counted in one can carry into the other.
     */
    private int stuckConsecutiveTicks = 0;

    /**
     * Compared against the entity's f_19797_ tick counter rather than level time, so sampling
     * follows the entity's own ticks.
     */
    private int lastStuckCheckTick = -1;
    /**
     * Keyed by the start and end block of a segment and valid only for the game tick in
     * stealthCacheTick; cleared whenever that tick changes, so results never outlive one tick.
     */
    private final Map<SegmentCacheKey, Boolean> stealthSegmentCache = new HashMap<>();
    private final Map<SegmentCacheKey, Boolean> clipExposureCache = new HashMap<>();
    private final Map<SegmentCacheKey, Boolean> trapdoorSegmentCache = new HashMap<>();
    /**
     * Game time for which the three segment caches were filled; compared in both m_7638_ and
     * ensureSegmentCachesCurrent.
     */
    private long stealthCacheTick = -1L;

    // ── Owner arbitration ─────────────────────────────────────────────────────

    public static final int GOAL_PRIORITY    = 0;
    /**
     * Lower numbers win: a GOAL_PRIORITY (0) holder cannot be displaced by an AMBIENT_PRIORITY
     * (10) request until it goes stale.
     */
    public static final int AMBIENT_PRIORITY = 10;
    /**
     * An owner whose last grant is more than 20 ticks old can be displaced by any request,
     * whatever its priority.
     */
    private static final long STALE_OWNER_TICKS = 20L;

    /**
     * navOwner and navOwnerPriority are reset together by releaseControl and m_26573_; the grant
     * tick is refreshed by requestControl and by m_7638_.
     */
    private Object navOwner = null;
    private int    navOwnerPriority = Integer.MAX_VALUE;
    private long   navOwnerLastGrantTick = Long.MIN_VALUE;

    // ── Target-level fail tracking ────────────────────────────────────────────

    private static final long TARGET_FAIL_BACKOFF_TICKS = 30L;

    /**
     * Maps a BlockPos packed with m_121878_ to the game time of its latest failure.
     */
    private final Long2LongOpenHashMap targetFailTicks = new Long2LongOpenHashMap();

    // ── Surface-owned movement ────────────────────────────────────────────────

    private final HushSurfacePathPlanner surfacePathPlanner;
    /**
     * Cursor and goal mode always change together with the active path through
     * setActiveSurfacePath or clearSurfacePath.
     */
    private HushSurfacePath activeSurfacePath;
    private HushSurfacePath.Cursor surfacePathCursor;
    private HushSurfacePathPlanner.GoalMode activeSurfaceGoalMode;
    /**
     * Separate from navOwner: while set, requestControl also refuses every other owner.
     */
    private Object surfaceMovementOwner;

    public HushNavigation(HushEntity hush, Level level) {
        super(hush, level);
        this.surfacePathPlanner = new HushSurfacePathPlanner(hush);
        // Long.MIN_VALUE marks "never failed"; isTargetOnBackoff tests for it before doing any
        // time arithmetic.
        targetFailTicks.defaultReturnValue(Long.MIN_VALUE);
    }

    /**
     * Acquires ownership of the Hush navigation unless surface movement is owned by someone
     * else, or another non-stale owner holds it with an equal or better priority.
     */
    public boolean requestControl(Object owner, int priority) {
        // The surface owner check comes first, so even a priority-0 request fails while another
        // object owns surface movement.
        long now = this.f_26494_.m_9236_().m_46467_();
        if (this.surfaceMovementOwner != null && this.surfaceMovementOwner != owner) {
            HushPathfindingProfiler.recordCount("navigation.surface_owner_rejected." + owner.getClass().getSimpleName());
            return false;
        }
        // Stale when more than 20 ticks have passed since the last grant; m_7638_ keeps refreshing
        // that tick while m_26572_ holds, so an active holder does not age out.
        boolean staleOwner = this.navOwner != null
                && now - this.navOwnerLastGrantTick > STALE_OWNER_TICKS;

        // A different owner is rejected on equal or worse (higher) priority; e.g. holder at 0,
        // request at 10 fails unless stale. The same owner always passes and may change its
        // priority.
        if (this.navOwner != null && this.navOwner != owner
                && priority >= this.navOwnerPriority && !staleOwner) {
            HushPathfindingProfiler.recordCount("navigation.owner_rejected." + owner.getClass().getSimpleName());
            return false;
        }
        // Each grant restarts the staleness clock.
        this.navOwner         = owner;
        this.navOwnerPriority = priority;
        this.navOwnerLastGrantTick = now;
        return true;
    }

    /** Convenience: acquires at {@link #AMBIENT_PRIORITY}. */
    public boolean requestAmbientControl(Object owner) {
        return this.requestControl(owner, AMBIENT_PRIORITY);
    }

    /** Releases ownership if {@code owner} currently holds it. */
    public void releaseControl(Object owner) {
        // Only the current holder can release; the grant tick is left as is, which is harmless
        // because staleness is only tested while an owner is set.
        if (this.navOwner == owner) {
            this.navOwner         = null;
            this.navOwnerPriority = Integer.MAX_VALUE;
        }
    }

    // ── Target-level anti-reroute helpers ─────────────────────────────────────

    /**
     * Returns {@code true} if {@code target} was recently marked as a fail and the
     * cooldown has not yet expired.
     *
     * @param target block position to check
     * @return {@code true} if path requests to this target should be suppressed
     */
    public boolean isTargetOnBackoff(BlockPos target) {
        // Example: a failure recorded at tick 1000 suppresses requests through tick 1029 and lifts
        // at 1030, since 1030 - 1000 is not below 30.
        long now  = this.f_26494_.m_9236_().m_46467_();
        long last = this.targetFailTicks.get(target.m_121878_());
        return last != Long.MIN_VALUE && now - last < TARGET_FAIL_BACKOFF_TICKS;
    }

    /**
     * Records that {@code target} could not be reached.
     *
     * @param target block position that could not be reached
     */
    public void recordTargetFail(BlockPos target) {
        // A repeated failure overwrites the earlier time and restarts the 30-tick backoff.
        this.targetFailTicks.put(target.m_121878_(), this.f_26494_.m_9236_().m_46467_());
    }

    /**
     * Clears the fail record for {@code target} so it can be retried immediately.
     *
     * @param target block position to clear
     */
    public void clearTargetFail(BlockPos target) {
        this.targetFailTicks.remove(target.m_121878_());
    }

    public HushSurfacePathPlanner getSurfacePathPlanner() {
        return this.surfacePathPlanner;
    }

    public HushSurfacePath getActiveSurfacePath() {
        return this.activeSurfacePath;
    }

    public void setActiveSurfacePath(HushSurfacePath path) {
        this.setActiveSurfacePath(path, null);
    }

    /**
     * A null path clears the cursor and mode; the mode is kept only with a non-null path, and a
     * cursor is taken from path.cursor() on every call.
     */
    public void setActiveSurfacePath(HushSurfacePath path, HushSurfacePathPlanner.GoalMode mode) {
        this.activeSurfacePath = path;
        this.surfacePathCursor = path == null ? null : path.cursor();
        this.activeSurfaceGoalMode = path == null ? null : mode;
    }

    public HushSurfacePathPlanner.GoalMode getActiveSurfaceGoalMode() {
        return this.activeSurfaceGoalMode;
    }

    /**
     * No priority applies here: the first owner keeps surface control until it releases, and
     * re-requests by the same owner succeed.
     */
    public boolean requestSurfaceControl(Object owner) {
        if (this.surfaceMovementOwner != null && this.surfaceMovementOwner != owner) {
            HushPathfindingProfiler.recordCount("navigation.surface_owner_rejected." + owner.getClass().getSimpleName());
            return false;
        }
        this.surfaceMovementOwner = owner;
        return true;
    }

    public void releaseSurfaceControl(Object owner) {
        if (this.surfaceMovementOwner == owner) {
            this.surfaceMovementOwner = null;
        }
    }

    /**
     * Cancels any queued executor job for this entity as well as the stored route and planner
     * state, so a late result cannot reinstall an old route; the surface owner is not released.
     */
    public void clearSurfacePath() {
        if (this.f_26494_ instanceof HushEntity hush) {
            HushPathfindingExecutor.cancelSurfacePath(hush);
        }
        this.activeSurfacePath = null;
        this.surfacePathCursor = null;
        this.activeSurfaceGoalMode = null;
        this.surfacePathPlanner.invalidatePath();
    }

    public void planSurfacePath(Player target) {
        this.planSurfacePath(target, HushSurfacePathPlanner.GoalMode.CEILING);
    }

    /**
     * Exits without planning when the entity is not a HushEntity, or when the target is null,
     * reports m_213877_ or is in a different level.
     */
    public void planSurfacePath(Player target, HushSurfacePathPlanner.GoalMode mode) {
        if (!(this.f_26494_ instanceof HushEntity hush)) {
            return;
        }
        if (target == null || target.m_213877_() || target.m_9236_() != hush.m_9236_()) {
            return;
        }
        // The start node is taken from the entity's block position at request time, not at
        // completion.
        HushSurfaceAStar.SNode startNode = this.surfacePathPlanner.createStartNode(hush.m_20183_());
        UUID targetId = target.m_20148_();
        // The callback runs later, so every guard is checked again, including the UUID captured
        // now, before the route is installed.
        HushPathfindingExecutor.queueSurfacePath(hush, this.surfacePathPlanner, startNode, target, mode, path -> {
            if (hush.m_213877_() || target.m_213877_() || target.m_9236_() != hush.m_9236_() || !targetId.equals(target.m_20148_())) {
                return;
            }
            // A null or invalid result clears the whole surface state, including any route that
            // was still active.
            if (path != null && path.isValid()) {
                this.setActiveSurfacePath(path, mode);
            } else {
                this.clearSurfacePath();
            }
        });
    }

    /**
     * Returns a node only while the cursor's current segment is of the requested type, so code for
     * one segment type cannot read another's nodes.
     */
    public HushSurfacePath.SurfaceNode getSurfacePathNode(HushSurfacePath.SegmentType type) {
        if (this.activeSurfacePath == null || !this.activeSurfacePath.isValid() || this.surfacePathCursor == null) {
            return null;
        }
        return this.surfacePathCursor.currentSegmentType() == type ? this.surfacePathCursor.currentNode() : null;
    }

    /**
     * Advances only within a matching segment; a mismatched type or missing cursor leaves the
     * cursor untouched.
     */
    public void advanceSurfacePathNode(HushSurfacePath.SegmentType type) {
        if (this.surfacePathCursor != null && this.surfacePathCursor.currentSegmentType() == type) {
            this.surfacePathCursor.advanceNode();
        }
    }

    public HushSurfacePath.SegmentType getCurrentSurfaceSegmentType() {
        return this.surfacePathCursor == null ? null : this.surfacePathCursor.currentSegmentType();
    }

    public HushSurfacePath.Segment getCurrentSurfaceSegment() {
        return this.surfacePathCursor == null ? null : this.surfacePathCursor.currentSegment();
    }

    public HushSurfacePath.SurfaceNode getCurrentSurfacePathNode() {
        return this.surfacePathCursor == null ? null : this.surfacePathCursor.currentNode();
    }

    public HushSurfacePath.SurfaceNode peekNextSurfacePathNode() {
        return this.surfacePathCursor == null ? null : this.surfacePathCursor.nextNode();
    }

    /**
     * Fails when no cursor exists; otherwise the cursor decides.
     */
    public boolean beginSurfacePathSegment(HushSurfacePath.SegmentType type) {
        return this.surfacePathCursor != null && this.surfacePathCursor.beginSegment(type);
    }

    public void finishCurrentSurfacePathSegment() {
        if (this.surfacePathCursor != null) {
            this.surfacePathCursor.finishSegment();
        }
    }

    /**
     * A missing cursor counts as finished, which m_7638_ treats as "no surface route in progress".
     */
    public boolean isSurfacePathDone() {
        return this.surfacePathCursor == null || this.surfacePathCursor.isDone();
    }

    public boolean isSurfaceTargetStale(Player target, int maxBlockDrift) {
        return this.surfacePathPlanner.isTargetStale(target, maxBlockDrift);
    }

    public boolean isSurfaceTargetVerticallyStale(Player target, int maxVerticalDrift) {
        return this.surfacePathPlanner.isTargetVerticallyStale(target, maxVerticalDrift);
    }

    /**
     * Returns {@code true} once if the stuck system last set the escalation flag and
     * then clears it automatically.
     *
     * @return {@code true} exactly once per escalation event
     */
    public boolean needsEscalation() {
        // One-shot: the first call after an escalation returns true and clears the flag, so later
        // calls return false until the next escalation.
        if (this.stuckNeedsEscalation) {
            this.stuckNeedsEscalation = false;
            return true;
        }
        return false;
    }

    // ── Pathfinding config ────────────────────────────────────────────────────

    @Override
    protected PathFinder m_5532_(int maxVisitedNodes) {
        // The evaluator is stored in f_26508_ before the PathFinder is built, so the base
        // navigation and the finder share the same HushNodeEvaluator instance.
        this.f_26508_ = new HushNodeEvaluator();
        this.f_26508_.m_77351_(true);
        return new PathFinder(this.f_26508_, maxVisitedNodes);
    }

    @Override
    public Path m_7864_(BlockPos pos, int accuracy) {
        // Times the base call with System.nanoTime, then counts the request and, when no path is
        // returned, a failure.
        long started = System.nanoTime();
        Path path = super.m_7864_(pos, accuracy);
        HushPathfindingProfiler.recordDuration("astar.duration_us", System.nanoTime() - started);
        HushPathfindingProfiler.recordCount("astar.count");
        if (path == null) HushPathfindingProfiler.recordCount("astar.failed");
        return path;
    }

    @Override
    public Path m_6570_(net.minecraft.world.entity.Entity entity, int accuracy) {
        // The base overload delegates to m_7864_, which records the profiling samples.
        return super.m_6570_(entity, accuracy);
    }

    @Override
    public boolean m_26576_() {
        return this.f_26494_.m_20069_();
    }

    // ── Path smoothing on set ─────────────────────────────────────────────────

    @Override
    public boolean m_26536_(Path path, double speed) {
        // While the pre-hunt screech is active every path is refused; otherwise the path is
        // string-pulled by smoothPath before the base class takes it.
        if (this.isPreHuntScreechActive()) return false;
        return super.m_26536_(smoothPath(path), speed);
    }

    @Override
    public boolean m_26519_(double x, double y, double z, double speed) {
        if (this.isPreHuntScreechActive()) return false;
        return super.m_26519_(x, y, z, speed);
    }

    @Override
    public boolean m_5624_(net.minecraft.world.entity.Entity entity, double speed) {
        if (this.isPreHuntScreechActive()) return false;
        return super.m_5624_(entity, speed);
    }

    @Override
    public void m_26573_() {
        // After the base stop, ownership is wiped fully, so whatever caller held control must
        // request it again.
        super.m_26573_();
        this.navOwner         = null;
        this.navOwnerPriority = Integer.MAX_VALUE;
        this.navOwnerLastGrantTick = Long.MIN_VALUE;
    }

    private boolean isPreHuntScreechActive() {
        return this.f_26494_ instanceof HushEntity hush && hush.isPreHuntScreechActive();
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    @Override
    public void m_7638_() {
        // Runs the base tick first, then keeps the current owner from going stale while m_26572_
        // holds.
        super.m_7638_();
        if (this.navOwner != null && this.m_26572_()) {
            this.navOwnerLastGrantTick = this.f_26494_.m_9236_().m_46467_();
        }

        // ── Global stuck detection — always runs on server, even if navigation is idle
        if (this.f_26494_ instanceof HushEntity hush && !this.f_26494_.m_9236_().f_46443_) {
            long gameTime = hush.m_9236_().m_46467_();
            // Sampling happens every 12 entity ticks; with lastStuckCheckTick at -1, the first
            // sample is at f_19797_ of 11 or more.
            boolean sampled = hush.f_19797_ - this.lastStuckCheckTick >= STUCK_CHECK_INTERVAL_TICKS;
            HushEntity.ClimbState climbState = hush.getClimbState();
            boolean surfaceRouteInProgress = !this.isSurfacePathDone();
            boolean velocityStuck;
            if (climbState == HushEntity.ClimbState.CLIMBING_WALL
                    || climbState == HushEntity.ClimbState.ON_CEILING) {
                // Climbing-in-motion is normal; only flag stuck when the surface route
                // expected progress but velocity made nearly none.
                velocityStuck = surfaceRouteInProgress
                        && sampled
                        && hush.m_20184_().m_82556_() < SURFACE_STUCK_VELOCITY_THRESHOLD_SQ;
            } else {
                // On the ground, stuck means a sample where m_20096_ holds and squared velocity is
                // below 1.0E-4, a speed under 0.01 blocks per tick; the climbing branch uses
                // 5.0E-5, about 0.007.
                velocityStuck = sampled
                        && hush.m_20096_()
                        && hush.m_20184_().m_82556_() < STUCK_VELOCITY_THRESHOLD_SQ;
            }
            // The sample tick is recorded only after both stuck tests have read the old value.
            if (sampled) {
                this.lastStuckCheckTick = hush.f_19797_;
            }

            // Finite climb retries before abandoning the active wall/ceiling climb.
            if (surfaceRouteInProgress
                    && (climbState == HushEntity.ClimbState.CLIMBING_WALL
                    || climbState == HushEntity.ClimbState.ON_CEILING)) {
                // Only sampled ticks change the counter: a stuck sample adds 12, a moving one
                // resets it to 0. At 60 the climb is dropped and the tick returns early, so the
                // cache reset below is left to ensureSegmentCachesCurrent.
                if (sampled && velocityStuck) {
                    this.stuckConsecutiveTicks += STUCK_CHECK_INTERVAL_TICKS;
                    if (this.stuckConsecutiveTicks >= SURFACE_STUCK_MAX_TICKS) {
                        this.stuckConsecutiveTicks = 0;
                        // Abandon the stuck climb and drop off the surface.
                        this.clearSurfacePath();
                        hush.setClimbState(HushEntity.ClimbState.DROPPING);
                        return;
                    }
                } else if (sampled) {
                    this.stuckConsecutiveTicks = 0;
                }
            }

            // Repath handling runs only while m_26572_ holds, and at most once per 20 game ticks;
            // each attempt adds 20, so ten attempts in a row reach 200 and escalate.
            if (this.m_26572_()) {
                boolean currentlyStuck = this.m_26577_() || velocityStuck;
                if (currentlyStuck && gameTime - this.lastStuckRecomputeTick >= STUCK_RECOMPUTE_COOLDOWN_TICKS) {
                    this.stuckConsecutiveTicks += STUCK_RECOMPUTE_COOLDOWN_TICKS;
                    this.lastStuckRecomputeTick = gameTime;
                    Path currentPath = this.m_26570_();
                    // On escalation the path target is put on backoff, navigation stops (which
                    // also clears the owner), the surface route is dropped and the one-shot flag
                    // is raised.
                    if (this.stuckConsecutiveTicks >= STUCK_ESCALATION_THRESHOLD_TICKS) {
                        HushPathfindingProfiler.recordCount("navigation.stuck_escalation");
                        this.stuckConsecutiveTicks = 0;
                        if (currentPath != null && currentPath.m_77406_() != null) {
                            this.recordTargetFail(currentPath.m_77406_());
                        }
                        this.m_26573_();
                        this.clearSurfacePath();
                        this.stuckNeedsEscalation = true;
                        return;
                    }

                    // A successful steering nudge replaces the recompute; only when it fails on a
                    // path that is not m_77392_ does m_26569_ run.
                    if (currentPath != null && !currentPath.m_77392_() && !this.tryLocalSteering(hush, currentPath)) {
                        this.m_26569_();
                        HushPathfindingProfiler.recordCount("navigation.stuck_recompute");
                    }
                } else if (!currentlyStuck && sampled) {
                    this.stuckConsecutiveTicks = 0;
                }
            }
        }

        if (this.f_26494_ == null || this.f_26494_.m_9236_() == null) {
            return;
        }
        // Same per-tick reset as ensureSegmentCachesCurrent, so cached segment results never cross
        // into a new game tick.
        long gameTime = this.f_26494_.m_9236_().m_46467_();
        if (gameTime != this.stealthCacheTick) {
            this.stealthCacheTick = gameTime;
            this.stealthSegmentCache.clear();
            this.clipExposureCache.clear();
            this.trapdoorSegmentCache.clear();
        }
    }

    /**
     * Returns true only after submitting a nudge; a false result tells the tick handler to
     * recompute the path instead.
     */
    private boolean tryLocalSteering(HushEntity hush, Path path) {
        // Nothing to steer toward when m_77399_() has reached the node count.
        if (path.m_77399_() >= path.m_77398_()) {
            return false;
        }

        Node nextNode = path.m_77401_();
        if (nextNode == null) return false;

        Vec3 hushPos = hush.m_20182_();
        // Aims at the horizontal centre of the next node's block, at the node's own height.
        Vec3 targetPos = new Vec3(nextNode.f_77271_ + 0.5D, nextNode.f_77272_, nextNode.f_77273_ + 0.5D);
        Vec3 forward = targetPos.m_82546_(hushPos);
        // Closer than 0.1 block (0.01 squared) gives no usable direction.
        if (forward.m_82556_() < 0.01D) return false;
        forward = forward.m_82541_();

        Vec3 ahead = hushPos.m_82549_(forward.m_82490_(STEERING_LOOKAHEAD));
        // The entity's box is shifted 2.5 blocks along the heading and grown by 0.9, then searched
        // for entities other than this one that fail both the m_5833_ and f_19794_ tests.
        AABB checkBox = hush.m_20191_().m_82383_(ahead.m_82546_(hushPos)).m_82400_(STEERING_BLOCKING_RADIUS);
        List<net.minecraft.world.entity.Entity> blockers = hush.m_9236_().m_6249_(hush, checkBox,
                e -> e != hush && !e.m_5833_() && !e.f_19794_);

        boolean terrainBlocking = false;
        BlockPos.MutableBlockPos terrainProbe = new BlockPos.MutableBlockPos();
        // Probes a 3x3 column around the next node at two heights (up to 18 positions); any loaded
        // position failing m_46859_ counts as terrain in the way. The inner break leaves only the
        // height loop, and the outer conditions stop the rest.
        for (int dx = -1; dx <= 1 && !terrainBlocking; dx++) {
            for (int dz = -1; dz <= 1 && !terrainBlocking; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    terrainProbe.m_122178_(nextNode.f_77271_ + dx, nextNode.f_77272_ + dy, nextNode.f_77273_ + dz);
                    if (hush.m_9236_().m_46749_(terrainProbe) && !hush.m_9236_().m_46859_(terrainProbe)) {
                        terrainBlocking = true;
                        break;
                    }
                }
            }
        }

        // With neither entities nor terrain in the way, steering cannot help, so the caller
        // repaths.
        if (blockers.isEmpty() && !terrainBlocking) {
            return false;
        }

        // Horizontal perpendiculars of the heading: forward (1,0,0) gives left (0,0,1) and right
        // (0,0,-1). The third axis rises 0.8 while moving 0.6 forward.
        Vec3 left = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        Vec3[] detourDirs = new Vec3[] {
                left,
                right,
                new Vec3(0.0D, 0.8D, 0.0D).m_82549_(forward.m_82490_(0.6D))
        };

        // Tries distances 0.7, 1.4 and 2.1 along each axis, nearest first, and for each distance
        // left before right before up; the up axis is not unit length, so its reach differs.
        for (int attempt = 1; attempt <= STEERING_DETOUR_ATTEMPTS_PER_SIDE; attempt++) {
            for (Vec3 detourAxis : detourDirs) {
                Vec3 candidate = hushPos.m_82549_(detourAxis.m_82490_(attempt * 0.7D));
                BlockPos candidatePos = BlockPos.m_274446_(candidate);
                // The candidate block and the block above it must be loaded and pass m_46859_,
                // leaving room for the body.
                if (!hush.m_9236_().m_46749_(candidatePos) || !hush.m_9236_().m_46859_(candidatePos) || !hush.m_9236_().m_46859_(candidatePos.m_7494_())) {
                    continue;
                }
                // The first candidate whose moved box holds no other entity wins; the nudge is the
                // unit direction to it scaled to 0.18 and added to the velocity pipeline, not set
                // as velocity.
                AABB candidateBox = hush.m_20191_().m_82383_(candidate.m_82546_(hushPos));
                if (hush.m_9236_().m_6249_(hush, candidateBox,
                        e -> e != hush && !e.m_5833_() && !e.f_19794_).isEmpty()) {
                    Vec3 steering = candidate.m_82546_(hushPos).m_82541_().m_82490_(STEERING_DETOUR_STRENGTH);
                    hush.getVelocityPipeline().submitAdditive(steering);
                    return true;
                }
            }
        }

        return false;
    }

    // ── Block traversal ───────────────────────────────────────────────────────

    @Override
    protected boolean m_183431_(Vec3 start, Vec3 end) {
        // Also reached from path smoothing in the middle of a tick, so the caches are brought up
        // to date here rather than trusting m_7638_ to have run.
        this.ensureSegmentCachesCurrent();
        // Vanilla straight-line traversal check first.
        if (!super.m_183431_(start, end)) return false;

        // Outside of hunting/enraged, Hush refuses segments that pass over an open
        // trap door or a carpet above air.
        if (this.f_26494_ instanceof HushEntity hush) {
            // Both extra checks apply only outside HUNTING and ENRAGED; in those states the base
            // result alone decides.
            HushEntity.HushState state = hush.getHushState();
            if (state != HushEntity.HushState.HUNTING
                    && state != HushEntity.HushState.ENRAGED
                    && this.containsUnsafeTrapdoorOrFakeFloorSegment(hush, start, end)) {
                return false;
            }
            // Stealth concealment: segment must stay dark and out of the target's view unless hunting or enraged
            if (state != HushEntity.HushState.HUNTING && state != HushEntity.HushState.ENRAGED) {
                return this.isStealthSegmentSafe(hush, start, end);
            }
        }
        return true;
    }

    /**
     * Clears all three segment caches when the level's game time differs from the stored tick;
     * does nothing without an entity or level.
     */
    private void ensureSegmentCachesCurrent() {
        if (this.f_26494_ == null || this.f_26494_.m_9236_() == null) {
            return;
        }
        long gameTime = this.f_26494_.m_9236_().m_46467_();
        if (gameTime != this.stealthCacheTick) {
            this.stealthCacheTick = gameTime;
            this.stealthSegmentCache.clear();
            this.clipExposureCache.clear();
            this.trapdoorSegmentCache.clear();
        }
    }

    /**
     * Samples both endpoints and the points between: dist 3.2 gives max(2, ceil(6.4)) = 7 steps
     * and 8 samples. A hit is an f_57514_ trapdoor at the feet over a floor passing m_46859_, one
     * at the floor over such a block below it, or a carpet at the feet over such a floor.
     */
    private boolean containsUnsafeTrapdoorOrFakeFloorSegment(HushEntity hush, Vec3 start, Vec3 end) {
        double dist = start.m_82554_(end);
        if (dist < TRAP_CHECK_MIN_DIST) {
            return false;
        }
        // Segments whose endpoints fall in the same two blocks share one cached answer for the
        // current tick.
        SegmentCacheKey cacheKey = packStealthSegmentKey(start, end);
        if (this.trapdoorSegmentCache.containsKey(cacheKey)) {
            return this.trapdoorSegmentCache.get(cacheKey);
        }

        int steps = Math.max(2, (int) Math.ceil(dist * TRAP_CHECK_SAMPLE_DENSITY));
        boolean unsafe = false;
        for (int i = 0; i <= steps && !unsafe; i++) {
            double t = (double) i / (double) steps;
            Vec3 sample = start.m_165921_(end, t);
            BlockPos feetPos = BlockPos.m_274446_(sample);
            BlockPos floorPos = feetPos.m_7495_();
            BlockState feetState = hush.m_9236_().m_8055_(feetPos);
            BlockState floorState = hush.m_9236_().m_8055_(floorPos);

            if (feetState.m_60734_() instanceof TrapDoorBlock
                    && feetState.m_61143_(TrapDoorBlock.f_57514_)
                    && hush.m_9236_().m_46859_(floorPos)) {
                unsafe = true;
            } else if (floorState.m_60734_() instanceof TrapDoorBlock
                    && floorState.m_61143_(TrapDoorBlock.f_57514_)
                    && hush.m_9236_().m_46859_(floorPos.m_7495_())) {
                unsafe = true;
            } else if (feetState.m_60734_() instanceof CarpetBlock && hush.m_9236_().m_46859_(floorPos)) {
                unsafe = true;
            }
        }

        this.trapdoorSegmentCache.put(cacheKey, unsafe);
        return unsafe;
    }

    /**
     * Without a Player target the code falls back to getPreferredStalkTarget; if that is null too,
     * only light is tested.
     */
    private boolean isStealthSegmentSafe(HushEntity hush, Vec3 start, Vec3 end) {
        double dist = start.m_82554_(end);
        if (dist < STEALTH_CHECK_MIN_DIST) return true;
        SegmentCacheKey cacheKey = packStealthSegmentKey(start, end);
        if (this.stealthSegmentCache.containsKey(cacheKey)) {
            return this.stealthSegmentCache.get(cacheKey);
        }

        // Only interior samples are used: dist 1.0 gives 2 steps and a single midpoint sample, and
        // dist 3.2 gives 7 steps and 6 samples.
        int steps = Math.max(2, (int) Math.ceil(dist * STEALTH_CHECK_SAMPLE_DENSITY));
        Player player = hush.m_5448_() instanceof Player p ? p : hush.getPreferredStalkTarget();
        Vec3 eyePos = player != null ? player.m_146892_() : null;
        Vec3 look = player != null ? player.m_20154_().m_82541_() : null;

        // Only interior samples are checked; both endpoints are skipped.
        boolean safe = true;
        for (int i = 1; i < steps; i++) {
            double t = (double) i / (double) steps;
            Vec3 sample = start.m_165921_(end, t);
            BlockPos pos = BlockPos.m_274446_(sample);

            // Block light above STEALTH_LIGHT_THRESHOLD fails the segment at once, before any view
            // test.
            if (hush.m_9236_().m_46803_(pos) > STEALTH_LIGHT_THRESHOLD) {
                safe = false;
                break;
            }

            if (player != null && eyePos != null && look != null) {
                double dx = sample.f_82479_ - eyePos.f_82479_;
                double dy = sample.f_82480_ - eyePos.f_82480_;
                double dz = sample.f_82481_ - eyePos.f_82481_;
                double distSqr = dx * dx + dy * dy + dz * dz;
                // Only samples within range and inside the player's view cone need a
                // line-of-sight check; the dot product is normalized by sample distance.
                if (distSqr > STEALTH_LOS_MIN_DIST_SQ && distSqr < STEALTH_LOS_MAX_DIST_SQ) {
                    double invDist = 1.0D / Math.sqrt(distSqr);
                    double dot = (dx * look.f_82479_ + dy * look.f_82480_ + dz * look.f_82481_) * invDist;
                    if (dot > STEALTH_FOV_DOT_THRESHOLD) {
                        SegmentCacheKey clipKey = packClipCacheKey(eyePos, sample);
                        boolean exposed;
                        if (this.clipExposureCache.containsKey(clipKey)) {
                            exposed = this.clipExposureCache.get(clipKey);
                        } else {
                            // Ray from the eye to the sample against block collision shapes,
                            // ignoring fluids; a MISS means nothing blocks the view, so the sample
                            // counts as seen.
                            BlockHitResult hit = hush.m_9236_().m_45547_(new ClipContext(
                                    eyePos, sample,
                                    ClipContext.Block.COLLIDER,
                                    ClipContext.Fluid.NONE,
                                    hush));
                            exposed = hit.m_6662_() == HitResult.Type.MISS;
                            this.clipExposureCache.put(clipKey, exposed);
                        }
                        if (exposed) {
                            safe = false;
                            break;
                        }
                    }
                }
            }
        }
        // Both outcomes are cached for the tick; only blocked segments are counted.
        this.stealthSegmentCache.put(cacheKey, safe);
        if (!safe) {
            HushPathfindingProfiler.recordCount("navigation.stealth_segment_blocked");
        }
        return safe;
    }

    /**
     * Math.floor maps each endpoint to its block, also for negatives (-0.2 becomes -1, where a
     * cast would give 0), and m_121882_ packs each block into a long.
     */
    private static SegmentCacheKey packStealthSegmentKey(Vec3 start, Vec3 end) {
        int sx = (int) Math.floor(start.f_82479_);
        int sy = (int) Math.floor(start.f_82480_);
        int sz = (int) Math.floor(start.f_82481_);
        int ex = (int) Math.floor(end.f_82479_);
        int ey = (int) Math.floor(end.f_82480_);
        int ez = (int) Math.floor(end.f_82481_);
        return new SegmentCacheKey(
                BlockPos.m_121882_(sx, sy, sz),
                BlockPos.m_121882_(ex, ey, ez));
    }

    /**
     * Caches line of sight by eye block and sample block, so nearby samples in one block reuse a
     * single ray result.
     */
    private static SegmentCacheKey packClipCacheKey(Vec3 eyePos, Vec3 sample) {
        int ex = (int) Math.floor(eyePos.f_82479_);
        int ey = (int) Math.floor(eyePos.f_82480_);
        int ez = (int) Math.floor(eyePos.f_82481_);
        int sx = (int) Math.floor(sample.f_82479_);
        int sy = (int) Math.floor(sample.f_82480_);
        int sz = (int) Math.floor(sample.f_82481_);
        return new SegmentCacheKey(
                BlockPos.m_121882_(ex, ey, ez),
                BlockPos.m_121882_(sx, sy, sz));
    }

    /**
     * Record equality compares both longs in order, so A to B and B to A are separate entries.
     */
    private record SegmentCacheKey(long from, long to) {}

    /**
     * The timing is recorded in finally, so it is logged even when smoothing throws.
     */
    private Path smoothPath(Path original) {
        long started = System.nanoTime();
        try {
            return smoothPathTimed(original);
        } finally {
            HushPathfindingProfiler.recordDuration("navigation.smooth_path_duration_us", System.nanoTime() - started);
        }
    }

    /**
     * Paths of two or fewer nodes are returned unchanged; otherwise each node is copied with only
     * its x, y and z.
     */
    private Path smoothPathTimed(Path original) {
        if (original == null || original.m_77398_() <= 2 || this.f_26494_ == null) {
            return original;
        }

        List<Node> rawNodes = new ArrayList<>();
        for (int i = 0; i < original.m_77398_(); i++) {
            Node orig = original.m_77375_(i);
            rawNodes.add(new Node(orig.f_77271_, orig.f_77272_, orig.f_77273_));
        }

        // String-pull: from each kept node, jump to the farthest node within the lookahead
        // that is reachable in a straight line, checked within a bounded budget.
        List<Node> smoothed = new ArrayList<>();
        // Example: 20 nodes, current 0 tests nodes 12, 11 and so on down to 2; if 9 is the first
        // to pass m_183431_, it is kept and the search resumes from 9. If none pass, the next raw
        // node is kept.
        smoothed.add(rawNodes.get(0));
        int currentIndex = 0;
        int total = rawNodes.size();
        // The 100-check budget is shared across the whole path, not given to each node.
        int budget = SMOOTH_PATH_BUDGET;
        while (currentIndex < total - 1) {
            int maxCheck = Math.min(total - 1, currentIndex + SMOOTH_PATH_MAX_LOOKAHEAD);
            int bestNext = currentIndex + 1;
            for (int next = maxCheck; next > currentIndex + 1 && budget > 0; next--) {
                // Segment endpoints come from the original path by index, which lines up with
                // rawNodes because both hold the same nodes in order.
                Vec3 startPos = original.m_77382_(this.f_26494_, currentIndex);
                Vec3 endPos = original.m_77382_(this.f_26494_, next);
                budget--;
                if (m_183431_(startPos, endPos)) {
                    bestNext = next;
                    break;
                }
            }

            // Once the budget is exhausted, append the remaining raw nodes unchanged.
            if (budget <= 0 && currentIndex < total - 2) {
                HushPathfindingProfiler.recordCount("navigation.smooth_path_budget_exhausted");
                while (currentIndex + 1 < total) {
                    currentIndex++;
                    smoothed.add(rawNodes.get(currentIndex));
                }
                break;
            }

            currentIndex = bestNext;
            smoothed.add(rawNodes.get(currentIndex));
        }

        // The new path keeps the original target and the original m_77403_ value.
        return new Path(smoothed, original.m_77406_(), original.m_77403_());
    }
}
