/*
 * Tracks world-wide ritual outcomes as a success count, a failure count and a dormant flag, and
 * turns the balance of the two counts into damage and speed multipliers. get resolves the instance
 * through the level named by Level.f_46428_, so all dimensions share it. Each mutator calls
 * m_77762_ after changing its value.
 */
package com.selranor.thehush.data;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

public class HushRitualWorldData extends SavedData {
    private static final String ID = "thehush_ritual_data";

    /**
     * Atomic counters keep each increment indivisible even if recordRitualSuccess and
     * recordRitualFailure are called from several threads at once.
     */
    private final AtomicInteger consecrationCount = new AtomicInteger(0);
    private final AtomicInteger corruptionCount = new AtomicInteger(0);
    private volatile boolean dormant = false;

    public static HushRitualWorldData get(ServerLevel level) {
        var server = level.m_7654_();
        // With no server, or no such level, get returns a fresh instance that is held in no
        // storage, so changes made to it are not kept.
        if (server == null) return new HushRitualWorldData();
        var overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) return new HushRitualWorldData();
        return overworld.m_8895_().m_164861_(HushRitualWorldData::new, HushRitualWorldData::new, ID);
    }

    public HushRitualWorldData() {
    }

    public HushRitualWorldData(CompoundTag tag) {
        this.consecrationCount.set(tag.m_128451_("ConsecrationCount"));
        this.corruptionCount.set(tag.m_128451_("CorruptionCount"));
        this.dormant = tag.m_128471_("Dormant");
    }

    @Override
    public @NotNull CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("ConsecrationCount", this.consecrationCount.get());
        tag.m_128405_("CorruptionCount", this.corruptionCount.get());
        tag.m_128379_("Dormant", this.dormant);
        return tag;
    }

    public int getConsecrationCount() {
        return consecrationCount.get();
    }

    public int getCorruptionCount() {
        return corruptionCount.get();
    }

    public boolean isDormant() {
        return dormant;
    }

    public void setDormant(boolean dormant) {
        this.dormant = dormant;
        m_77762_();
    }

    public void recordRitualSuccess() {
        this.consecrationCount.incrementAndGet();
        this.m_77762_();
    }

    public void recordRitualFailure() {
        this.corruptionCount.incrementAndGet();
        this.m_77762_();
    }

    public float getHushDamageMultiplier() {
        // A positive net count weakens the damage. For example, 3 successes and 1 failure give a
        // net of 2, so the multiplier is 0.85; any net of 2 or more gives the same value, and a
        // net of 0 gives 1.0.
        int net = getNetRitualCount();
        if (net >= 2) return 0.85f;
        if (net >= 1) return 0.92f;
        if (net <= -2) return 1.15f;
        if (net <= -1) return 1.08f;
        return 1.0f;
    }

    public float getHushSpeedMultiplier() {
        // The speed multiplier uses the same bands as the damage multiplier: a net of -1 gives
        // 1.06, and a net of -5 stops at 1.12.
        int net = getNetRitualCount();
        if (net >= 2) return 0.9f;
        if (net >= 1) return 0.95f;
        if (net <= -2) return 1.12f;
        if (net <= -1) return 1.06f;
        return 1.0f;
    }

    private int getNetRitualCount() {
        return consecrationCount.get() - corruptionCount.get();
    }
}
