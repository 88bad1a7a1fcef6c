/*
 * Drives the ritual's world changes and undoes them. forceNight saves the current day time in the
 * instance and jumps to nightfall when too little night remains for the configured ritual length.
 * applyPhase converts listed floor and ceiling blocks around the altar as the phase rises,
 * recording each block's first original state in the instance's transformedBlocks map. finish
 * writes those states back and restores the saved time; preRitualDayTime of -1 means nothing is
 * left to restore.
 */
package com.selranor.thehush.system.ritual;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class HushRitualEnvironment {

    private HushRitualEnvironment() {
    }

    public static void forceNight(ServerLevel level, HushRitualInstance instance) {
        instance.preRitualDayTime = level.m_46468_(); // Record daytime for later reversal
        long dayTime = instance.preRitualDayTime;
        // Example: dayTime 30000 gives timeOfDay 6000, which is daytime, so the time is set to
        // 30000 - 6000 + 13000 = 37000, the start of that day's night.
        long timeOfDay = dayTime % 24000L;

        boolean isNightTime = timeOfDay >= 13000L && timeOfDay <= 23000L;
        long remaining = isNightTime ? 23000L - timeOfDay : 0;
        // Night must last at least as long as the ritual
        boolean needsNight = !isNightTime || remaining < HushConfig.ritualDurationTicks();
        if (needsNight) {
            // Jump to the start of night
            level.m_8615_(dayTime - timeOfDay + 13000L);
        }
    }

    public static void restoreDayTime(ServerLevel level, HushRitualInstance instance) {
        if (instance.preRitualDayTime >= 0L) {
            level.m_8615_(instance.preRitualDayTime);
            instance.preRitualDayTime = -1L;
        }
    }

    public static void applyPhase(ServerLevel level, BlockPos pos, HushRitualInstance instance, int phase) {
        Map<BlockPos, BlockState> originalStates = instance.transformedBlocks;
        RandomSource random = level.f_46441_;
        for (int dx = -3; dx <= 3; ++dx) {
            for (int dz = -3; dz <= 3; ++dz) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                // The 7x7 square is trimmed to a disc: (3,1) at about 3.16 is kept, while (3,2) at
                // about 3.61 and the corners are skipped.
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > 3.5) {
                    continue;
                }
                BlockPos targetPos = pos.m_7918_(dx, -1, dz);
                BlockState current = level.m_8055_(targetPos);
                // Floor conversion — only the listed blocks are touched
                if (phase >= 2 && (current.m_60713_(Blocks.f_50222_) || current.m_60713_(Blocks.f_50223_)
                        || current.m_60713_(Blocks.f_50224_) || current.m_60713_(Blocks.f_152589_)
                        || current.m_60713_(Blocks.f_50735_) || current.m_60713_(Blocks.f_50069_)
                        || current.m_60713_(Blocks.f_50652_) || current.m_60713_(Blocks.f_152550_))) {
                    if (phase == 2) {
                        if (random.m_188501_() < 0.3f) {
                            // putIfAbsent keeps the state from before the first change, so a block
                            // converted in phase 2 and again in phase 3 still restores to its
                            // original rather than the phase 2 block.
                            originalStates.putIfAbsent(targetPos, current);
                            HushWorldSafety.setBlockIfSafe(level, targetPos, Blocks.f_50224_.m_49966_(), 2);
                        }
                    } else if (random.m_188501_() < 0.5f) {
                        originalStates.putIfAbsent(targetPos, current);
                        BlockState newState = random.m_188499_() ? Blocks.f_50730_.m_49966_() : Blocks.f_152594_.m_49966_();
                        HushWorldSafety.setBlockIfSafe(level, targetPos, newState, 2);
                    }
                }
                // Ceiling rot — only the listed blocks are touched
                BlockPos ceilPos = pos.m_7918_(dx, 3, dz);
                BlockState ceilState = level.m_8055_(ceilPos);
                if (phase >= 3 && (ceilState.m_60713_(Blocks.f_50222_) || ceilState.m_60713_(Blocks.f_152589_)
                        || ceilState.m_60713_(Blocks.f_50735_)) && random.m_188501_() < 0.25f) {
                    originalStates.putIfAbsent(ceilPos, ceilState);
                    HushWorldSafety.setBlockIfSafe(level, ceilPos, Blocks.f_152594_.m_49966_(), 2);
                }
            }
        }
    }

    public static void restore(ServerLevel level, HushRitualInstance instance) {
        if (instance.transformedBlocks.isEmpty()) {
            return;
        }
        for (Map.Entry<BlockPos, BlockState> entry : instance.transformedBlocks.entrySet()) {
            // Every recorded position is written back with flag 2, whatever it currently holds.
            level.m_7731_(entry.getKey(), entry.getValue(), 2);
        }
        // Clearing makes a second restore call return early at the isEmpty check.
        instance.transformedBlocks.clear();
    }

    public static void finish(ServerLevel level, HushRitualInstance instance) {
        restore(level, instance);
        restoreDayTime(level, instance);
    }
}
