/*
 * Keeps a capped list of suspected hiding positions, each holding an observation count, a
 * last-seen tick and a suspicion score. Recording a position either reinforces the first stored
 * spot within merge range or adds a new spot, evicting the lowest-priority one once 12 are held.
 * Priority combines score, exponential age decay and a count bonus, and the query returns the top
 * spot only when it clears 0.5. The list is saved to and loaded from NBT under "HidingSpots".
 */
package com.selranor.thehush.entity.ai.memory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

/**
 * Hiding-spot priority map persisted in the blackboard.
 * Priority = suspicionScore * decay(age) * (1 + count * 0.2).
 * Merges duplicate spots within 16.0 radius squared distance.
 * Capped at 12 entries.
 */
public class HushSpatialMemory {
    private static final int MAX_HIDING_SPOTS = 12;
    public static int getMaxHidingSpots() { return MAX_HIDING_SPOTS; }
    private static final double MERGE_DIST_SQR = 16.0; // 4-block distance merging
    private static final float PRIORITY_THRESHOLD = 0.5f;

    public static class HidingSpot {
        private final BlockPos pos;
        private long lastObservedTick;
        private int count;
        private float suspicionScore;

        public HidingSpot(BlockPos pos, long lastObservedTick, int count, float suspicionScore) {
            this.pos = pos;
            this.lastObservedTick = lastObservedTick;
            this.count = count;
            this.suspicionScore = suspicionScore;
        }

        public BlockPos getPos() { return pos; }
        public long getLastObservedTick() { return lastObservedTick; }
        public int getCount() { return count; }
        public float getSuspicionScore() { return suspicionScore; }

        /**
         * Score is capped at 10, so repeated sightings keep raising priority only through count
         * and freshness; for example 9.5 + 1.5 gives 10, not 11.
         */
        public void increment(long gameTime, float bonusWeight) {
            this.count++;
            this.lastObservedTick = gameTime;
            this.suspicionScore = Math.min(10.0f, this.suspicionScore + bonusWeight);
        }

        /**
         * Example: score 1.5, count 1, age 0 gives 1.5 * 1 * 1.2 = 1.8; at age 2400 it becomes
         * about 1.8 * 0.368 = 0.66, still above the 0.5 query threshold.
         */
        public float getEffectivePriority(long gameTime) {
            long age = Math.max(0, gameTime - lastObservedTick);
            // Exponential decay curve. age / 2400 is two minutes.
            float ageFactor = (float) Math.exp(-age / 2400.0);
            return this.suspicionScore * ageFactor * (1.0f + this.count * 0.2f);
        }
    }

    private final List<HidingSpot> hidingSpots = new ArrayList<>();

    public void recordPotentialHidingSpot(BlockPos pos, long gameTime, float baseWeight) {
        if (pos == null) return;

        // See if it's close to an existing spot
        for (HidingSpot spot : hidingSpots) {
            if (spot.getPos().m_123331_(pos) <= MERGE_DIST_SQR) {
                spot.increment(gameTime, baseWeight);
                return;
            }
        }

        // Not found, prune lowest priority if full
        if (hidingSpots.size() >= getMaxHidingSpots()) {
            // Sorting reorders the whole list ascending by current priority so index 0 is the
            // weakest spot; this also changes which spot later merges match first.
            hidingSpots.sort(Comparator.comparingDouble(s -> s.getEffectivePriority(gameTime)));
            hidingSpots.remove(0);
        }

        hidingSpots.add(new HidingSpot(pos, gameTime, 1, baseWeight));
    }

    @Nullable
    public BlockPos getHighestPriorityHidingSpot(long gameTime) {
        if (hidingSpots.isEmpty()) return null;
        HidingSpot best = hidingSpots.stream()
                .max(Comparator.comparingDouble(s -> s.getEffectivePriority(gameTime)))
                .orElse(null);
        // Returns null when even the best spot is at or below 0.5, so stale or weak spots are
        // never offered as targets.
        return best != null && best.getEffectivePriority(gameTime) > PRIORITY_THRESHOLD ? best.getPos() : null;
    }

    public List<HidingSpot> getHidingSpots() {
        // The list itself is unmodifiable, but the HidingSpot objects are the live ones, so
        // calling increment on them changes stored state.
        return List.copyOf(hidingSpots);
    }

    public void readNbt(CompoundTag tag) {
        // Clearing first means loading replaces all in-memory spots; a tag without the list leaves
        // the memory empty.
        hidingSpots.clear();
        // 9 is the NBT list type and 10 the compound element type.
        if (tag.m_128425_("HidingSpots", 9)) {
            net.minecraft.nbt.ListTag list = tag.m_128437_("HidingSpots", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                BlockPos pos = new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
                long tick = entry.m_128454_("tick");
                int count = entry.m_128451_("count");
                float score = entry.m_128457_("score");
                hidingSpots.add(new HidingSpot(pos, tick, count, score));
            }
        }
    }

    /**
     * Keys written here must match the ones readNbt reads back.
     */
    public void writeNbt(CompoundTag tag) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (HidingSpot spot : hidingSpots) {
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("x", spot.getPos().m_123341_());
            entry.m_128405_("y", spot.getPos().m_123342_());
            entry.m_128405_("z", spot.getPos().m_123343_());
            entry.m_128356_("tick", spot.getLastObservedTick());
            entry.m_128405_("count", spot.getCount());
            entry.m_128350_("score", spot.getSuspicionScore());
            list.add(entry);
        }
        tag.m_128365_("HidingSpots", list);
    }
}
