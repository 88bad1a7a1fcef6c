/*
 * Runs a wall-climbing movement goal for HushEntity. It decides when to take over, walks to an
 * approach cell at the foot of a wall, then climbs along the WALL nodes of the surface route held
 * by HushNavigation. It leaves the wall by handing off to a ceiling node, by mantling over a
 * ledge, or by switching to DROPPING. Each climbing tick it re-checks route nodes against
 * liveSurfaceGraph and against collision probes around the body box, replans through holdAndReplan
 * when a node fails, and drops when no wall is within reach. Climb motion is submitted to the
 * entity's VelocityPipeline at SURFACE priority with this goal as owner. Shared state lives in
 * fields (approach cell, active wall, grace counter, tick counters, per-tick collision masks), and
 * most of it is reset in m_8041_.
 */
package com.selranor.thehush.entity.ai.movement;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushMantleHelper;
import com.selranor.thehush.entity.VelocityPipeline;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.entity.ai.sabotage.HushBreachGoal;
import com.selranor.thehush.util.HushPathfindingProfiler;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Hush's wall-mantle movement goal.
 *
 * <p>The goal receives a semantic mantle route from navigation and performs the
 * motor actuation: approach the wall, accept a small grace period around planned
 * corner tangents, climb while a safe waypoint still exists, or drop when the
 * route or physical contact is definitively lost.
 */
public class HushLeapToCeilingGoal extends HushBaseGoal {

    /** Lower bound for the climb timeout. */
    private static final int MIN_CLIMB_TIMEOUT_TICKS = 120;
    /** Upper bound for the climb timeout. */
    private static final int MAX_CLIMB_TIMEOUT_TICKS = 600;
    /** Timeout budget granted per planned route node. */
    private static final int CLIMB_TICKS_PER_ROUTE_NODE = 12;
    /** Longest approach phase before the goal stops continuing. */
    private static final int MAX_APPROACH_TICKS = 140;
    /** Interval between re-evaluations of the approach cell. */
    private static final int APPROACH_RECALC_TICKS = 12;
    /** Largest ring radius searched for an approach cell. */
    private static final int APPROACH_SEARCH_RADIUS = 12;
    /** Duration of the ledge mantle arc. */
    private static final int LEDGE_MANTLE_TICKS = 10;
    /** Squared distance at which the approach cell counts as reached. */
    private static final double APPROACH_REACHED_DISTANCE_SQR = 2.25;
    /** Probe depth for regular wall-contact checks. */
    private static final double WALL_CONTACT_PROBE_DEPTH = 0.2;
    /** Wider probe depth used when acquiring or following a live wall. */
    private static final double WALL_ATTACH_PROBE_DEPTH = 0.32;
    /** Squared planar acquisition tolerance around a live mantle waypoint. */
    private static final double WALL_ATTACH_ENVELOPE_RADIUS_SQR = 1.1 * 1.1;
    /** Vertical acquisition tolerance around a live mantle waypoint. */
    private static final double WALL_ATTACH_ENVELOPE_MAX_VERTICAL = 0.75;
    /** Inset applied to the body box before probing for wall contact. */
    private static final double WALL_CONTACT_VERTICAL_INSET = 0.08;
    /** Ticks of wall clearance tolerated for a route’s authorized corner tangent. */
    private static final int WALL_CORNER_GRACE_TICKS = 12;
    /** Minimum ticks between surface replans. */
    private static final int SURFACE_REPLAN_COOLDOWN_TICKS = 10;
    /** Height above the head at which a top-out landing is still reachable. */
    private static final double TOP_OUT_HEAD_REACH = 0.6;

    /** Pre-built mantle arc controller. */
    private final HushMantleHelper mantleHelper;
    /** Live world view used to validate route nodes this tick. */
    private final LevelSurfaceGraph liveSurfaceGraph;
    /** Main climbing duration counter. */
    private int climbTicks = 0;
    /** Y value at climb start. */
    private double climbStartY = Double.NaN;
    /** Approach duration counter. */
    private int approachTicks = 0;
    /** Throttles pathing/search work while still checking wall contact every tick. */
    private int approachRecalcTicks = 0;
    /** Throttles fruitless approach searches without hiding an immediate wall. */
    private int approachScanCooldown = 0;
    /** Throttles surface replanning. */
    private int surfaceReplanCooldown = 0;
    /** Current approach cell; null when none has been found. */
    private BlockPos climbApproach = null;
    /** Mode of the active route, or a local fallback derived from target relation. */
    private HushSurfacePathPlanner.GoalMode routeMode = HushSurfacePathPlanner.GoalMode.CEILING;
    /** Last wall direction that still physically supports Hush. */
    private Direction activeWallDirection = null;
    /** Ticks of tolerated contact loss while following an authorized tangent. */
    private int wallContactGraceTicks = WALL_CORNER_GRACE_TICKS;

    /** Reused query/write cursors keep repeated AI ticks allocation-stable. */
    private final BlockPos.MutableBlockPos approachScratch = new BlockPos.MutableBlockPos();
    /**
     * settleScratch is the candidate cursor in settleStandable; isStandableScratch is the working
     * cursor passed to HushGoalUtils.isStandable by settleStandable, isReachableTopOutLanding and
     * findTopOutLanding.
     */
    private final BlockPos.MutableBlockPos settleScratch = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos isStandableScratch = new BlockPos.MutableBlockPos();
    /**
     * topOutScratch walks the 3 × 3 landing columns in findTopOutLanding.
     */
    private final BlockPos.MutableBlockPos topOutScratch = new BlockPos.MutableBlockPos();

