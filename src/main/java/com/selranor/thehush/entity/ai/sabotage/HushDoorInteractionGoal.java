package com.selranor.thehush.entity.ai.sabotage;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Toggle a door near the player to create the impression of someone opening
 * it or passing through.
 *
 * Concept:
 *   - Find a door 3-10 blocks from the player, behind their view.
 *   - Toggle it, creating a door open/close event that Hush caused without
 *     Hush being caught.
 *   - Protected blocks are left alone.
 *
 * Different from block manipulation: this doesn't place or break blocks.
 */
public class HushDoorInteractionGoal extends HushBaseGoal {

    private BlockPos doorPos;

    // Reusable scratch for door scan,  no per-tick allocations.
    private final BlockPos.MutableBlockPos searchPos = new BlockPos.MutableBlockPos();

    public HushDoorInteractionGoal(HushEntity hush) {
        super(hush, EnumSet.noneOf(Goal.Flag.class));
        // 200 ticks (10 s) pass before the first attempt after construction.
        setCooldown(200);
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        if (!HushConfig.canToggleDoors()) return false;
        if (tickCooldown()) return false;
        if (!isAvailable()) return false;
        if (!attentionInRange(30, 80)) return false;
        if (isHuntingOrEnraged()) return false;

        Player player = getValidTarget();
        if (player == null) return false;

        if (HushMemory.getRoutineScore(player) < 40) return false;

        // Don't act within line-of-sight of player.
        if (hush.isPlayerLookingAtMe(player)) return false;
        if (hush.isAnyPlayerLooking(12.0, player)) return false;

        BlockPos foundDoor = findDoorNearPlayer(player);
        if (foundDoor != null) {
            setGoalTarget(player);
            doorPos = foundDoor;
            return true;
        }

        // With no qualifying door, the goal retries after 140 ticks (7 s).
        setCooldown(140);
        return false;
    }

    @Override
    public boolean m_8045_() { return false; } // single-action

    @Override
    public void m_8056_() {
        if (hush.m_9236_() == null) return;
        if (doorPos == null || getGoalTarget() == null) return;

        Level level = hush.m_9236_();
        // The block is read again because it may have changed since the search in m_8036_.
        BlockState state = level.m_8055_(doorPos);

        if (state.m_60734_() instanceof DoorBlock door) {
            // Protection is checked only on a ServerLevel. A protected door gets the full 600-tick
            // cooldown and is left untouched.
            if ((level instanceof ServerLevel serverLevel) && HushWorldSafety.isBlockProtected(serverLevel, doorPos)) {
                setCooldown(600);
                return;
            }
            boolean isOpen = state.m_61143_(DoorBlock.f_52727_);

            // Toggle the door (open  close or close  open).
            door.m_153165_(hush, level, state, doorPos, !isOpen);

            setCooldown(600); // 30s cooldown
            hush.startRepositionRunForced(getGoalTarget());
        } else {
            // The block is no longer a door, so the goal retries after 100 ticks.
            setCooldown(100);
        }
    }

    /**
     * Find a door 3-10 blocks from the player that is behind the player's view.
     */
    private BlockPos findDoorNearPlayer(Player player) {
        BlockPos playerPos = player.m_20183_();
        Level level = hush.m_9236_();

        int px = playerPos.m_123341_();
        int py = playerPos.m_123342_();
        int pz = playerPos.m_123343_();

        // Search in a box around the player, 6 blocks horizontally and 1 vertically.
        for (int x = -6; x <= 6; x++) {
            // The scan covers 13 x 3 x 13 = 507 positions. The first match in scan order (x, then
            // y, then z, each ascending) is returned, not the nearest one.
            for (int y = -1; y <= 1; y++) {
                for (int z = -6; z <= 6; z++) {
                    searchPos.m_122178_(px + x,py + y,pz + z);
                    // Unloaded positions are skipped before their state is read.
                    if (!level.m_46749_(searchPos)) continue;
                    BlockState state = level.m_8055_(searchPos);

                    // Only regular doors qualify; one door block is excluded.
                    if (!(state.m_60734_() instanceof DoorBlock)) continue;
                    if (state.m_60713_(Blocks.f_50166_)) continue;

                    // Check distance.
                    double dist = playerPos.m_123331_(searchPos);
                    if (dist <= 9.0 || dist >= 100.0) { // > 3 blocks (not too close) and < 10 blocks (not too far)
                        continue;
                    }

                    // Check that the player doesn't have line-of-sight to the door.
                    // (simple heuristic: is the door behind the player?)
                    Vec3 toDoor = Vec3.m_82512_(searchPos).m_82546_(player.m_146892_()).m_82541_();
                    Vec3 playerLook = player.m_20154_();
                    // A negative dot product puts the door more than 90 degrees away from the
                    // player's look direction.
                    double dot = playerLook.m_82526_(toDoor);

                    // Door is behind player (not in line of sight)  safe.
                    if (dot < 0) {
                        // searchPos is reused across the scan, so the hit is returned through
                        // m_7949_ rather than as this reference.
                        return searchPos.m_7949_();
                    }
                }
            }
        }

        return null;
    }
}
