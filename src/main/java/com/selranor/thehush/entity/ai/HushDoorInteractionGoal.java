/*
 * Opens or closes a door behind the player while the hush is unseen, then sends the hush on a
 * reposition run. m_8036_ requires doors to be enabled, attention between 30 and 80, a routine
 * score of at least 40 and a player who is not looking. It then scans for a door and stores it
 * with the player. m_8045_ returns false, so m_8056_ toggles the door once.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.util.HushMemory;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class HushDoorInteractionGoal extends HushBaseGoal {
    private BlockPos doorPos;
    /**
     * A single mutable position is reused for all 845 cells of each scan.
     */
    private final BlockPos.MutableBlockPos searchPos = new BlockPos.MutableBlockPos();

    public HushDoorInteractionGoal(HushEntity hush) {
        super(hush, EnumSet.noneOf(Goal.Flag.class));
        this.cooldown = 200;
    }

    @Override
    public boolean m_8036_() {
        if (!HushConfig.canToggleDoors()) return false;
        if (tickCooldown()) return false;
        if (!isAvailable()) return false;
        if (!attentionInRange(30, 80)) return false;
        if (isHuntingOrEnraged()) return false;

        Player player = getValidTarget();
        if (player == null) return false;
        if (HushMemory.getRoutineScore(player) < 40) return false;
        if (hush.isPlayerLookingAtMe(player)) return false;

        BlockPos foundDoor = findDoorNearPlayer(player);
        if (foundDoor != null) {
            target = player;
            doorPos = foundDoor;
            return true;
        } else {
            // After a failed scan, the goal waits 140 ticks before the 13 by 5 by 13 block search
            // can run again.
            cooldown = 140;
            return false;
        }
    }

    @Override
    public boolean m_8045_() { return false; }

    @Override
    public void m_8056_() {
        if (doorPos == null || target == null) return;
        Level level = hush.m_9236_();
        BlockState state = level.m_8055_(doorPos);
        if (state.m_60734_() instanceof DoorBlock door) {
            boolean isOpen = state.m_61143_(DoorBlock.f_52727_);
            // The door is driven to the opposite of its current state, with the player passed as
            // the entity that moved it.
            door.m_153165_(target, level, state, doorPos, !isOpen);
            
            // isOpen holds the state before the toggle, so this branch runs for a door that was
            // open; the two branches differ in sound, volume and pitch.
            if (isOpen) {
                level.m_5594_(null, doorPos, SoundEvents.f_12626_, SoundSource.HOSTILE, 1.2f, 0.8f);
            } else {
                level.m_5594_(null, doorPos, SoundEvents.f_12627_, SoundSource.HOSTILE, 0.8f, 0.9f);
            }
            cooldown = 600;
            hush.startRepositionRun(target, true);
        } else {
            // The block changed after the scan, so the goal retries after a shorter 100 ticks.
            cooldown = 100;
        }
    }

    private BlockPos findDoorNearPlayer(Player player) {
        BlockPos playerPos = player.m_20183_();
        Level level = hush.m_9236_();
        
        int px = playerPos.m_123341_();
        int py = playerPos.m_123342_();
        int pz = playerPos.m_123343_();
        
        for (int x = -6; x <= 6; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -6; z <= 6; z++) {
                    searchPos.m_122178_(px + x, py + y, pz + z);
                    BlockState state = level.m_8055_(searchPos);
                    
                    if (state.m_60734_() instanceof DoorBlock) {
                        double dist = playerPos.m_123331_(searchPos);
                        // The m_123331_ value must lie strictly between 9 and 100.
                        if (dist > 9 && dist < 100) {
                            // Only doors behind the player
                            Vec3 toDoor = Vec3.m_82512_(searchPos).m_82546_(player.m_146892_()).m_82541_();
                            // A door is behind the player when its dot product with the player's
                            // m_20154_ is negative; a player facing +z accepts doors at lower z.
                            // The first match in x, y, z loop order wins, not the nearest one.
                            if (player.m_20154_().m_82526_(toDoor) < 0) {
                                return searchPos.m_7949_();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
}