    /**
     * Claims the JUMP and MOVE flags. The mantle helper gets LEDGE_MANTLE_TICKS, the same count
     * isMantlePathClear samples, so the clearance check tests one point per tick of the arc length
     * given to the helper. liveSurfaceGraph wraps the Level returned by m_9236_ at construction
     * and is reused on every later tick.
     */
    public HushLeapToCeilingGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.JUMP, Goal.Flag.MOVE));
        this.mantleHelper = new HushMantleHelper(hush, LEDGE_MANTLE_TICKS);
        this.liveSurfaceGraph = new LevelSurfaceGraph(hush.m_9236_());
    }

    /**
     * Start check. A goal already on a wall qualifies only while the current route segment is WALL
     * and a 0.2-deep probe still touches a wall; any other non-GROUND climb state disqualifies.
     * Vanishing, repositioning and a missing target rule out a start in every state.
     */
    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) {
            return false;
        }
        if (hush.isVanishing()) {
            return false;
        }
        if (hush.isRepositioning()) {
            return false;
        }

        Player target = hush.getPreferredStalkTarget();
        if (target == null) {
            return false;
        }

        // routeDriven means navigation has a surface segment in progress. It relaxes the
        // attention-40 test and the near-target test below, which otherwise reject targets under 6
        // by m_20270_ that are no more than 1.5 higher.
        var routeSegment = surfaceNavigation().getCurrentSurfaceSegmentType();
        boolean routeDriven = routeSegment != null;

        if (hush.getClimbState() == HushEntity.ClimbState.CLIMBING_WALL) {
            return routeSegment == HushSurfacePath.SegmentType.WALL
                    && hasWallContact();
        }
        if (hush.getClimbState() != HushEntity.ClimbState.GROUND) {
            return false;
        }
        if (!routeDriven && hush.getAttentionLevel() < 40) {
            return false;
        }

        if (!routeDriven && hush.m_20270_(target) < 6.0 && target.m_20186_() <= hush.m_20186_() + 1.5) {
            return false;
        }
        // The squeeze and breach vetoes run before the route test, so they apply even when a
        // surface route is active.
        if (hush.isSqueezing()
                || (hush.getClimbState() == HushEntity.ClimbState.GROUND && hush.findSqueezeOpening() != null)) {
            return false;
        }
        if (isBreachableBlockAhead()) {
            return false;
        }

        // With a route, a GROUND, DROP or WALL segment qualifies; a CEILING segment alone does
        // not.
        if (routeDriven) {
            return routeSegment == HushSurfacePath.SegmentType.GROUND
                    || routeSegment == HushSurfacePath.SegmentType.DROP
                    || routeSegment == HushSurfacePath.SegmentType.WALL;
        }

        // Without a route, two reasons can start a climb: a vertical chase decided by the entity,
        // or a valid ceiling block within 8 above while the state is neither HUNTING nor ENRAGED.
        boolean verticalChase = hush.shouldUseVerticalClimb(target);
        boolean validCeilingAmbush = findCeilingAbove() != null
                && hush.getHushState() != HushEntity.HushState.HUNTING
                && hush.getHushState() != HushEntity.HushState.ENRAGED;
        if (verticalChase || validCeilingAmbush) {
            // Planning is a side effect of this check. A chase plans in PURSUIT mode and an ambush
            // in CEILING mode.
            activateSurfacePath(target, verticalChase
                    ? HushSurfacePathPlanner.GoalMode.PURSUIT
                    : HushSurfacePathPlanner.GoalMode.CEILING);
        }
        // Touching a wall starts the goal at once. In a chase, the touched wall must also stand in
        // the target's support column; an ambush accepts any touched wall.
        if (hasWallContact()
                && (verticalChase || validCeilingAmbush)
                && (!verticalChase || isAttachedWallRelevantToTarget(target))) {
            return true;
        }

        // Past this point only a chase continues: an ambush without wall contact never searches
        // for an approach cell.
        if (!verticalChase) {
            return false;
        }
        // A failed search sets a cooldown of 20, so while nothing is found the ring search in
        // findClimbApproach runs at most once per 21 calls.
        if (approachScanCooldown > 0) {
            approachScanCooldown--;
            return false;
        }
        // The route's own GROUND or DROP end node is preferred, with the local ring search as
        // fallback. The cell stays in climbApproach for m_8056_ to reuse.
        climbApproach = plannedClimbApproach();
        if (climbApproach == null) {
            climbApproach = findClimbApproach(target);
        }
        if (climbApproach == null) {
            approachScanCooldown = 20;
            return false;
        }
        return true;
    }

    /**
     * Continuation check. An active mantle arc overrides every later test, so squeeze, fluid,
     * target loss or a missing route never cut a ledge mantle short. Only a missing level and the
     * pre-hunt screech, checked before it, end even a mantle.
     */
    @Override
    public boolean m_8045_() {
        if (hush.m_9236_() == null) {
            return false;
        }
        if (hush.isPreHuntScreechActive()) {
            return false;
        }
        if (mantleHelper.isActive()) {
            return true;
        }
        if (hush.isSqueezing()
                || (hush.getClimbState() == HushEntity.ClimbState.GROUND && hush.findSqueezeOpening() != null)) {
            return false;
        }
        if (hush.isVanishing() || hush.isRepositioning()) {
            return false;
        }
        if (hush.isInFluid()) {
            return false;
        }

        Player target = hush.getPreferredStalkTarget();
        if (target == null) {
            return false;
        }

        // On the ground the goal persists while an approach cell is known. It gives up after
        // MAX_APPROACH_TICKS (140) approach ticks, and without a route the vertical-chase
        // condition must still hold. A lost cell is searched for once per 21 calls, as in the
        // start check.
        if (hush.getClimbState() == HushEntity.ClimbState.GROUND) {
            boolean routeDriven = surfaceNavigation().getCurrentSurfaceSegmentType() != null;
            if (approachTicks >= MAX_APPROACH_TICKS || (!routeDriven && !hush.shouldUseVerticalClimb(target))) {
                return false;
            }
            if (climbApproach != null) {
                return true;
            }
            if (approachScanCooldown > 0) {
                approachScanCooldown--;
                return false;
            }
            climbApproach = findClimbApproach(target);
            if (climbApproach == null) {
                approachScanCooldown = 20;
                return false;
            }
            return true;
        }

        // On a wall it continues while the state is CLIMBING_WALL, climbTicks stays under the
        // route and height budget, and a route segment exists, a top-out landing exists or a wall
        // is touched. canTopOut is computed first, so its landing search runs even when the other
        // terms would decide.
        boolean routeDriven = surfaceNavigation().getCurrentSurfaceSegmentType() != null;
        boolean canTopOut = canTopOutToward(target);
        return hush.getClimbState() == HushEntity.ClimbState.CLIMBING_WALL
                && climbTicks < climbTimeoutTicks(target)
                && (routeDriven || canTopOut || hasWallContact());
    }

    /**
     * Start-up resets counters and the helper, then takes routeMode from the navigation's active
     * goal mode. Without one it uses PURSUIT when the entity wants a vertical climb and CEILING
     * otherwise. climbApproach is not cleared, so a cell found by the start check is kept.
     */
    @Override
    public void m_8056_() {
        surfaceNavigation().requestSurfaceControl(this);
        climbTicks = 0;
        approachTicks = 0;
        approachRecalcTicks = APPROACH_RECALC_TICKS;
        surfaceReplanCooldown = 0;
        mantleHelper.reset();
        activeWallDirection = null;
        wallContactGraceTicks = WALL_CORNER_GRACE_TICKS;
        Player target = hush.getPreferredStalkTarget();
        HushNavigation navigation = surfaceNavigation();
        HushSurfacePathPlanner.GoalMode plannedMode = navigation.getActiveSurfaceGoalMode();
        routeMode = plannedMode != null ? plannedMode : target != null && hush.shouldUseVerticalClimb(target)
                ? HushSurfacePathPlanner.GoalMode.PURSUIT
                : HushSurfacePathPlanner.GoalMode.CEILING;
        HushSurfacePath.SegmentType routeSegment = navigation.getCurrentSurfaceSegmentType();
        // An immediate climb needs a current WALL segment whose node is live and whose wall is
        // touched within the wider 0.32 probe.
        HushSurfacePath.SurfaceNode immediateWallNode = routeSegment == HushSurfacePath.SegmentType.WALL
                ? navigation.getCurrentSurfacePathNode() : null;
        Direction immediateWall = immediateWallNode != null && isLiveWallWaypoint(immediateWallNode)
                && hasWallCollision(immediateWallNode.surfaceNormal, WALL_ATTACH_PROBE_DEPTH)
                ? immediateWallNode.surfaceNormal : null;
        // Without a route, a wall already touched is accepted under the same chase rule as the
        // start check. findWallContactDirection also stores the result in activeWallDirection.
        if (immediateWall == null && target != null && routeSegment == null
                && hasWallContact()
                && (!hush.shouldUseVerticalClimb(target) || isAttachedWallRelevantToTarget(target))) {
            immediateWall = findWallContactDirection();
        }
        // A wall within reach skips the approach phase. Otherwise a route is ensured and
        // climbApproach is filled, preferring the route's end node. markVerticalClimbAssist
        // receives the cell even when it is null.
        if (target != null && immediateWall != null) {
            startClimbing(immediateWall);
        } else if (target != null) {
            activateSurfacePath(target, routeMode);
            if (climbApproach == null) {
                climbApproach = plannedClimbApproach();
                if (climbApproach == null) {
                    climbApproach = findClimbApproach(target);
                }
            }
            hush.markVerticalClimbAssist(climbApproach);
        }
    }

    /**
     * Per-tick driver. Surface control is re-requested before anything else, and a running mantle
     * then takes the whole tick. Losing the target clears route and approach and sets GROUND or
     * DROPPING by m_20096_. GROUND runs the approach, and any state other than CLIMBING_WALL gets
     * no work.
     */
    @Override
    public void m_8037_() {
        // Without a level the goal runs its own m_8041_ cleanup and returns.
        if (hush.m_9236_() == null) {
            m_8041_();
            return;
        }

        surfaceNavigation().requestSurfaceControl(this);
        Player target = hush.getPreferredStalkTarget();
        if (mantleHelper.isActive()) {
            tickLedgeMantle(target);
            return;
        }
        if (target == null) {
            surfaceNavigation().clearSurfacePath();
            climbApproach = null;
            hush.markVerticalClimbAssist(null);
            hush.setClimbState(hush.m_20096_() ? HushEntity.ClimbState.GROUND : HushEntity.ClimbState.DROPPING);
            return;
        }

        if (hush.getClimbState() == HushEntity.ClimbState.GROUND) {
            hush.m_21563_().m_24960_(target, 30.0F, 30.0F);
            tickApproach(target);
            return;
        }
        if (hush.getClimbState() != HushEntity.ClimbState.CLIMBING_WALL) {
            return;
        }

        // climbTicks and the replan cooldown advance only on climbing ticks, so the cooldown does
        // not expire during the approach phase.
        climbTicks++;
        if (surfaceReplanCooldown > 0) {
            surfaceReplanCooldown--;
        }
        HushNavigation surfaceNav = surfaceNavigation();
        // Every 10 climbing ticks the route is tested for target drift, with tolerance 2 in
        // PURSUIT and 4 otherwise. A drifted route holds on the wall and replans this tick instead
        // of moving.
        if (climbTicks % 10 == 0 && surfaceNav.getActiveSurfacePath() != null
                && surfaceNav.isSurfaceTargetStale(target,
                        routeMode == HushSurfacePathPlanner.GoalMode.PURSUIT ? 2 : 4)) {
            holdAndReplan(target, "target_drift");
            return;
        }
        // PURSUIT also tests vertical drift, every 5 ticks, with tolerance 2.
        if (routeMode == HushSurfacePathPlanner.GoalMode.PURSUIT && climbTicks % 5 == 0
                && surfaceNav.getActiveSurfacePath() != null
                && surfaceNav.isSurfaceTargetVerticallyStale(target, 2)) {
            holdAndReplan(target, "vertical_drift");
            return;
        }

        // Consumes every WALL node already reached this tick. A reached node that is neither live
        // nor an authorized corner tangent forces a replan. A reached live node whose wall lies
        // outside the 0.32 probe ends the loop and stays current, so the next step steers back
        // onto that wall instead of skipping it. Tangents and touched live nodes are advanced
        // past.
        HushSurfacePath.SurfaceNode plannedWallWaypoint = getSurfacePathNode(HushSurfacePath.SegmentType.WALL);
        while (plannedWallWaypoint != null && isWallWaypointReached(plannedWallWaypoint)) {
            if (!isLiveWallWaypoint(plannedWallWaypoint) && !isAuthorizedCornerTangent(plannedWallWaypoint)) {
                holdAndReplan(target, "invalid_wall_node");
                return;
            }
            if (isLiveWallWaypoint(plannedWallWaypoint)
                    && !hasWallCollision(plannedWallWaypoint.surfaceNormal, WALL_ATTACH_PROBE_DEPTH)) {
                break;
            }
            surfaceNav.advanceSurfacePathNode(HushSurfacePath.SegmentType.WALL);
            plannedWallWaypoint = getSurfacePathNode(HushSurfacePath.SegmentType.WALL);
        }

        // Once the wall nodes are consumed, the current segment decides the exit. CEILING hands
        // off to hanging, GROUND lands or mantles, DROP lets go, and no route with a reachable
        // landing mantles locally. Anything else lacking a WALL node replans.
        HushSurfacePath.SegmentType routeSegment = surfaceNav.getCurrentSurfaceSegmentType();
        if (routeSegment == HushSurfacePath.SegmentType.CEILING) {
            tickCeilingHandoff(target, surfaceNav.getCurrentSurfacePathNode());
            return;
        }
        // A GROUND segment ends the climb at once when m_20096_ is already true. Otherwise the
        // segment's node is offered as the mantle landing, and a refused mantle holds the wall and
        // replans.
        if (routeSegment == HushSurfacePath.SegmentType.GROUND) {
            if (hush.m_20096_()) {
                hush.setClimbState(HushEntity.ClimbState.GROUND);
                finishSurfaceRoute();
                return;
            }
            HushSurfacePath.SurfaceNode landing = surfaceNav.getCurrentSurfacePathNode();
            if (tryStartLedgeMantle(target, landing == null ? null : landing.blockPos())) {
                return;
            }
            holdAndReplan(target, "blocked_ground_handoff");
            return;
        }
        // DROP lets go without replanning. Route and approach are cleared so later ticks start
        // fresh.
        if (routeSegment == HushSurfacePath.SegmentType.DROP) {
            surfaceNav.clearSurfacePath();
            climbApproach = null;
            hush.markVerticalClimbAssist(null);
            hush.setClimbState(HushEntity.ClimbState.DROPPING);
            return;
        }
        // Reached only with no route, so the local landing search picks the spot. If the arc is
        // blocked, the goal holds on and asks for a route.
        if (routeSegment == null && canTopOutToward(target)) {
            if (tryStartLedgeMantle(target, null)) {
                return;
            }
            holdAndReplan(target, "blocked_local_handoff");
            return;
        }
        if (routeSegment != HushSurfacePath.SegmentType.WALL || plannedWallWaypoint == null) {
            holdAndReplan(target, "missing_wall_node");
            return;
        }
        tickWallWaypoint(target, plannedWallWaypoint);
    }

    /**
     * Moves toward one WALL node. Support is resolved in this order: a wall within 0.32,
     * preferring the node's normal, refills the grace counter. Near a live node inside the
     * acquisition envelope, the node's normal is trusted while grace lasts. On a corner tangent,
     * the last wall is assumed while grace lasts. Otherwise the climber drops. Envelope and
     * tangent ticks share one counter, so together they get at most 12 ticks between real
     * contacts.
     */
    private void tickWallWaypoint(Player target, HushSurfacePath.SurfaceNode wallWaypoint) {
        boolean liveWall = isLiveWallWaypoint(wallWaypoint);
        boolean cornerTangent = !liveWall && isAuthorizedCornerTangent(wallWaypoint);
        if (!liveWall && !cornerTangent) {
            holdAndReplan(target, "unsupported_wall_node");
            return;
        }

        Direction wallDirection = findWallDirectionWithinReach(wallWaypoint.surfaceNormal);
        boolean acquiringWallContact = false;
        if (wallDirection != null) {
            activeWallDirection = wallDirection;
            wallContactGraceTicks = WALL_CORNER_GRACE_TICKS;
        } else if (liveWall && isWithinPlannedWallAcquisitionEnvelope(hush.m_20185_(), hush.m_20186_(), hush.m_20189_(), wallWaypoint)
                && wallContactGraceTicks-- > 0) {
            wallDirection = wallWaypoint.surfaceNormal;
            activeWallDirection = wallDirection;
            acquiringWallContact = true;
        } else if (cornerTangent && wallContactGraceTicks-- > 0) {
            wallDirection = activeWallDirection != null ? activeWallDirection : wallWaypoint.surfaceNormal;
        } else {
            dropFromWall("wall_contact_lost");
            return;
        }

        // Lateral motion heads for the node's cell centre at 0.12 × speed scale. Below 0.001
        // blocks no lateral term is used, which avoids dividing by a near-zero length. Example: a
        // node 3 east and 4 south at scale 1 gives len 5 and lateral (0.072, 0.096).
        double waypointX = wallWaypoint.x + 0.5;
        double waypointZ = wallWaypoint.z + 0.5;
        double dx = waypointX - hush.m_20185_();
        double dz = waypointZ - hush.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        double speedScale = getSpeedScale();
        double lateralX = 0.0;
        double lateralZ = 0.0;
        if (len > 0.001) {
            double lateralSpeed = 0.12 * speedScale;
            lateralX = dx / len * lateralSpeed;
            lateralZ = dz / len * lateralSpeed;
        }

        // The node's own normal is used for facing and the 0.09 wall push when that wall is
        // touched; otherwise the support direction chosen above is used.
        Direction surfaceNormal = hasWallCollision(wallWaypoint.surfaceNormal, WALL_ATTACH_PROBE_DEPTH)
                ? wallWaypoint.surfaceNormal : wallDirection;
        faceClimbingSurface(surfaceNormal);

        double wallPushX = surfaceNormal == null ? 0.0 : surfaceNormal.m_122429_() * 0.09;
        double wallPushZ = surfaceNormal == null ? 0.0 : surfaceNormal.m_122431_() * 0.09;
        double verticalSpeed;
        double waypointDy = wallWaypoint.y - hush.m_20186_();
        // Vertical speed is zero while contact is being acquired. It is also zero while the node
        // is within 0.18 in height but more than 0.2 away sideways, so the climber first slides
        // level onto it. Otherwise it is 0.35 × the height gap, bounded to ±0.25 × speed scale: a
        // gap of 0.4 gives 0.14, and a gap of 2 is capped at 0.25.
        if (acquiringWallContact || (Math.abs(waypointDy) <= 0.18 && len > 0.2)) {
            verticalSpeed = 0.0;
        } else {
            verticalSpeed = Mth.m_14008_(waypointDy * 0.35, -0.25 * speedScale, 0.25 * speedScale);
        }
        // An upward move into a collision overhead becomes a sideways slide. Steer takes the wall
        // direction's z and negated x components times 0.18, a vector perpendicular to that
        // direction and so along the wall face. There is no vertical or node-seeking term, and the
        // climber edges along until the way up clears or a replan lands.
        if (verticalSpeed > 0.0 && isBlockedAbove()) {
            double steerX = 0.0;
            double steerZ = 0.0;
            if (wallDirection != null) {
                steerX = wallDirection.m_122431_() * 0.18;
                steerZ = -wallDirection.m_122429_() * 0.18;
            }
            hush.getVelocityPipeline().submit(new Vec3(wallPushX + steerX, 0.0, wallPushZ + steerZ),
                    VelocityPipeline.Priority.SURFACE, this);
            return;
        }
        hush.getVelocityPipeline().submit(new Vec3(wallPushX + lateralX, verticalSpeed, wallPushZ + lateralZ),
                VelocityPipeline.Priority.SURFACE, this);
    }

    /**
     * Wall-to-ceiling handoff. The ceiling node must still be hangable in the live graph. Once a
     * valid ceiling block sits 0.2 above the body top and the node is within 1 block horizontally,
     * the state becomes ON_CEILING and m_26573_ is called on navigation. Until then, wall contact
     * searched from activeWallDirection must hold, or the climber drops.
     */
    private void tickCeilingHandoff(Player target, HushSurfacePath.SurfaceNode ceilingWaypoint) {
        if (ceilingWaypoint == null || !isLiveCeilingWaypoint(ceilingWaypoint)) {
            holdAndReplan(target, "invalid_ceiling_handoff");
            return;
        }
        if (isNearCeiling() && horizontalDistanceSqr(ceilingWaypoint.blockPos()) <= 1.0) {
            hush.setClimbState(HushEntity.ClimbState.ON_CEILING);
            hush.m_21573_().m_26573_();
            return;
        }
        Direction wallDirection = findWallDirectionWithinReach(activeWallDirection);
        if (wallDirection == null) {
            dropFromWall("ceiling_handoff_contact_lost");
            return;
        }
        activeWallDirection = wallDirection;
        faceClimbingSurface(wallDirection);

        double dx = ceilingWaypoint.x + 0.5 - hush.m_20185_();
        double dz = ceilingWaypoint.z + 0.5 - hush.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double lateralSpeed = 0.12 * getSpeedScale();
        double lateralX = horizontal > 0.001 ? dx / horizontal * lateralSpeed : 0.0;
        double lateralZ = horizontal > 0.001 ? dz / horizontal * lateralSpeed : 0.0;
        // The feet target is node.y + 1 − m_20206_ − 0.01; a node at y 70 with m_20206_ of 1.8
        // gives 69.19. The approach speed is 0.35 × the gap, capped at ±0.2 × speed scale, a lower
        // cap than on the wall.
        double desiredFeetY = ceilingWaypoint.y + 1.0 - hush.m_20206_() - 0.01;
        double vertical = Mth.m_14008_((desiredFeetY - hush.m_20186_()) * 0.35,
                -0.2 * getSpeedScale(), 0.2 * getSpeedScale());
        hush.getVelocityPipeline().submit(new Vec3(
                wallDirection.m_122429_() * 0.09 + lateralX,
                vertical,
                wallDirection.m_122431_() * 0.09 + lateralZ),
                VelocityPipeline.Priority.SURFACE, this);
    }

    /**
     * Requests a new route and, for this tick, only presses into the nearest wall within reach,
     * with no lateral or vertical motion. No wall in reach turns the replan into a drop, recorded
     * as the reason plus "_unsupported".
     */
    private void holdAndReplan(Player target, String reason) {
        requestSurfaceReplan(target, reason);
        Direction wallDirection = findWallDirectionWithinReach(activeWallDirection);
        if (wallDirection == null) {
            dropFromWall(reason + "_unsupported");
            return;
        }
        activeWallDirection = wallDirection;
        faceClimbingSurface(wallDirection);
        hush.getVelocityPipeline().submit(new Vec3(wallDirection.m_122429_() * 0.09, 0.0, wallDirection.m_122431_() * 0.09),
                VelocityPipeline.Priority.SURFACE, this);
    }

    /**
     * An active path is cleared regardless of cooldown. A new plan is requested only with a known
     * target once the 10-tick cooldown has run out, so several holds in a row can leave the route
     * empty until it ends. The profiler counts a reason only when a plan is actually requested.
     */
    private void requestSurfaceReplan(Player target, String reason) {
        HushNavigation navigation = surfaceNavigation();
        if (navigation.getActiveSurfacePath() != null) {
            navigation.clearSurfacePath();
        }
        if (target != null && surfaceReplanCooldown <= 0) {
            navigation.planSurfacePath(target, routeMode);
            surfaceReplanCooldown = SURFACE_REPLAN_COOLDOWN_TICKS;
            HushPathfindingProfiler.recordCount("surface.replan." + reason);
        }
    }

    /**
     * Leaving the wall clears route and approach and sets DROPPING. The profiler counter is keyed
     * by reason, so drop causes are tallied separately.
     */
    private void dropFromWall(String reason) {
        surfaceNavigation().clearSurfacePath();
        climbApproach = null;
        hush.markVerticalClimbAssist(null);
        hush.setClimbState(HushEntity.ClimbState.DROPPING);
        HushPathfindingProfiler.recordCount("surface.drop." + reason);
    }

    /**
     * Clears route state but leaves the climb state alone; callers set it themselves.
     */
    private void finishSurfaceRoute() {
        surfaceNavigation().clearSurfacePath();
        climbApproach = null;
        hush.markVerticalClimbAssist(null);
    }

    /**
     * Cleanup when the goal stops. Velocity owned by this goal and surface control are released,
     * and m_20242_ returns to false, undoing the true set at mantle start. A goal stopped
     * mid-climb falls back to GROUND or DROPPING by m_20096_, while other states such as
     * ON_CEILING are left as they are. approachScanCooldown is not reset, so a search cooldown
     * carries into the next start check.
     */
    @Override
    public void m_8041_() {
        hush.getVelocityPipeline().clear(this);
        surfaceNavigation().releaseSurfaceControl(this);
        hush.m_20242_(false);
        if (hush.getClimbState() == HushEntity.ClimbState.CLIMBING_WALL) {
            surfaceNavigation().clearSurfacePath();
            hush.setClimbState(hush.m_20096_() ? HushEntity.ClimbState.GROUND : HushEntity.ClimbState.DROPPING);
        }
        climbTicks = 0;
        climbStartY = Double.NaN;
        approachTicks = 0;
        approachRecalcTicks = 0;
        mantleHelper.reset();
        climbApproach = null;
        activeWallDirection = null;
        wallContactGraceTicks = WALL_CORNER_GRACE_TICKS;
        surfaceReplanCooldown = 0;
        routeMode = HushSurfacePathPlanner.GoalMode.CEILING;
        hush.setNavSpeedMultiplier(1.0);
    }

    // -------------------------------------------------------------------------
    // Approach phase
    // -------------------------------------------------------------------------

    private void tickApproach(Player target) {
        // Ground phase. Each tick it refreshes the assist marker and replans on target drift. It
        // then tries to attach when close to the cell, recomputes the cell on schedule or when the
        // cell stops being standable, and walks toward it.
        approachTicks++;
        hush.markVerticalClimbAssist(climbApproach);
        HushNavigation surfaceNav = surfaceNavigation();
        // Unlike replans on the wall, this one has no cooldown and fires on every stale approach
        // tick. It drops climbApproach so the recalculation below takes the new route's end node.
        if (surfaceNav.getActiveSurfacePath() != null
                && surfaceNav.isSurfaceTargetStale(target,
                        routeMode == HushSurfacePathPlanner.GoalMode.PURSUIT ? 2 : 4)) {
            surfaceNav.clearSurfacePath();
            surfaceNav.planSurfacePath(target, routeMode);
            climbApproach = null;
        }

        // This horizontal test, within 1.5 blocks (2.25 squared), allows attaching before the
        // three-coordinate check below. With a planned WALL node only its normal counts; without
        // one, the wall in the target's support column is used.
        if (isAtClimbApproach()) {
            HushSurfacePath.SurfaceNode plannedWall = surfaceNav.getSurfacePathNode(HushSurfacePath.SegmentType.WALL);
            Direction wallDirection = plannedWall != null ? plannedWall.surfaceNormal
                    : findClimbWallDirection(climbApproach, target);
            if (wallDirection != null && canAcquireWallFromApproach(plannedWall, wallDirection)) {
                startClimbing(wallDirection);
                return;
            }
        }

        // The counter is decremented before testing, so a recalculation comes every 12 ticks.
        // m_8056_ seeds it with 12, so the first one waits unless the cell is missing or no longer
        // standable.
        approachRecalcTicks--;
        if (climbApproach == null || approachRecalcTicks <= 0
                || !HushGoalUtils.isStandable(hush.m_9236_(), climbApproach)) {
            approachRecalcTicks = APPROACH_RECALC_TICKS;
            climbApproach = plannedClimbApproach();
            if (climbApproach == null) {
                climbApproach = findClimbApproach(target);
            }
            hush.markVerticalClimbAssist(climbApproach);
        }
        if (climbApproach == null) {
            return;
        }

        // x and z take the block centre, while the cell's y is used as is.
        double tx = climbApproach.m_123341_() + 0.5;
        double ty = climbApproach.m_123342_();
        double tz = climbApproach.m_123343_() + 0.5;
        // Arrival within the three-coordinate m_20275_ bound of 2.25 finishes a pending GROUND or
        // DROP segment. If the route then has no segment left, route and cell are dropped and the
        // next tick searches again.
        if (hush.m_20275_(tx, ty, tz) <= APPROACH_REACHED_DISTANCE_SQR) {
            HushNavigation navigation = surfaceNavigation();
            HushSurfacePath.SegmentType currentSegment = navigation.getCurrentSurfaceSegmentType();
            if (currentSegment == HushSurfacePath.SegmentType.GROUND
                    || currentSegment == HushSurfacePath.SegmentType.DROP) {
                navigation.finishCurrentSurfacePathSegment();
                currentSegment = navigation.getCurrentSurfaceSegmentType();
                if (currentSegment == null) {
                    navigation.clearSurfacePath();
                    climbApproach = null;
                    return;
                }
            }
            HushSurfacePath.SurfaceNode plannedWall = navigation.getSurfacePathNode(HushSurfacePath.SegmentType.WALL);
            Direction wallDirection = plannedWall != null ? plannedWall.surfaceNormal
                    : findClimbWallDirection(climbApproach, target);
            if (wallDirection != null && canAcquireWallFromApproach(plannedWall, wallDirection)) {
                startClimbing(wallDirection);
                return;
            }
            // When the wall is known but cannot yet be acquired, the climber walks into it at 0.12
            // × speed scale and keeps the y component of the vector from m_20184_.
            if (wallDirection != null) {
                Vec3 v = hush.m_20184_();
                double scale = getSpeedScale();
                hush.getVelocityPipeline().submit(new Vec3(
                                wallDirection.m_122429_() * 0.12 * scale,
                                v.f_82480_,
                                wallDirection.m_122431_() * 0.12 * scale),
                        VelocityPipeline.Priority.SURFACE,
                        this);
            }
        } else if (hush.f_19797_ % 6 == 0 || !hush.m_21573_().m_26572_()) {
            hush.setNavSpeedMultiplier(hush.getAttentionLevel() >= 80 ? 1.35 : 1.1);
            tryMoveTo(tx, ty, tz, 1.0);
        }
    }

    // -------------------------------------------------------------------------
    // Climb phase
    // -------------------------------------------------------------------------

    private void startClimbing(Direction acquiredWallDirection) {
        // Switches from approach to climb. The wall to hold is chosen in order: the route WALL
        // node's normal if that node is live; else the direction toward the target's column from
        // climbApproach, if touched within 0.32; else the direction passed in. climbStartY feeds
        // the height term of the timeout.
        climbTicks = 0;
        climbStartY = hush.m_20186_();
        wallContactGraceTicks = WALL_CORNER_GRACE_TICKS;
        hush.m_21573_().m_26573_();
        HushNavigation navigation = surfaceNavigation();
        navigation.beginSurfacePathSegment(HushSurfacePath.SegmentType.WALL);
        HushSurfacePath.SurfaceNode plannedWallNode = navigation.getSurfacePathNode(HushSurfacePath.SegmentType.WALL);
        Player target = hush.getPreferredStalkTarget();
        Direction plannedWallDirection = climbApproach != null && target != null
                ? findClimbWallDirection(climbApproach, target) : null;
        Direction routeWallDirection = plannedWallNode == null ? null : plannedWallNode.surfaceNormal;
        activeWallDirection = routeWallDirection != null && plannedWallNode != null
                && isLiveWallWaypoint(plannedWallNode) ? routeWallDirection
                : plannedWallDirection != null && hasWallCollision(plannedWallDirection, WALL_ATTACH_PROBE_DEPTH)
                ? plannedWallDirection : acquiredWallDirection;
        hush.setClimbState(HushEntity.ClimbState.CLIMBING_WALL);
        hush.markVerticalClimbAssist(climbApproach);

        Direction wallDirection = activeWallDirection;
        faceClimbingSurface(wallDirection);
        Vec3 v = hush.m_20184_();
        double scale = getSpeedScale();
        // A first climb speed toward the node's height is given only when the chosen wall is
        // really touched; otherwise the first tick only presses toward it. With no direction at
        // all, 40% of the current x and z components is kept and vertical speed is zero.
        boolean physicallyAttached = wallDirection != null
                && hasWallCollision(wallDirection, WALL_ATTACH_PROBE_DEPTH);
        double initialVertical = plannedWallNode != null && physicallyAttached
                ? Mth.m_14008_((plannedWallNode.y - hush.m_20186_()) * 0.35, -0.25 * scale, 0.25 * scale)
                : 0.0;
        hush.getVelocityPipeline().submit(new Vec3(
                        wallDirection == null ? v.f_82479_ * 0.4 : wallDirection.m_122429_() * 0.12 * scale,
                        initialVertical,
                        wallDirection == null ? v.f_82481_ * 0.4 : wallDirection.m_122431_() * 0.12 * scale),
                VelocityPipeline.Priority.SURFACE,
                this);
    }

    /**
     * The budget grows with route length and with height to the target. Example: a 20-node route
     * gives 20 × 12 + 60 = 300, and a target 30 above climbStartY gives ceil(30 × 8) + 80 = 320.
     * The larger, 320, is bounded to 120..600. No route and no target give the 120 floor, and
     * before a climb starts the current y stands in for climbStartY.
     */
    private int climbTimeoutTicks(Player target) {
        HushSurfacePath path = surfaceNavigation().getActiveSurfacePath();
        int routeBudget = path == null ? 0 : path.getTotalNodes() * CLIMB_TICKS_PER_ROUTE_NODE + 60;
        double startY = Double.isNaN(climbStartY) ? hush.m_20186_() : climbStartY;
        int verticalBudget = target == null
                ? 0 : (int) Math.ceil(Math.max(0.0, target.m_20186_() - startY) * 8.0) + 80;
        return Mth.m_14045_(Math.max(MIN_CLIMB_TIMEOUT_TICKS, Math.max(routeBudget, verticalBudget)),
                MIN_CLIMB_TIMEOUT_TICKS, MAX_CLIMB_TIMEOUT_TICKS);
    }

    /**
     * Plans only when no path exists or the existing one reports invalid, so repeated calls leave
     * a valid route untouched.
     */
    private void activateSurfacePath(Player target, HushSurfacePathPlanner.GoalMode mode) {
        HushNavigation navigation = surfaceNavigation();
        if (navigation.getActiveSurfacePath() == null || !navigation.getActiveSurfacePath().isValid()) {
            navigation.planSurfacePath(target, mode);
        }
    }

    /**
     * Only a GROUND or DROP segment's end node yields an approach cell. WALL, CEILING or missing
     * segments give null, and callers then fall back to the local search.
     */
    private BlockPos plannedClimbApproach() {
        HushSurfacePath.Segment segment = surfaceNavigation().getCurrentSurfaceSegment();
        if (segment == null || segment.endNode == null) {
            return null;
        }
        if (segment.type == HushSurfacePath.SegmentType.GROUND
                || segment.type == HushSurfacePath.SegmentType.DROP) {
            return segment.endNode.blockPos();
        }
        return null;
    }

    private HushSurfacePath.SurfaceNode getSurfacePathNode(HushSurfacePath.SegmentType type) {
        return surfaceNavigation().getSurfacePathNode(type);
    }

    /**
     * The cast expects m_21573_ to return a HushNavigation; any other type makes every call throw
     * ClassCastException.
     */
    private HushNavigation surfaceNavigation() {
        return (HushNavigation) hush.m_21573_();
    }

    /**
     * Squared horizontal distance from the body to the block's centre column; height is ignored.
     */
    private double horizontalDistanceSqr(BlockPos pos) {
        double dx = pos.m_123341_() + 0.5 - hush.m_20185_();
        double dz = pos.m_123343_() + 0.5 - hush.m_20189_();
        return dx * dx + dz * dz;
    }

    /**
     * A node counts as reached within 0.75 horizontally of its cell centre and 0.3 of its y.
     * Example: offsets 0.5 and 0.5 give 0.5 ≤ 0.5625, so the node is reached if the height gap is
     * at most 0.3.
     */
    private boolean isWallWaypointReached(HushSurfacePath.SurfaceNode node) {
        double dx = node.x + 0.5 - hush.m_20185_();
        double dy = node.y - hush.m_20186_();
        double dz = node.z + 0.5 - hush.m_20189_();
        return dx * dx + dz * dz <= 0.75 * 0.75 && Math.abs(dy) <= 0.3;
    }

    /**
     * Scans 1 to 8 blocks straight up from m_20183_ and returns the lowest valid ceiling block.
     */
    private BlockPos findCeilingAbove() {
        Level level = hush.m_9236_();
        BlockPos pos = hush.m_20183_();
        for (int y = 1; y <= 8; y++) {
            BlockPos check = pos.m_6630_(y);
            if (HushGoalUtils.isValidCeilingBlock(level, check)) {
                return check;
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Position finding
    // -------------------------------------------------------------------------

    private BlockPos findClimbApproach(Player target) {
        // Works in two stages. A cheap gate first returns null unless some block in the 5 × 5 area
        // around the origin, from its level to 4 above, has collision. Square rings of radius 1 to
        // 12 are then searched. Each ring cell is settled to a standable height and kept only if a
        // wall in the target's support column lies beside it.
        if (target == null) {
            return null;
        }
        BlockPos origin = hush.m_20183_();
        // An unloaded origin returns null before any block is read.
        if (!hush.m_9236_().m_46749_(origin)) {
            return null;
        }

        boolean hasNearbySolid = false;
        for (int dx = -2; dx <= 2 && !hasNearbySolid; dx++) {
            for (int dz = -2; dz <= 2 && !hasNearbySolid; dz++) {
                for (int dy = 0; dy <= 4; dy++) {
                    approachScratch.m_122178_(
                            origin.m_123341_() + dx,
                            origin.m_123342_() + dy,
                            origin.m_123343_() + dz);
                    if (HushGoalUtils.hasCollisionAt(hush.m_9236_(), approachScratch)) {
                        hasNearbySolid = true;
                        break;
                    }
                }
            }
        }
        if (!hasNearbySolid) {
            return null;
        }

        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        // Rings widen until a candidate exists and the radius is at least 3, so the first three
        // rings are always compared before one wins.
        for (int radius = 1; radius <= APPROACH_SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Interior cells are skipped because smaller rings already visited them.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    approachScratch.m_122178_(
                            origin.m_123341_() + dx,
                            origin.m_123342_(),
                            origin.m_123343_() + dz);
                    BlockPos candidate = settleStandable(approachScratch);
                    if (candidate == null || findClimbWallDirection(candidate, target) == null) {
                        continue;
                    }
                    double targetDx = target.m_20185_() - (candidate.m_123341_() + 0.5);
                    double targetDz = target.m_20189_() - (candidate.m_123343_() + 0.5);
                    double originDx = origin.m_123341_() - candidate.m_123341_();
                    double originDz = origin.m_123343_() - candidate.m_123343_();
                    // The lowest score wins: squared horizontal distance to the target, plus 0.35
                    // × the squared offset from the origin, plus 2 per block of height change.
                    // Example: target 4 east of the cell centre, origin offsets 2 and 1, cell 1
                    // higher: 16 + 1.75 + 2 = 19.75.
                    double score = targetDx * targetDx + targetDz * targetDz
                            + (originDx * originDx + originDz * originDz) * 0.35
                            + Math.abs(candidate.m_123342_() - origin.m_123342_()) * 2.0;
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate.m_7949_();
                    }
                }
            }
            if (best != null && radius >= 3) {
                break;
            }
        }
        return best;
    }

    /**
     * Tries heights from 2 above down to 3 below the base and returns the first standable one, so
     * the highest standable cell in that window wins.
     */
    private BlockPos settleStandable(BlockPos base) {
        int bx = base.m_123341_();
        int by = base.m_123342_();
        int bz = base.m_123343_();
        for (int dy = 2; dy >= -3; dy--) {
            settleScratch.m_122178_(bx, by + dy, bz);
            if (HushGoalUtils.isStandable(hush.m_9236_(), settleScratch, isStandableScratch)) {
                return settleScratch.m_7949_();
            }
        }
        return null;
    }

    private Direction findClimbWallDirection(BlockPos pos, Player target) {
        // hasTargetRelevantWallAt requires the wall cell to share x and z with the target's
        // support position, and the four horizontal neighbours of pos all differ. So at most one
        // direction can pass, and the score comparison simply returns it.
        Direction bestDirection = null;
        double bestScore = Double.MAX_VALUE;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (!hasTargetRelevantWallAt(pos, direction, target)) {
                continue;
            }
            BlockPos wall = pos.m_121945_(direction);
            double dx = target.m_20185_() - (wall.m_123341_() + 0.5);
            double dz = target.m_20189_() - (wall.m_123343_() + 0.5);
            double score = dx * dx + dz * dz;
            if (score < bestScore) {
                bestScore = score;
                bestDirection = direction;
            }
        }
        return bestDirection;
    }

    private boolean hasClimbableWallColumn(BlockPos pos, Direction direction, Player target) {
        // Reads the neighbour column beside pos from its level up to height, where height is
        // ceil(target y − pos y) + 1 bounded to 3..8. Example: a target 5.2 above gives 7, so 8
        // cells are read. The column qualifies with 3 consecutive passing cells; since height is
        // at least 3, the run needed is always 3. A cell fails when its m_60812_ shape reports
        // m_83281_ or its m_60783_ test on the m_122424_ face fails.
        Level level = hush.m_9236_();
        int height = Math.max(3, Math.min(8,
                (int) Math.ceil(target.m_20186_() - pos.m_123342_()) + 1));
        int consecutive = 0;
        int longestRun = 0;
        for (int y = 0; y <= height; y++) {
            BlockPos wallPos = pos.m_121945_(direction).m_6630_(y);
            BlockState state = level.m_8055_(wallPos);
            if (state.m_60812_(level, wallPos).m_83281_()
                    || !state.m_60783_(level, wallPos, direction.m_122424_())) {
                consecutive = 0;
            } else {
                consecutive++;
                longestRun = Math.max(longestRun, consecutive);
            }
        }
        return longestRun >= Math.min(3, height);
    }

    /**
     * The wall cell must share x and z with targetSupport, derived from the target's block
     * position by m_7495_, and that column must be climbable. Height is not compared.
     */
    private boolean hasTargetRelevantWallAt(BlockPos climberPos, Direction direction, Player target) {
        BlockPos wall = climberPos.m_121945_(direction);
        BlockPos targetSupport = target.m_20183_().m_7495_();
        return wall.m_123341_() == targetSupport.m_123341_()
                && wall.m_123343_() == targetSupport.m_123343_()
                && hasClimbableWallColumn(climberPos, direction, target);
    }

    /**
     * Uses the touched wall from the body's block position, updating activeWallDirection as a side
     * effect.
     */
    private boolean isAttachedWallRelevantToTarget(Player target) {
        Direction direction = findWallContactDirection();
        return direction != null && hasTargetRelevantWallAt(hush.m_20183_(), direction, target);
    }

    /**
     * Horizontal only; the height gap to the cell is ignored.
     */
    private boolean isAtClimbApproach() {
        return climbApproach != null
                && horizontalDistanceSqr(climbApproach) <= APPROACH_REACHED_DISTANCE_SQR;
    }

    /**
     * Without a route node, any wall within 0.32 in the given direction is enough. With one, the
     * direction must equal the node's normal, the node must be live and the body must be inside
     * the acquisition envelope.
     */
    private boolean canAcquireWallFromApproach(HushSurfacePath.SurfaceNode plannedWall,
            Direction wallDirection) {
        if (plannedWall == null) {
            return hasWallCollision(wallDirection, WALL_ATTACH_PROBE_DEPTH);
        }
        return plannedWall.surfaceNormal == wallDirection
                && isLiveWallWaypoint(plannedWall)
                && isWithinPlannedWallAcquisitionEnvelope(hush.m_20185_(), hush.m_20186_(),
                hush.m_20189_(), plannedWall);
    }

    /**
     * Static; it depends only on its arguments and constants. The envelope is a cylinder within
     * 1.1 blocks horizontally of the node's cell centre and 0.75 of node.y. Example: offsets 0.8
     * and 0.6 give 1.0 ≤ 1.21, so the body is inside if the height gap is at most 0.75. Nodes
     * without a horizontal normal never qualify.
     */
    static boolean isWithinPlannedWallAcquisitionEnvelope(double x, double y, double z,
            HushSurfacePath.SurfaceNode node) {
        if (node == null || node.surfaceNormal == null
                || !node.surfaceNormal.m_122434_().m_122479_()) {
            return false;
        }
        double dx = node.x + 0.5 - x;
        double dz = node.z + 0.5 - z;
        return dx * dx + dz * dz <= WALL_ATTACH_ENVELOPE_RADIUS_SQR
                && Math.abs(node.y - y) <= WALL_ATTACH_ENVELOPE_MAX_VERTICAL;
    }

    /**
     * Keeps the last wall while it is still touched at 0.2 depth. Otherwise it rescans the four
     * horizontal directions and stores the result, null included, in activeWallDirection.
     */
    private Direction findWallContactDirection() {
        if (activeWallDirection != null && hasWallCollision(activeWallDirection)) {
            return activeWallDirection;
        }
        activeWallDirection = findPhysicalWallContactDirection();
        return activeWallDirection;
    }

    /**
     * Returns the first touched direction in Direction.Plane.HORIZONTAL order, so a corner always
     * resolves to the same side.
     */
    private Direction findPhysicalWallContactDirection() {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (hasWallCollision(direction)) {
                return direction;
            }
        }
        return null;
    }

    /**
     * Short-lived per-direction collision result cache keyed by game tick, so
     * repeated contact checks within one tick reuse the first answer.
     */
    private long wallContactCacheTick = -1L;
    /**
     * Bit i stands for the direction whose m_122411_ is i. The computed mask marks which answers
     * are valid this tick and the result mask holds them; both reset when f_19797_ changes.
     */
    private int wallContactComputedMask = 0;
    private int wallContactResultMask = 0;

    /**
     * Only the default 0.2 depth goes through this cache, so a block change later in the same tick
     * is not seen by a cached answer.
     */
    private boolean hasWallCollision(Direction direction) {
        if (direction == null) {
            return false;
        }
        long tick = hush.f_19797_;
        if (tick != wallContactCacheTick) {
            wallContactCacheTick = tick;
            wallContactComputedMask = 0;
            wallContactResultMask = 0;
        }
        int bit = 1 << direction.m_122411_();
        if ((wallContactComputedMask & bit) != 0) {
            return (wallContactResultMask & bit) != 0;
        }
        boolean result = computeWallCollision(direction, WALL_CONTACT_PROBE_DEPTH);
        wallContactComputedMask |= bit;
        if (result) {
            wallContactResultMask |= bit;
        }
        return result;
    }

    /**
     * Any depth other than WALL_CONTACT_PROBE_DEPTH, such as the 0.32 attach depth, bypasses the
     * cache and probes on every call.
     */
    private boolean hasWallCollision(Direction direction, double probeDepth) {
        if (direction == null) {
            return false;
        }
        if (Math.abs(probeDepth - WALL_CONTACT_PROBE_DEPTH) < 0.000001) {
            return hasWallCollision(direction);
        }
        return computeWallCollision(direction, probeDepth);
    }

    /**
     * Builds a slab straddling the body face on the requested side, 2 × probeDepth thick. The
     * other two axes are inset by 0.08, so blocks touching only the edges of the box are not hit.
     * Example: at depth 0.32 a north probe spans 0.32 either side of the face. A body 0.16 tall or
     * less, or a vertical direction, returns false. Any collision yielded by m_186434_ for the
     * slab counts as contact.
     */
    private boolean computeWallCollision(Direction direction, double probeDepth) {
        AABB body = hush.m_20191_();
        double minY = body.f_82289_ + WALL_CONTACT_VERTICAL_INSET;
        double maxY = body.f_82292_ - WALL_CONTACT_VERTICAL_INSET;
        if (maxY <= minY) {
            return false;
        }
        double minX = body.f_82288_ + WALL_CONTACT_VERTICAL_INSET;
        double maxX = body.f_82291_ - WALL_CONTACT_VERTICAL_INSET;
        double minZ = body.f_82290_ + WALL_CONTACT_VERTICAL_INSET;
        double maxZ = body.f_82293_ - WALL_CONTACT_VERTICAL_INSET;
        AABB probe = switch (direction) {
            case NORTH -> new AABB(minX, minY, body.f_82290_ - probeDepth, maxX, maxY, body.f_82290_ + probeDepth);
            case SOUTH -> new AABB(minX, minY, body.f_82293_ - probeDepth, maxX, maxY, body.f_82293_ + probeDepth);
            case WEST -> new AABB(body.f_82288_ - probeDepth, minY, minZ, body.f_82288_ + probeDepth, maxY, maxZ);
            case EAST -> new AABB(body.f_82291_ - probeDepth, minY, minZ, body.f_82291_ + probeDepth, maxY, maxZ);
            default -> null;
        };
        return probe != null && hush.m_9236_().m_186434_(hush, probe).iterator().hasNext();
    }

    /**
     * Tries the preferred direction first, so a corner keeps the current wall, then the others in
     * HORIZONTAL order, all at the 0.32 attach depth.
     */
    private Direction findWallDirectionWithinReach(Direction preferred) {
        if (preferred != null && hasWallCollision(preferred, WALL_ATTACH_PROBE_DEPTH)) {
            return preferred;
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (direction != preferred && hasWallCollision(direction, WALL_ATTACH_PROBE_DEPTH)) {
                return direction;
            }
        }
        return null;
    }

    /**
     * A wall node is live when the two cells beside it along its normal, at y and y + 1, are wall
     * anchors facing back toward the node, and the node's own two cells are not solid.
     * surfaceNormal therefore points from the climber's cell into the wall.
     */
    private boolean isLiveWallWaypoint(HushSurfacePath.SurfaceNode node) {
        if (node == null || node.surfaceNormal == null
                || !node.surfaceNormal.m_122434_().m_122479_()) {
            return false;
        }
        Direction wall = node.surfaceNormal;
        int wallX = node.x + wall.m_122429_();
        int wallZ = node.z + wall.m_122431_();
        Direction faceTowardBody = wall.m_122424_();
        return liveSurfaceGraph.isWallAnchor(wallX, node.y, wallZ, faceTowardBody)
                && liveSurfaceGraph.isWallAnchor(wallX, node.y + 1, wallZ, faceTowardBody)
                && !liveSurfaceGraph.isSolid(node.x, node.y, node.z)
                && !liveSurfaceGraph.isSolid(node.x, node.y + 1, node.z);
    }

    /**
     * A corner tangent may lack its own wall because the next node, one block over at the same y,
     * is a live wall node. Example: node (10, 64, 5) with next (11, 64, 5) is a step of 1 and
     * qualifies, while a diagonal step of 2 does not.
     */
    private boolean isAuthorizedCornerTangent(HushSurfacePath.SurfaceNode node) {
        HushSurfacePath.SurfaceNode next = surfaceNavigation().peekNextSurfacePathNode();
        if (node == null || next == null || node.y != next.y || !isLiveWallWaypoint(next)) {
            return false;
        }
        int horizontalStep = Math.abs(node.x - next.x) + Math.abs(node.z - next.z);
        return horizontalStep == 1;
    }

    /**
     * Validity is decided by the live graph for the node's own cell.
     */
    private boolean isLiveCeilingWaypoint(HushSurfacePath.SurfaceNode node) {
        return node != null && liveSurfaceGraph.isCeilingHangable(node.x, node.y, node.z);
    }

    /**
     * Aligns Hush's yaw, head and body rotation with the given horizontal
     * surface normal.
     */
    private void faceClimbingSurface(Direction surfaceNormal) {
        // Vertical directions are ignored. The yaw from m_122435_ is written through m_146922_,
        // m_5616_ and f_20883_, so all three agree.
        if (surfaceNormal == null || !surfaceNormal.m_122434_().m_122479_()) {
            return;
        }
        float yaw = surfaceNormal.m_122435_();
        hush.m_146922_(yaw);
        hush.m_5616_(yaw);
        hush.f_20883_ = yaw;
    }

    // -------------------------------------------------------------------------
    // Top-out
    // -------------------------------------------------------------------------

    private boolean canTopOutToward(Player target) {
        // Runs the full landing search on every call.
        return findTopOutLanding(target) != null;
    }

    private void topOutToward(Player target) {
        tryStartLedgeMantle(target, null);
    }

    /**
     * A reachable planned landing is used as is. A planned landing that fails is refused, not
     * replaced, and only with no planned landing does the local search pick one. The arc runs from
     * the current position through a midpoint 0.6 out along awayFromWall, at least 0.6 above the
     * start and 0.08 above the landing, to the landing's block centre.
     */
    private boolean tryStartLedgeMantle(Player target, BlockPos plannedLanding) {
        BlockPos best = isReachableTopOutLanding(plannedLanding)
                ? plannedLanding.m_7949_()
                : plannedLanding == null ? findTopOutLanding(target) : null;
        if (best == null) {
            return false;
        }

        Vec3 end = new Vec3(best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5);
        Direction wallDirection = findWallContactDirection();
        if (wallDirection == null) {
            wallDirection = activeWallDirection;
        }
        Vec3 awayFromWall = wallDirection == null
                ? end.m_82546_(hush.m_20182_()).m_82542_(-1.0, 0.0, -1.0)
                : new Vec3(-wallDirection.m_122429_(), 0.0, -wallDirection.m_122431_());
        // A near-zero away vector falls back to (0, 0, 1) before normalising, which avoids
        // dividing by zero.
        if (awayFromWall.m_82556_() < 0.0001) {
            awayFromWall = new Vec3(0.0, 0.0, 1.0);
        } else {
            awayFromWall = awayFromWall.m_82541_();
        }

        Vec3 start = hush.m_20182_();
        Vec3 mid = new Vec3(
                hush.m_20185_() + awayFromWall.f_82479_ * 0.6,
                Math.max(start.f_82480_ + 0.6, end.f_82480_ + 0.08),
                hush.m_20189_() + awayFromWall.f_82481_ * 0.6);
        // Nothing changes unless the arc is clear, so a refused mantle leaves the climber free to
        // replan.
        if (!isMantlePathClear(start, mid, end)) {
            return false;
        }

        // On acceptance, navigation is halted with m_26573_, zero velocity is submitted, m_6710_
        // gets the target and the state stays CLIMBING_WALL. m_20242_ is set true for the arc;
        // completion and m_8041_ set it back to false.
        hush.m_21573_().m_26573_();
        hush.getVelocityPipeline().submit(Vec3.f_82478_, VelocityPipeline.Priority.SURFACE, this);
        hush.m_6710_(target);
        hush.setClimbState(HushEntity.ClimbState.CLIMBING_WALL);
        hush.m_20242_(true);
        mantleHelper.init(start, mid, end);
        return true;
    }

    /**
     * Samples the arc at t = 0.1, 0.2 … 1.0 and moves the body box to each sample, rejecting any
     * collision. t = 0 is the current position and is not checked.
     */
    private boolean isMantlePathClear(Vec3 start, Vec3 mid, Vec3 end) {
        for (int i = 1; i <= LEDGE_MANTLE_TICKS; i++) {
            double t = i / (double) LEDGE_MANTLE_TICKS;
            Vec3 pos = HushMantleHelper.samplePath(start, mid, end, t);
            AABB targetBox = hush.m_20191_().m_82383_(pos.m_82546_(hush.m_20182_()));
            if (hush.m_9236_().m_186434_(hush, targetBox).iterator().hasNext()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A planned landing must be loaded and standable, no higher than 0.6 above the body top, no
     * lower than one below the floored current y, and within 2.5 blocks horizontally.
     */
    private boolean isReachableTopOutLanding(BlockPos landing) {
        if (landing == null
                || !hush.m_9236_().m_46749_(landing)
                || !HushGoalUtils.isStandable(hush.m_9236_(), landing, isStandableScratch)) {
            return false;
        }
        if (landing.m_123342_() > hush.m_20191_().f_82292_ + TOP_OUT_HEAD_REACH
                || landing.m_123342_() < Math.floor(hush.m_20186_()) - 1.0) {
            return false;
        }
        double dx = landing.m_123341_() + 0.5 - hush.m_20185_();
        double dz = landing.m_123343_() + 0.5 - hush.m_20189_();
        return dx * dx + dz * dz <= 2.5 * 2.5;
    }

    private BlockPos findTopOutLanding(Player target) {
        if (target == null) {
            return null;
        }
        Direction wallDirection = findWallContactDirection();
        if (wallDirection == null) {
            return null;
        }
        // Landing heights are bounded by reach and by the target, from max(floor(y), target y − 2)
        // to min(ceil(body top + 0.6), target y + 1). Example: y 64.0, body top 65.8 and a target
        // standing at 66 give 64..67. A target standing at 100 gives 98..67, an empty range, so
        // null is returned.
        int targetStandingY = target.m_20183_().m_123342_();
        int lowestLandingY = Math.max((int) Math.floor(hush.m_20186_()), targetStandingY - 2);
        int highestLandingY = Math.min((int) Math.ceil(hush.m_20191_().f_82292_ + TOP_OUT_HEAD_REACH),
                targetStandingY + 1);
        if (lowestLandingY > highestLandingY) {
            return null;
        }

        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        BlockPos hushPos = hush.m_20183_();
        // Checks the 3 × 3 columns around the climber at each height. The score is squared
        // horizontal distance to the target plus 0.35 × squared distance from the climber; the
        // lowest wins and ties keep the earlier, lower candidate.
        for (int landingY = lowestLandingY; landingY <= highestLandingY; landingY++) {
            for (int dxOff = -1; dxOff <= 1; dxOff++) {
                for (int dzOff = -1; dzOff <= 1; dzOff++) {
                    topOutScratch.m_122178_(
                            hushPos.m_123341_() + dxOff,
                            landingY,
                            hushPos.m_123343_() + dzOff);
                    if (!HushGoalUtils.isStandable(hush.m_9236_(), topOutScratch, isStandableScratch)) {
                        continue;
                    }
                    // Rechecks the exact body-top bound, which the rounded-up height range can
                    // exceed.
                    if (topOutScratch.m_123342_() > hush.m_20191_().f_82292_ + TOP_OUT_HEAD_REACH) {
                        continue;
                    }
                    double dx = topOutScratch.m_123341_() + 0.5 - hush.m_20185_();
                    double dz = topOutScratch.m_123343_() + 0.5 - hush.m_20189_();
                    double fromHushSqr = dx * dx + dz * dz;
                    if (fromHushSqr > 2.5 * 2.5) {
                        continue;
                    }
                    double targetDx = topOutScratch.m_123341_() + 0.5 - target.m_20185_();
                    double targetDz = topOutScratch.m_123343_() + 0.5 - target.m_20189_();
                    double score = targetDx * targetDx + targetDz * targetDz + fromHushSqr * 0.35;
                    if (score < bestScore) {
                        bestScore = score;
                        best = topOutScratch.m_7949_();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Runs one step of the mantle arc. On the first tick beginTopOut gets the target's y, or the
     * arc end height when there is no target.
     */
    private void tickLedgeMantle(Player target) {
        if (mantleHelper.isFirstTick()) {
            hush.beginTopOut(target == null ? mantleHelper.getEndY() : target.m_20186_());
        }

        Vec3 result = mantleHelper.tick(target);
        // Completion lands the climber: m_20242_ false, GROUND state, route and approach cleared.
        // The landing boost is then applied and m_6710_ gets the target again.
        if (mantleHelper.isCompleted()) {
            hush.m_20242_(false);
            hush.setClimbState(HushEntity.ClimbState.GROUND);
            surfaceNavigation().clearSurfacePath();
            climbApproach = null;
            hush.markVerticalClimbAssist(null);
            hush.applyWallClimbLandingBoost(this);
            if (target != null) {
                hush.m_6710_(target);
            }
            return;
        }
        // A null step clears m_20242_, the route and the approach cell and submits zero velocity,
        // but leaves the climb state unchanged.
        if (result == null) {
            hush.m_20242_(false);
            surfaceNavigation().clearSurfacePath();
            climbApproach = null;
            hush.markVerticalClimbAssist(null);
            hush.getVelocityPipeline().submit(Vec3.f_82478_, VelocityPipeline.Priority.SURFACE, this);
        }
    }

    /**
     * Tests the single block 0.2 above the body top at the body's x and z.
     */
    private boolean isNearCeiling() {
        BlockPos headPos = BlockPos.m_274561_(
                hush.m_20185_(),
                hush.m_20191_().f_82292_ + 0.2,
                hush.m_20189_());
        return HushGoalUtils.isValidCeilingBlock(hush.m_9236_(), headPos);
    }

    /**
     * Tests every block cell across the body's horizontal extent at 0.1 above its top; a collision
     * in any of them counts as blocked.
     */
    private boolean isBlockedAbove() {
        AABB head = hush.m_20191_();
        BlockPos min = BlockPos.m_274561_(head.f_82288_, head.f_82292_ + 0.1, head.f_82290_);
        BlockPos max = BlockPos.m_274561_(head.f_82291_, head.f_82292_ + 0.1, head.f_82293_);
        for (BlockPos p : BlockPos.m_121940_(min, max)) {
            if (HushGoalUtils.hasCollisionAt(hush.m_9236_(), p)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasWallContact() {
        return findWallContactDirection() != null;
    }

    private boolean isBreachableBlockAhead() {
        Player target = hush.getPreferredStalkTarget();
        if (target == null) {
            return false;
        }
        // Probes the horizontal line toward the target, starting 0.8 out and stepping by 0.4 up to
        // a bound of 2.0, at three heights from y up to 2 blocks above; only loaded positions are
        // read. A target within 0.01 horizontally yields false.
        double dx = target.m_20185_() - hush.m_20185_();
        double dz = target.m_20189_() - hush.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.01) {
            return false;
        }
        dx /= len;
        dz /= len;
        for (double reach = 0.8; reach <= 2.0; reach += 0.4) {
            for (int yOff = 0; yOff <= 2; yOff++) {
                BlockPos check = BlockPos.m_274561_(
                        hush.m_20185_() + dx * reach,
                        hush.m_20186_() + yOff,
                        hush.m_20189_() + dz * reach);
                if (hush.m_9236_().m_46749_(check) && HushBreachGoal.isBreachable(hush.m_9236_().m_8055_(check))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The ratio of the move control's effective speed to the configured base speed. Example:
     * effective 0.3 over base 0.25 gives 1.2, making wall lateral speed 0.144. A non-positive
     * base, or a move control that is not HushMoveControl, gives 1.0.
     */
    private double getSpeedScale() {
        if (hush.m_21566_() instanceof HushMoveControl hmc) {
            float eff = hmc.getEffectiveSpeed();
            double base = HushConfig.movementSpeed();
            return base > 0 ? eff / base : 1.0;
        }
        return 1.0;
    }
}
