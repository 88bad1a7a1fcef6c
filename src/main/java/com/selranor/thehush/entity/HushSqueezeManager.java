package com.selranor.thehush.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Manages the 1-block-high squeeze / crawl system for {@link HushEntity}.
 *
 * <p>Detects when the entity is inside a 1-block-high gap (air at feet,
 * solid block above head and below feet) and applies swimming-pose + slow-push movement to crawl
 * through it.  Also commits the entity to a full squeeze through a detected opening
 * and drives the multi-tick animation.
 */
public final class HushSqueezeManager {

    /**
     * The entity owns this manager, and every world query and movement goes through it.
     */
    private final HushEntity entity;

    public HushSqueezeManager(HushEntity entity) {
        this.entity = entity;
    }

    // ── Squeeze tick state ────────────────────────────────────────────────────

    /** Ticks spent squeezing outside a 1-block-high gap during the current approach crawl. */
    private int squeezeTicks = 0;

    // ── Committed squeeze (full island-to-island crawl) ───────────────────────
    private Vec3         committedSqueezeStart   = null;
    private BlockPos     committedSqueezeOpening = null;
    private Vec3         committedSqueezeExit    = null;
    private int          committedSqueezeTicks   = 0;
    /**
     * After 200 ticks of approach crawl without reaching a gap, the pose is dropped. The counter
     * restarts whenever the entity is inside a gap or the pose changes.
     */
    private static final int    SQUEEZE_APPROACH_TIMEOUT_TICKS = 200;
    /**
     * This is a squared horizontal length. 0.0004 equals 0.02 blocks per tick, and anything below
     * it counts as having no direction.
     */
    private static final double SQUEEZE_MIN_DIRECTION_SQR      = 0.0004D;

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Returns {@code true} when the entity occupies a 1-block-high gap: air at
     * feet level, a collision block at head level, and a collision block
     * directly below the feet.
     */
    public boolean isInOneBHighGap() {
        // Only the block holding the entity's position is tested, so a body partly inside a gap
        // may not count yet.
        BlockPos feet = entity.m_20183_();
        BlockPos head = feet.m_7494_();
        boolean feetAir    = entity.m_9236_().m_46859_(feet);
        boolean headSolid  = hasCollisionAt(head);
        return feetAir && headSolid && hasCollisionAt(feet.m_7495_());
    }

    // Server-side cache: the opening scan runs at most once per tick.
    private BlockPos cachedSqueezeOpening = null;
    private int      lastCachedSqueezeTick = -1;

    /**
     * Scans ahead along the entity's horizontal movement direction (falling back to
     * the target or look direction) for a 1-block-high passable opening.
     *
     * @return the feet-level {@link BlockPos} of the opening, or {@code null} if none.
     */
    @Nullable
    public BlockPos findSqueezeOpening() {
        // The client skips the cache and scans on every call.
        if (entity.m_9236_().f_46443_) return findSqueezeOpeningInternal();
        // Recompute at most once per tick.
        int currentTick = entity.f_19797_;
        // The cache is keyed on the entity's tick counter, so every call within one tick shares
        // one scan. A null result is cached as well.
        if (lastCachedSqueezeTick != currentTick) {
            cachedSqueezeOpening = findSqueezeOpeningInternal();
            lastCachedSqueezeTick = currentTick;
        }
        return cachedSqueezeOpening;
    }

    @Nullable
    private BlockPos findSqueezeOpeningInternal() {
        Vec3 dir = entity.m_20184_();
        double hLenSqr = dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_;
        // When the entity is nearly still, the direction falls back to the attack target if it is
        // a player, then the preferred stalk target, then the look direction.
        if (hLenSqr < SQUEEZE_MIN_DIRECTION_SQR) {
            Player target = entity.m_5448_() instanceof Player p
                ? p
                : entity.getPreferredStalkTarget();
            if (target != null) {
                dir = new Vec3(target.m_20185_() - entity.m_20185_(), 0.0D, target.m_20189_() - entity.m_20189_());
            } else {
                dir = entity.m_20154_();
            }
            hLenSqr = dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_;
        }
        // If there is still no horizontal direction, nothing is scanned.
        if (hLenSqr < SQUEEZE_MIN_DIRECTION_SQR) return null;
        double hLen = Math.sqrt(hLenSqr);
        double nx = dir.f_82479_ / hLen, nz = dir.f_82481_ / hLen;

        // This samples 0.6 to 3.0 blocks ahead in 0.4 steps, which is seven points, nearest first,
        // so the closest opening wins. Each point is tried at feet level and one block up.
        for (double reach = 0.6D; reach <= 3.2D; reach += 0.4D) {
            for (int yOff = 0; yOff <= 1; yOff++) {
                BlockPos check = BlockPos.m_274561_(
                    entity.m_20185_() + nx * reach,
                    entity.m_20186_() + yOff,
                    entity.m_20189_() + nz * reach);
                boolean feetOpen  = entity.m_9236_().m_46859_(check);
                boolean headSolid = hasCollisionAt(check.m_7494_());
                if (feetOpen && headSolid && hasCollisionAt(check.m_7495_())) {
                    return check.m_7949_();
                }
            }
        }
        return null;
    }

