/*
 * Walks to the chosen spot at a 1.1 speed multiplier, re-pathing on schedule. Within 1.5 blocks it
 * stops, looks at the spot for 40 ticks, marks the last-known position searched and clears the
 * spot, which ends the goal. The run is capped at 100 ticks, counted from start and including the
 * look-around, and stop resets the speed to 1.0.
 */
package com.selranor.thehush.entity.ai.stalking;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.memory.HushAcousticMemory;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * HushInvestigateGoal.
 *
 * Fires when the Hush has no target but has something worth checking out.
 * Investigation sources, in order of preference:
 *   1. Unsearched last-known position from the blackboard
 *   2. Primary acoustic memory event
 *   3. Pending investigate sound
 *   4. Highest-priority hiding spot from spatial memory, within 30 blocks
 */
public class HushInvestigateGoal extends HushBaseGoal {

    private static final int MAX_ACTIVE_TICKS = 100;
    private static final int LOOK_AROUND_TICKS = 40;
    private static final double ARRIVE_DIST_SQR = 2.25D; // 1.5 blocks
    private static final double INVESTIGATE_SPEED = 1.1D;

    /**
     * Holds the target from whichever source won, not only sounds.
     */
    private BlockPos soundPos;
    private int activeTicks = 0;
    private int lookAroundTicks = 0;

    public HushInvestigateGoal(HushEntity hush) {
        super(hush, EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        if (!isAvailable()) return false;
        if (isHuntingOrEnraged()) return false;

        // Don't override an active target
        if (hush.m_5448_() != null) return false;

        // The current game time is passed to the acoustic and spatial memory queries.
        long gameTime = hush.m_9236_().m_46467_();

        // Last-known position (highest priority investigation target)
        if (hush.getBlackboard().hasUnsearchedLKP()) {
            Vec3 lkp = hush.getBlackboard().getLastKnownPos();
            if (lkp != null) {
                // Rounds the stored position to the block that contains it.
                this.soundPos = BlockPos.m_274446_(lkp);
                return true;
            }
        }

        HushAcousticMemory.AcousticEvent primarySound = hush.getBlackboard().getAcousticMemory()
                .getPrimaryAcousticTarget(gameTime);

        if (primarySound != null) {
            this.soundPos = primarySound.getPos();
            return true;
        }

        BlockPos pos = hush.consumePendingInvestigateSound();
        if (pos != null) {
            this.soundPos = pos;
            return true;
        }

        // Spatial memory - hiding spot within 30 blocks
        BlockPos hidingSpot = hush.getBlackboard().getSpatialMemory()
                .getHighestPriorityHidingSpot(gameTime);
        if (hidingSpot != null) {
            double distSqr = hush.m_20275_(hidingSpot.m_123341_() + 0.5D,
                    hidingSpot.m_123342_(), hidingSpot.m_123343_() + 0.5D);
            // 900 is 30 squared, so hiding spots farther than 30 blocks are ignored.
            if (distSqr < 900.0D) {
                this.soundPos = hidingSpot;
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean m_8045_() {
        if (hush.m_9236_() == null) return false;
        if (soundPos == null) return false;
        if (!isAvailable()) return false;
        if (isHuntingOrEnraged()) return false;
        if (hush.m_5448_() != null) return false;
        // The look-around shares this 100-tick cap, so reaching the spot after tick 60 leaves too
        // few ticks for the full 40-tick look and the cap ends the goal.
        return activeTicks < MAX_ACTIVE_TICKS;
    }

    @Override
    public void m_8056_() {
        this.activeTicks = 0;
        this.lookAroundTicks = 0;
    }

    @Override
    public void m_8037_() {
        if (soundPos == null) return;
        activeTicks++;

        double distSqr = hush.m_20275_(soundPos.m_123341_() + 0.5D,
                soundPos.m_123342_(), soundPos.m_123343_() + 0.5D);

        if (distSqr <= ARRIVE_DIST_SQR) {
            // Arrived - look around for LOOK_AROUND_TICKS then go idle
            hush.m_21573_().m_26573_();
            hush.m_21563_().m_24950_(soundPos.m_123341_() + 0.5D,
                    soundPos.m_123342_() + 1.0D, soundPos.m_123343_() + 0.5D, 30f, 30f);
            lookAroundTicks++;
            if (lookAroundTicks >= LOOK_AROUND_TICKS) {
                hush.getBlackboard().markLKPSearched();
                // Clearing the spot makes the continue check fail on the next tick.
                this.soundPos = null;
            }
        } else if (shouldRepath(10)) {
            // The multiplier is applied before each move and restored to 1.0 in stop.
            hush.setNavSpeedMultiplier(INVESTIGATE_SPEED);
            tryMoveToBlock(soundPos, 1.0D);
        }
    }

    @Override
    public void m_8041_() {
        // Only a timed-out run with the spot still set marks the position searched here; a
        // finished look-around has already done so and cleared the spot.
        if (activeTicks >= MAX_ACTIVE_TICKS && soundPos != null) {
            hush.getBlackboard().markLKPSearched();
        }
        hush.m_21573_().m_26573_();
        this.soundPos = null;
        this.activeTicks = 0;
        this.lookAroundTicks = 0;
        hush.setNavSpeedMultiplier(1.0D);
    }
}
