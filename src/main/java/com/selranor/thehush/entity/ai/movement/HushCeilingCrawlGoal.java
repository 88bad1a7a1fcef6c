/*
 * Moves the creature across a ceiling toward its preferred stalk target. It steers along the
 * CEILING segment of the navigation's surface path when there is one. Otherwise it steers toward a
 * scanned ceiling edge, or toward the player position it remembers. Each tick it refreshes that
 * memory, plays ambience, replans a stale route, snaps the body flush to the ceiling and submits a
 * SURFACE-priority velocity to the velocity pipeline. When the route hands off to a wall, ground,
 * drop or mantle segment, or an edge is reached, it changes the climb state or starts a cap-top
 * mantle that HushMantleHelper runs over CAP_MANTLE_TICKS ticks. Surface control is requested
 * every tick and released in m_8041_, which also clears this goal's pipeline entries and resets
 * its run state.
 */
package com.selranor.thehush.entity.ai.movement;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushMantleHelper;
import com.selranor.thehush.entity.VelocityPipeline;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.init.ModSounds;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds per-run state only: m_8056_ and m_8041_ both reset the route, mantle and flag fields, so a
 * new run starts with no leftover waypoint or mantle.
 */
public class HushCeilingCrawlGoal extends HushBaseGoal {

    /**
     * Compared against a squared horizontal distance, so 2.0 means within about 1.41 blocks of the
     * edge block's centre. It applies only when no route waypoint is being followed.
     */
    private static final double EDGE_REACHED_DISTANCE_SQR        = 2.0D;
    private static final double EDGE_TOP_OUT_MAX_DISTANCE        = 4.75D;
    /**
     * Duration of a cap-top mantle. It is also the sample count in isCapMantlePathClear, which
     * takes one sample per mantle tick.
     */
    private static final int CAP_MANTLE_TICKS                   = 12;
    /**
     * snapToCeiling moves the body at most 0.3 blocks. A larger gap returns false, and m_8037_
     * treats that as having left the ceiling.
     */
    private static final double MAX_CEILING_SNAP_CORRECTION      = 0.3D;
    /**
     * Squared horizontal radius of 0.65 blocks (0.65 × 0.65 = 0.4225) within which a route node
     * counts as reached. isRouteNodeReached also requires a vertical gap of 0.35 or less.
     */
    private static final double ROUTE_NODE_REACHED_SQR           = 0.42250000000000004D;
    /**
     * Number of ticks the body may stay unsnapped while following a live ceiling waypoint before
     * it is made to drop. Any successful snap refills it.
     */
    private static final int CEILING_TRANSITION_GRACE_TICKS      = 8;
    /**
     * Clamp on the vertical velocity that pulls the feet toward a waypoint's ceilingFeetY.
     */
    private static final double CEILING_VERTICAL_ROUTE_SPEED     = 0.16D;

    /**
     * While the helper is active it owns m_8037_ completely, and no other steering runs.
     */
    private final HushMantleHelper mantleHelper;

    /**
     * Current steering block: a route waypoint, a scanned ceiling edge, or a block derived from
     * memory. Null means there is nothing to head for.
     */
    private BlockPos edgeTarget;
    private int recalcTick         = 0;
    private int particleTick       = 0;

    private Vec3 lastKnownPlayerPos = null;
    /**
     * Refilled to STALK_MEMORY_DURATION on every tick a preferred target exists and counted down
     * otherwise. It keeps m_8045_ true, and keeps the entity steering to lastKnownPlayerPos, for
     * up to 60 ticks after the target is lost.
     */
    private int stalkMemoryTicks   = 0;
    private static final int STALK_MEMORY_DURATION = 60;

    private boolean ceilingSoundPlayed    = false;

    /**
     * Unit horizontal heading toward edgeTarget. transferFromCeilingEdge turns it into a cardinal
     * Direction for scoring landings.
     */
    private Vec3 leapDirection          = null;
    /**
     * Current node of a CEILING path segment. It is null whenever the navigation's current segment
     * is of another type or absent.
     */
    private HushSurfacePath.SurfaceNode surfaceWaypoint = null;
    private HushSurfacePathPlanner.GoalMode routeMode = HushSurfacePathPlanner.GoalMode.CEILING;
    private int ceilingTransitionGraceTicks = CEILING_TRANSITION_GRACE_TICKS;
    /**
     * True when the mantle came from a planned MANTLE segment. In that case completion finishes
     * that segment instead of clearing the whole path.
     */
    private boolean plannedCapMantle = false;
    /**
     * Reusable mutable positions for the block scans. candidateScratch is also passed to
     * HushGoalUtils.isStandable as its working position.
     */
    private final BlockPos.MutableBlockPos mantleScratch = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos checkCeilingScratch = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos candidateScratch = new BlockPos.MutableBlockPos();

    private boolean stalkMemorySoundPlayed = false;

    /**
     * Starts at 0, so the first tick with the target underneath groans at once. Afterwards it is
     * reset to 40 plus a random amount, and it only counts down while the target stays underneath.
     */
    private int ceilingCreakCooldown = 0;

