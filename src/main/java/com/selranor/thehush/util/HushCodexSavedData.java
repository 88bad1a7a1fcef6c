/*
 * Stores the world-wide shared codex bitmask as saved data under the id thehush_codex_data,
 * written and read through the SharedBitmask tag. Lookup always goes through the server's
 * m_129783_() level rather than the caller's level, so the result does not depend on which level
 * is passed.
 */
package com.selranor.thehush.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public class HushCodexSavedData extends SavedData {
    private static final String ID = "thehush_codex_data";

    private int sharedBitmask = 0;

    @Nullable
    public static HushCodexSavedData get(ServerLevel level) {
        // Returns null when the level or its server is null; HushCodexProgress treats that as no
        // shared progress.
        if (level == null || level.m_7654_() == null) return null;
        ServerLevel overworld = level.m_7654_().m_129783_();
        if (overworld == null) return null;
        return overworld.m_8895_().m_164861_(HushCodexSavedData::load, HushCodexSavedData::new, ID);
    }

    public static HushCodexSavedData load(CompoundTag tag) {
        HushCodexSavedData data = new HushCodexSavedData();
        data.sharedBitmask = tag.m_128451_("SharedBitmask");
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("SharedBitmask", sharedBitmask);
        return tag;
    }

    public int getSharedBitmask() {
        return sharedBitmask;
    }

    /**
     * ORs in the page bit and calls m_77762_ only when the bit was new, returning true then; an
     * already-set bit leaves the data untouched and returns false.
     */
    public boolean unlockPage(int variant) {
        int old = sharedBitmask;
        sharedBitmask |= (1 << variant);
        if (sharedBitmask != old) {
            this.m_77762_();
            return true;
        }
        return false;
    }
}