    /** Returns {@code true} if {@code pos} has any physical collision block. */
    public boolean hasCollisionAt(BlockPos pos) {
        // Gap checks test feet with the air check but head and floor with this. A non-air block
        // without collision at the feet therefore prevents detection.
        return !entity.m_9236_().m_8055_(pos)
            .m_60812_(entity.m_9236_(), pos)
            .m_83281_();
    }

    /** Per-tick squeeze / crawl logic. Must be called server-side. */
    public void tickSqueeze() {
        // Only the server drives squeeze state; clients return at once.
        if (entity.m_9236_().f_46443_) return;

        // No crawling while in fluid: cancel any current squeeze state.
        if (entity.isInFluid()) {
            setSqueezingPose(false);
            return;
        }

        HushEntity.ClimbState climb = entity.getClimbState();
        // Wall, ceiling and dropping states own their own movement. Leaving the ground cancels the
        // crawl pose.
        if (climb != HushEntity.ClimbState.GROUND) {
            setSqueezingPose(false);
            return;
        }

        BlockPos opening = findSqueezeOpening();
        boolean  inGap   = isInOneBHighGap();
        // The pose is entered before reaching an opening, so the entity is already low when it
        // arrives.
        boolean  shouldSqueeze = inGap || opening != null;

        if (shouldSqueeze != entity.isSqueezing()) {
            setSqueezingPose(shouldSqueeze);
        }

        if (entity.isSqueezing()) {
            if (inGap) {
                // Being inside a gap counts as progress, so the approach timer restarts.
                squeezeTicks = 0;
            } else {
                squeezeTicks++;
            }

            // Give up on a long approach crawl if it is not resolving.
            if (squeezeTicks > SQUEEZE_APPROACH_TIMEOUT_TICKS) {
                // This resets squeezeTicks. If the opening is still found next tick the pose is
                // set again, so timing out can repeat in cycles.
                setSqueezingPose(false);
            }
            // Approach phase: push toward the opening entry.
            else if (opening != null && !inGap) {
                // The target is the opening's horizontal centre. dy compares the opening's block Y
                // with the feet height.
                double dx   = (opening.m_123341_() + 0.5D) - entity.m_20185_();
                double dy   = opening.m_123342_() - entity.m_20186_();
                double dz   = (opening.m_123343_() + 0.5D) - entity.m_20189_();
                double distSq = dx * dx + dz * dz;
                // Within 0.1 blocks horizontally the push stops and the current motion carries on.
                if (distSq > 0.01D) {
                    Vec3 motion = entity.m_20184_();
                    double moveY = motion.f_82480_;
                    // The opening may be one block up. A 0.25 upward push helps reach it;
                    // otherwise the current vertical motion is kept.
                    if (dy > 0.2D) moveY = 0.25D;
                    double len = Math.sqrt(distSq);
                    // This gives 0.18 blocks per tick horizontally at SQUEEZE priority, which
                    // outranks MANTLE and everything below it.
                    entity.getVelocityPipeline().submit(
                        new Vec3(dx / len * 0.18D, moveY, dz / len * 0.18D),
                        VelocityPipeline.Priority.SQUEEZE, this);
                }
            }
        }
    }

    /**
     * Enables or disables the swimming-pose squeeze.
     *
     * <p>When {@code squeezing} is {@code true} the pose is set to
     * {@link Pose#SWIMMING}; when {@code false} the pose reverts to
     * {@link Pose#STANDING}.
     */
    public void setSqueezingPose(boolean squeezing) {
        Pose desiredPose = squeezing ? Pose.SWIMMING : Pose.STANDING;
        // When both the flag and the pose already match, nothing happens, so repeated calls
        // neither reset squeezeTicks nor refresh dimensions.
        if (entity.isSqueezing() == squeezing && entity.m_20089_() == desiredPose) return;
        entity.setSqueezing(squeezing);
        entity.m_20124_(desiredPose);
        entity.m_6210_();   // refresh entity dimensions immediately
        // Any pose change restarts the approach timer.
        squeezeTicks = 0;
    }