    /**
     * Claims only the MOVE flag, so goals holding other flags can run alongside this one.
     */
    public HushCeilingCrawlGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE));
        this.mantleHelper = new HushMantleHelper(hush, CAP_MANTLE_TICKS);
    }

    /**
     * Requires a level, m_6084_ true, no vanishing or repositioning, the ON_CEILING state and a
     * preferred target. Unlike m_8045_, it accepts neither LEAPING nor a target that is only
     * remembered.
     */
    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        if (!hush.m_6084_()) return false;
        if (hush.isVanishing()) return false;
        if (hush.isRepositioning()) return false;
        if (hush.getClimbState() != HushEntity.ClimbState.ON_CEILING) return false;
        return hush.getPreferredStalkTarget() != null;
    }

    /**
     * Broader than m_8036_: a leap in progress keeps the goal, and so does a lost target while
     * stalkMemoryTicks is above zero. It ends as soon as the pre-hunt screech starts.
     */
    @Override
    public boolean m_8045_() {
        return (hush.getClimbState() == HushEntity.ClimbState.ON_CEILING
             || hush.getClimbState() == HushEntity.ClimbState.LEAPING)
               && !hush.isPreHuntScreechActive()
               && !hush.isVanishing()
               && !hush.isRepositioning()
               && (hush.getPreferredStalkTarget() != null || stalkMemoryTicks > 0);
    }

    /**
     * Claims surface control, inherits the navigation's active goal mode (CEILING if there is
     * none), calls m_26573_ on the navigation, and resets all per-run state before opening a
     * CEILING path segment.
     */
    @Override
    public void m_8056_() {
        surfaceNavigation().requestSurfaceControl(this);
        HushSurfacePathPlanner.GoalMode activeMode = surfaceNavigation().getActiveSurfaceGoalMode();
        routeMode = activeMode != null ? activeMode : HushSurfacePathPlanner.GoalMode.CEILING;
        hush.m_21573_().m_26573_();
        ceilingSoundPlayed = false;
        stalkMemorySoundPlayed = false;
        // Seeded at 15 rather than 0, so the first m_8037_ pass that reaches the counter raises it
        // to 16 and re-targets at once instead of waiting 15 ticks.
        recalcTick = 15;
        particleTick  = 0;
        mantleHelper.reset();
        plannedCapMantle = false;
        edgeTarget     = null;
        leapDirection  = null;
        surfaceWaypoint = null;
        ceilingTransitionGraceTicks = CEILING_TRANSITION_GRACE_TICKS;
        surfaceNavigation().beginSurfacePathSegment(HushSurfacePath.SegmentType.CEILING);

        var target = hush.getPreferredStalkTarget();
        if (target != null) {
            lastKnownPlayerPos = target.m_20182_();
            stalkMemoryTicks   = STALK_MEMORY_DURATION;
        } else {
            stalkMemoryTicks   = 0;
            lastKnownPlayerPos = null;
        }
    }

    /**
     * Each tick runs in this order: mantle, leap, memory and ambience, route update, periodic
     * re-target, ceiling snap with grace, then velocity. Any earlier stage can end the tick by
     * returning.
     */
    @Override
    public void m_8037_() {
        // Done before the early returns below, so the mantle and leap branches also keep surface
        // control.
        surfaceNavigation().requestSurfaceControl(this);
        var leapTarget = hush.getPreferredStalkTarget();

        // An active mantle suppresses everything else, including the memory countdown and the snap
        // check.
        if (mantleHelper.isActive()) {
            tickCapMantle(leapTarget);
            return;
        }

        // While LEAPING, the goal only looks at the target or counts memory down. No sounds, route
        // work or velocity are submitted until it re-attaches.
        if (hush.getClimbState() == HushEntity.ClimbState.LEAPING) {
            if (leapTarget != null) {
                hush.m_21563_().m_24960_(leapTarget, 30.0F, 30.0F);
            } else if (stalkMemoryTicks > 0) {
                stalkMemoryTicks--;
            }
            // Re-attach to the ceiling once the leap starts falling back down
            if (hush.m_20184_().f_82480_ < 0.0D && snapToCeiling()) {
                hush.setClimbState(HushEntity.ClimbState.ON_CEILING);
                hush.m_20242_(true);
            }
            return;
        }

        // Plays once per run. The flag is cleared in both m_8056_ and m_8041_.
        if (!ceilingSoundPlayed) {
            hush.m_5496_(ModSounds.HUSH_WATCHING.get(), 0.40F,
                    0.55F + hush.m_9236_().f_46441_.m_188501_() * 0.10F);
            ceilingSoundPlayed = true;
        }

        var target = hush.getPreferredStalkTarget();
        if (target != null) {
            lastKnownPlayerPos = target.m_20182_();
            stalkMemoryTicks   = STALK_MEMORY_DURATION;
        } else if (stalkMemoryTicks > 0) {
            stalkMemoryTicks--;
        }

        particleTick++;
        // Every 8th tick. The particle call needs a ServerLevel, so nothing is spawned on other
        // level types.
        if (particleTick % 8 == 0 && hush.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123762_,
                    hush.m_20185_() + (hush.m_9236_().f_46441_.m_188500_() - 0.5) * 0.3,
                    hush.m_20186_(),
                    hush.m_20189_() + (hush.m_9236_().f_46441_.m_188500_() - 0.5) * 0.3,
                    2, 0.05, -0.15, 0.05, 0.005);
        }

        // Every 30th tick. Because particleTick starts at 0 in each run, the first call comes on
        // the run's 30th ceiling tick.
        if (particleTick % 30 == 0) {
            hush.destroyCeilingLightsAura();
        }

        // "Directly below" means within 3 blocks horizontally (9 is 3 squared) and lower than the
        // entity. For example, hdx=2, hdz=2 gives 8 and counts, while hdx=3, hdz=1 gives 10 and
        // does not.
        if (target != null) {
            double hdx = target.m_20185_() - hush.m_20185_();
            double hdz = target.m_20189_() - hush.m_20189_();
            boolean targetDirectlyBelow = hdx * hdx + hdz * hdz <= 9.0D
                    && hush.m_20186_() > target.m_20186_();

            if (targetDirectlyBelow) {
                // The cooldown only runs down while the target stays underneath, so walking out
                // from below pauses it.
                ceilingCreakCooldown--;
                if (ceilingCreakCooldown <= 0) {
                    hush.m_5496_(ModSounds.HUSH_CEILING_GROAN.get(), 0.50F,
                            0.80F + hush.m_9236_().f_46441_.m_188501_() * 0.30F);
                    ceilingCreakCooldown = 40 + hush.m_9236_().f_46441_.m_188503_(41);
                }
                if (particleTick % 30 == 0 && hush.m_9236_() instanceof ServerLevel sl) {
                    sl.m_8767_(ParticleTypes.f_123790_,
                            target.m_20185_(), hush.m_20186_() - 0.1, target.m_20189_(),
                            1, 0.3, 0.05, 0.3, 0.005);
                }
            }
        }

        // True means the route already changed state or ran a mantle this tick. False lets the
        // edge and memory fallback below continue, including after an invalid waypoint was
        // discarded.
        if (updateSurfaceRoute(target)) {
            return;
        }

        // Re-targets every 15 ticks. Route waypoints are refreshed every tick in
        // updateSurfaceRoute.
        recalcTick++;
        if (recalcTick >= 15) {
            recalcTick = 0;
            if (target != null) {
                // Plans only when no path is active. Stale paths are replaced in
                // updateSurfaceRoute.
                if (surfaceNavigation().getActiveSurfacePath() == null) {
                    surfaceNavigation().planSurfacePath(target, routeMode);
                }
                // Prefers the route waypoint. findClosestCeilingEdge sets leapDirection itself,
                // but when it returns an edge the heading is recomputed just below toward that
                // block.
                edgeTarget = surfaceWaypoint != null ? surfaceWaypoint.blockPos() : findClosestCeilingEdge();
                if (edgeTarget != null) {
                    Vec3 toEdge = Vec3.m_82512_(edgeTarget).m_82546_(hush.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                    // The 0.0001 squared-length guard, 0.01 blocks, avoids normalizing a near-zero
                    // vector when the entity is already over the block.
                    leapDirection = toEdge.m_82556_() > 0.0001D ? toEdge.m_82541_() : null;
                }
                stalkMemorySoundPlayed = false;
            } else if (lastKnownPlayerPos != null && stalkMemoryTicks > 0) {
                // Memory mode steers to the remembered x and z, with y limited by
                // ceilingAlignedFromMemory.
                edgeTarget = ceilingAlignedFromMemory(BlockPos.m_274446_(lastKnownPlayerPos));
                Vec3 toMemory = lastKnownPlayerPos.m_82546_(hush.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                leapDirection = toMemory.m_82556_() > 0.0001D ? toMemory.m_82541_() : null;
                // The skitter plays once per memory phase. The next re-target that finds a live
                // target re-arms it.
                if (!stalkMemorySoundPlayed) {
                    hush.m_5496_(ModSounds.HUSH_SKITTER.get(), 0.35F,
                            0.80F + hush.m_9236_().f_46441_.m_188501_() * 0.20F);
                    stalkMemorySoundPlayed = true;
                }
            } else {
                // With edgeTarget null, the velocity stage below either holds still while memory
                // lasts or drops.
                edgeTarget     = null;
                leapDirection  = null;
            }
        }

        // Off the ceiling: only keep crawling for a few ticks while following a live route node
        if (snapToCeiling()) {
            // A successful snap refills the full grace.
            ceilingTransitionGraceTicks = CEILING_TRANSITION_GRACE_TICKS;
        } else {
            // The post-decrement spends grace only while a live ceiling waypoint exists. Starting
            // from 8, eight unsnapped ticks pass and the ninth drops. With no waypoint, or a dead
            // one, the entity drops at once and grace is untouched.
            boolean validTransition = surfaceWaypoint != null
                    && isLiveCeilingWaypoint(surfaceWaypoint)
                    && ceilingTransitionGraceTicks-- > 0;
            if (!validTransition) {
                hush.setClimbState(HushEntity.ClimbState.DROPPING);
                return;
            }
        }

        // Horizontal speed is 0.18 scaled by getSpeedScale along the unit dx, dz. For example,
        // dx=3 and dz=4 give horizontal=5, so at scale 1 vx=0.108 and vz=0.144.
        if (edgeTarget != null) {
            double dx = edgeTarget.m_123341_() + 0.5 - hush.m_20185_();
            double dz = edgeTarget.m_123343_() + 0.5 - hush.m_20189_();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            double speed = 0.18D * getSpeedScale();
            double vx = horizontal > 0.001D ? (dx / horizontal) * speed : 0.0D;
            double vz = horizontal > 0.001D ? (dz / horizontal) * speed : 0.0D;
            double vy = 0.0D;
            // Vertical correction applies only on route waypoints: 0.35 times the gap, clamped to
            // ±0.16. A 0.2 gap gives 0.07, while a 1.0 gap gives 0.35 and is clamped to 0.16.
            if (surfaceWaypoint != null) {
                double desiredY = ceilingFeetY(surfaceWaypoint);
                vy = Mth.m_14008_((desiredY - hush.m_20186_()) * 0.35D,
                        -CEILING_VERTICAL_ROUTE_SPEED, CEILING_VERTICAL_ROUTE_SPEED);
            }

            Vec3 toEdge = new Vec3(vx, vy, vz);
            // Submitted with this goal as owner. m_8041_ clears this goal's entries.
            hush.getVelocityPipeline().submit(toEdge, VelocityPipeline.Priority.SURFACE, this);
            faceCeilingTravel(toEdge);

            double edgeDx = edgeTarget.m_123341_() + 0.5 - hush.m_20185_();
            double edgeDz = edgeTarget.m_123343_() + 0.5 - hush.m_20189_();
            // Arrival ends only scanned or memory targets. Route waypoints are advanced in
            // updateSurfaceRoute instead.
            if (surfaceWaypoint == null && edgeDx * edgeDx + edgeDz * edgeDz < EDGE_REACHED_DISTANCE_SQR) {
                // The target is "high enough" when it stands above the point 1.5 below the entity.
                // With the entity at y=10, a target at 9 tries to climb over the edge (9 > 8.5),
                // but a target at 8 makes it drop.
                if (target != null && target.m_20186_() > hush.m_20186_() - 1.5D) {
                    transferFromCeilingEdge(target);
                } else {
                    hush.setClimbState(HushEntity.ClimbState.DROPPING);
                }
            }
        } else if (stalkMemoryTicks <= 0) {
            hush.setClimbState(HushEntity.ClimbState.DROPPING);
        } else {
            // Memory remains without a usable block, so a zero velocity holds the entity in place.
            hush.getVelocityPipeline().submit(Vec3.f_82478_, VelocityPipeline.Priority.SURFACE, this);
        }
    }

    /**
     * Turns ON_CEILING into DROPPING and a grounded LEAPING into GROUND, calls m_20242_(false),
     * and resets every field m_8056_ sets, so the next run starts from scratch.
     */
    @Override
    public void m_8041_() {
        hush.getVelocityPipeline().clear(this);
        surfaceNavigation().releaseSurfaceControl(this);
        if (hush.getClimbState() == HushEntity.ClimbState.ON_CEILING) {
            hush.setClimbState(HushEntity.ClimbState.DROPPING);
        } else if (hush.getClimbState() == HushEntity.ClimbState.LEAPING && hush.m_20096_()) {
            hush.setClimbState(HushEntity.ClimbState.GROUND);
        }
        hush.m_20242_(false);
        mantleHelper.reset();
        plannedCapMantle = false;
        edgeTarget     = null;
        surfaceWaypoint = null;
        ceilingTransitionGraceTicks = CEILING_TRANSITION_GRACE_TICKS;
        lastKnownPlayerPos = null;
        leapDirection  = null;
        stalkMemoryTicks = 0;
        ceilingSoundPlayed = false;
        stalkMemorySoundPlayed = false;
        routeMode = HushSurfacePathPlanner.GoalMode.CEILING;
    }

    // Finds a ceiling block just above the head and pulls the body flush against it, if the correction is small and collision-free
    private boolean snapToCeiling() {
        Level level = hush.m_9236_();
        BlockPos headPos = BlockPos.m_274561_(
                hush.m_20185_(), hush.m_20191_().f_82292_ + 0.1D, hush.m_20189_());
        // Checks up to five blocks (dy 0 to 4) above the head and stops at the first valid
        // ceiling. For example, a ceiling block at y=12 with m_20206_ at 1.8 gives ceilingY 10.19,
        // so an entity at 10.0 needs a 0.19 correction, which is allowed.
        for (int dy = 0; dy <= 4; dy++) {
            BlockPos above = headPos.m_6630_(dy);
            if (HushGoalUtils.isValidCeilingBlock(level, above)) {
                double ceilingY = above.m_123342_() - hush.m_20206_() - 0.01D;
                double correction = Math.abs(hush.m_20186_() - ceilingY);
                // Only the first ceiling found decides. A gap that is too large fails without
                // looking higher.
                if (correction > MAX_CEILING_SNAP_CORRECTION) {
                    return false;
                }
                // Corrections of 0.05 or less count as flush, with no move. Larger ones are
                // applied, then undone if the moved box collides with anything.
                if (correction > 0.05D) {
                    Vec3 currentPos = hush.m_20182_();
                    hush.m_6034_(hush.m_20185_(), ceilingY, hush.m_20189_());
                    if (hush.m_9236_().m_186434_(hush, hush.m_20191_()).iterator().hasNext()) {
                        hush.m_6034_(currentPos.f_82479_, currentPos.f_82480_, currentPos.f_82481_);
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    private HushSurfacePath.SurfaceNode getSurfacePathNode() {
        return surfaceNavigation().getSurfacePathNode(HushSurfacePath.SegmentType.CEILING);
    }

    /**
     * Casts whatever m_21573_ returns. If the entity's navigation is not a HushNavigation, this
     * throws ClassCastException.
     */
    private HushNavigation surfaceNavigation() {
        return (HushNavigation) hush.m_21573_();
    }

    /**
     * Squared horizontal distance from the entity to the block's centre column.
     */
    private double horizontalDistanceSqr(BlockPos pos) {
        double dx = pos.m_123341_() + 0.5D - hush.m_20185_();
        double dz = pos.m_123343_() + 0.5D - hush.m_20189_();
        return dx * dx + dz * dz;
    }

    private boolean updateSurfaceRoute(Player target) {
        HushNavigation navigation = surfaceNavigation();
        // Replans from scratch when isSurfaceTargetStale(target, 2) reports the active path stale
        // for this target.
        if (target != null
                && navigation.getActiveSurfacePath() != null
                && navigation.isSurfaceTargetStale(target, 2)) {
            navigation.clearSurfacePath();
            edgeTarget = null;
            navigation.planSurfacePath(target, routeMode);
        }

        HushSurfacePath.SegmentType type = navigation.getCurrentSurfaceSegmentType();
        surfaceWaypoint = type == HushSurfacePath.SegmentType.CEILING
                ? navigation.getCurrentSurfacePathNode()
                : null;
        // A waypoint whose ceiling or body space has changed triggers a replan. It returns false
        // so this tick falls back to edge or memory steering.
        if (surfaceWaypoint != null && !isLiveCeilingWaypoint(surfaceWaypoint)) {
            navigation.clearSurfacePath();
            surfaceWaypoint = null;
            edgeTarget = null;
            if (target != null) {
                navigation.planSurfacePath(target, routeMode);
            }
            return false;
        }
        // Skips at most four reached nodes per tick (advanced goes 0 to 3 before the check fails).
        // It stops early at an unreached node or when the segment leaves CEILING.
        int advanced = 0;
        while (surfaceWaypoint != null && isRouteNodeReached(surfaceWaypoint) && advanced++ < 4) {
            navigation.advanceSurfacePathNode(HushSurfacePath.SegmentType.CEILING);
            type = navigation.getCurrentSurfaceSegmentType();
            surfaceWaypoint = type == HushSurfacePath.SegmentType.CEILING
                    ? navigation.getCurrentSurfacePathNode()
                    : null;
        }

        // A live waypoint overrides edgeTarget and the heading on every tick, not only every 15th.
        if (surfaceWaypoint != null) {
            edgeTarget = surfaceWaypoint.blockPos();
            Vec3 horizontal = new Vec3(edgeTarget.m_123341_() + 0.5D - hush.m_20185_(), 0.0D,
                    edgeTarget.m_123343_() + 0.5D - hush.m_20189_());
            leapDirection = horizontal.m_82556_() > 0.0001D ? horizontal.m_82541_() : null;
        }

        // In a MANTLE segment the current node is the landing. A missing target or landing, or a
        // failed start, clears the path and drops. Either way the tick is consumed.
        if (type == HushSurfacePath.SegmentType.MANTLE) {
            HushSurfacePath.SurfaceNode landing = navigation.getCurrentSurfacePathNode();
            if (target == null || landing == null || !startPlannedCapTopMantle(target, landing.blockPos())) {
                navigation.clearSurfacePath();
                hush.setClimbState(HushEntity.ClimbState.DROPPING);
            }
            return true;
        }

        if (type == HushSurfacePath.SegmentType.WALL) {
            hush.setClimbState(HushEntity.ClimbState.CLIMBING_WALL);
            return true;
        }

        if (type == HushSurfacePath.SegmentType.GROUND
                || type == HushSurfacePath.SegmentType.DROP) {
            hush.setClimbState(HushEntity.ClimbState.DROPPING);
            return true;
        }

        // The path is finished without handing off to another segment type, so the ending is
        // handled like reaching an edge in m_8037_.
        if (navigation.getActiveSurfacePath() != null && navigation.isSurfacePathDone()) {
            navigation.clearSurfacePath();
            if (target != null && target.m_20186_() > hush.m_20186_() - 1.5D) {
                transferFromCeilingEdge(target);
            } else {
                hush.setClimbState(HushEntity.ClimbState.DROPPING);
            }
            return true;
        }

        return false;
    }

    /**
     * The landing must pass m_46749_, be standable, and lie within 1.5 blocks horizontally
     * (squared 2.25). It is tried from each horizontal side whose block beside the landing's
     * support has no collision.
     */
    private boolean startPlannedCapTopMantle(Player target, BlockPos landing) {
        if (!hush.m_9236_().m_46749_(landing)
                || !HushGoalUtils.isStandable(hush.m_9236_(), landing, candidateScratch)
                || horizontalDistanceSqr(landing) > 1.5D * 1.5D) {
            return false;
        }

        BlockPos support = landing.m_7495_();
        Vec3 start = hush.m_20182_();
        Vec3 end = new Vec3(landing.m_123341_() + 0.5D, landing.m_123342_(), landing.m_123343_() + 0.5D);
        // The first direction in Direction.Plane.HORIZONTAL order with a clear curve wins. No
        // scoring is done here.
        for (Direction outward : Direction.Plane.HORIZONTAL) {
            BlockPos outside = support.m_121945_(outward);
            if (HushGoalUtils.hasCollisionAt(hush.m_9236_(), outside)) {
                continue;
            }

            // The clearance point is 0.85 blocks out from the entity, at least 0.6 above the start
            // and 0.08 above the landing. For example, a start at y=10.0 and landing at y=12 give
            // max(10.6, 12.08) = 12.08.
            Vec3 clearance = new Vec3(
                    hush.m_20185_() + outward.m_122429_() * 0.85D,
                    Math.max(start.f_82480_ + 0.6D, end.f_82480_ + 0.08D),
                    hush.m_20189_() + outward.m_122431_() * 0.85D);
            if (!isCapMantlePathClear(start, clearance, end)) {
                continue;
            }

            // Same commit sequence as startCapTopMantle, except plannedCapMantle is set so
            // completion finishes the MANTLE segment.
            hush.m_21573_().m_26573_();
            hush.m_6710_(target);
            hush.getVelocityPipeline().submit(Vec3.f_82478_, VelocityPipeline.Priority.SURFACE, this);
            hush.m_20242_(true);
            hush.setClimbState(HushEntity.ClimbState.ON_CEILING);
            plannedCapMantle = true;
            mantleHelper.initAroundOverhang(start, clearance, end);
            return true;
        }
        return false;
    }

    // Samples the overhang curve and rejects it if the bounding box would hit blocks anywhere along it
    private boolean isCapMantlePathClear(Vec3 start, Vec3 clearance, Vec3 end) {
        // Sampling starts at i=1, so the current position is not tested, and ends at fraction 1.0,
        // the landing itself. Each sample moves the current box by its offset from the entity's
        // position.
        for (int i = 1; i <= CAP_MANTLE_TICKS; i++) {
            Vec3 pos = HushMantleHelper.sampleOverhangPath(start, clearance, end, i / (double) CAP_MANTLE_TICKS);
            AABB targetBox = hush.m_20191_().m_82383_(pos.m_82546_(hush.m_20182_()));
            if (hush.m_9236_().m_186434_(hush, targetBox).iterator().hasNext()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both conditions must hold: horizontally within the 0.65 radius and vertically within 0.35 of
     * the node's ceiling feet height.
     */
    private boolean isRouteNodeReached(HushSurfacePath.SurfaceNode node) {
        double dy = ceilingFeetY(node) - hush.m_20186_();
        return horizontalDistanceSqr(node.blockPos()) <= ROUTE_NODE_REACHED_SQR
                && Math.abs(dy) <= 0.35D;
    }

    /**
     * Feet height that leaves the box top 0.01 below the block above node.y, the same rule as
     * snapToCeiling's ceilingY. For example, node.y=10 with m_20206_ at 1.8 gives 9.19.
     */
    private double ceilingFeetY(HushSurfacePath.SurfaceNode node) {
        return node.y + 1.0D - hush.m_20206_() - 0.01D;
    }

    // A ceiling node is live when the block above is a valid ceiling and the two body blocks below it are free
    private boolean isLiveCeilingWaypoint(HushSurfacePath.SurfaceNode node) {
        BlockPos anchor = new BlockPos(node.x, node.y + 1, node.z);
        if (!HushGoalUtils.isValidCeilingBlock(hush.m_9236_(), anchor)) {
            return false;
        }
        BlockPos bodyUpper = new BlockPos(node.x, node.y, node.z);
        BlockPos bodyLower = bodyUpper.m_7495_();
        return !HushGoalUtils.hasCollisionAt(hush.m_9236_(), bodyUpper)
                && !HushGoalUtils.hasCollisionAt(hush.m_9236_(), bodyLower);
    }

    /**
     * The heading is reduced to a cardinal direction. The entity drops if there is no block
     * overhead or in the edge column, or if no landing passes.
     */
    private void transferFromCeilingEdge(Player target) {
        BlockPos ceilingBlock = findCurrentCeilingBlock();
        Direction edgeDirection = directionFrom(leapDirection);
        if (ceilingBlock != null && startCapTopMantle(target, ceilingBlock, edgeDirection)) {
            return;
        }
        hush.setClimbState(HushEntity.ClimbState.DROPPING);
    }

    /**
     * The lowest score wins. It adds the squared horizontal distance to the target, 0.45 times the
     * squared distance from the entity, and 4 per block of height difference from the target's
     * feet. Landings on the side opposite the edge cost 8 more, and the target's own cell costs 2
     * more. Cells more than 4.75 blocks away are skipped.
     */
    private boolean startCapTopMantle(Player target, BlockPos ceilingBlock, Direction edgeDirection) {
        BlockPos targetFeet = BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;

        // Scan square rings on top of the ceiling block for the best standable landing spot
        for (int radius = 0; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Radius 0 tests only the centre cell. Larger radii test only the square's
                    // border, for example 16 cells at radius 2, so each cell is scored once, up to
                    // 81 in all.
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    mantleScratch.m_122178_(ceilingBlock.m_123341_() + dx, ceilingBlock.m_123342_() + 1,
                            ceilingBlock.m_123343_() + dz);
                    if (!HushGoalUtils.isStandable(hush.m_9236_(), mantleScratch, candidateScratch)) {
                        continue;
                    }

                    double fromHushX = mantleScratch.m_123341_() + 0.5D - hush.m_20185_();
                    double fromHushZ = mantleScratch.m_123343_() + 0.5D - hush.m_20189_();
                    double fromHushSqr = fromHushX * fromHushX + fromHushZ * fromHushZ;
                    if (fromHushSqr > 4.75D * 4.75D) {
                        continue;
                    }

                    double targetDx = mantleScratch.m_123341_() + 0.5D - target.m_20185_();
                    double targetDz = mantleScratch.m_123343_() + 0.5D - target.m_20189_();
                    // Example: a target offset of (2, 0) gives 4, a squared distance of 9 from the
                    // entity gives 4.05, and one block of height difference gives 4, for a total
                    // of 12.05.
                    double score = targetDx * targetDx + targetDz * targetDz
                            + fromHushSqr * 0.45D
                            + Math.abs(mantleScratch.m_123342_() - targetFeet.m_123342_()) * 4.0D;
                    if (edgeDirection != null) {
                        // Sum of the cell offset's signs, each multiplied by the edge vector's
                        // matching component. With the edge EAST (1,0), a cell at dx=-2 gives -1
                        // and takes the +8 penalty.
                        int outward = Integer.signum(dx) * edgeDirection.m_122429_()
                                + Integer.signum(dz) * edgeDirection.m_122431_();
                        if (outward < 0) {
                            score += 8.0D;
                        }
                    }
                    if (mantleScratch.equals(targetFeet)) {
                        score += 2.0D;
                    }
                    // The strict comparison keeps the first-scanned cell on ties, so inner rings
                    // win equal scores.
                    if (score < bestScore) {
                        bestScore = score;
                        best = mantleScratch.m_7949_();
                    }
                }
            }
        }

        if (best == null) {
            return false;
        }

        // The push-out direction is the edge direction when it is known, otherwise the horizontal
        // offset to the chosen landing. A zero offset falls back to +z.
        Vec3 outward = edgeDirection == null
                ? new Vec3(best.m_123341_() + 0.5D - hush.m_20185_(), 0.0D, best.m_123343_() + 0.5D - hush.m_20189_())
                : new Vec3(edgeDirection.m_122429_(), 0.0D, edgeDirection.m_122431_());
        if (outward.m_82556_() < 0.0001D) {
            outward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            outward = outward.m_82541_();
        }

        Vec3 start = hush.m_20182_();
        Vec3 clearance = new Vec3(
                hush.m_20185_() + outward.f_82479_ * 0.85D,
                Math.max(hush.m_20186_() + 0.6D, best.m_123342_() + 0.08D),
                hush.m_20189_() + outward.f_82481_ * 0.85D);
        Vec3 end = new Vec3(best.m_123341_() + 0.5D, best.m_123342_(), best.m_123343_() + 0.5D);
        if (!isCapMantlePathClear(start, clearance, end)) {
            return false;
        }

        hush.m_21573_().m_26573_();
        hush.m_6710_(target);
        hush.getVelocityPipeline().submit(Vec3.f_82478_, VelocityPipeline.Priority.SURFACE, this);
        hush.m_20242_(true);
        hush.setClimbState(HushEntity.ClimbState.ON_CEILING);
        // An unplanned mantle, so completion clears the whole surface path.
        plannedCapMantle = false;
        mantleHelper.initAroundOverhang(start, clearance, end);
        return true;
    }

    /**
     * On the helper's first tick, beginTopOut receives the target's y, or the helper's end y when
     * there is no target. On completion the entity switches to GROUND, and only a planned MANTLE
     * segment is finished rather than the path cleared. A null result before completion also
     * releases the path and zeroes velocity but leaves the climb state unchanged.
     */
    private void tickCapMantle(Player target) {
        if (mantleHelper.isFirstTick()) {
            hush.beginTopOut(target == null ? mantleHelper.getEndY() : target.m_20186_());
        }
        Vec3 result = mantleHelper.tick(target);
        if (mantleHelper.isCompleted()) {
            hush.getVelocityPipeline().submit(Vec3.f_82478_, VelocityPipeline.Priority.SURFACE, this);
            hush.m_20242_(false);
            hush.setClimbState(HushEntity.ClimbState.GROUND);
            HushNavigation navigation = surfaceNavigation();
            if (plannedCapMantle && navigation.getCurrentSurfaceSegmentType() == HushSurfacePath.SegmentType.MANTLE) {
                navigation.finishCurrentSurfacePathSegment();
                if (navigation.isSurfacePathDone()) {
                    navigation.clearSurfacePath();
                }
            } else {
                navigation.clearSurfacePath();
            }
            plannedCapMantle = false;
            if (target != null) hush.m_6710_(target);
        } else if (result == null) {
            hush.m_20242_(false);
            surfaceNavigation().clearSurfacePath();
            plannedCapMantle = false;
            hush.getVelocityPipeline().submit(Vec3.f_82478_, VelocityPipeline.Priority.SURFACE, this);
        }
    }

    /**
     * Returns the first colliding block 0 to 3 above the head column. If there is none, it checks
     * the edgeTarget column (only if that position passes m_46749_) from head height up to 4
     * above. Any collision counts here, not only valid ceiling blocks.
     */
    private BlockPos findCurrentCeilingBlock() {
        Level level = hush.m_9236_();
        int hx = (int) Math.floor(hush.m_20185_());
        int hy = (int) Math.floor(hush.m_20191_().f_82292_ + 0.1D);
        int hz = (int) Math.floor(hush.m_20189_());
        for (int dy = 0; dy <= 3; dy++) {
            checkCeilingScratch.m_122178_(hx, hy + dy, hz);
            if (HushGoalUtils.hasCollisionAt(level, checkCeilingScratch)) {
                return checkCeilingScratch.m_7949_();
            }
        }
        if (edgeTarget != null && level.m_46749_(edgeTarget)) {
            int ex = edgeTarget.m_123341_();
            int ez = edgeTarget.m_123343_();
            for (int dy = 0; dy <= 4; dy++) {
                checkCeilingScratch.m_122178_(ex, hy + dy, ez);
                if (HushGoalUtils.hasCollisionAt(level, checkCeilingScratch)) {
                    return checkCeilingScratch.m_7949_();
                }
            }
        }
        return null;
    }

    /**
     * Picks the dominant horizontal axis, with ties going to x and zero components to EAST or
     * SOUTH. For example, (0.6, 0, -0.8) has a larger z magnitude and negative z, giving NORTH.
     */
    private Direction directionFrom(Vec3 direction) {
        if (direction == null || direction.m_82556_() < 0.0001D) {
            return null;
        }
        if (Math.abs(direction.f_82479_) >= Math.abs(direction.f_82481_)) {
            return direction.f_82479_ >= 0.0D ? Direction.EAST : Direction.WEST;
        }
        return direction.f_82481_ >= 0.0D ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * atan2 of z over x, minus 90 degrees, so travel along +z (atan2 of 1 and 0 is 90) gives yaw
     * 0. All three rotation values are set together. Vectors whose m_165925_ is near zero leave
     * the facing unchanged.
     */
    private void faceCeilingTravel(Vec3 direction) {
        if (direction.m_165925_() < 0.0001D) {
            return;
        }
        float yaw = (float)(Math.atan2(direction.f_82481_, direction.f_82479_) * 180.0D / Math.PI) - 90.0F;
        hush.m_146922_(yaw);
        hush.m_5616_(yaw);
        hush.f_20883_ = yaw;
    }

    // Walks outward along the ceiling in each horizontal direction until the ceiling ends
    private BlockPos findClosestCeilingEdge() {
        Level level = hush.m_9236_();
        BlockPos current = hush.m_20183_();
        int ceilingY = Integer.MIN_VALUE;
        int headY = (int) Math.floor(hush.m_20191_().f_82292_ + 0.1D);

        // The ceiling row is the first colliding block 0 to 3 above the head. With none, there is
        // no edge and the heading is cleared.
        for (int dy = 0; dy <= 3; dy++) {
            checkCeilingScratch.m_122178_(current.m_123341_(), headY + dy, current.m_123343_());
            if (HushGoalUtils.hasCollisionAt(level, checkCeilingScratch)) {
                ceilingY = checkCeilingScratch.m_123342_();
                break;
            }
        }

        if (ceilingY == Integer.MIN_VALUE) {
            leapDirection = null;
            return null;
        }

        int curX = current.m_123341_();
        int curZ = current.m_123343_();
        // Rings widen from r=1 to 6, trying every cardinal direction at each distance. An edge is
        // a colliding ceiling cell whose next cell outward is free. For example, a ceiling
        // spanning x to x+2 with x+3 open returns x+2 at r=3 with heading (1,0,0). Only each
        // adjacent pair is checked, not the cells in between.
        for (int r = 1; r <= 6; r++) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                int stepX = dir.m_122429_();
                int stepZ = dir.m_122431_();
                checkCeilingScratch.m_122178_(curX + stepX * (r - 1), ceilingY, curZ + stepZ * (r - 1));
                candidateScratch.m_122178_(curX + stepX * r, ceilingY, curZ + stepZ * r);
                if (HushGoalUtils.hasCollisionAt(level, checkCeilingScratch)
                        && !HushGoalUtils.hasCollisionAt(level, candidateScratch)) {
                    leapDirection = new Vec3(stepX, 0.0D, stepZ);
                    return new BlockPos(checkCeilingScratch.m_123341_(), ceilingY, checkCeilingScratch.m_123343_());
                }
            }
        }
        leapDirection = null;
        return null;
    }

    /**
     * y becomes the lower of the remembered y and one above the entity's block. For example,
     * remembered y=64 with the entity at 70 gives 64, and with the entity at 60 gives 61.
     */
    private BlockPos ceilingAlignedFromMemory(BlockPos pos) {
        return new BlockPos(pos.m_123341_(), Math.min(pos.m_123342_(), hush.m_20183_().m_123342_() + 1), pos.m_123343_());
    }

    /**
     * Ratio of the move control's effective speed to the configured base speed. It is 1.0 when the
     * move control is another type or the base is not positive. For example, 0.3 over 0.25 gives
     * 1.2, which makes the crawl speed 0.216.
     */
    private double getSpeedScale() {
        if (hush.m_21566_() instanceof HushMoveControl moveControl) {
            float effectiveSpeed = moveControl.getEffectiveSpeed();
            double base = HushConfig.movementSpeed();
            return base > 0.0D ? effectiveSpeed / base : 1.0D;
        }
        return 1.0D;
    }

}
