/*
 * Lets the entity knock out a narrow column of blocks that a target player stands on well above
 * it. m_8036_ accepts a player at attention 80 or more whose standing block has at least two
 * passable sides. It then walks down from under the player to the lowest such isolated block and
 * rejects that block if it is more than 8 levels from the entity. m_8037_ rescans every 11 calls
 * and walks to within 2 blocks horizontally, then breaks the base through HushWorldSafety at most
 * every 10 calls. m_8045_ keeps the goal running while the player still pillars and the base stays
 * under 10 blocks away horizontally.
 */
package com.selranor.thehush.entity.ai.combat;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Breaks isolated pillar-style columns under the target player.
 */
public class HushPillarBreakGoal extends HushBaseGoal {

    /**
     * The lowest isolated block found under the target; null means there is no column, which ends
     * m_8045_ and halts m_8037_.
     */
    private BlockPos pillarBase;
    private int breakCooldown;
    /**
     * Both cooldowns start at 0 in m_8056_, so the first m_8037_ call rescans and may break at
     * once.
     */
    private int pillarUpdateCooldown = 0;

    public HushPillarBreakGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        if (!HushConfig.canBreakBlocks()) return false;
        if (hush.isIllusion()) return false;
        if (hush.getAttentionLevel() < 80) return false;
        if (!isAvailable()) return false;

        Player player = getValidTarget();
        if (player == null) return false;
        if (!isPlayerPillaring(player)) return false;

