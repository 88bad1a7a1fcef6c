/*
 * Drives a climbing chase toward a stalk target that stands above the entity, holding jump and
 * move control while it runs. The start check needs GROUND climb state and attention of at least
 * 40, plus either a nearby wall or a scanned stand next to a climbable block column. Each tick
 * then walks to that stand, pushes up the wall, or plays a scripted ledge mantle. The fields hold
 * climb and approach counters, the chosen stand and three mantle waypoints; start and stop reset
 * them, and a running mantle overrides every other check in both the continue check and the tick.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Drives The Hush up walls toward a target it cannot reach by walking.
 *
 * <p>While on the ground the goal walks to a nearby stand next to a climbable wall column. Once
 * in contact with a wall it climbs; near the target's height it either mantles over the ledge
 * onto a standable block close to the target or leaps toward it, and it switches to the ceiling
 * state when its head reaches a ceiling.</p>
 *
 * <h3>State machine</h3>
 *
 * <pre>
 * GROUND ──(wall reached)──► CLIMBING_WALL ──(ceiling hit)──► ON_CEILING
 *   ▲                          │        │
 *   └──(ledge mantle done)─────┘        ├──(no standable ledge)──► LEAPING
 *                                       └──(wall lost)──► DROPPING
 * </pre>
 */
public class HushLeapToCeilingGoal extends HushBaseGoal {

    /**
     * Ticks spent in CLIMBING_WALL since the last startClimbing; the continue check ends the goal
     * once it reaches MAX_CLIMB_TICKS.
     */
    private int climbTicks = 0;
    private static final int MAX_CLIMB_TICKS = 80;
    private static final int MAX_APPROACH_TICKS = 140;
    private static final int APPROACH_RECALC_TICKS = 12;
    /**
     * Stands are searched in square rings of radius 1 to 12, covering up to a 25 by 25 area around
     * the feet block.
     */
    private static final int APPROACH_SEARCH_RADIUS = 12;
    private static final int LEDGE_MANTLE_TICKS = 10;
    /**
     * Equal to 1.5 squared, so the stand counts as reached within 1.5 blocks.
     */
    private static final double APPROACH_REACHED_DISTANCE_SQR = 2.25D;

    private int approachTicks = 0;
    private int approachRecalcTicks = 0;
    private int ledgeMantleTicks = 0;
    /**
     * Counted down only by the start check; after a failed scan it is set to 20, so the next 20
     * calls return false and the 21st scans again.
     */
    private int approachScanCooldown = 0;
    /**
     * Feet block of the chosen stand beside a climbable column, or null when none is known; the
     * start check fills it and the approach reuses or replaces it.
     */
    private BlockPos climbApproach = null;
    /**
     * Mantle waypoints; tickLedgeMantle expects all three to be set while ledgeMantleTicks is
     * positive.
     */
    private Vec3 ledgeMantleStart = null;
    private Vec3 ledgeMantleMid = null;
    private Vec3 ledgeMantleEnd = null;

