/*
 * Every 40 ticks, when mimic chests are enabled in the config, reads the illusory chest positions
 * stored in HushNestSavedData for this level's dimension. It then runs
 * IllusionTelegraph.tickAllServer at each position for which m_46749_ returns true.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.block.IllusionTelegraph;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.worldgen.HushNestSavedData;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Periodically ticks the telegraph effect of every loaded illusory chest in the level. */
public class HushIllusionTelegraphManager implements HushManager {
    private static final int TELEGRAPH_INTERVAL_TICKS = 40;

    @Override
    public void tick(ServerLevel level) {
        if (!HushConfig.mimicChestsEnabled()) return;
        // Runs only on ticks whose time is a multiple of 40, such as 80 and 120.
        if (level.m_46467_() % TELEGRAPH_INTERVAL_TICKS != 0) return;

        Set<BlockPos> illusoryChests = HushNestSavedData.get(level).getIllusoryChests(level.m_46472_());
        if (illusoryChests.isEmpty()) return;

        for (BlockPos pos : illusoryChests) {
            if (!level.m_46749_(pos)) continue;
            IllusionTelegraph.tickAllServer(level, pos, level.f_46441_);
        }
    }
}
