/*
 * Drives the Hush while its climb state is ON_CEILING or LEAPING, tracking a stalk target and
 * keeping a 60-tick memory of the target's last position after it is lost. Each tick it re-snaps
 * to the ceiling block above and slides toward an edge cell, which is recalculated every 15 ticks:
 * first along the line to the target, otherwise the nearest drop-off within three blocks. On
 * reaching the edge it tries a 12-tick top-out curve onto a standable block above the ceiling,
 * otherwise leaps along the cached leapDirection, otherwise drops. Ending in GROUND or DROPPING
 * makes the continue check fail, and the stop method then clears all per-run state.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModSounds;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * While on the ceiling, the Hush stalks a player from above.
 *
 * It crawls toward the ceiling edge facing the player, then either tops out
 * onto a nearby platform, leaps off the edge, or drops to the ground.
 */
public class HushCeilingCrawlGoal extends HushBaseGoal {

    /**
     * Squared horizontal distance, so the edge counts as reached within about 1.41 blocks of its
     * column centre.
     */
    private static final double EDGE_REACHED_DISTANCE_SQR = 2.0;
    private static final double EDGE_TOP_OUT_MAX_DISTANCE = 4.75;
    /**
     * Length of a top-out in ticks. tickCapMantle counts mantleTicks down from this value, and
     * while it is above zero the tick does nothing else.
     */
    private static final int CAP_MANTLE_TICKS = 12;

    /**
     * Only X and Z are used for steering and the reach test. The Y differs by source: ceiling
     * height from the forward scan, the Hush's own block Y from the other two sources.
     */
    private BlockPos edgeTarget;
    private int recalcTick = 0;
    private int particleTick = 0;
    private int mantleTicks = 0;
    private Vec3 mantleStart = null;
    private Vec3 mantleMid = null;
    private Vec3 mantleEnd = null;

    // Stalk memory — keeps following the last known position after the target is lost
    private Vec3 lastKnownPlayerPos = null;
    /**
     * Reset to STALK_MEMORY_DURATION whenever a target is seen, and decremented on ticks without
     * one. At zero with no target, both the continue check and the tick give up.
     */
    private int stalkMemoryTicks = 0;
    private static final int STALK_MEMORY_DURATION = 60; // 3 seconds

    // One-shot sound on ceiling arrival
    private boolean ceilingSoundPlayed = false;

    // Cached horizontal direction from ceiling edge toward player (for leaping)
    private Vec3 leapDirection = null;

