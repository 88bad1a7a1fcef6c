package com.selranor.thehush.entity.ai.memory;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

/**
 * Temporal acoustic events store.
 * Implements Exponential Temporal Decay (120-tick time constant), Habituation (Decoy detection),
 * and structured SoundTypes.
 */
public class HushAcousticMemory {
    /**
     * recordEvent keeps the list at eight entries or fewer. readNbt loads whatever was saved
     * without applying this cap.
     */
    private static final int MAX_EVENTS = 8;
    public static int getMaxEvents() { return MAX_EVENTS; }
    private static final long HABITUATE_WINDOW_TICKS = 400L; // 20 seconds for decoy detection
    private static final double HABITUATE_DIST_SQR = 25.0; // 5-block proximity for same sound spot
    private static final float PRIMARY_TARGET_THRESHOLD = 0.15f;

    /**
     * Base weights multiply intensity in getEffectiveWeight. At equal intensity and age, an
     * EXPLOSION outranks a FOOTSTEP 2.5 to 1.
     */
    public enum SoundType {
        FOOTSTEP(1.0f),
        ITEM_USE(1.2f),
        BLOCK_ACTION(1.8f),
        DISTRACTION(0.8f),
        EXPLOSION(2.5f);

        private final float baseWeight;
        SoundType(float baseWeight) { this.baseWeight = baseWeight; }
        public float getBaseWeight() { return baseWeight; }
    }

    public static class AcousticEvent {
        private final BlockPos pos;
        private final float intensity;
        private final long tick;
        private final SoundType type;
        private boolean decoy;

        public AcousticEvent(BlockPos pos, float intensity, long tick, SoundType type, boolean decoy) {
            this.pos = pos;
            this.intensity = intensity;
            this.tick = tick;
            this.type = type;
            this.decoy = decoy;
        }

        public BlockPos getPos() { return pos; }
        public float getIntensity() { return intensity; }
        public long getTick() { return tick; }
        public SoundType getType() { return type; }
        public boolean isDecoy() { return decoy; }
        public void setDecoy(boolean decoy) { this.decoy = decoy; }

        /**
         * Example: a FOOTSTEP of intensity 1.0 at age 120 gives 1.0 * 1.0 * e^-1 ≈ 0.37. As a
         * decoy it gives ≈ 0.09, already under PRIMARY_TARGET_THRESHOLD. A tick in the future is
         * clamped to age zero, so the weight never exceeds its undecayed value.
         */
        public float getEffectiveWeight(long gameTime) {
            long age = Math.max(0, gameTime - tick);
            // Exponential Temporal Decay with a time constant of 120 ticks
            float ageDecay = (float) Math.exp(-age / 120.0);
            
            // Decoys are 'less trustworthy' and have a reduced utility multiplier
            float decoyPenalty = decoy ? 0.25f : 1.0f;
            
            return this.intensity * type.getBaseWeight() * ageDecay * decoyPenalty;
        }
    }

    private final List<AcousticEvent> events = new ArrayList<>();

