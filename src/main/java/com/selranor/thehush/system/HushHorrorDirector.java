/*
 * Paces three tiers of high-impact effects for each player through a Schedule kept in a static map
 * keyed by player UUID. Callers ask tryReserve before firing an effect. It grants the request only
 * when that tier is due, no aftermath window is running, the modality would not repeat too often,
 * and the player's HushMemory state makes them eligible. On a grant it pushes that tier's next
 * time forward. recordMajorEncounter opens an aftermath window that delays every tier, and
 * isInAftermath reports on it. clearPlayer, retainPlayers and clear drop schedules.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.util.HushMemory;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;

/**
 * Server-side pacing for high-impact Hush effects. Scheduling is kept in memory per player.
 */
public final class HushHorrorDirector {
    private HushHorrorDirector() {
    }

    public enum EventTier {
        MINOR,
        PERSONALIZED,
        MAJOR
    }

    public enum Modality {
        AUDIO,
        VISUAL,
        ENVIRONMENT,
        UI
    }

    /**
     * Schedules are created on demand by tryReserve and recordMajorEncounter, and they stay until
     * one of the clearing methods removes them.
     */
    private static final Map<UUID, Schedule> SCHEDULES = new HashMap<>();
    /**
     * Each tier's gap is its MIN value plus the result of m_188503_ called with its VARIANCE value
     * plus one.
     */
    private static final int MINOR_MIN_TICKS = 900;
    private static final int MINOR_VARIANCE_TICKS = 900;
    private static final int PERSONAL_MIN_TICKS = 7_200;
    private static final int PERSONAL_VARIANCE_TICKS = 7_200;
    private static final int MAJOR_MIN_TICKS = 24_000;
    private static final int MAJOR_VARIANCE_TICKS = 18_000;
    private static final int AFTERMATH_MIN_TICKS = 2_400;
    private static final int AFTERMATH_VARIANCE_TICKS = 3_600;
    /**
     * How long a lower tier is held back after it steps aside for a higher tier that is due.
     */
    private static final int PROPOSAL_WINDOW_TICKS = 100;

    public static boolean tryReserve(ServerLevel level, ServerPlayer player, EventTier tier, Modality modality) {
        long now = level.m_46467_();
        Schedule schedule = SCHEDULES.computeIfAbsent(player.m_20148_(), ignored -> new Schedule());
        // On first use, MINOR is due at once, while PERSONALIZED and MAJOR get randomized first
        // delays.
        if (!schedule.initialized) schedule.initialize(now, level.f_46441_);

        // A repeat request in the same tick for the same tier and modality gets true again
        // without rolling the schedule a second time.
        if (schedule.reservedAt == now && schedule.reservedModality == modality && schedule.reservedTier == tier) return true;
        // While an aftermath window runs, every tier is refused, whatever its own next time.
        if (now < schedule.aftermathUntil || now < schedule.nextAt(tier)) return false;
        if (repeatsRecentModality(schedule, modality) || !isEligible(player, tier)) return false;

        // Lower tiers step aside briefly while a higher tier is due and the player is eligible for it.
        if (tier == EventTier.MINOR && ((now >= schedule.nextPersonalizedAt && isEligible(player, EventTier.PERSONALIZED))
            || (now >= schedule.nextMajorAt && isEligible(player, EventTier.MAJOR)))) {
            // The MINOR request is refused now, and its next 100 ticks stay blocked by the yield
            // check below.
            schedule.minorYieldUntil = now + PROPOSAL_WINDOW_TICKS;
            return false;
        }
        if (tier == EventTier.PERSONALIZED && now >= schedule.nextMajorAt && isEligible(player, EventTier.MAJOR)) {
            schedule.personalizedYieldUntil = now + PROPOSAL_WINDOW_TICKS;
            return false;
        }
        // The yield window holds even if the higher tier was granted or stopped being eligible in
        // the meantime.
        if (tier == EventTier.MINOR && now < schedule.minorYieldUntil) return false;
        if (tier == EventTier.PERSONALIZED && now < schedule.personalizedYieldUntil) return false;

        // Only the granted tier's clock moves. MAJOR also opens an aftermath window and passes its
        // length to HushMemory.
        switch (tier) {
            case MINOR -> schedule.nextMinorAt = now + MINOR_MIN_TICKS + level.f_46441_.m_188503_(MINOR_VARIANCE_TICKS + 1);
            case PERSONALIZED -> schedule.nextPersonalizedAt = now + PERSONAL_MIN_TICKS + level.f_46441_.m_188503_(PERSONAL_VARIANCE_TICKS + 1);
            case MAJOR -> {
                schedule.nextMajorAt = now + MAJOR_MIN_TICKS + level.f_46441_.m_188503_(MAJOR_VARIANCE_TICKS + 1);
                schedule.aftermathUntil = now + AFTERMATH_MIN_TICKS + level.f_46441_.m_188503_(AFTERMATH_VARIANCE_TICKS + 1);
                HushMemory.beginTensionAftermath(player, now, schedule.aftermathUntil - now);
            }
        }
        // Stored so that a second identical request in this tick takes the early true return.
        schedule.reservedAt = now;
        schedule.reservedModality = modality;
        schedule.reservedTier = tier;
        schedule.remember(modality);
        schedule.refreshMotif(player, tier, now);
        return true;
    }