    /**
     * Commits the entity to a full squeeze through a detected opening.
     *
     * <p>Stops pathfinding; the squeeze is then driven by {@link #tickCommittedSqueeze()}
     * and animates over 40 ticks.
     */
    public void commitSqueezeThrough(BlockPos opening) {
        if (entity.m_9236_().f_46443_) return;

        // The direction runs from the entity to the opening centre. If the entity stands on that
        // centre, it falls back to the target, then the look direction, and finally +X.
        Vec3 openingFeet = crawlFeetPosition(opening);
        Vec3 direction = new Vec3(openingFeet.f_82479_ - entity.m_20185_(), 0.0D, openingFeet.f_82481_ - entity.m_20189_());
        if (direction.m_82556_() < 0.0004D) {
            Player target = entity.m_5448_() instanceof Player p
                ? p
                : entity.getPreferredStalkTarget();
            if (target != null) {
                direction = new Vec3(target.m_20185_() - entity.m_20185_(), 0.0D, target.m_20189_() - entity.m_20189_());
            } else {
                direction = entity.m_20154_();
            }
        }
        direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        // The direction is flattened again because the look fallback may carry a vertical part.
        direction = direction.m_82556_() >= 0.0004D ? direction.m_82541_() : new Vec3(1.0D, 0.0D, 0.0D);

        // The exit is 1.45 blocks past the opening centre. Example: opening (10,64,5) heading +X
        // gives exit (11.95, 64.08, 5.5), which is block (11,64,5).
        Vec3 candidateExit = openingFeet.m_82520_(direction.f_82479_ * 1.45D, 0.0D, direction.f_82481_ * 1.45D);
        BlockPos exitPos = BlockPos.m_274446_(candidateExit);
        // An unloaded exit aborts before any state is changed.
        if (!entity.m_9236_().m_46749_(exitPos)) {
            return;
        }
        boolean feetClear = entity.m_9236_().m_8055_(exitPos)
            .m_60812_(entity.m_9236_(), exitPos)
            .m_83281_();
        boolean headClear = entity.m_9236_().m_8055_(exitPos.m_7494_())
            .m_60812_(entity.m_9236_(), exitPos.m_7494_())
            .m_83281_();
        // The exit needs two clear blocks. Otherwise nothing is committed.
        if (!feetClear || !headClear) {
            return;
        }

        committedSqueezeStart   = entity.m_20182_();
        committedSqueezeOpening = opening.m_7949_();
        committedSqueezeExit    = candidateExit;
        if (entity.isRepositioning()) {
            entity.clearReposition();
        }
        // The squeeze lasts 40 ticks, and tickCommittedSqueeze counts them down to zero.
        committedSqueezeTicks   = 40;
        // Pathfinding is stopped so navigation does not fight the scripted path.
        entity.m_21573_().m_26573_();
        entity.setClimbState(HushEntity.ClimbState.GROUND);
        // Gravity stays off while position is set directly. clearCommittedSqueeze turns it back
        // on.
        entity.m_20242_(true);
        setSqueezingPose(true);
        entity.getVelocityPipeline().submit(new Vec3(direction.f_82479_ * 0.15D, 0.0D, direction.f_82481_ * 0.15D), VelocityPipeline.Priority.SQUEEZE, this);
    }

    /** Returns {@code true} while a committed squeeze animation is in progress. */
    public boolean hasCommittedSqueeze() {
        // Both conditions are needed; an opening left set with zero ticks is not active.
        return committedSqueezeOpening != null && committedSqueezeTicks > 0;
    }

