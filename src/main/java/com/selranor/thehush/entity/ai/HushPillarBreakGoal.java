/*
 * Lets the Hush undercut a player who stands on a narrow column well above it. m_8036_ passes only
 * when block breaking is enabled, the Hush is not an illusion, attention is at least 80 and the
 * target looks pillared; it then records the lowest isolated block of that column in pillarBase.
 * m_8056_ and m_8037_ walk the Hush to that column's x/z, re-derive the base every tick, and break
 * it every 10 ticks once within 2 blocks horizontally. m_8045_ drops the goal once the player
 * leaves the column, the Hush leaves the ground or the column is 10 or more blocks away
 * horizontally, and m_8041_ clears the base.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Breaks the blocks under a player who is standing on a thin pillar above us.
 * The Hush walks to the column and breaks its base.
 * Only activates at high attention (80+).
 */
public class HushPillarBreakGoal extends HushBaseGoal {
    /**
     * Lowest isolated block under the target; null means no column was found, which ends m_8045_
     * and turns the movement and distance helpers into no-ops.
     */
    private BlockPos pillarBase;
    /**
     * Ticks left before the next break attempt; 0 after m_8056_ so the first break can happen as
     * soon as the Hush is in reach, then 10 after each break.
     */
    private int breakCooldown;

    public HushPillarBreakGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!HushConfig.canBreakBlocks()) return false;
        if (hush.isIllusion()) return false;
        if (hush.getAttentionLevel() < 80) return false;
        if (!isAvailable()) return false;
        
        Player player = getValidTarget();
        if (player == null || !isPlayerPillaring(player)) return false;
        
        // The target is only assigned when a base exists, so a failed check never leaves a new
        // target behind.
        pillarBase = findPillarBase(player);
        if (pillarBase != null) {
            target = player;
        }
        return pillarBase != null;
    }

    @Override
    public boolean m_8045_() {
        // The distance check is squared and horizontal, so 100.0 means 10 blocks; height is
        // ignored because the base sits below the player.
        return target != null
                && target.m_6084_()
                && !target.m_7500_()
                && !target.m_5833_()
                && !hush.isVanishing()
                && !hush.isRepositioning()
                && hush.getClimbState() == HushEntity.ClimbState.GROUND
                && isPlayerPillaring(target)
                && pillarBase != null
                && horizontalDistanceToPillarSqr() < 100.0D;
    }

    @Override
    public void m_8056_() {
        breakCooldown = 0;
        moveToPillarColumn();
    }

    @Override
    public void m_8037_() {
        // The base is re-derived every tick because each break changes the column; if the target
        // stepped off or no isolated block remains, the tick does nothing.
        if (!updatePillarTarget()) return;
        if (pillarBase == null) return;
        
        // 4.0 squared means 2 blocks; farther than that the Hush keeps walking, re-issuing the
        // path every 15 ticks or whenever m_26572_ returns false.
        if (horizontalDistanceToPillarSqr() > 4.0D) {
            if (hush.f_19797_ % 15 == 0 || !hush.m_21573_().m_26572_()) {
                moveToPillarColumn();
            }
        } else {
            // In reach, navigation is stopped so the Hush stands still while breaking.
            hush.m_21573_().m_26573_();
            if (breakCooldown <= 0) {
                // A refused break (config off, base more than 8 blocks above or below the Hush, or
                // HushWorldSafety rejecting the block) clears pillarBase so m_8045_ ends the goal
                // instead of retrying.
                if (!breakBlock(pillarBase)) {
                    pillarBase = null;
                    return;
                }
                // After breaking the base, the scan from under the player stops at the new air
                // gap, so the block just above the broken one becomes the next base.
                updatePillarTarget();
                breakCooldown = 10;
            }
        }
        // This runs after the cooldown is set, so a cooldown of 10 drops to 9 on the same tick and
        // reaches 0 nine ticks later, giving exactly one break per 10 ticks.
        if (breakCooldown > 0) breakCooldown--;
    }

    @Override
    public void m_8041_() {
        pillarBase = null;
        cleanup();
    }

    /**
     * The player counts as pillaring when their feet are more than 3 blocks above the Hush's feet,
     * they stand on a non-air block, and at least two of its four horizontal neighbours are
     * passable. For example, a 1x1 tower has all four sides open, while a block with only one open
     * side fails.
     */
    private boolean isPlayerPillaring(Player p) {
        BlockPos pPos = p.m_20183_();
        BlockPos below = pPos.m_7495_();
        // Player feet must be clearly above the Hush's feet
        if (p.m_20186_() <= hush.m_20186_() + 3.0D) return false;
        
        // Block directly under player must not be air
        if (hush.m_9236_().m_8055_(below).m_60795_()) return false;
        
        // Count how many orthogonal directions around the block under the player are passable
        int passable = 0;
        if (isPassable(below.m_122012_())) passable++;
        if (isPassable(below.m_122019_())) passable++;
        if (isPassable(below.m_122029_())) passable++;
        if (isPassable(below.m_122024_())) passable++;
        
        // At least 2 sides open → thin pillar / column, not a flat floor
        return passable >= 2;
    }

    /**
     * Returns false and clears pillarBase when there is no target or no base is found; when the
     * base moved, it re-paths at once rather than waiting for the 15-tick repath.
     */
    private boolean updatePillarTarget() {
        if (target == null) return false;
        BlockPos updated = findPillarBase(target);
        if (updated == null) {
            pillarBase = null;
            return false;
        }
        if (!updated.equals(pillarBase)) {
            pillarBase = updated;
            moveToPillarColumn();
        }
        return true;
    }

    /**
     * Paths to the centre of the base's column at the Hush's own Y at speed 1.2, so only the
     * horizontal position matters.
     */
    private void moveToPillarColumn() {
        if (pillarBase == null) return;
        hush.m_21573_().m_26519_(
            pillarBase.m_123341_() + 0.5D,
            hush.m_20186_(),
            pillarBase.m_123343_() + 0.5D,
            1.2D
        );
    }

    /**
     * With no base it returns Double.MAX_VALUE, so the < 100 check fails and the > 4 branch only
     * calls a no-op move.
     */
    private double horizontalDistanceToPillarSqr() {
        if (pillarBase == null) return Double.MAX_VALUE;
        double dx = pillarBase.m_123341_() + 0.5D - hush.m_20185_();
        double dz = pillarBase.m_123343_() + 0.5D - hush.m_20189_();
        return dx * dx + dz * dz;
    }

    /**
     * Walk directly down from the block under the player until we leave the
     * isolated column. Returns the lowest isolated block (the "base" of the
     * pillar the player is elevated on).
     */
    private BlockPos findPillarBase(Player p) {
        BlockPos.MutableBlockPos pos = p.m_20183_().m_7495_().m_122032_();
        BlockPos lowestIsolated = null;
        
        // The scan stops at the level bound from m_141937_ and wherever m_46749_ fails.
        while (pos.m_123342_() > hush.m_9236_().m_141937_() && hush.m_9236_().m_46749_(pos)) {
            BlockState state = hush.m_9236_().m_8055_(pos);
            // Air, a block whose m_60819_ state is not empty, or a block with negative hardness
            // ends the scan, so none of these can be returned as the base.
            if (state.m_60795_()) break;
            if (!state.m_60819_().m_76178_()) break;
            float hardness = state.m_60800_(hush.m_9236_(), pos);
            if (hardness < 0.0F) break;
            
            if (isIsolatedColumnBlock(pos)) {
                // The current block is recorded before stepping down one, so the result is the
                // last isolated block above the first failing one. For example, a 3-block tower on
                // flat ground yields its bottom block, because the ground block under it has no
                // open sides.
                lowestIsolated = pos.m_7949_();
                pos.m_122184_(0, -1, 0);
            } else {
                break;
            }
        }
        return lowestIsolated;
    }

    /**
     * Applies the same two-of-four open-sides rule as isPlayerPillaring to each block of the
     * column.
     */
    private boolean isIsolatedColumnBlock(BlockPos pos) {
        int passable = 0;
        if (isPassable(pos.m_122012_())) passable++;
        if (isPassable(pos.m_122019_())) passable++;
        if (isPassable(pos.m_122029_())) passable++;
        if (isPassable(pos.m_122024_())) passable++;
        return passable >= 2;
    }

    /**
     * A position is passable when m_60795_ holds (the air check used in isPlayerPillaring) or its
     * m_60812_ shape satisfies m_83281_.
     */
    private boolean isPassable(BlockPos pos) {
        BlockState s = hush.m_9236_().m_8055_(pos);
        return s.m_60795_() || s.m_60812_(hush.m_9236_(), pos).m_83281_();
    }

    /**
     * Rejects positions more than 8 blocks above or below the Hush's block, re-checks the config,
     * and only acts on a ServerLevel after HushWorldSafety.canBreakBlock approves; true means a
     * break was requested.
     */
    private boolean breakBlock(BlockPos pos) {
        if (!HushConfig.canBreakBlocks()) return false;
        if (Math.abs(pos.m_123342_() - hush.m_20183_().m_123342_()) > 8) return false;
        if (hush.m_9236_() instanceof ServerLevel sl) {
            BlockState blockState = sl.m_8055_(pos);
            if (HushWorldSafety.canBreakBlock(sl, pos, blockState)) {
                HushWorldSafety.breakBlockIfSafe(sl, pos, true, hush);
                return true;
            }
        }
        return false;
    }
}