    public static void recordMajorEncounter(ServerLevel level, ServerPlayer player) {
        Schedule schedule = SCHEDULES.computeIfAbsent(player.m_20148_(), ignored -> new Schedule());
        long now = level.m_46467_();
        // Math.max keeps an existing aftermath window if it ends later than the newly rolled one.
        schedule.aftermathUntil = Math.max(
            schedule.aftermathUntil,
            now + AFTERMATH_MIN_TICKS + level.f_46441_.m_188503_(AFTERMATH_VARIANCE_TICKS + 1)
        );
        // No tier can come due before the aftermath window ends.
        schedule.nextMinorAt = Math.max(schedule.nextMinorAt, schedule.aftermathUntil);
        schedule.nextPersonalizedAt = Math.max(schedule.nextPersonalizedAt, schedule.aftermathUntil);
        schedule.nextMajorAt = Math.max(schedule.nextMajorAt, schedule.aftermathUntil);
        HushMemory.beginTensionAftermath(player, now, schedule.aftermathUntil - now);
    }

    public static boolean isInAftermath(ServerLevel level, ServerPlayer player) {
        Schedule schedule = SCHEDULES.get(player.m_20148_());
        // A player with no schedule is never in aftermath.
        return schedule != null && level.m_46467_() < schedule.aftermathUntil;
    }

    public static void clearPlayer(UUID playerId) {
        SCHEDULES.remove(playerId);
    }

    public static void retainPlayers(Collection<UUID> playerIds) {
        // Every schedule whose UUID is not in playerIds is removed.
        SCHEDULES.keySet().retainAll(playerIds);
    }

    public static void clear() {
        SCHEDULES.clear();
    }

    private static boolean repeatsRecentModality(Schedule schedule, Modality modality) {
        // The deque holds at most three entries. A modality is blocked when two or three entries
        // are held and all equal it. For example, [AUDIO, AUDIO] blocks AUDIO, while [AUDIO,
        // VISUAL, AUDIO] does not.
        return schedule.recentModalities.size() >= 2
            && schedule.recentModalities.stream().allMatch(previous -> previous == modality);
    }

    private static boolean isEligible(ServerPlayer player, EventTier tier) {
        HushMemory.DirectorStage stage = HushMemory.getDirectorStage(player);
        int obsession = HushMemory.getRoutineScore(player);
        float sanity = HushMemory.getStoredSanity(player);
        // Counts as dark when the block-light value at the player's position is below 6.
        boolean dark = player.m_284548_().m_45517_(LightLayer.BLOCK, player.m_20183_()) < 6;
        return switch (tier) {
            case MINOR -> stage != HushMemory.DirectorStage.DORMANT || dark;
            // Ordinal comparisons depend on the declaration order of HushMemory.DirectorStage.
            case PERSONALIZED -> obsession >= 20 && stage.ordinal() >= HushMemory.DirectorStage.PROBE.ordinal();
            case MAJOR -> sanity < 40.0F && (dark || stage.ordinal() >= HushMemory.DirectorStage.ISOLATE.ordinal());
        };
    }

    private enum Motif {
        PRESENCE,
        REMEMBRANCE,
        PURSUIT
    }

    private static final class Schedule {
        boolean initialized;
        long nextMinorAt;
        long nextPersonalizedAt;
        long nextMajorAt;
        long aftermathUntil;
        long minorYieldUntil;
        long personalizedYieldUntil;
        /**
         * Long.MIN_VALUE keeps the first request from matching the same-tick repeat check.
         */
        long reservedAt = Long.MIN_VALUE;
        Modality reservedModality;
        EventTier reservedTier;
        Motif motif = Motif.PRESENCE;
        long motifUntil;
        final Deque<Modality> recentModalities = new ArrayDeque<>();

        void initialize(long now, RandomSource random) {
            initialized = true;
            nextMinorAt = now;
            nextPersonalizedAt = now + PERSONAL_MIN_TICKS + random.m_188503_(PERSONAL_VARIANCE_TICKS + 1);
            nextMajorAt = now + MAJOR_MIN_TICKS + random.m_188503_(MAJOR_VARIANCE_TICKS + 1);
        }

        long nextAt(EventTier tier) {
            return switch (tier) {
                case MINOR -> nextMinorAt;
                case PERSONALIZED -> nextPersonalizedAt;
                case MAJOR -> nextMajorAt;
            };
        }

        /**
         * Keeps only the three most recent granted modalities, dropping the oldest first.
         */
        void remember(Modality modality) {
            recentModalities.addLast(modality);
            while (recentModalities.size() > 3) recentModalities.removeFirst();
        }

        /**
         * The motif is kept for 6000 ticks after each change. Only then is it picked again from
         * the director stage, with MINOR favouring PRESENCE in stages without their own case.
         */
        void refreshMotif(ServerPlayer player, EventTier tier, long now) {
            if (now < motifUntil) return;
            motif = switch (HushMemory.getDirectorStage(player)) {
                case MIMIC, ISOLATE -> Motif.REMEMBRANCE;
                case HUNT -> Motif.PURSUIT;
                default -> tier == EventTier.MINOR ? Motif.PRESENCE : Motif.REMEMBRANCE;
            };
            motifUntil = now + 6_000L;
        }
    }
}
