/*
 * Schedules blocks that were changed temporarily to be put back 600 game ticks later. It keeps an
 * in-memory map per dimension and writes every entry through to HushBlockRestoreData.
 * replaceTemporarily records the original state before changing the block, then undoes that record
 * if the change is refused. tick restores due entries whose position passes canSafelyRestore, and
 * discards blocked entries once they are far past due. onWorldLoad reloads the persisted entries,
 * onWorldUnload drops only the in-memory copy, and the single shared instance backs the static
 * methods.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.data.HushBlockRestoreData;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class HushBlockRestoreManager implements HushManager {

    /**
     * Static track and replaceTemporarily both work on this one shared instance.
     */
    private static final HushBlockRestoreManager INSTANCE = new HushBlockRestoreManager();
    private static final int RESTORE_DELAY_TICKS = 600;
    /**
     * An entry tracked at tick 0 is due at 600 and, if still blocked, can be discarded after tick
     * 72600.
     */
    private static final long MAX_ENTRY_AGE_TICKS = 72000L; // 1 hour after due — discard if it still can't be restored

    public static HushBlockRestoreManager getInstance() { return INSTANCE; }

    /**
     * Pairs the original state with its scheduled restore tick.
     */
    private record RestoreEntry(BlockState originalState,
                                long restoreAtGameTime) {}

    /**
     * The outer key is the dimension and the inner key is the position form returned by
     * pos.m_7949_().
     */
    private final Map<ResourceKey<Level>, Map<BlockPos, RestoreEntry>> pending = new HashMap<>();

    private HushBlockRestoreManager() {}

    public static void track(ServerLevel level, BlockPos pos, BlockState originalState) {
        // Tracking a position that is already pending overwrites its original state and its due
        // time.
        if (originalState.m_60795_()) return;
        Map<BlockPos, RestoreEntry> dim = INSTANCE.pending.computeIfAbsent(level.m_46472_(), k -> new HashMap<>());
        long restoreAt = level.m_46467_() + RESTORE_DELAY_TICKS;
        dim.put(pos.m_7949_(), new RestoreEntry(originalState, restoreAt));
        // Write through immediately so the entry is persisted even if the world never unloads cleanly.
        HushBlockRestoreData.get(level).put(level.m_46472_(), pos, originalState, restoreAt);
    }

    /**
     * Returns true only if the replacement was placed. When the same position is already pending,
     * a successful call replaces the stored original with the state passed now.
     */
    public static boolean replaceTemporarily(ServerLevel level, BlockPos pos, BlockState originalState, BlockState replacement) {
        Map<BlockPos, RestoreEntry> existingEntries = INSTANCE.pending.get(level.m_46472_());
        // The prior entry is read before track overwrites it, so it can be put back if the block
        // change is refused.
        RestoreEntry previous = existingEntries == null ? null : existingEntries.get(pos.m_7949_());
        // Register restore tracking before mutating the world.
        track(level, pos, originalState);
        if (HushWorldSafety.setBlockIfSafe(level, pos, replacement, 3)) {
            return true;
        }

        // Putting the earlier entry back, in memory and in persisted data, keeps its original
        // state and its due time.
        if (previous != null) {
            INSTANCE.pending.computeIfAbsent(level.m_46472_(), k -> new HashMap<>()).put(pos.m_7949_(), previous);
            HushBlockRestoreData.get(level).put(level.m_46472_(), pos, previous.originalState(), previous.restoreAtGameTime());
            return false;
        }

        // With no earlier entry, the record just added is removed, and an emptied dimension map is
        // dropped.
        Map<BlockPos, RestoreEntry> dimensionEntries = INSTANCE.pending.get(level.m_46472_());
        if (dimensionEntries != null) {
            dimensionEntries.remove(pos);
            if (dimensionEntries.isEmpty()) {
                INSTANCE.pending.remove(level.m_46472_());
            }
        }

        HushBlockRestoreData.get(level).remove(level.m_46472_(), pos);
        return false;
    }

    @Override
    public void onWorldLoad(ServerLevel level) {
        // Rehydrate anything persisted by a previous (possibly crashed) session.
        Map<BlockPos, HushBlockRestoreData.PersistedRestore> saved = HushBlockRestoreData.get(level).entriesFor(level.m_46472_());
        // Persisted entries overwrite in-memory entries at the same positions.
        if (saved.isEmpty()) return;
        Map<BlockPos, RestoreEntry> dim = pending.computeIfAbsent(level.m_46472_(), k -> new HashMap<>());
        for (Map.Entry<BlockPos, HushBlockRestoreData.PersistedRestore> entry : saved.entrySet()) {
            dim.put(entry.getKey(), new RestoreEntry(entry.getValue().originalState(),
                    entry.getValue().restoreAtGameTime()));
        }
    }

    @Override
    public void tick(ServerLevel level) {
        Map<BlockPos, RestoreEntry> dim = pending.get(level.m_46472_());
        if (dim == null || dim.isEmpty()) return;

        long now = level.m_46467_();
        Iterator<Map.Entry<BlockPos, RestoreEntry>> it = dim.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, RestoreEntry> entry = it.next();
            // Entries that are not yet due are skipped without any checks.
            if (now < entry.getValue().restoreAtGameTime()) continue;

            BlockPos pos = entry.getKey();
            BlockState original = entry.getValue().originalState();

            // A blocked entry stays pending and is checked again on every tick until it becomes
            // restorable or ages out.
            if (!canSafelyRestore(level, pos)) {
                // Discard only if way past due — guards against memory leaks from never-loaded chunks
                if (now - entry.getValue().restoreAtGameTime() > MAX_ENTRY_AGE_TICKS) {
                    HushBlockRestoreData.get(level).remove(level.m_46472_(), pos);
                    it.remove();
                }
                continue;
            }

            // If setBlockIfSafe refuses, the entry is kept and retried on the next tick with no
            // age limit.
            if (HushWorldSafety.setBlockIfSafe(level, pos, original, 3)) {
                HushBlockRestoreData.get(level).remove(level.m_46472_(), pos);
                it.remove();
            }
        }
    }

    /**
     * Persisted entries survive this and come back through onWorldLoad.
     */
    @Override
    public void onWorldUnload(ServerLevel level) {
        // Entries are already written through to HushBlockRestoreData at track() time.
        pending.remove(level.m_46472_());
    }

    @Override public void clearPlayer(UUID uuid) {}
    /**
     * Clears only the in-memory maps; the persisted entries are left in place.
     */
    @Override public void clear() { pending.clear(); }

    /**
     * All three checks must pass: the position is loaded, the current block passes the m_60795_
     * check, and no entity's box overlaps the block space.
     */
    private static boolean canSafelyRestore(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;
        if (!level.m_8055_(pos).m_60795_()) return false;
        // Never restore a block into a space an entity currently occupies.
        return level.m_45933_(null, new AABB(pos)).isEmpty();
    }
}