    public HushLeapToCeilingGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.JUMP, Goal.Flag.MOVE));
    }

    /**
     * Start check; it accepts only from GROUND, and it gives way to squeezing, to breachable
     * blocks and to a low attention level.
     */
    @Override
    public boolean m_8036_() {
        if (hush.getClimbState() != HushEntity.ClimbState.GROUND) return false;
        if (hush.isVanishing() || hush.isRepositioning()) return false;
        // Squeezing through an opening takes precedence over climbing.
        if (hush.isSqueezing() || hush.findSqueezeOpening() != null) return false;
        // Breachable blocks in the way are left to the breach goal.
        if (isBreachableBlockAhead()) return false;
        if (hush.getAttentionLevel() < 40) return false;

        Player target = hush.getPreferredStalkTarget();
        if (target == null) return false;
        // A target under 6 blocks away and no more than 1.5 above the feet is left to ground
        // movement.
        if (hush.m_20270_(target) < 6.0 && target.m_20186_() <= hush.m_20186_() + 1.5) return false;

        boolean verticalChase = hush.shouldUseVerticalClimb(target);
        boolean alreadyNearWall = hasWallContact() || isWallAhead();
        // Next to a wall, a ceiling within 8 blocks is enough to start even when no vertical chase
        // is wanted.
        if (alreadyNearWall && (verticalChase || findCeilingAbove() != null)) return true;
        if (!verticalChase) return false;

        if (approachScanCooldown > 0) {
            approachScanCooldown--;
            return false;
        }
        // The stand found here is stored so the approach can use it; an empty result arms the
        // 20-call cooldown.
        climbApproach = findClimbApproach(target);
        if (climbApproach == null) {
            approachScanCooldown = 20;
            return false;
        }
        return true;
    }

    /**
     * Continue check; a mantle in progress keeps the goal alive regardless of target, fluid or
     * squeezing, so the scripted move always finishes.
     */
    @Override
    public boolean m_8045_() {
        if (ledgeMantleTicks > 0) return true;
        if (hush.isSqueezing() || hush.findSqueezeOpening() != null) return false;
        if (hush.isVanishing() || hush.isRepositioning()) return false;
        if (hush.isInFluid()) return false;
        Player target = hush.getPreferredStalkTarget();
        if (target == null) return false;
        // On the ground, the approach continues for under 140 ticks while a vertical climb is
        // wanted; the assignment inside the condition rescans only when no stand is stored.
        if (hush.getClimbState() == HushEntity.ClimbState.GROUND) {
            return approachTicks < MAX_APPROACH_TICKS
                    && hush.shouldUseVerticalClimb(target)
                    && (climbApproach != null || (climbApproach = findClimbApproach(target)) != null);
        }
        // A possible top-out replaces both the need for a vertical chase and the need for wall
        // contact. Any state other than GROUND or CLIMBING_WALL returns false here and ends the
        // goal.
        boolean canTopOut = canTopOutToward(target);
        return hush.getClimbState() == HushEntity.ClimbState.CLIMBING_WALL
                && climbTicks < MAX_CLIMB_TICKS
                && (canTopOut || hush.shouldUseVerticalClimb(target) || findCeilingAbove() != null)
                && (canTopOut || hasWallContact() || isWallAhead());
    }

    @Override
    public void m_8056_() {
        climbTicks = 0;
        approachTicks = 0;
        approachRecalcTicks = 0;
        ledgeMantleTicks = 0;
        ledgeMantleStart = null;
        ledgeMantleMid = null;
        ledgeMantleEnd = null;
        Player target = hush.getPreferredStalkTarget();
        // With a wall already in reach the climb starts at once; otherwise the stand is searched
        // again, replacing the one the start check stored, and may become null.
        if (target != null && (hasWallContact() || isWallAhead())) {
            startClimbing();
        } else if (target != null) {
            climbApproach = findClimbApproach(target);
            hush.markVerticalClimbAssist(climbApproach);
        }
    }

    @Override
    public void m_8037_() {
        // The target is read before the mantle check because the mantle also runs with a null
        // target.
        Player target = hush.getPreferredStalkTarget();
        if (ledgeMantleTicks > 0) {
            tickLedgeMantle(target);
            return;
        }
        if (target == null) {
            // Losing the target drops back to GROUND, and the continue check then ends the goal
            // because the target is null.
            hush.setClimbState(HushEntity.ClimbState.GROUND);
            return;
        }

        hush.m_21563_().m_24960_(target, 30.0f, 30.0f);

        if (hush.getClimbState() == HushEntity.ClimbState.GROUND) {
            tickApproach(target);
            return;
        }

        // Climb physics run only in CLIMBING_WALL; ON_CEILING, LEAPING and DROPPING are left
        // unchanged.
        if (hush.getClimbState() != HushEntity.ClimbState.CLIMBING_WALL) return;
        climbTicks++;
        // Top-out is tested before wall loss, so a climber level with its target can mantle or
        // leap even after the wall ends.
        if (canTopOutToward(target)) {
            topOutToward(target);
            return;
        }

        Direction wallDirection = findWallContactDirection();
        // Dropping needs all three to fail: no side contact, no wall toward the target and no
        // ceiling within 8 blocks.
        if (wallDirection == null && !isWallAhead() && findCeilingAbove() == null) {
            hush.setClimbState(HushEntity.ClimbState.DROPPING);
            return;
        }

        double dx = target.m_20185_() - hush.m_20185_();
        double dz = target.m_20189_() - hush.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        double lateralX = 0.0D;
        double lateralZ = 0.0D;
        // Lateral drift of 0.035 toward the target; for a target 3 blocks east and 4 south, len is
        // 5 and the drift is (0.021, 0.028). It stays zero when the target is almost straight
        // above.
        if (len > 0.001D) {
            lateralX = dx / len * 0.035D;
            lateralZ = dz / len * 0.035D;
        }
        // Push of 0.09 into the side with the most contacts, which holds the entity against the
        // wall while it rises.
        double wallPushX = wallDirection == null ? 0.0D : wallDirection.m_122429_() * 0.09D;
        double wallPushZ = wallDirection == null ? 0.0D : wallDirection.m_122431_() * 0.09D;
        double baseSpd = HushConfig.movementSpeed();
        // Upward speed scales with the movement speed attribute over the configured base, capped
        // at 2; an attribute of 0.45 over a base of 0.3 gives 1.5, so it rises at 0.375. A
        // non-positive base falls back to 1.
        double climbScale = baseSpd > 0 ? Math.min(2.0D, hush.m_21133_(Attributes.f_22279_) / baseSpd) : 1.0D;
        hush.m_20334_(wallPushX + lateralX, 0.25D * climbScale, wallPushZ + lateralZ);

        // Tested after the climb velocity is set; on a ceiling hit only the vertical velocity is
        // zeroed and navigation stops.
        if (isNearCeiling()) {
            hush.setClimbState(HushEntity.ClimbState.ON_CEILING);
            hush.m_20334_(hush.m_20184_().f_82479_, 0.0, hush.m_20184_().f_82481_);
            hush.m_21573_().m_26573_();
        }
    }

    /**
     * Stop handler; no gravity is cleared first because an interrupted mantle may have left it
     * disabled.
     */
    @Override
    public void m_8041_() {
        hush.m_20242_(false);
        // Only CLIMBING_WALL falls back to GROUND; ceiling, leaping and dropping states carry on
        // after the goal ends.
        if (hush.getClimbState() == HushEntity.ClimbState.CLIMBING_WALL) {
            hush.setClimbState(HushEntity.ClimbState.GROUND);
        }
        climbTicks = 0;
        approachTicks = 0;
        approachRecalcTicks = 0;
        ledgeMantleTicks = 0;
        ledgeMantleStart = null;
        ledgeMantleMid = null;
        ledgeMantleEnd = null;
        // The stand is cleared here, so the next start check scans again; approachScanCooldown is
        // not reset.
        climbApproach = null;
    }

    private void tickApproach(Player target) {
        // Counted against MAX_APPROACH_TICKS in the continue check.
        approachTicks++;
        hush.markVerticalClimbAssist(climbApproach);
        if (hasWallContact() || isWallAhead()) {
            startClimbing();
            return;
        }

        // Start leaves this at 0, so the first approach tick takes it to -1 and forces a fresh
        // scan; after that a rescan happens every 12 ticks.
        approachRecalcTicks--;
        // A rescan also happens when no stand is stored or when the stored stand is no longer
        // standable.
        if (climbApproach == null
                || approachRecalcTicks <= 0
                || !HushGoalUtils.isStandable(hush.m_9236_(), climbApproach)) {
            approachRecalcTicks = APPROACH_RECALC_TICKS;
            climbApproach = findClimbApproach(target);
            hush.markVerticalClimbAssist(climbApproach);
        }
        if (climbApproach == null) return;

        // The target point is the centre of the stand block, at its floor height.
        double tx = climbApproach.m_123341_() + 0.5D;
        double ty = climbApproach.m_123342_();
        double tz = climbApproach.m_123343_() + 0.5D;
        // Within 1.5 blocks, the entity is nudged 0.12 toward the chosen wall column and keeps its
        // vertical velocity; the climb itself starts only through the contact test above.
        if (hush.m_20275_(tx, ty, tz) <= APPROACH_REACHED_DISTANCE_SQR) {
            Direction wallDirection = findClimbWallDirection(climbApproach, target);
            if (wallDirection != null) {
                hush.m_20334_(
                        wallDirection.m_122429_() * 0.12D,
                        hush.m_20184_().f_82480_,
                        wallDirection.m_122431_() * 0.12D);
            }
        } else if (hush.f_19797_ % 6 == 0 || !hush.m_21573_().m_26572_()) {
            hush.m_21573_().m_26519_(tx, ty, tz, hush.getAttentionLevel() >= 80 ? 1.35D : 1.1D);
        }
    }

    private void startClimbing() {
        // Navigation stops and the climb begins with a 0.55 upward kick; with a wall side it adds
        // 0.08 into the wall, and without one it keeps 40 percent of the current horizontal
        // velocity.
        climbTicks = 0;
        hush.m_21573_().m_26573_();
        hush.setClimbState(HushEntity.ClimbState.CLIMBING_WALL);
        hush.markVerticalClimbAssist(climbApproach);
        Direction wallDirection = findWallContactDirection();
        hush.m_20334_(
                wallDirection == null ? hush.m_20184_().f_82479_ * 0.4D : wallDirection.m_122429_() * 0.08D,
                0.55D,
                wallDirection == null ? hush.m_20184_().f_82481_ * 0.4D : wallDirection.m_122431_() * 0.08D);
    }

    private BlockPos findCeilingAbove() {
        Level level = hush.m_9236_();
        BlockPos pos = hush.m_20183_();
        // Checks 1 to 8 blocks above the feet block and returns the lowest colliding block.
        for (int y = 1; y <= 8; y++) {
            BlockPos check = pos.m_6630_(y);
            if (HushGoalUtils.hasCollisionAt(level, check)) return check;
        }
        return null;
    }

    private boolean isWallAhead() {
        Player target = hush.getPreferredStalkTarget();
        if (target == null) return false;

        double toTargetX = target.m_20185_() - hush.m_20185_();
        double toTargetZ = target.m_20189_() - hush.m_20189_();
        double horizDistSq = toTargetX * toTargetX + toTargetZ * toTargetZ;

        // Already touching a wall counts as a wall ahead.
        if (hasWallContact()) return true;

        // Within two blocks of the target horizontally, any adjacent block up to two above the
        // feet counts as a wall.
        if (horizDistSq < 4.0D) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos basePos = hush.m_20183_().m_121945_(direction);
                if (HushGoalUtils.hasCollisionAt(hush.m_9236_(), basePos)
                        || HushGoalUtils.hasCollisionAt(hush.m_9236_(), basePos.m_6630_(1))
                        || HushGoalUtils.hasCollisionAt(hush.m_9236_(), basePos.m_6630_(2))) {
                    return true;
                }
            }
        }

        // With the target within 0.1 blocks horizontally, there is no usable direction, so the
        // forward probe is skipped.
        if (horizDistSq > 0.01D) {
            double dx = toTargetX / Math.sqrt(horizDistSq);
            double dz = toTargetZ / Math.sqrt(horizDistSq);
            // Probes points along the horizontal direction to the target, in 0.4 steps from 0.8 to
            // about 2 blocks, each at feet level and one and two blocks up.
            for (double reach = 0.8D; reach <= 2.0D; reach += 0.4D) {
                for (int yOff = 0; yOff <= 2; yOff++) {
                    BlockPos check = BlockPos.m_274561_(
                            hush.m_20185_() + dx * reach,
                            hush.m_20186_() + yOff,
                            hush.m_20189_() + dz * reach);
                    if (HushGoalUtils.hasCollisionAt(hush.m_9236_(), check)) return true;
                }
            }
        }

        return false;
    }

    private BlockPos findClimbApproach(Player target) {
        BlockPos origin = hush.m_20183_();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;

        // Search ring by ring outward; once a usable stand has been found, stop at the end of
        // the current ring, but not before radius 3.
        for (int radius = 1; radius <= APPROACH_SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only the border cells of each ring are visited; ring r has 8r of them.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    BlockPos base = new BlockPos(
                            origin.m_123341_() + dx,
                            origin.m_123342_(),
                            origin.m_123343_() + dz);
                    BlockPos candidate = settleStandable(base);
                    if (candidate == null || findClimbWallDirection(candidate, target) == null) continue;
                    double targetDx = target.m_20185_() - (candidate.m_123341_() + 0.5D);
                    double targetDz = target.m_20189_() - (candidate.m_123343_() + 0.5D);
                    double originDx = origin.m_123341_() - candidate.m_123341_();
                    double originDz = origin.m_123343_() - candidate.m_123343_();
                    // Score: squared horizontal distance from stand centre to target, plus 0.35
                    // times the squared distance from the origin, plus 2 per block of height
                    // change. A stand 2 blocks from the target, 3 from the origin and 1 higher
                    // scores 4 + 3.15 + 2 = 9.15.
                    double score = targetDx * targetDx + targetDz * targetDz
                            + (originDx * originDx + originDz * originDz) * 0.35D
                            + Math.abs(candidate.m_123342_() - origin.m_123342_()) * 2.0D;
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate.m_7949_();
                    }
                }
            }
            // From radius 3 on, the first ring that yields any stand ends the search, so a closer
            // ring can win over a better-scoring farther one.
            if (best != null && radius >= 3) return best;
        }
        return best;
    }

    private BlockPos settleStandable(BlockPos base) {
        // Tries from 2 above the base down to 3 below; the first standable block wins, so higher
        // spots are preferred.
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos candidate = base.m_6630_(dy);
            if (HushGoalUtils.isStandable(hush.m_9236_(), candidate)) return candidate;
        }
        return null;
    }

    /**
     * Among sides with a climbable column, picks the one whose wall block centre is nearest the
     * target horizontally; on a tie the side met first in the loop is kept.
     */
    private Direction findClimbWallDirection(BlockPos pos, Player target) {
        Direction bestDirection = null;
        double bestScore = Double.MAX_VALUE;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (hasClimbableWallColumn(pos, direction, target)) {
                BlockPos wall = pos.m_121945_(direction);
                double dx = target.m_20185_() - (wall.m_123341_() + 0.5D);
                double dz = target.m_20189_() - (wall.m_123343_() + 0.5D);
                double score = dx * dx + dz * dz;
                if (score < bestScore) {
                    bestScore = score;
                    bestDirection = direction;
                }
            }
        }
        return bestDirection;
    }

    private boolean hasClimbableWallColumn(BlockPos pos, Direction direction, Player target) {
        Level level = hush.m_9236_();
        // Column height is the rounded-up rise to the target plus one, clamped to 3..8; blocks
        // 0..height are checked and at least 3 must collide, not necessarily in a row. A target
        // 5.2 above gives ceil 6 + 1 = 7, so 8 blocks are scanned.
        int height = Math.max(3, Math.min(8, (int) Math.ceil(target.m_20186_() - pos.m_123342_()) + 1));
        int contacts = 0;
        for (int y = 0; y <= height; y++) {
            if (HushGoalUtils.hasCollisionAt(level, pos.m_121945_(direction).m_6630_(y))) contacts++;
        }
        return contacts >= Math.min(3, height);
    }

    /**
     * Returns the side with the most colliding blocks at feet, +1 and +2; a tie keeps the earlier
     * side, and no contact gives null.
     */
    private Direction findWallContactDirection() {
        BlockPos base = hush.m_20183_();
        Direction best = null;
        int bestContacts = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            int contacts = 0;
            for (int y = 0; y <= 2; y++) {
                if (HushGoalUtils.hasCollisionAt(hush.m_9236_(), base.m_121945_(direction).m_6630_(y))) {
                    contacts++;
                }
            }
            if (contacts > bestContacts) {
                bestContacts = contacts;
                best = direction;
            }
        }
        return bestContacts > 0 ? best : null;
    }

    private boolean canTopOutToward(Player target) {
        if (target == null) return false;
        // Top-out needs the target's feet between 0.75 below the entity's feet and 0.35 above its
        // head, and within 6 blocks horizontally, since 36 is 6 squared.
        double targetFloorY = target.m_20186_();
        double headY = hush.m_20191_().f_82292_;
        if (targetFloorY > headY + 0.35D) return false;
        if (targetFloorY < hush.m_20186_() - 0.75D) return false;
        double dx = target.m_20185_() - hush.m_20185_();
        double dz = target.m_20189_() - hush.m_20189_();
        return dx * dx + dz * dz <= 36.0D;
    }

    private void topOutToward(Player target) {
        // A mantle onto a standable block is preferred; the leap is used only when none qualifies.
        if (tryStartLedgeMantle(target)) return;
        leapTowardTop(target);
    }

    private boolean tryStartLedgeMantle(Player target) {
        BlockPos targetFeet = BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        // Searches three layers around the target's feet block, rings 0 to 3; ring 0 is the
        // target's own block, which the radius test lets through.
        for (int dy = -1; dy <= 1; dy++) {
            for (int radius = 0; radius <= 3; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                        BlockPos candidate = targetFeet.m_7918_(dx, dy, dz);
                        if (!HushGoalUtils.isStandable(hush.m_9236_(), candidate)) continue;
                        double cx = candidate.m_123341_() + 0.5D;
                        double cz = candidate.m_123343_() + 0.5D;
                        double fromHushX = cx - hush.m_20185_();
                        double fromHushZ = cz - hush.m_20189_();
                        double fromHushSqr = fromHushX * fromHushX + fromHushZ * fromHushZ;
                        // Candidate centres more than 4.75 blocks from the entity horizontally are
                        // out of reach.
                        if (fromHushSqr > 4.75D * 4.75D) continue;
                        double fromTargetX = cx - target.m_20185_();
                        double fromTargetZ = cz - target.m_20189_();
                        // Score: squared distance to the target, plus 0.35 times the squared
                        // distance from the entity, plus 4 per block of height difference, with a
                        // 1.5 penalty for the target's own block. With the target centred 3.5
                        // blocks away, a neighbour 3 blocks off scores 1 + 3.15 = 4.15 and beats
                        // the target's block at 4.29 + 1.5 = 5.79.
                        double score = fromTargetX * fromTargetX + fromTargetZ * fromTargetZ
                                + fromHushSqr * 0.35D
                                + Math.abs(candidate.m_123342_() - targetFeet.m_123342_()) * 4.0D;
                        if (candidate.equals(targetFeet)) score += 1.5D;
                        if (score < bestScore) {
                            bestScore = score;
                            best = candidate.m_7949_();
                        }
                    }
                }
            }
        }
        if (best == null) return false;

        // The mantle places the entity by position each tick, so navigation and velocity are
        // cleared and gravity is disabled to avoid fighting those positions.
        hush.m_21573_().m_26573_();
        hush.m_20334_(0.0D, 0.0D, 0.0D);
        hush.m_6710_(target);
        hush.setClimbState(HushEntity.ClimbState.CLIMBING_WALL);
        hush.m_20242_(true);
        Vec3 end = new Vec3(best.m_123341_() + 0.5D, best.m_123342_(), best.m_123343_() + 0.5D);
        // Horizontal direction from the entity to the landing point; if that has no length it
        // falls back to the direction to the target, and then to +Z.
        Vec3 outward = end.m_82546_(hush.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (outward.m_82556_() < 0.0001D) {
            outward = new Vec3(target.m_20185_() - hush.m_20185_(), 0.0D, target.m_20189_() - hush.m_20189_());
        }
        if (outward.m_82556_() < 0.0001D) {
            outward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            outward = outward.m_82541_();
        }
        ledgeMantleTicks = LEDGE_MANTLE_TICKS;
        ledgeMantleStart = hush.m_20182_();
        ledgeMantleEnd = end;
        // The middle waypoint lies 0.7 blocks outward and at least 0.55 above the feet and 0.25
        // above the landing floor, so the path rises before it moves over the lip.
        ledgeMantleMid = new Vec3(
                hush.m_20185_() + outward.f_82479_ * 0.7D,
                Math.max(hush.m_20186_() + 0.55D, end.f_82480_ + 0.25D),
                hush.m_20189_() + outward.f_82481_ * 0.7D);
        return true;
    }

    private void tickLedgeMantle(Player target) {
        // Without all three waypoints the mantle is abandoned: gravity returns and the state
        // becomes DROPPING.
        if (ledgeMantleStart == null || ledgeMantleMid == null || ledgeMantleEnd == null) {
            ledgeMantleTicks = 0;
            hush.m_20242_(false);
            hush.setClimbState(HushEntity.ClimbState.DROPPING);
            return;
        }
        // Only the first mantle tick, while the counter is still full, calls beginTopOut, using
        // the target's height or else the landing height.
        if (ledgeMantleTicks == LEDGE_MANTLE_TICKS) {
            hush.beginTopOut(target == null ? ledgeMantleEnd.f_82480_ : target.m_20186_());
        }
        hush.m_21573_().m_26573_();
        hush.m_20242_(true);
        hush.m_20334_(0.0D, 0.0D, 0.0D);
        if (target != null) hush.m_21563_().m_24960_(target, 30.0f, 30.0f);

        // Smoothstep-eased quadratic Bezier from start over the mid point to the ledge.
        int elapsed = LEDGE_MANTLE_TICKS - ledgeMantleTicks + 1;
        double t = Math.max(0.0D, Math.min(1.0D, elapsed / (double) LEDGE_MANTLE_TICKS));
        double eased = t * t * (3.0D - 2.0D * t);
        // Two linear blends and a blend of those trace the quadratic curve through the middle
        // waypoint.
        Vec3 a = ledgeMantleStart.m_165921_(ledgeMantleMid, eased);
        Vec3 b = ledgeMantleMid.m_165921_(ledgeMantleEnd, eased);
        Vec3 pos = a.m_165921_(b, eased);
        hush.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        // Fall distance is reset each tick so the scripted move builds none.
        hush.f_19789_ = 0.0F;

        ledgeMantleTicks--;
        // On the last tick the entity is placed exactly on the landing point, gravity returns and
        // the state becomes GROUND, after which the continue check applies its ground rules.
        if (ledgeMantleTicks <= 0) {
            hush.m_6034_(ledgeMantleEnd.f_82479_, ledgeMantleEnd.f_82480_, ledgeMantleEnd.f_82481_);
            hush.m_20334_(0.0D, 0.0D, 0.0D);
            hush.m_20242_(false);
            hush.setClimbState(HushEntity.ClimbState.GROUND);
            if (target != null) hush.m_6710_(target);
            ledgeMantleStart = null;
            ledgeMantleMid = null;
            ledgeMantleEnd = null;
        }
    }

    private void leapTowardTop(Player target) {
        // The leap moves 0.32 horizontally toward the target and 0.62 upward, or straight up at
        // 0.58 when the target is directly overhead; LEAPING then makes the continue check fail.
        Vec3 toTarget = new Vec3(
                target.m_20185_() - hush.m_20185_(),
                0.0,
                target.m_20189_() - hush.m_20189_());
        if (toTarget.m_82556_() > 0.0001D) {
            toTarget = toTarget.m_82541_();
            hush.m_20334_(toTarget.f_82479_ * 0.32D, 0.62D, toTarget.f_82481_ * 0.32D);
        } else {
            hush.m_20334_(0.0D, 0.58D, 0.0D);
        }
        hush.m_21573_().m_26573_();
        hush.setClimbState(HushEntity.ClimbState.LEAPING);
    }

    /** True when the block just above The Hush's head contains a collision shape. */
    private boolean isNearCeiling() {
        // Probes 0.2 above the top of the bounding box.
        BlockPos headPos = BlockPos.m_274561_(
                hush.m_20185_(), hush.m_20191_().f_82292_ + 0.2, hush.m_20189_());
        return HushGoalUtils.hasCollisionAt(hush.m_9236_(), headPos);
    }

    /** Returns true when a horizontally adjacent block from feet level up to two above has collision. */
    private boolean hasWallContact() {
        BlockPos base = hush.m_20183_();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int y = 0; y <= 2; y++) {
                if (HushGoalUtils.hasCollisionAt(
                        hush.m_9236_(), base.m_121945_(direction).m_6630_(y))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when a breachable block lies within two blocks in the direction of the target. */
    private boolean isBreachableBlockAhead() {
        net.minecraft.world.entity.player.Player target = hush.getPreferredStalkTarget();
        if (target == null) return false;
        double dx = target.m_20185_() - hush.m_20185_();
        double dz = target.m_20189_() - hush.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // A target almost straight above gives no horizontal direction, so nothing counts as
        // ahead.
        if (len < 0.01) return false;
        dx /= len; dz /= len;

        // Uses the same probe points as the forward scan in isWallAhead, but tests each block
        // state with HushBreachGoal.isBreachable instead of collision.
        for (double reach = 0.8; reach <= 2.0; reach += 0.4) {
            for (int yOff = 0; yOff <= 2; yOff++) {
                net.minecraft.core.BlockPos check = net.minecraft.core.BlockPos.m_274561_(
                        hush.m_20185_() + dx * reach,
                        hush.m_20186_() + yOff,
                        hush.m_20189_() + dz * reach);
                if (HushBreachGoal.isBreachable(hush.m_9236_().m_8055_(check))) return true;
            }
        }
        return false;
    }
}