        pillarBase = findPillarBase(player);
        if (pillarBase != null) {
            // Applies the same 8-level limit that breakBlock uses; for example, a base at y 70
            // with the entity at y 60 is dropped.
            if (Math.abs(pillarBase.m_123342_() - hush.m_20183_().m_123342_()) > 8) {
                pillarBase = null;
            } else {
                setGoalTarget(player);
            }
        }
        return pillarBase != null;
    }

    @Override
    public boolean m_8045_() {
        if (hush.m_9236_() == null) return false;
        // 100.0 is a squared distance, so the base must stay within 10 blocks horizontally, with
        // the entity on GROUND.
        return getGoalTarget() != null && getGoalTarget().m_6084_() && !getGoalTarget().m_7500_() && !getGoalTarget().m_5833_()
                && !hush.isVanishing() && !hush.isRepositioning()
                && hush.getClimbState() == HushEntity.ClimbState.GROUND
                && isPlayerPillaring(getGoalTarget())
                && pillarBase != null
                && horizontalDistanceToPillarSqr() < 100.0;
    }

    @Override
    public void m_8056_() {
        breakCooldown = 0;
        pillarUpdateCooldown = 0;
        moveToPillarColumn();
    }

    @Override
    public void m_8037_() {
        if (pillarUpdateCooldown <= 0) {
            // A failed rescan has already set pillarBase to null, so returning here skips movement
            // and breaking.
            if (!updatePillarTarget()) {
                return;
            }
            pillarUpdateCooldown = 10;
        } else {
            pillarUpdateCooldown--;
        }

        if (pillarBase == null) return;

        if (horizontalDistanceToPillarSqr() > 4.0) {
            // While out of reach, the path is reissued on every 15th f_19797_ value or whenever
            // m_26572_ returns false.
            if (hush.f_19797_ % 15 == 0 || !hush.m_21573_().m_26572_()) {
                moveToPillarColumn();
            }
        } else {
            hush.m_21573_().m_26573_();
            if (breakCooldown <= 0) {
                // A refused break (config, height or safety check) drops the base, which also ends
                // the goal through m_8045_.
                if (!breakBlock(pillarBase)) {
                    pillarBase = null;
                    return;
                }
                hush.triggerHushAnimation("pillar_break");
                // Rescans right after the break; if the blocks at y 61 to 64 formed the column,
                // removing y 61 leaves y 62 as the new base.
                updatePillarTarget();
                breakCooldown = 10;
            }
        }

        // The decrement also runs on the call that set 10, so successive breaks are 10 calls
        // apart.
        if (breakCooldown > 0) breakCooldown--;
    }

    @Override
    public void m_8041_() {
        pillarBase = null;
        hush.setNavSpeedMultiplier(1.0);
        cleanup();
    }

    private boolean isPlayerPillaring(Player player) {
        BlockPos playerPos = player.m_20183_();
        BlockPos blockBelow = playerPos.m_7495_();

        // The player must be more than 3 blocks above the entity; for example, an entity at y 64
        // needs the player above y 67.
        if (player.m_20186_() <= hush.m_20186_() + 3.0) return false;
        if (hush.m_9236_().m_8055_(blockBelow).m_60795_()) return false;

        int passable = 0;
        if (isPassable(blockBelow.m_122012_())) passable++;
        if (isPassable(blockBelow.m_122019_())) passable++;
        if (isPassable(blockBelow.m_122029_())) passable++;
        if (isPassable(blockBelow.m_122024_())) passable++;

        // At least two open sides mark a column, so a block with three solid neighbours, such as
        // one set into a wall, fails.
        return passable >= 2;
    }

    private boolean updatePillarTarget() {
        if (getGoalTarget() == null) return false;
        BlockPos updated = findPillarBase(getGoalTarget());
        if (updated == null) {
            pillarBase = null;
            return false;
        }
        // Navigation is redirected only when the base changes, which avoids a new path request on
        // every rescan.
        if (!updated.equals(pillarBase)) {
            pillarBase = updated;
            moveToPillarColumn();
        }
        return true;
    }

    private void moveToPillarColumn() {
        if (pillarBase == null) return;
        hush.setNavSpeedMultiplier(1.2);
        tryMoveToBlock(pillarBase, 1.0);
    }

    private double horizontalDistanceToPillarSqr() {
        if (pillarBase == null) return Double.MAX_VALUE;
        // Measures from the block centre and ignores height, because the entity stands below the
        // column.
        double dx = (pillarBase.m_123341_() + 0.5) - hush.m_20185_();
        double dz = (pillarBase.m_123343_() + 0.5) - hush.m_20189_();
        return dx * dx + dz * dz;
    }

    private BlockPos findPillarBase(Player player) {
        BlockPos.MutableBlockPos mutable = player.m_20183_().m_7495_().m_122032_();
        BlockPos lowestIsolated = null;
        // The scan stops 4 levels under the entity or at the level's m_141937_ value, whichever is
        // higher.
        int limitY = Math.max(hush.m_20183_().m_123342_() - 4, hush.m_9236_().m_141937_());

        // Walks downward, keeping the last block that still qualifies; the first failing block
        // ends the column, so a gap or a wider section cuts the scan short.
        while (mutable.m_123342_() >= limitY && hush.m_9236_().m_46749_(mutable)) {
            BlockState state = hush.m_9236_().m_8055_(mutable);

            if (state.m_60795_()) break;
            if (!state.m_60819_().m_76178_()) break;
            if (state.m_60800_(hush.m_9236_(), mutable) < 0) break;
            if (!isIsolatedColumnBlock(mutable)) break;

            // Stored through m_7949_ because the mutable position moves again on the next line.
            lowestIsolated = mutable.m_7949_();
            mutable.m_122184_(0, -1, 0);
        }
        return lowestIsolated;
    }

    private boolean isIsolatedColumnBlock(BlockPos pos) {
        int passable = 0;
        if (isPassable(pos.m_122012_())) passable++;
        if (isPassable(pos.m_122019_())) passable++;
        if (isPassable(pos.m_122029_())) passable++;
        if (isPassable(pos.m_122024_())) passable++;
        return passable >= 2;
    }

    private boolean isPassable(BlockPos pos) {
        // Neighbours that fail m_46749_ count as solid, so they never help a block qualify as
        // isolated.
        if (!hush.m_9236_().m_46749_(pos)) return false;
        BlockState state = hush.m_9236_().m_8055_(pos);
        return state.m_60795_() || state.m_60812_(hush.m_9236_(), pos).m_83281_();
    }

    private boolean breakBlock(BlockPos pos) {
        if (!HushConfig.canBreakBlocks()) return false;
        // Checked again because the base can shift between rescans.
        if (Math.abs(pos.m_123342_() - hush.m_20183_().m_123342_()) > 8) return false;
        if (!(hush.m_9236_() instanceof ServerLevel level)) return false;

        BlockState blockState = level.m_8055_(pos);
        // Only this check decides the result, so true is returned whenever it passes, whatever
        // breakBlockIfSafe then does.
        if (!HushWorldSafety.canBreakBlock(level, pos, blockState)) return false;

        HushWorldSafety.breakBlockIfSafe(level, pos, true, hush);
        return true;
    }
}
