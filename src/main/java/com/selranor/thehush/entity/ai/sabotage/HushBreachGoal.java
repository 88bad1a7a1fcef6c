/*
 * Drives Hush to smash thin barriers such as glass, doors, gates, fences and walls that lie
 * between it and its stalk target, or to drop a shadow tripwire at a box exit instead. m_8036_
 * runs the gate checks and a ray walk that stores breachTarget; m_8056_ resets the per-activation
 * counters; m_8037_ walks toward the block, counts down a wind-up and calls smashBlock; m_8041_
 * clears state, sets a 100-tick cooldown and may recenter Hush. The same isBlockingBreachable test
 * is applied when choosing, continuing and smashing, so a block that stops qualifying ends the
 * attempt. Each removal goes through the restore manager.
 */
package com.selranor.thehush.entity.ai.sabotage;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.VelocityPipeline;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.system.HushBlockRestoreManager;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

/**
 * Breaking phase: attacks a weak/reachable barrier block and nearby weak barriers.
 *
 * Barriers broken by Breach are temporary: the restore manager puts them back later.
 * Blocks rejected by HushWorldSafety are ignored by the Breach selector.
 */
public class HushBreachGoal extends HushBaseGoal {

    /**
     * Ticks Hush must spend within reach before smashBlock fires; restarted each time it re-enters
     * reach.
     */
    private static final int WIND_UP_TICKS = 12;
    /**
     * Cap on counted ticks per activation; activeTicks rises only on ticks where the target still
     * qualifies.
     */
    private static final int MAX_ACTIVE_TICKS = 100;
    /**
     * Compared against the squared distance to the target block's center: 3.4 * 3.4 = 11.56, so
     * Hush smashes from about 3.4 blocks away.
     */
    private static final double BREACH_REACH_SQR = 3.4 * 3.4;
    private static final TagKey<Block> FORGE_GLASS_TAG = Tags.Blocks.GLASS;
    private static final TagKey<Block> FORGE_GLASS_PANES_TAG = Tags.Blocks.GLASS_PANES;

    /**
     * Block chosen by findBreachBlock; null means nothing to attack and makes m_8045_ end the
     * goal.
     */
    private BlockPos breachTarget = null;
    private int windUpTicks = 0;
    private int activeTicks = 0;
    /**
     * True until Hush first comes within reach and set again whenever it leaves, so re-entering
     * restarts the wind-up.
     */
    private boolean wasOutsideReach = true;
    /**
     * Set by smashBlock so m_8041_ knows whether to recenter Hush.
     */
    private boolean smashedThisActivation = false;

    // Adaptive counter: Shadow Tripwire placed at the exit when player has been boxed 5+ seconds.
    // Uses a 100-tick game-time duration gate.
    private static final int BOXED_TICKS_THRESHOLD = 100; // 100 game ticks = 5 seconds
    /**
     * Player whose boxed state is being timed, with the game time it was first seen boxed; -1 when
     * nothing is tracked.
     */
    private UUID boxTrackedPlayer = null;
    private long boxedSinceGameTime = -1;

    /**
     * Claims the MOVE and LOOK flags, matching the pathing and look control used in m_8037_.
     */
    public HushBreachGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Cheap config and state checks run before the stalk target lookup and the ray walk in
        // findBreachBlock.
        if (hush.m_9236_() == null) return false;
        if (tickCooldown()) return false;
        if (!HushConfig.canBreakBlocks()) return false;
        if (hush.isIllusion()) return false;
        if (hush.hasCommittedSqueeze()) return false;
        
        if (hush.getClimbState() != HushEntity.ClimbState.GROUND && hush.getClimbState() != HushEntity.ClimbState.CLIMBING_WALL) return false;
        if (hush.isVanishing() || hush.isRepositioning()) return false;
        // Starting needs attention 55 or more while m_8045_ keeps running down to 40, so attention
        // hovering near 55 doesn't toggle the goal on and off.
        if (hush.getAttentionLevel() < 55) return false;
        // Any squeeze opening takes precedence over breaking a block.
        if (hush.isSqueezing() || hush.findSqueezeOpening() != null) return false;