    public HushCeilingCrawlGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE));
    }

    /**
     * Can start only while already on the ceiling with a live stalk target and not vanishing.
     * Memory alone cannot start the goal; it can only keep it running.
     */
    @Override
    public boolean m_8036_() {
        if (hush.getClimbState() != HushEntity.ClimbState.ON_CEILING) return false;
        if (hush.getPreferredStalkTarget() == null) return false;
        if (hush.isVanishing()) return false;
        return true;
    }

    /**
     * LEAPING is checked first, so a leap keeps the goal alive until m_20096_ reports true. Apart
     * from that one check, both states share the same exits: vanishing, repositioning, or no
     * target with memory expired.
     */
    @Override
    public boolean m_8045_() {
        // Handle LEAPING climb state
        if (hush.getClimbState() == HushEntity.ClimbState.LEAPING) {
            if (hush.isVanishing()) return false;
            if (hush.isRepositioning()) return false;
            if (hush.m_20096_()) return false;
            if (hush.getPreferredStalkTarget() == null && stalkMemoryTicks <= 0) return false;
            return true;
        }
        if (hush.getClimbState() != HushEntity.ClimbState.ON_CEILING) return false;
        if (hush.isVanishing()) return false;
        if (hush.isRepositioning()) return false;
        if (hush.getPreferredStalkTarget() == null && stalkMemoryTicks <= 0) return false;
        return true;
    }

    /**
     * Clears every per-run field so a new run never reuses an old edge, curve or leap direction.
     * Memory is primed from the target only if one exists right now.
     */
    @Override
    public void m_8056_() {
        ceilingSoundPlayed = false;
        recalcTick = 0;
        particleTick = 0;
        mantleTicks = 0;
        mantleStart = null;
        mantleMid = null;
        mantleEnd = null;
        edgeTarget = null;
        leapDirection = null;
        Player target = hush.getPreferredStalkTarget();
        if (target != null) {
            lastKnownPlayerPos = target.m_20182_();
            stalkMemoryTicks = STALK_MEMORY_DURATION;
        } else {
            stalkMemoryTicks = 0;
            lastKnownPlayerPos = null;
        }
    }

    @Override
    public void m_8037_() {
        Player leapTarget = hush.getPreferredStalkTarget();

        // A top-out in progress takes over the whole tick. Tracking, particles, edge search and
        // the ceiling check are skipped until the curve finishes.
        if (mantleTicks > 0) {
            tickCapMantle(leapTarget);
            return;
        }

        // While airborne from a leap, only the look target and memory are updated. Once the
        // vertical part of m_20184_ turns negative and a ceiling is found within three blocks of
        // the head, the Hush re-attaches and gravity is switched off again.
        if (hush.getClimbState() == HushEntity.ClimbState.LEAPING) {
            if (leapTarget != null) {
                hush.m_21563_().m_24960_(leapTarget, 30.0F, 30.0F);
            } else if (stalkMemoryTicks > 0) {
                stalkMemoryTicks--;
            }

            if (hush.m_20184_().f_82480_ < 0.0 && snapToCeiling()) {
                hush.setClimbState(HushEntity.ClimbState.ON_CEILING);
                hush.m_20242_(true);
            }
            return;
        }

        // Plays once per run, because the flag is reset only by the start and stop methods. Pitch
        // falls in 0.55 to 0.65.
        if (!ceilingSoundPlayed) {
            hush.m_5496_((SoundEvent) ModSounds.HUSH_WATCHING.get(), 0.4F,
                    0.55F + hush.m_9236_().f_46441_.m_188501_() * 0.1F);
            ceilingSoundPlayed = true;
        }

        // --- Player tracking with stalk memory ---
        Player target = hush.getPreferredStalkTarget();
        if (target != null) {
            lastKnownPlayerPos = target.m_20182_();
            stalkMemoryTicks = STALK_MEMORY_DURATION;
        } else if (stalkMemoryTicks > 0) {
            stalkMemoryTicks--;
        }

        // --- Ambient particle trail on ceiling ---
        particleTick++;
        // particleTick drives two cadences: particles on every 8th tick and the light aura on
        // every 30th, so both fire together on every 120th tick.
        if (particleTick % 8 == 0 && hush.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123762_,
                hush.m_20185_() + (hush.m_9236_().f_46441_.m_188500_() - 0.5) * 0.3,
                hush.m_20186_(),
                hush.m_20189_() + (hush.m_9236_().f_46441_.m_188500_() - 0.5) * 0.3,
                2, 0.050, -0.15, 0.050, 0.0050);
        }

        // Destroy nearby ceiling lights every 30 ticks
        if (particleTick % 30 == 0) {
            hush.destroyCeilingLightsAura();
        }

        // --- Recalculate edge target periodically ---
        recalcTick++;
        // Recalculates when there is no edge or 15 ticks have passed. With a live target the
        // forward scan runs first and the nearest edge is the fallback. With memory only, the goal
        // heads for the remembered position and drops the leap direction, so a later transfer
        // falls back to dropping.
        if (edgeTarget == null || recalcTick >= 15) {
            recalcTick = 0;
            if (target != null) {
                edgeTarget = findCeilingEdgeTowardsPlayer(target);
                if (edgeTarget == null) {
                    edgeTarget = findClosestCeilingEdge();
                }
            } else if (lastKnownPlayerPos != null && stalkMemoryTicks > 0) {
                edgeTarget = ceilingAligned(BlockPos.m_274446_(lastKnownPlayerPos));
                leapDirection = null;
            } else {
                edgeTarget = null;
            }
        }

        // Verify ceiling above
        if (!snapToCeiling()) {
            // Losing the ceiling within three blocks above the head ends the crawl. The early
            // return skips movement with a stale Y.
            hush.setClimbState(HushEntity.ClimbState.DROPPING);
            return;
        }

        // --- Move towards edge ---
        if (edgeTarget != null) {
            // The vector is normalized with its Y component included and scaled to 0.18, then Y is
            // zeroed. Horizontal speed is therefore at most 0.18 and shrinks when edgeTarget's Y
            // is far from the Hush's.
            Vec3 toEdge = Vec3.m_82512_(edgeTarget)
                .m_82546_(hush.m_20182_())
                .m_82541_()
                .m_82490_(0.18);
            hush.m_20334_(toEdge.f_82479_, 0, toEdge.f_82481_);

            if (target != null) {
                hush.m_21563_().m_24960_(target, 30.0F, 30.0F);
            }

            double edgeDx = edgeTarget.m_123341_() + 0.5 - hush.m_20185_();
            double edgeDz = edgeTarget.m_123343_() + 0.5 - hush.m_20189_();
            // Example: edge column centre 1.0 away on X and 0.5 on Z gives 1.25, below 2.0, so the
            // transfer is decided this tick.
            if (edgeDx * edgeDx + edgeDz * edgeDz < EDGE_REACHED_DISTANCE_SQR) {
                // Only a target whose Y is above the Hush's Y minus 1.5 is followed over the edge.
                // A target well below, or a lost one, makes the Hush drop straight down instead.
                if (target != null && target.m_20186_() > hush.m_20186_() - 1.5) {
                    transferFromCeilingEdge(target);
                } else {
                    hush.setClimbState(HushEntity.ClimbState.DROPPING);
                }
            }
        } else if (stalkMemoryTicks <= 0) {
            // No edge and no memory left means nothing to stalk, so the Hush lets go.
            hush.setClimbState(HushEntity.ClimbState.DROPPING);
        } else {
            // No edge target but still have memory — hold position
            hush.m_20334_(0, 0, 0);
        }
    }

    /**
     * Releases the ceiling if the goal ends mid-crawl, and settles a landed leap at the centre of
     * its block. A finished top-out has already set GROUND, so neither branch runs; gravity is
     * still restored.
     */
    @Override
    public void m_8041_() {
        if (hush.getClimbState() == HushEntity.ClimbState.ON_CEILING) {
            hush.setClimbState(HushEntity.ClimbState.DROPPING);
        } else if (hush.getClimbState() == HushEntity.ClimbState.LEAPING && hush.m_20096_()) {
            // Leap landed — go to ground
            hush.setClimbState(HushEntity.ClimbState.GROUND);
            // Center on the current block
            BlockPos bp = hush.m_20183_();
            // Recentres X and Z on the block the Hush landed in and keeps its current Y.
            hush.m_6027_(bp.m_123341_() + 0.5, hush.m_20186_(), bp.m_123343_() + 0.5);
        }
        hush.m_20242_(false);
        mantleTicks = 0;
        mantleStart = null;
        mantleMid = null;
        mantleEnd = null;
        edgeTarget = null;
        lastKnownPlayerPos = null;
        leapDirection = null;
        stalkMemoryTicks = 0;
        ceilingSoundPlayed = false;
    }

    /**
     * Snap the Hush's Y coordinate to sit just below the ceiling block above.
     * Checks collision at head height and above (scanning a few blocks up).
     */
    private boolean snapToCeiling() {
        Level level = hush.m_9236_();
        BlockPos headPos = BlockPos.m_274561_(
            hush.m_20185_(), hush.m_20191_().f_82292_ + 0.1, hush.m_20189_()
        );
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos above = headPos.m_6630_(dy);
            if (HushGoalUtils.hasCollisionAt(level, above)) {
                // Places the top of the Hush's box 0.01 below the underside of the first solid
                // block. Example: ceiling block at Y 70 and m_20206_ of 1.9 give a Y of 68.09.
                double ceilingY = above.m_123342_() - hush.m_20206_() - 0.01;
                hush.m_6034_(hush.m_20185_(), ceilingY, hush.m_20189_());
                return true;
            }
        }
        return false;
    }

    /**
     * Top out onto a nearby platform if possible; otherwise leap off the
     * ceiling edge along the cached direction, or drop.
     */
    private void transferFromCeilingEdge(Player target) {
        // The ceiling block anchors the platform search. Without one the top-out is skipped and
        // the leap-or-drop path runs.
        BlockPos ceilingBlock = findCurrentCeilingBlock();
        Direction edgeDirection = directionFrom(leapDirection);
        if (ceilingBlock != null && startCapTopMantle(target, ceilingBlock, edgeDirection)) {
            return;
        }

        // leapDirection is the unit vector toward the target from the last forward scan, or an
        // axis vector from the nearest-edge search. It is null after a memory-only recalculation,
        // and then the Hush drops.
        Vec3 outward = leapDirection;

        if (outward != null && outward.m_82556_() > 1.0E-4) {
            outward = outward.m_82541_();
            hush.m_21573_().m_26573_();
            // Launch is 0.24 along the outward direction horizontally and 0.68 upward. LEAPING
            // keeps the goal running until m_20096_ reports true.
            hush.m_20334_(outward.f_82479_ * 0.24, 0.68, outward.f_82481_ * 0.24);
            hush.setClimbState(HushEntity.ClimbState.LEAPING);
        } else {
            hush.setClimbState(HushEntity.ClimbState.DROPPING);
        }
    }

    /**
     * Start a one-shot top-out onto a standable block on top of the ceiling,
     * chosen close to the target and within reach of the Hush. The path is a
     * curve through a raised midpoint past the edge, then onto the platform.
     */
    private boolean startCapTopMantle(Player target, BlockPos ceilingBlock, Direction edgeDirection) {
        // Candidates sit one block above ceilingBlock, on top of the ceiling layer. They are
        // scored by closeness to the target's feet, with lower scores better.
        BlockPos targetFeet = BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;

        // Scans square rings of radius 0 to 4 around the ceiling block. Rings 0 to 2 are always
        // searched, and the search stops after the first ring from radius 2 on that holds a best
        // candidate.
        for (int radius = 0; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Keeps only the outline of each ring. Example: at radius 2, cell (1, 2)
                    // passes and (1, 1) is skipped, giving 16 cells; radius 0 is just the centre.
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;

                    BlockPos candidate = new BlockPos(
                        ceilingBlock.m_123341_() + dx,
                        ceilingBlock.m_123342_() + 1,
                        ceilingBlock.m_123343_() + dz
                    );
                    if (!HushGoalUtils.isStandable(hush.m_9236_(), candidate)) continue;

                    double fromHushX = (candidate.m_123341_() + 0.5) - hush.m_20185_();
                    double fromHushZ = (candidate.m_123343_() + 0.5) - hush.m_20189_();
                    double fromHushSqr = fromHushX * fromHushX + fromHushZ * fromHushZ;
                    // 22.5625 is 4.75 squared, matching EDGE_TOP_OUT_MAX_DISTANCE, so the platform
                    // must lie within 4.75 blocks horizontally of the Hush.
                    if (fromHushSqr > 22.5625) continue;

                    double targetDx = (candidate.m_123341_() + 0.5) - target.m_20185_();
                    double targetDz = (candidate.m_123343_() + 0.5) - target.m_20189_();
                    // Example: 1 block from the target horizontally, 2 from the Hush, and 1 block
                    // of height difference from the target's feet gives 1 + 4 × 0.45 + 4 = 6.8.
                    double score = targetDx * targetDx
                        + targetDz * targetDz
                        + fromHushSqr * 0.45
                        + Math.abs(candidate.m_123342_() - targetFeet.m_123342_()) * 4.0;

                    if (edgeDirection != null) {
                        // Signs of the offsets are compared with the edge direction. Example: edge
                        // EAST and dx −2 gives −1, so cells behind the edge cost 8 more.
                        int outward = Integer.signum(dx) * edgeDirection.m_122429_()
                            + Integer.signum(dz) * edgeDirection.m_122431_();
                        if (outward < 0) score += 8.0;
                    }
                    // Landing exactly in the target's feet block gets a small penalty, favouring
                    // the cells beside it.
                    if (candidate.equals(targetFeet)) score += 2.0;

                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate.m_7949_();
                    }
                }
            }
            if (best != null && radius >= 2) break;
        }

        if (best == null) return false;

        hush.m_21573_().m_26573_();
        hush.m_6710_(target);
        hush.m_20334_(0, 0, 0);
        hush.m_20242_(true);
        // State stays ON_CEILING so the continue check passes during the curve. Gravity is off and
        // motion is zeroed so the curve alone moves the Hush.
        hush.setClimbState(HushEntity.ClimbState.ON_CEILING);

        // The bulge points along the edge direction, or straight at the platform when there is
        // none. A zero-length vector falls back to +Z so normalizing never divides by zero.
        Vec3 outward = edgeDirection == null
            ? new Vec3((best.m_123341_() + 0.5) - hush.m_20185_(), 0.0, (best.m_123343_() + 0.5) - hush.m_20189_())
            : new Vec3(edgeDirection.m_122429_(), 0.0, edgeDirection.m_122431_());
        if (outward.m_82556_() < 1.0E-4) {
            outward = new Vec3(0.0, 0.0, 1.0);
        } else {
            outward = outward.m_82541_();
        }

        mantleTicks = CAP_MANTLE_TICKS;
        mantleStart = hush.m_20182_();
        mantleEnd = new Vec3(best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5);
        // The midpoint sits 0.85 blocks outward and at least 0.35 above the landing. Example: Hush
        // at Y 10 and landing at Y 12 put it at Y 12.35, so the path clears the rim.
        mantleMid = new Vec3(
            hush.m_20185_() + outward.f_82479_ * 0.85,
            Math.max(hush.m_20186_() + 0.75, mantleEnd.f_82480_ + 0.35),
            hush.m_20189_() + outward.f_82481_ * 0.85
        );
        return true;
    }

    /**
     * Runs once per tick while mantleTicks is positive. If any curve point is missing, the top-out
     * is abandoned and the Hush drops.
     */
    private void tickCapMantle(Player target) {
        if (mantleStart == null || mantleMid == null || mantleEnd == null) {
            mantleTicks = 0;
            hush.setClimbState(HushEntity.ClimbState.DROPPING);
            return;
        }

        if (mantleTicks == CAP_MANTLE_TICKS) {
            // Only the first tick of the curve sees mantleTicks equal to CAP_MANTLE_TICKS, so
            // beginTopOut fires once per top-out.
            hush.beginTopOut(target == null ? mantleEnd.f_82480_ : target.m_20186_());
        }

        hush.m_21573_().m_26573_();
        hush.m_20242_(true);
        hush.m_20334_(0, 0, 0);
        if (target != null) {
            hush.m_21563_().m_24960_(target, 30.0F, 30.0F);
        }

        // elapsed runs from 1 to 12, so the first tick already moves and the last lands exactly on
        // the end. The clamp keeps t within 0 to 1.
        int elapsed = CAP_MANTLE_TICKS - mantleTicks + 1;
        double t = Math.max(0.0, Math.min(1.0, elapsed / (double) CAP_MANTLE_TICKS));
        // Smoothstep easing. Example: t = 1/12 gives about 0.02 and t = 0.5 gives 0.5, so motion
        // is slow at both ends.
        double eased = t * t * (3.0 - 2.0 * t);
        // Blending start-to-mid and mid-to-end, then blending between those two points, traces a
        // quadratic curve through the raised midpoint.
        Vec3 startToMid = mantleStart.m_165921_(mantleMid, eased);
        Vec3 midToEnd = mantleMid.m_165921_(mantleEnd, eased);
        Vec3 pos = startToMid.m_165921_(midToEnd, eased);

        hush.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        hush.f_19789_ = 0.0F;
        mantleTicks--;

        // Finishing places the Hush exactly on the platform centre, restores gravity and sets
        // GROUND, which ends the goal on the next continue check.
        if (mantleTicks <= 0) {
            hush.m_6034_(mantleEnd.f_82479_, mantleEnd.f_82480_, mantleEnd.f_82481_);
            hush.m_20334_(0, 0, 0);
            hush.m_20242_(false);
            hush.setClimbState(HushEntity.ClimbState.GROUND);
            if (target != null) hush.m_6710_(target);
            mantleStart = null;
            mantleMid = null;
            mantleEnd = null;
        }
    }

    /**
     * Looks for a solid block from the head level up to three above. Failing that, it checks the
     * edgeTarget column up to four above head level, because the Hush may already be past the last
     * ceiling block.
     */
    private BlockPos findCurrentCeilingBlock() {
        Level level = hush.m_9236_();
        BlockPos headPos = BlockPos.m_274561_(
            hush.m_20185_(), hush.m_20191_().f_82292_ + 0.1, hush.m_20189_()
        );
        for (int dy = 0; dy <= 3; dy++) {
            BlockPos check = headPos.m_6630_(dy);
            if (HushGoalUtils.hasCollisionAt(level, check)) return check.m_7949_();
        }
        if (edgeTarget != null) {
            for (int dy = 0; dy <= 4; dy++) {
                BlockPos check = new BlockPos(edgeTarget.m_123341_(), headPos.m_123342_() + dy, edgeTarget.m_123343_());
                if (HushGoalUtils.hasCollisionAt(level, check)) return check.m_7949_();
            }
        }
        return null;
    }

    /**
     * Maps a horizontal vector onto the dominant axis, with ties going to X. Example: (1, 0, 1)
     * gives EAST and (−0.3, 0, 0.8) gives SOUTH.
     */
    private Direction directionFrom(Vec3 direction) {
        if (direction == null || direction.m_82556_() < 1.0E-4) return null;
        if (Math.abs(direction.f_82479_) >= Math.abs(direction.f_82481_)) {
            return direction.f_82479_ >= 0 ? Direction.EAST : Direction.WEST;
        }
        return direction.f_82481_ >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // --- Helpers ---

    /**
     * Scan forward along the direction toward the player and find the last
     * ceiling block before the ceiling ends or something blocks the way below it.
     * Also caches the direction in leapDirection.
     */
    private BlockPos findCeilingEdgeTowardsPlayer(Player target) {
        Level level = hush.m_9236_();
        Vec3 dir = new Vec3(target.m_20185_() - hush.m_20185_(), 0, target.m_20189_() - hush.m_20189_());
        // A target directly below gives no usable direction. The null return sends the tick to the
        // nearest-edge fallback.
        if (dir.m_82556_() < 1.0E-4) { leapDirection = null; return null; }
        dir = dir.m_82541_();
        leapDirection = dir;

        BlockPos current = hush.m_20183_();
        BlockPos headPos = BlockPos.m_274561_(
            hush.m_20185_(), hush.m_20191_().f_82292_ + 0.1, hush.m_20189_()
        );
        // If no ceiling is found within four blocks, head level is used as the scan height.
        int ceilingY = headPos.m_123342_();
        for (int dy = 0; dy <= 3; dy++) {
            BlockPos check = headPos.m_6630_(dy);
            if (HushGoalUtils.hasCollisionAt(level, check)) {
                ceilingY = check.m_123342_();
                break;
            }
        }

        // Scan along direction to find where ceiling drops off
        for (int i = 1; i <= 16; i++) {
            // Steps of one block from the Hush's block corner, floored, for up to 16 steps. If
            // every step still has ceiling and clear space below, the method returns null.
            BlockPos candidate = new BlockPos(
                (int) Math.floor(current.m_123341_() + dir.f_82479_ * i),
                ceilingY,
                (int) Math.floor(current.m_123343_() + dir.f_82481_ * i)
            );
            // An obstruction one or two blocks under the ceiling ends the crawl at the previous
            // cell. If that happens at step 1, the Hush's own column is returned.
            if (HushGoalUtils.hasCollisionAt(level, candidate.m_6625_(1))
                || HushGoalUtils.hasCollisionAt(level, candidate.m_6625_(2))) {
                return new BlockPos(
                    (int) Math.floor(current.m_123341_() + dir.f_82479_ * (i - 1)),
                    ceilingY,
                    (int) Math.floor(current.m_123343_() + dir.f_82481_ * (i - 1))
                );
            }
            // A missing ceiling block marks the drop-off, and the last covered cell becomes the
            // edge.
            if (!HushGoalUtils.hasCollisionAt(level, candidate)) {
                return new BlockPos(
                    (int) Math.floor(current.m_123341_() + dir.f_82479_ * (i - 1)),
                    ceilingY,
                    (int) Math.floor(current.m_123343_() + dir.f_82481_ * (i - 1))
                );
            }
        }
        return null;
    }

    /**
     * Used when the forward scan finds nothing. It sets leapDirection to the axis of the edge it
     * finds, or null if none.
     */
    private BlockPos findClosestCeilingEdge() {
        Level level = hush.m_9236_();
        BlockPos current = hush.m_20183_();
        // Sentinel for "no ceiling found"; -1 is a valid block height
        int ceilingY = Integer.MIN_VALUE;
        BlockPos headPos = BlockPos.m_274561_(
            hush.m_20185_(), hush.m_20191_().f_82292_ + 0.1, hush.m_20189_()
        );
        for (int dy = 0; dy <= 3; dy++) {
            BlockPos check = headPos.m_6630_(dy);
            if (HushGoalUtils.hasCollisionAt(level, check)) {
                ceilingY = check.m_123342_();
                break;
            }
        }

        if (ceilingY == Integer.MIN_VALUE) {
            leapDirection = null;
            return null;
        }

        // Tries distances 1 to 3 in each horizontal direction. The nearest distance wins, and the
        // first matching direction wins at that distance.
        for (int r = 1; r <= 3; r++) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos lastSolidPos = new BlockPos(
                    current.m_123341_() + dir.m_122429_() * (r - 1),
                    ceilingY,
                    current.m_123343_() + dir.m_122431_() * (r - 1)
                );
                BlockPos currentAirPos = new BlockPos(
                    current.m_123341_() + dir.m_122429_() * r,
                    ceilingY,
                    current.m_123343_() + dir.m_122431_() * r
                );

                if (HushGoalUtils.hasCollisionAt(level, lastSolidPos) && !HushGoalUtils.hasCollisionAt(level, currentAirPos)) {
                    leapDirection = new Vec3(dir.m_122429_(), 0, dir.m_122431_());
                    // Y is the Hush's own block Y, not the ceiling's.
                    return new BlockPos(lastSolidPos.m_123341_(), current.m_123342_(), lastSolidPos.m_123343_());
                }
            }
        }

        leapDirection = null;
        return null;
    }

    /**
     * Replace the Y of the given position with the Hush's current block Y.
     */
    private BlockPos ceilingAligned(BlockPos pos) {
        // Used for the remembered-position target, so steering stays mostly horizontal.
        return new BlockPos(pos.m_123341_(), hush.m_20183_().m_123342_(), pos.m_123343_());
    }
}