    /**
     * Ticks the committed squeeze animation.
     *
     * <p>Interpolates the entity from its start through the opening block to the exit,
     * aborting if the opening or exit becomes blocked.
     */
    public void tickCommittedSqueeze() {
        if (committedSqueezeOpening == null || committedSqueezeExit == null) {
            clearCommittedSqueeze(false);
            return;
        }

        // The world can change mid-squeeze, so the opening and exit are checked again every tick.
        // If either is blocked the squeeze aborts without snapping.
        if (!isCrawlOpeningPassable(committedSqueezeOpening)) {
            clearCommittedSqueeze(false);
            return;
        }
        BlockPos exitPos = BlockPos.m_274446_(committedSqueezeExit);
        BlockState exitState = entity.m_9236_().m_8055_(exitPos);
        boolean exitClear = exitState.m_60812_(entity.m_9236_(), exitPos).m_83281_()
            && entity.m_9236_().m_8055_(exitPos.m_7494_())
                .m_60812_(entity.m_9236_(), exitPos.m_7494_())
                .m_83281_();
        if (!exitClear) {
            clearCommittedSqueeze(false);
            return;
        }

        if (committedSqueezeStart == null) {
            committedSqueezeStart = entity.m_20182_();
        }

        // Repeated each tick so navigation cannot resume partway through.
        entity.m_21573_().m_26573_();
        // Re-apply the ground climb state each tick
        if (entity.getClimbState() != HushEntity.ClimbState.GROUND) {
            entity.setClimbState(HushEntity.ClimbState.GROUND);
        }
        // No gravity while the animation positions the entity
        entity.m_20242_(true);
        setSqueezingPose(true);
        if (committedSqueezeStart != null && committedSqueezeExit != null) {
            Vec3 crawlDir = new Vec3(
                committedSqueezeExit.f_82479_ - committedSqueezeStart.f_82479_,
                0.0D,
                committedSqueezeExit.f_82481_ - committedSqueezeStart.f_82481_
            );
            crawlDir = crawlDir.m_82541_();
            entity.getVelocityPipeline().submit(
                new Vec3(crawlDir.f_82479_ * 0.15D, 0.0D, crawlDir.f_82481_ * 0.15D),
                VelocityPipeline.Priority.SQUEEZE,
                this
            );
        }

        entity.f_19789_ = 0.0F;

        // elapsedTicks runs 1 to 40 as the counter goes 40 to 1, so the last tick reaches t = 1
        // exactly at the exit.
        int elapsedTicks = 40 - committedSqueezeTicks + 1;
        double t = Math.max(0.0D, Math.min(1.0D, elapsedTicks / 40.0D));
        // This is smoothstep, 3t² − 2t³. For example, t = 0.25 gives 0.15625 and t = 0.5 gives
        // 0.5.
        double eased = t * t * (3.0D - 2.0D * t);
        Vec3 openingFeet = crawlFeetPosition(committedSqueezeOpening);
        Vec3 a = committedSqueezeStart.m_165921_(openingFeet, eased);
        Vec3 b = openingFeet.m_165921_(committedSqueezeExit, eased);
        // The nested interpolation forms a quadratic Bézier curve with the opening as control
        // point. The path bends toward the opening and passes through its centre only when all
        // three points are in line.
        Vec3 pos = a.m_165921_(b, eased);

        // The bounding box is tested at the target position. If it collides, the squeeze clears
        // with gravity back on and the state switches to DROPPING.
        if (!entity.m_9236_().m_45756_(entity, entity.m_20191_().m_82383_(pos.m_82546_(entity.m_20182_())))) {
            clearCommittedSqueeze(false);
            entity.setClimbState(HushEntity.ClimbState.DROPPING);
            return;
        }
        entity.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        committedSqueezeTicks--;

        // The final tick clears the squeeze and snaps the entity to the block centre.
        if (committedSqueezeTicks <= 0) {
            clearCommittedSqueeze(true);
        }
    }

    /** Returns the feet position that straddles the opening gap for a 1-block crawl. */
    public Vec3 crawlFeetPosition(BlockPos opening) {
        // Centre of the opening, slightly above its floor.
        return new Vec3(opening.m_123341_() + 0.5D, opening.m_123342_() + 0.08D, opening.m_123343_() + 0.5D);
    }

    /** Returns {@code true} if {@code opening} is loaded, collision-free and has no fluid. */
    public boolean isCrawlOpeningPassable(BlockPos opening) {
        // An unloaded opening counts as impassable, which aborts a committed squeeze.
        if (!entity.m_9236_().m_46749_(opening)) return false;
        BlockState openingState = entity.m_9236_().m_8055_(opening);
        return openingState.m_60812_(entity.m_9236_(), opening).m_83281_()
            && openingState.m_60819_().m_76178_();
    }

    /**
     * Clears all committed-squeeze fields.
     *
     * @param finished when {@code true} the entity is snapped to the block centre
     *                 so normal navigation can resume cleanly
     */
    public void clearCommittedSqueeze(boolean finished) {
        committedSqueezeStart   = null;
        committedSqueezeOpening = null;
        committedSqueezeExit    = null;
        committedSqueezeTicks   = 0;
        // Re-enable gravity and reset fall distance.
        entity.m_20242_(false);
        entity.f_19789_ = 0.0F;
        if (finished) {
            BlockPos bp = entity.m_20183_();
            // X and Z snap to the centre of the current block; Y is kept.
            entity.m_6027_(bp.m_123341_() + 0.5D, entity.m_20186_(), bp.m_123343_() + 0.5D);
            squeezeTicks = 0;
            // A small downward push settles the entity once gravity resumes.
            entity.getVelocityPipeline().submit(new Vec3(0.0D, -0.03D, 0.0D), VelocityPipeline.Priority.SQUEEZE, this);
            // The crawl pose is kept if the entity is still inside a gap.
            if (!isInOneBHighGap()) {
                setSqueezingPose(false);
            }
        } else if (!isInOneBHighGap()) {
            setSqueezingPose(false);
        }
    }
}