        Player target = hush.getPreferredStalkTarget();
        if (target == null) return false;
        // Start range is 20 blocks; m_8045_ allows 24 before giving up.
        if (hush.m_20270_(target) > 20) return false;

        // Adaptive counter: place a tripwire at the box exit instead of breaching.
        if (HushConfig.adaptiveCounterTacticsEnabled() && isBoxedLongEnough(target)
                && hush.m_9236_().f_46441_.m_188501_() < 0.40f) {
            // isBoxedLongEnough runs before the 40% roll, so the box timer keeps updating on every
            // check while the feature is enabled; when both pass, the tripwire replaces a breach
            // and a 60-tick cooldown follows even if no exit is found.
            BlockPos exit = HushGoalUtils.findBoxExit(hush.m_9236_(), target);
            if (exit != null) HushGoalUtils.placeShadowTripwire(hush.m_9236_(), exit);
            setCooldown(60);
            return false;
        }

        // Stored so m_8056_ and m_8037_ work on the block found by the ray walk; a miss costs a
        // 40-tick cooldown.
        breachTarget = findBreachBlock(target);
        if (breachTarget == null) {
            setCooldown(40);
            return false;
        }

        return true;
    }

    @Override
    public boolean m_8045_() {
        if (hush.m_9236_() == null) return false;
        if (hush.hasCommittedSqueeze() || hush.isSqueezing() || hush.findSqueezeOpening() != null) return false;
        if (hush.isVanishing() || hush.isRepositioning()) return false;
        if (breachTarget == null) return false;
        if (activeTicks >= MAX_ACTIVE_TICKS) return false;
        if (hush.getAttentionLevel() < 40) return false;

        Player target = hush.getPreferredStalkTarget();
        if (target == null || hush.m_20270_(target) > 24) return false;
        // Ends the goal once the block is gone, no longer collides or is refused by
        // HushWorldSafety, which is how a finished smash stops the goal.
        return isBlockingBreachable(breachTarget);
    }

    @Override
    public void m_8056_() {
        // Per-activation state is reset here because the same goal instance keeps its fields
        // between activations.
        windUpTicks = WIND_UP_TICKS;
        activeTicks = 0;
        wasOutsideReach = true;
        smashedThisActivation = false;
        moveToBreachTarget();
    }

    @Override
    public void m_8037_() {
        if (hush.m_9236_() == null) {
            m_8041_();
            return;
        }

        // Ticks where the block no longer qualifies do nothing and don't advance activeTicks;
        // m_8045_ ends the goal instead.
        if (breachTarget == null || !isBlockingBreachable(breachTarget)) {
            return;
        }
        activeTicks++;

        Player target = hush.getPreferredStalkTarget();
        if (target != null) {
            // Keeps looking at the player rather than the block while approaching and winding up.
            hush.m_21563_().m_24960_(target, 30, 30);
        }

        // Distance is measured to the block's horizontal center at its base Y.
        double distSqr = hush.m_20275_(breachTarget.m_123341_() + 0.5, breachTarget.m_123342_(),
                breachTarget.m_123343_() + 0.5);
        if (distSqr > BREACH_REACH_SQR) {
            wasOutsideReach = true;
            // Re-paths every 15 ticks, or at once when m_26572_ reports false.
            if (hush.f_19797_ % 15 == 0 || !hush.m_21573_().m_26572_()) {
                moveToBreachTarget();
            }
            // When navigation reports m_26572_ this goal's direct velocity is withdrawn; otherwise
            // Hush is pushed straight at the block.
            if (hush.m_21573_().m_26572_()) {
                hush.getVelocityPipeline().clear(this);
            } else {
                double dx = breachTarget.m_123341_() + 0.5 - hush.m_20185_();
                double dy = breachTarget.m_123342_() - hush.m_20186_();
                double dz = breachTarget.m_123343_() + 0.5 - hush.m_20189_();
                // Only the horizontal direction is normalized and the current vertical velocity is
                // kept; for example dx 3, dz 4 gives dLen 5 and a push of (0.18, vy, 0.24) at
                // speed 0.3.
                double dLen = Math.sqrt(dx * dx + dz * dz);
                // Skips the push when nearly on top of the block's column, avoiding division by a
                // tiny length.
                if (dLen > 0.1) {
                    double speed = 0.3;
                    hush.getVelocityPipeline().submit(
                            new Vec3(
                                    dx / dLen * speed,
                                    hush.m_20184_().f_82480_,
                                    dz / dLen * speed),
                            VelocityPipeline.Priority.COMBAT,
                            this);
                }
            }
            return;
        }

        // First in-reach tick after being out of reach restarts the full 12-tick wind-up.
        if (wasOutsideReach) {
            wasOutsideReach = false;
            windUpTicks = WIND_UP_TICKS;
        }

        hush.m_21573_().m_26573_();
        windUpTicks--;
        // At zero smashBlock fires; windUpTicks stays clamped at 0, so if the block survives,
        // smashBlock is retried on each following in-reach tick.
        if (windUpTicks <= 0) {
            smashBlock();
            windUpTicks = 0;
        }
    }

    @Override
    public void m_8041_() {
        // Releases this goal's velocity submission, clears the target and applies
        // setCooldown(100).
        hush.getVelocityPipeline().clear(this);
        breachTarget = null;
        windUpTicks = 0;
        activeTicks = 0;
        wasOutsideReach = true;
        setCooldown(100);
        cleanup();
        // After a smash, snap a grounded Hush to the center of its block.
        if (smashedThisActivation && hush.m_20096_()) {
            // Recenters only after an actual smash and only when m_20096_ holds, keeping Y, yaw
            // and pitch; for example at x 10.8 in block 10 Hush moves to 10.5.
            BlockPos center = hush.m_20183_();
            hush.m_7678_(center.m_123341_() + 0.5, hush.m_20186_(),
                    center.m_123343_() + 0.5, hush.m_146908_(), hush.m_146909_());
        }
        smashedThisActivation = false;
    }

    private void smashBlock() {
        // Checks are repeated because the world may have changed since the target was chosen; only
        // a ServerLevel proceeds.
        if (hush.m_9236_().m_5776_() || breachTarget == null) return;
        if (!HushConfig.canBreakBlocks()) return;
        if (!(hush.m_9236_() instanceof ServerLevel level)) return;
        BlockState state = level.m_8055_(breachTarget);
        if (!isBlockingBreachable(level, breachTarget, state)) return;
        smashedThisActivation = true;

        // Pre-smash state kept for the break particles.
        BlockState stateToRestore = state;
        if (state.m_60734_() instanceof DoorBlock) {
            // The other half is above a LOWER half and below an UPPER half.
            BlockPos otherHalf = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                    ? breachTarget.m_7494_()
                    : breachTarget.m_7495_();
            BlockState otherState = level.m_8055_(otherHalf);
            boolean otherMatchingHalf = otherState.m_60734_() == state.m_60734_()
                    && otherState.m_61138_(DoorBlock.f_52730_)
                    && otherState.m_61143_(DoorBlock.f_52730_) != state.m_61143_(DoorBlock.f_52730_);
            // If the matching other half can't be broken the whole smash is abandoned, so a door
            // isn't left with one half removed.
            if (otherMatchingHalf && !HushWorldSafety.canBreakBlock(level, otherHalf, otherState)) {
                return;
            }
            // Clears the other half and any adjacent door of the same block first; the target
            // itself is cleared below.
            clearMatchingDoorHalf(level, breachTarget, state);
        }

        Player player = hush.getPreferredStalkTarget();
        // Everything breachable except doors, trapdoors and fence gates counts as a window,
        // including fences and walls.
        boolean isWindow = isWindowBreach(state);
        // Stops if the target position no longer holds the original block after the door step.
        if (level.m_8055_(breachTarget).m_60734_() != state.m_60734_()) return;

        if (isWindow) {
            // Window breaches commit Hush to squeezing through the gap before the block is
            // cleared.
            hush.commitSqueezeThrough(breachTarget);
        }
        clearBreachBlock(level, breachTarget, state);

        hush.m_5496_(ModSounds.HUSH_LUNGE.get(), 0.9f, 0.7f + (hush.m_217043_().m_188501_() * 0.15f));
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, stateToRestore),
                breachTarget.m_123341_() + 0.5, breachTarget.m_123342_() + 0.5, breachTarget.m_123343_() + 0.5,
                20, 0.3, 0.3, 0.3, 0.05);
        level.m_8767_(ParticleTypes.f_123762_,
                breachTarget.m_123341_() + 0.5, breachTarget.m_123342_() + 1.0, breachTarget.m_123343_() + 0.5,
                8, 0.2, 0.15, 0.2, 0.01);

        // Persistent-data flags make each advancement grant run at most once per player.
        if (player instanceof ServerPlayer serverPlayer) {
            if (!serverPlayer.getPersistentData().m_128471_("thehush:granted_first_encounter")) {
                serverPlayer.getPersistentData().m_128379_("thehush:granted_first_encounter", true);
                HushAdvancements.grant(serverPlayer, "first_encounter");
            }
            if (!serverPlayer.getPersistentData().m_128471_("thehush:granted_unbarred")) {
                serverPlayer.getPersistentData().m_128379_("thehush:granted_unbarred", true);
                HushAdvancements.grant(serverPlayer, "unbarred");
            }
        }
    }

    /**
     * Returns true once the player has been in a cornered box for at least
     * {@value BOXED_TICKS_THRESHOLD} consecutive game-ticks (~5 s). If the box is
     * broken the accumulator and tracked player are reset.
     */
    private boolean isBoxedLongEnough(Player player) {
        // Example: first seen boxed at game time 1000, this returns false up to 1099 and true from
        // 1100; leaving the box or a different player restarts timing.
        long now = hush.m_9236_().m_46467_();
        if (!HushGoalUtils.isCorneredInBox(hush.m_9236_(), player)) {
            boxTrackedPlayer = null;
            boxedSinceGameTime = -1;
            return false;
        }
        if (boxTrackedPlayer != null && boxTrackedPlayer.equals(player.m_20148_())) {
            return (now - boxedSinceGameTime) >= BOXED_TICKS_THRESHOLD;
        }
        boxTrackedPlayer = player.m_20148_();
        boxedSinceGameTime = now;
        return false;
    }

    private void moveToBreachTarget() {
        if (breachTarget == null) return;
        // Path toward the breach block itself.
        tryMoveToBlock(breachTarget, 1.0);
    }

    private BlockPos findBreachBlock(Player target) {
        // The ray direction is horizontal only; a target within 0.1 blocks horizontally yields
        // null.
        double rawDx = target.m_20185_() - hush.m_20185_();
        double rawDy = target.m_20186_() - hush.m_20186_();
        double rawDz = target.m_20189_() - hush.m_20189_();
        double horizLen = Math.sqrt(rawDx * rawDx + rawDz * rawDz);
        if (horizLen < 0.1) return null;

        // Normalized horizontal direction and per-step vertical component so we
        // don't over-shoot the player's Y level when walking the ray.
        double dx = rawDx / horizLen;
        double dz = rawDz / horizLen;
        // Example: a player 10 blocks away and 2 higher gives dyPerStep 0.2, so at reach 5 the ray
        // sits 1 block above Hush's feet.
        double dyPerStep = rawDy / horizLen; // vertical rise per 1 block of horizontal travel

        // Walk the ray from Hush to just past the player and return the closest breachable block.
        for (double reach = 0.5; reach <= Math.min(horizLen + 0.5, 18.0); reach += 0.5) {
            double baseY = hush.m_20186_() + dyPerStep * reach;

            // Checks the ray height and the two blocks above it, so barriers above the ray's
            // height are also found.
            for (int yOff = 0; yOff <= 2; yOff++) {
                BlockPos check = BlockPos.m_274561_(
                        hush.m_20185_() + dx * reach,
                        baseY + yOff,
                        hush.m_20189_() + dz * reach);
                // Positions failing m_46749_ are skipped without reading their state.
                if (hush.m_9236_().m_46749_(check)) {
                    BlockState state = hush.m_9236_().m_8055_(check);
                    if (isBlockingBreachable(check, state)) {
                        return check.m_7949_();
                    }
                }
            }
        }

        return null;
    }

    // Shared breachable predicate — used by both the find and smash phases to prevent divergence.
    // Breach targets glass, doors, gates, fences, walls and similar thin barriers, not ordinary blocks.
    public static boolean isBreachable(BlockState state) {
        // Pure state test with no position or safety check; isBlockingBreachable adds those.
        var block = state.m_60734_();
        return block == Blocks.f_50183_
                || state.m_204336_(FORGE_GLASS_TAG)
                || state.m_204336_(FORGE_GLASS_PANES_TAG)
                || block instanceof DoorBlock
                || block instanceof TrapDoorBlock
                || block instanceof FenceGateBlock
                || block instanceof FenceBlock
                || block instanceof WallBlock
                || state.m_204336_(BlockTags.f_13039_)
                || state.m_204336_(BlockTags.f_13032_);
    }

    private boolean isBlockingBreachable(BlockPos pos) {
        BlockState state = hush.m_9236_().m_8055_(pos);
        return isBlockingBreachable(pos, state);
    }

    private boolean isBlockingBreachable(BlockPos pos, BlockState state) {
        return isBlockingBreachable(hush.m_9236_(), pos, state);
    }

    private boolean isBlockingBreachable(Level level, BlockPos pos, BlockState state) {
        // Needs a breachable type, a collision shape from m_60812_ that doesn't report m_83281_,
        // and HushWorldSafety approval.
        return isBreachable(state) && !state.m_60812_(level, pos).m_83281_()
                && HushWorldSafety.canBreakBlock(level, pos, state);
    }

    private boolean isWindowBreach(BlockState state) {
        var block = state.m_60734_();
        return !(block instanceof DoorBlock) && !(block instanceof TrapDoorBlock)
                && !(block instanceof FenceGateBlock);
    }

    private void clearMatchingDoorHalf(ServerLevel level, BlockPos pos, BlockState state) {
        BlockPos other = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                ? pos.m_7494_()
                : pos.m_7495_();
        BlockState otherState = level.m_8055_(other);
        if (otherState.m_60734_() == state.m_60734_()
                && otherState.m_61138_(DoorBlock.f_52730_)
                && otherState.m_61143_(DoorBlock.f_52730_) != state.m_61143_(DoorBlock.f_52730_)) {
            clearBreachBlock(level, other, otherState);
        }

        // Lower half of the target door, used as the anchor for the neighbour search.
        BlockPos lowerPos = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                ? pos.m_7949_()
                : pos.m_7495_();
        // Each horizontal neighbour holding a LOWER half of the same door block that
        // HushWorldSafety allows is cleared, with its UPPER half when that also matches and is
        // allowed, so side-by-side doors fall together.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos neighbourLower = lowerPos.m_121945_(dir);
            BlockState neighbourLowerState = level.m_8055_(neighbourLower);
            if (neighbourLowerState.m_60734_() != state.m_60734_()
                    || !neighbourLowerState.m_61138_(DoorBlock.f_52730_)
                    || neighbourLowerState.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER
                    || !HushWorldSafety.canBreakBlock(level, neighbourLower, neighbourLowerState)) {
                continue;
            }
            BlockPos neighbourUpper = neighbourLower.m_7494_();
            BlockState neighbourUpperState = level.m_8055_(neighbourUpper);
            if (neighbourUpperState.m_60734_() == state.m_60734_()
                    && neighbourUpperState.m_61138_(DoorBlock.f_52730_)
                    && neighbourUpperState.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER
                    && HushWorldSafety.canBreakBlock(level, neighbourUpper, neighbourUpperState)) {
                clearBreachBlock(level, neighbourUpper, neighbourUpperState);
            }
            clearBreachBlock(level, neighbourLower, neighbourLowerState);
        }
    }

    private void clearBreachBlock(ServerLevel level, BlockPos pos, BlockState state) {
        // Replacement goes through the restore manager so the block is put back later; level event
        // 2001 with the state id plays only when that replacement succeeded.
        if (HushBlockRestoreManager.replaceTemporarily(level, pos, state, Blocks.f_50016_.m_49966_())) {
            level.m_46796_(2001, pos, Block.m_49956_(state));
        }
    }
}
