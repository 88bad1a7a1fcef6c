/*
 * Queues delayed block swaps near players and applies them later in small batches.
 * scheduleBlockCorruption picks a random spot near the player, checks that getCorruptedBlock has a
 * replacement for it, and stores it with a ready time in a per-dimension queue capped at 256.
 * processCorruptions, called per level, replaces ready entries through HushWorldSafety. The queue
 * is held in memory only, and the swap is worked out again from the block present at processing
 * time rather than the one seen at scheduling.
 */
package com.selranor.thehush.event;

import com.selranor.thehush.util.HushWorldSafety;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Schedules delayed block replacements near players, making the world
 * seem subtly wrong.
 */
public class HushCorruptionManager {
    /**
     * Tick value, on the m_46467_ scale, at or after which the entry may be applied.
     */
    private record CorruptionEntry(long readyAt) {}

    /**
     * One insertion-ordered queue per dimension, keyed by position, so a position is queued at
     * most once per dimension.
     */
    private final Map<ResourceKey<Level>, java.util.LinkedHashMap<BlockPos, CorruptionEntry>> pendingCorruptions = new HashMap<ResourceKey<Level>, java.util.LinkedHashMap<BlockPos, CorruptionEntry>>();

    public void scheduleBlockCorruption(ServerLevel level, ServerPlayer player) {
        BlockPos center = player.m_20183_();
        // Offsets run -6..5 on x and z and -1..2 on y around the player's block.
        int ox = level.f_46441_.m_188503_(12) - 6;
        int oz = level.f_46441_.m_188503_(12) - 6;
        int oy = level.f_46441_.m_188503_(4) - 1;
        BlockPos target = center.m_7918_(ox, oy, oz);

        if (!level.m_46749_(target)) {
            return;
        }
        // Positions holding a block entity are never queued.
        if (level.m_7702_(target) != null) {
            return; // skip blocks with block entities
        }
        BlockState state = level.m_8055_(target);
        if (state.m_60795_()) {
            return;
        }

        BlockState corrupted = this.getCorruptedBlock(state);
        if (corrupted == null || state.equals(corrupted)) {
            return;
        }

        java.util.LinkedHashMap<BlockPos, CorruptionEntry> queue = pendingCorruptions.computeIfAbsent(level.m_46472_(),
                k -> new java.util.LinkedHashMap<>());
        // Once a dimension holds 256 entries, nothing is added and an already-queued position is
        // not rescheduled; below the cap, queueing the same position again replaces its ready
        // time.
        if (queue.size() < 256) {
            // Ready time is 6000 plus 0..5999 ahead of m_46467_, so 6000 to 11999.
            queue.put(target.m_7949_(),
                    new CorruptionEntry(level.m_46467_() + 6000L + (long) level.f_46441_.m_188503_(6000)));
        }
    }

    public void processCorruptions(ServerLevel level) {
        java.util.LinkedHashMap<BlockPos, CorruptionEntry> queue = pendingCorruptions.get(level.m_46472_());
        if (queue == null || queue.isEmpty()) {
            return;
        }

        long now = level.m_46467_();
        java.util.Iterator<Map.Entry<BlockPos, CorruptionEntry>> it = queue.entrySet().iterator();
        int processed = 0;

        // At most 8 blocks are changed per call; entries not yet ready are passed over and dropped
        // entries do not count, so one call may walk the whole queue.
        while (it.hasNext() && processed < 8) {
            java.util.Map.Entry<BlockPos, CorruptionEntry> entry = it.next();
            CorruptionEntry corruption = entry.getValue();
            if (now < corruption.readyAt()) {
                continue;
            }

            BlockPos pos = entry.getKey();
            BlockState cur = level.m_8055_(pos);
            // These three are the outputs of the light, f_50440_ and f_50493_ mappings, so a block
            // already showing one is dropped with no change.
            if (cur.m_60713_(Blocks.f_50033_) || cur.m_60713_(Blocks.f_50599_)
                    || cur.m_60713_(Blocks.f_50546_)) {
                it.remove();
                continue;
            }
            // Derived again from the current block, so if the block changed since scheduling, its
            // own mapping applies, or none.
            BlockState corrupted = getCorruptedBlock(cur);
            if (corrupted != null) {
                HushWorldSafety.setBlockIfSafe(level, pos, corrupted, 3);
            }
            it.remove();
            processed++;
        }
    }

    private BlockState getCorruptedBlock(BlockState state) {
        if (state.m_60713_(Blocks.f_50081_) || state.m_60713_(Blocks.f_50082_)
                || state.m_60713_(Blocks.f_50681_) || state.m_60713_(Blocks.f_50139_)
                || state.m_60713_(Blocks.f_50682_)) {
            return Blocks.f_50033_.m_49966_();
        }

        if (state.m_60713_(Blocks.f_50440_)) {
            return Blocks.f_50599_.m_49966_();
        }

        if (state.m_60713_(Blocks.f_50493_)) {
            return Blocks.f_50546_.m_49966_();
        }

        if (state.m_60713_(Blocks.f_50069_)) {
            return Blocks.f_50652_.m_49966_();
        }

        // f_50069_ maps to f_50652_ and f_50652_ to f_50079_, but each processed entry applies
        // only one step.
        if (state.m_60713_(Blocks.f_50652_)) {
            return Blocks.f_50079_.m_49966_();
        }

        if (state.m_60713_(Blocks.f_49999_) || state.m_60713_(Blocks.f_50001_)
                || state.m_60713_(Blocks.f_50000_)) {
            // Flips the axis property: Y becomes X, and any other axis becomes Y.
            return (BlockState) state.m_61124_(
                    net.minecraft.world.level.block.RotatedPillarBlock.f_55923_,
                    state.m_61143_(net.minecraft.world.level.block.RotatedPillarBlock.f_55923_) ==
                            net.minecraft.core.Direction.Axis.Y
                            ? net.minecraft.core.Direction.Axis.X
                            : net.minecraft.core.Direction.Axis.Y);
        }

        if (state.m_60713_(Blocks.f_50050_) || state.m_60713_(Blocks.f_50052_)
                || state.m_60713_(Blocks.f_50051_)) {
            return Blocks.f_50036_.m_49966_();
        }

        if (state.m_60713_(Blocks.f_49992_)) {
            return Blocks.f_49993_.m_49966_();
        }

        if (state.m_60713_(Blocks.f_49994_)) {
            return Blocks.f_50652_.m_49966_();
        }

        if (state.m_60713_(Blocks.f_50705_) || state.m_60713_(Blocks.f_50742_)
                || state.m_60713_(Blocks.f_50741_)) {
            return Blocks.f_50745_.m_49966_();
        }

        return null;
    }
}
