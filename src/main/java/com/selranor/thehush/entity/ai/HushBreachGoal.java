/*
 * Breaks a breakable block that stands between the entity and its preferred stalk target so it can
 * get through. The start check gates on config, entity state and attention of at least 55, then
 * findBreachBlock scans the line toward the target. Start paths to that block. Tick walks up to it
 * and, once within reach, counts down a wind-up before smashBlock removes it. Both halves of a
 * door go together, and any other breachable block commits the entity to squeezing through the
 * opening. The goal ends after 100 active ticks, when the block stops qualifying, on attention
 * below 40, when the target is beyond 24 blocks or when squeezing takes over; stop then sets a
 * 100-tick cooldown.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public class HushBreachGoal extends HushBaseGoal {

    /**
     * Ticks that must be spent within reach before the smash; the count restarts whenever the
     * entity is out of reach.
     */
    private static final int WIND_UP_TICKS = 12;
    private static final int MAX_ACTIVE_TICKS = 100;
    /**
     * Squared so it can be compared directly with distanceToSqr against the block's bottom centre,
     * giving a reach of 3.4 blocks.
     */
    private static final double BREACH_REACH_SQR = 3.4 * 3.4;
    /**
     * Blocks in these shared tags count as breachable in addition to the block checks in
     * isBreachable.
     */
    private static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> FORGE_GLASS_TAG =
            BlockTags.create(new net.minecraft.resources.ResourceLocation("forge", "glass"));
    private static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> FORGE_GLASS_PANES_TAG =
            BlockTags.create(new net.minecraft.resources.ResourceLocation("forge", "glass_panes"));

    private BlockPos breachTarget = null;
    private int windUpTicks = 0;
    private int activeTicks = 0;

    public HushBreachGoal(HushEntity hush) {
        super(hush, EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (tickCooldown()) return false;
        if (!HushConfig.canBreakBlocks()) return false;
        if (hush.isIllusion()) return false;
        if (hush.hasCommittedSqueeze()) return false;
        // Breaching starts only on the ground or while climbing a wall, not in other climb states.
        if (hush.getClimbState() != HushEntity.ClimbState.GROUND
                && hush.getClimbState() != HushEntity.ClimbState.CLIMBING_WALL) return false;
        if (hush.isVanishing()) return false;
        if (hush.isRepositioning()) return false;
        if (hush.getAttentionLevel() < 55) return false;
        // An active or available squeeze opening takes priority over breaching; the continue check
        // tests the same thing.
        if (hush.isSqueezing() || hush.findSqueezeOpening() != null) return false;

        Player target = hush.getPreferredStalkTarget();
        if (target == null) return false;
        if (hush.m_20270_(target) > 20.0) return false;

        breachTarget = findBreachBlock(target);
        // No block on the line leads to a 40-tick wait before the next scan.
        if (breachTarget == null) {
            cooldown = 40;
            return false;
        }
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (hush.hasCommittedSqueeze() || hush.isSqueezing() || hush.findSqueezeOpening() != null) return false;
        if (hush.isVanishing() || hush.isRepositioning()) return false;
        if (breachTarget == null) return false;
        if (activeTicks >= MAX_ACTIVE_TICKS) return false;
        if (hush.getAttentionLevel() < 40) return false;

        Player target = hush.getPreferredStalkTarget();
        if (target == null || hush.m_20270_(target) > 24.0) return false;
        // The goal stops as soon as the block is gone, its collision shape is empty or world
        // safety refuses it.
        return isBlockingBreachable(breachTarget);
    }

    @Override
    public void m_8056_() {
        windUpTicks = WIND_UP_TICKS;
        activeTicks = 0;
        moveToBreachTarget();
    }

    @Override
    public void m_8037_() {
        activeTicks++;
        Player target = hush.getPreferredStalkTarget();
        if (target != null) hush.m_21563_().m_24960_(target, 30.0f, 30.0f);
        // The entity keeps facing the target even when there is nothing left to break this tick.
        if (breachTarget == null || !isBlockingBreachable(breachTarget)) return;

        double distSqr = hush.m_20275_(
                breachTarget.m_123341_() + 0.5, breachTarget.m_123342_(), breachTarget.m_123343_() + 0.5);
        if (distSqr > BREACH_REACH_SQR) {
            // Being out of reach resets the wind-up, so the full 12 ticks must pass in reach
            // before the smash.
            windUpTicks = WIND_UP_TICKS;
            // Re-path every 15 ticks, or whenever navigation has no path in progress
            if (hush.f_19797_ % 15 != 0 && hush.m_21573_().m_26572_()) {
                return;
            }
            moveToBreachTarget();
            // Drive directly toward the block so the Hush walks right up to it
            double dx = breachTarget.m_123341_() + 0.5 - hush.m_20185_();
            double dy = breachTarget.m_123342_() - hush.m_20186_();
            double dz = breachTarget.m_123343_() + 0.5 - hush.m_20189_();
            double dLen = Math.sqrt(dx * dx + dz * dz);
            // Horizontal velocity is set to 0.30 toward the block centre while vertical velocity
            // is kept. It is skipped within 0.1 blocks horizontally to avoid dividing by a
            // near-zero length.
            if (dLen > 0.1) {
                double speed = 0.30;
                hush.m_20334_(dx / dLen * speed, hush.m_20184_().f_82480_, dz / dLen * speed);
            }
            return;
        }

        // In reach, navigation stops and the wind-up counts down. If the smash bails and the block
        // still qualifies, the counter goes below zero and the smash is retried every tick.
        hush.m_21573_().m_26573_();
        windUpTicks--;
        if (windUpTicks <= 0) {
            smashBlock();
            windUpTicks = 0;
        }
    }

    @Override
    public void m_8041_() {
        breachTarget = null;
        windUpTicks = 0;
        activeTicks = 0;
        cooldown = 100;
        cleanup();
        // Settle at the current position and orientation
        hush.m_7678_(hush.m_20185_(), hush.m_20186_(), hush.m_20189_(),
                hush.m_146908_(), hush.m_146909_());
    }

    private void smashBlock() {
        // The smash runs only on a server level and checks the config again, since it may have
        // changed during the wind-up.
        if (hush.m_9236_().m_5776_() || breachTarget == null) return;
        if (!HushConfig.canBreakBlocks()) return;
        if (!(hush.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;

        BlockState state = level.m_8055_(breachTarget);
        // The state is read again and checked once more because the block may have changed since
        // it was chosen; the original state is kept for the particles sent after removal.
        if (!isBlockingBreachable(level, breachTarget, state)) return;
        BlockState stateToRestore = state;

        // Doors are two blocks tall: break the whole door so the entity can enter
        if (state.m_60734_() instanceof DoorBlock) {
            // The partner half is above a lower half and below an upper half.
            BlockPos otherHalf = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                    ? breachTarget.m_7494_() : breachTarget.m_7495_();
            BlockState otherState = level.m_8055_(otherHalf);
            boolean otherMatchingHalf = otherState.m_60734_() == state.m_60734_()
                    && otherState.m_61138_(DoorBlock.f_52730_)
                    && otherState.m_61143_(DoorBlock.f_52730_) != state.m_61143_(DoorBlock.f_52730_);
            // If the matching partner half may not be broken, the whole smash is abandoned so no
            // half-door is left.
            if (otherMatchingHalf && !HushWorldSafety.canBreakBlock(level, otherHalf, otherState)) return;
            clearMatchingDoorHalf(level, breachTarget, state);
        }

        net.minecraft.world.entity.player.Player targetPlayer = hush.getPreferredStalkTarget();

        // Glass breaches commit the Hush to squeezing through the opening;
        // doors, trapdoors and fence gates are simply broken.
        boolean isWindow = isWindowBreach(state);
        if (isWindow) {
            hush.commitSqueezeThrough(breachTarget);
        }

        clearBreachBlock(level, breachTarget, state);

        // Sound + particles
        hush.m_5496_(ModSounds.HUSH_LUNGE.get(), 0.9f, 0.7f + hush.m_217043_().m_188501_() * 0.15f);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, stateToRestore),
                breachTarget.m_123341_() + 0.5, breachTarget.m_123342_() + 0.5, breachTarget.m_123343_() + 0.5, 20, 0.3, 0.3, 0.3, 0.05);
        level.m_8767_(ParticleTypes.f_123762_,
                breachTarget.m_123341_() + 0.5, breachTarget.m_123342_() + 1.0, breachTarget.m_123343_() + 0.5, 8, 0.2, 0.15, 0.2, 0.01);

        // Advancements go only to a stalk target that is a server player; the target is looked up
        // before the block is removed.
        if (targetPlayer instanceof net.minecraft.server.level.ServerPlayer sp) {
            com.selranor.thehush.util.HushAdvancements.grant(sp, "first_encounter");
            com.selranor.thehush.util.HushAdvancements.grant(sp, "unbarred");
        }
    }

    private void moveToBreachTarget() {
        if (breachTarget == null) return;
        hush.m_21573_().m_26519_(breachTarget.m_123341_() + 0.5, breachTarget.m_123342_(), breachTarget.m_123343_() + 0.5, 1.75);
    }

    /**
     * Steps 0.5 blocks along the horizontal direction to the target, up to the horizontal distance
     * plus 0.5 and at most 18. The height follows the slope of the line. At each step it checks 0,
     * 1 and 2 blocks above that height. A block is taken only if every block between it and the
     * sloped base is air or itself breachable. Example: a target 4 blocks away and 2 higher gives
     * dyPerStep 0.5, so at reach 2 the base is 1 block up.
     */
    private BlockPos findBreachBlock(Player target) {
        double rawDx = target.m_20185_() - hush.m_20185_();
        double rawDy = target.m_20186_() - hush.m_20186_();
        double rawDz = target.m_20189_() - hush.m_20189_();
        double horizLen = Math.sqrt(rawDx * rawDx + rawDz * rawDz);
        // A target almost directly above or below gives no direction, so nothing is returned.
        if (horizLen < 0.1) return null;
        double dx = rawDx / horizLen;
        double dz = rawDz / horizLen;
        double dyPerStep = rawDy / horizLen;
        // Sample up to 18 blocks along the line toward the target
        for (double reach = 0.5; reach <= Math.min(horizLen + 0.5, 18.0); reach += 0.5) {
            double baseY = hush.m_20186_() + dyPerStep * reach;
            for (int yOff = 0; yOff <= 2; yOff++) {
                BlockPos check = BlockPos.m_274561_(hush.m_20185_() + dx * reach, baseY + yOff, hush.m_20189_() + dz * reach);
                BlockState state = hush.m_9236_().m_8055_(check);
                if (!isBlockingBreachable(check, state)) continue;
                boolean clearBelow = true;
                for (int belowOff = 1; belowOff <= yOff; belowOff++) {
                    BlockPos below = BlockPos.m_274561_(
                            hush.m_20185_() + dx * reach, baseY + yOff - belowOff, hush.m_20189_() + dz * reach);
                    BlockState belowState = hush.m_9236_().m_8055_(below);
                    if (!belowState.m_60795_() && !isBlockingBreachable(below, belowState)) {
                        clearBelow = false;
                        break;
                    }
                }
                if (clearBelow) return check.m_7949_();
            }
        }
        return null;
    }

    /**
     * Checks only the block type and tags, with no world lookup; the positional rules are in
     * isBlockingBreachable.
     */
    public static boolean isBreachable(BlockState state) {
        Block b = state.m_60734_();
        return b == Blocks.f_50183_
                || state.m_204336_(FORGE_GLASS_TAG)
                || state.m_204336_(FORGE_GLASS_PANES_TAG)
                || b instanceof DoorBlock
                || b instanceof TrapDoorBlock
                || b instanceof FenceGateBlock;
    }

    private boolean isBlockingBreachable(BlockPos pos) {
        BlockState state = hush.m_9236_().m_8055_(pos);
        return isBlockingBreachable(pos, state);
    }

    private boolean isBlockingBreachable(BlockPos pos, BlockState state) {
        return isBlockingBreachable(hush.m_9236_(), pos, state);
    }

    /**
     * Every overload ends here: besides the type, the block must have a non-empty collision shape
     * at that position and pass the world-safety check.
     */
    private boolean isBlockingBreachable(Level level, BlockPos pos, BlockState state) {
        return isBreachable(state)
                && !state.m_60812_(level, pos).m_83281_()
                && HushWorldSafety.canBreakBlock(level, pos, state);
    }

    private boolean isWindowBreach(BlockState state) {
        Block b = state.m_60734_();
        return !(b instanceof DoorBlock) && !(b instanceof TrapDoorBlock) && !(b instanceof FenceGateBlock);
    }

    /**
     * The neighbour is removed only if it is the same block with the opposite half, so unrelated
     * blocks above or below are left alone.
     */
    private void clearMatchingDoorHalf(net.minecraft.server.level.ServerLevel level, BlockPos pos, BlockState state) {
        BlockPos other = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        BlockState otherState = level.m_8055_(other);
        if (otherState.m_60734_() == state.m_60734_()
                && otherState.m_61138_(DoorBlock.f_52730_)
                && otherState.m_61143_(DoorBlock.f_52730_) != state.m_61143_(DoorBlock.f_52730_)) {
            clearBreachBlock(level, other, otherState);
        }
    }

    /**
     * Emits a level event with the state's id, then places air through the safety helper with flag
     * 3 (block update and client sync).
     */
    private void clearBreachBlock(net.minecraft.server.level.ServerLevel level, BlockPos pos, BlockState state) {
        level.m_46796_(2001, pos, net.minecraft.world.level.block.Block.m_49956_(state));
        HushWorldSafety.setBlockIfSafe(level, pos, Blocks.f_50016_.m_49966_(), 3);
    }
}