    /**
     * Registers a new sound coordinate and runs habituation logic.
     * If a sound of the same type has fired 3 or more times within 5 blocks in the last 20 seconds,
     * it is marked as a decoy, reducing its influence.
     */
    public void recordEvent(BlockPos pos, float intensity, SoundType type, long gameTime) {
        // A null position is dropped before any purge or recording.
        if (pos == null) return;

        // Purge events older than 30 seconds
        events.removeIf(e -> gameTime - e.getTick() > 600L);

        // Check for habituation frequency in the area
        int recentCountInSpot = 0;
        // Only events already stored are counted, so the fourth matching sound inside the 400-tick
        // window is the first decoy. Earlier decoys still count toward the total.
        for (AcousticEvent existing : events) {
            if (gameTime - existing.getTick() <= HABITUATE_WINDOW_TICKS &&
                existing.getPos().m_123331_(pos) <= HABITUATE_DIST_SQR &&
                existing.getType() == type) {
                recentCountInSpot++;
            }
        }

        boolean isDecoy = recentCountInSpot >= 3;

        AcousticEvent newEvent = new AcousticEvent(pos, intensity, gameTime, type, isDecoy);

        // Limited to 8 entries. Remove the least effective if full.
        if (events.size() >= getMaxEvents()) {
            // Find the event with the lowest effective weight to evict
            AcousticEvent lowest = events.get(0);
            // The lowest-weight event is evicted even when the incoming one would score lower.
            // Ties keep the earliest entry, because the comparison is strict.
            float lowestScore = lowest.getEffectiveWeight(gameTime);
            for (int i = 1; i < events.size(); i++) {
                float score = events.get(i).getEffectiveWeight(gameTime);
                if (score < lowestScore) {
                    lowestScore = score;
                    lowest = events.get(i);
                }
            }
            // remove(Object) matches by equals, which AcousticEvent does not override, so exactly
            // the chosen instance is removed.
            events.remove(lowest);
        }

        events.add(newEvent);
    }

    /**
     * Picks the most relevant acoustic target based on highest effective utility (Intensity × Type Weight × Decay × Trust).
     */
    @Nullable
    public AcousticEvent getPrimaryAcousticTarget(long gameTime) {
        // This getter mutates the list: events older than 600 ticks are purged here as well as in
        // recordEvent.
        events.removeIf(e -> gameTime - e.getTick() > 600L);
        if (events.isEmpty()) return null;

        AcousticEvent best = null;
        float bestScore = -1.0f;

        for (AcousticEvent event : events) {
            float score = event.getEffectiveWeight(gameTime);
            // Anything at or below 0.15 is never chosen, so this returns null when every event is
            // below it. A FOOTSTEP of intensity 1.0 drops out after about 228 ticks (120 *
            // ln(1/0.15)).
            if (score > bestScore && score > PRIMARY_TARGET_THRESHOLD) {
                bestScore = score;
                best = event;
            }
        }

        return best;
    }

    public List<AcousticEvent> getEvents() {
        // The list is an unmodifiable snapshot, but the events are shared, so setDecoy on them
        // changes this memory.
        return List.copyOf(events);
    }

    public void readNbt(CompoundTag tag) {
        events.clear();
        // 9 and 10 are the NBT list and compound tag type ids. A missing or wrongly typed key
        // leaves the memory empty.
        if (tag.m_128425_("AcousticEvents", 9)) {
            net.minecraft.nbt.ListTag list = tag.m_128437_("AcousticEvents", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                BlockPos pos = new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
                float intensity = entry.m_128457_("intensity");
                long tick = entry.m_128454_("tick");
                
                // Parse SoundType with a safe fallback
                SoundType type = SoundType.FOOTSTEP;
                try {
                    // valueOf throws for names not in the enum, so renamed or removed constants
                    // load as FOOTSTEP.
                    type = SoundType.valueOf(entry.m_128461_("type"));
                } catch (Exception e) {
                    LogUtils.getLogger().warn("Unknown sound type '{}', defaulting to FOOTSTEP", entry.m_128461_("type"));
                }
                
                boolean decoy = entry.m_128471_("decoy");
                events.add(new AcousticEvent(pos, intensity, tick, type, decoy));
            }
        }
    }

    public void writeNbt(CompoundTag tag) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (AcousticEvent event : events) {
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("x", event.getPos().m_123341_());
            entry.m_128405_("y", event.getPos().m_123342_());
            entry.m_128405_("z", event.getPos().m_123343_());
            entry.m_128350_("intensity", event.getIntensity());
            entry.m_128356_("tick", event.getTick());
            // The type is stored by enum name, so renaming a constant changes what later loads.
            entry.m_128359_("type", event.getType().name());
            entry.m_128379_("decoy", event.isDecoy());
            list.add(entry);
        }
        tag.m_128365_("AcousticEvents", list);
    }
}
