/*
 * Tracks which players are present during a nighttime eclipse and, when night turns to day, grants
 * a one-time "eclipse_survivor" advancement to those still eligible. All of the work is driven by
 * tick, which runs only when level.m_46472_() equals Level.f_46428_. On each eclipse tick it marks
 * qualifying players and raises the attention of Hush entities in that dimension. On the
 * night-to-day edge, found by comparing against the stored wasNight, it resolves rewards and
 * empties both sets. onPlayerDeath fills a disqualification set that blocks both marking and
 * rewarding until the next dawn.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushEclipseGate;
import com.selranor.thehush.util.HushWeatherGate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class HushEclipseTracker implements HushManager {

    /**
     * The value stored is always true. A missing key, which get returns as null, means the player
     * was never marked tonight.
     */
    private final Map<UUID, Boolean> eclipseParticipants = new HashMap<>();
    private final Set<UUID> disqualifiedThisNight = new HashSet<>();
    /**
     * Holds the night state from the previous tick so dawnCrossed can spot the one tick where
     * night ends. It starts false, so the first tick can never count as a dawn.
     */
    private boolean wasNight = false;

    @Override
    public void tick(ServerLevel level) {
        // Other dimensions return here before wasNight is updated, so they never affect the dawn
        // edge.
        if (!level.m_46472_().equals(Level.f_46428_)) return;
        boolean isNight   = HushWeatherGate.isNight(level);
        boolean isEclipse = isNight && HushEclipseGate.isEclipse(level);
        if (isEclipse) {
            for (ServerPlayer player : level.m_6907_()) {
                // These are the same three checks that resolveSurvival passes to
                // isEligibleForReward as creative, spectator and alive. A player who died earlier
                // tonight is not marked again after respawning.
                if (!player.m_7500_() && !player.m_5833_()
                        && player.m_6084_()
                        && !disqualifiedThisNight.contains(player.m_20148_())) {
                    // This runs on every eclipse tick, so repeated puts for the same player are
                    // expected and leave a single entry.
                    eclipseParticipants.put(player.m_20148_(), true);
                }
            }
            pinNearbyAttention(level);
        }
        // The check runs even on nights without an eclipse, so both sets are also cleared at those
        // dawns.
        if (dawnCrossed(wasNight, isNight)) {
            resolveSurvival(level);
        }
        wasNight = isNight;
    }

    /**
     * This returns true only for the pair (true, false). For example, (true, true) and (false,
     * false) both return false.
     */
    public static boolean dawnCrossed(boolean wasNight, boolean isNight) {
        return wasNight && !isNight;
    }

    public static boolean isEligibleForReward(Boolean participated, boolean alive,
                                              boolean creative, boolean spectator,
                                              boolean disqualified) {
        // The null check comes before unboxing. This avoids a NullPointerException for players who
        // were never marked.
        return participated != null && participated
                && alive && !creative && !spectator && !disqualified;
    }

    private void pinNearbyAttention(ServerLevel level) {
        HushWorldEvents events = HushWorldEvents.getInstance();
        if (events == null) return;
        long timeOfDay = level.m_46468_() % 24000L;
        // Worked example: at time 18000 the progress is 5000 and the target is 60 + 5000*40/10000
        // = 80. Before 13000 the progress clamps to 0, giving 60. At 23000 the target reaches 100,
        // and Math.min keeps it there.
        long eclipseProgress = Math.max(0L, timeOfDay - 13000L);
        int targetAttention = Math.min(100, 60 + (int) (eclipseProgress * 40 / 10000L));
        for (HushEntity hush : events.getHushesInDimension(level.m_46472_())) {
            // Attention is only raised here, never lowered, so a Hush already above the target
            // keeps its level.
            if (hush.getAttentionLevel() < targetAttention) {
                hush.setAttentionLevel(targetAttention);
            }
        }
    }

    private void resolveSurvival(ServerLevel level) {
        if (!eclipseParticipants.isEmpty()) {
            for (ServerPlayer player : level.m_6907_()) {
                UUID uuid = player.m_20148_();
                Boolean participated = eclipseParticipants.get(uuid);
                boolean disqualified = disqualifiedThisNight.contains(uuid);
                if (isEligibleForReward(participated, player.m_6084_(),
                        player.m_7500_(), player.m_5833_(), disqualified)) {
                    // The persistent flag limits the grant to once per player across all nights.
                    if (!player.getPersistentData().m_128471_("thehush:granted_eclipse_survivor")) {
                        player.getPersistentData().m_128379_("thehush:granted_eclipse_survivor", true);
                        HushAdvancements.grant(player, "eclipse_survivor");
                    }
                }
            }
        }
        // Clearing the disqualification set here means a death only counts against a player until
        // this dawn.
        eclipseParticipants.clear();
        disqualifiedThisNight.clear();
    }

    /**
     * Deaths are recorded at any time, not just during an eclipse. A death earlier in the night
     * also keeps the player from being marked later.
     */
    public void onPlayerDeath(UUID playerUUID) {
        disqualifiedThisNight.add(playerUUID);
    }

    @Override
    public void clearPlayer(UUID uuid) {
        // Only the participation entry is removed, so any disqualification for this UUID stays
        // until dawn.
        eclipseParticipants.remove(uuid);
    }

    @Override
    public void retainPlayers(java.util.Set<UUID> onlinePlayers) {
        eclipseParticipants.keySet().retainAll(onlinePlayers);
        // disqualifiedThisNight keeps stale entries until resolveSurvival clears it at dawn.
    }

    @Override
    public void clear() {
        eclipseParticipants.clear();
        disqualifiedThisNight.clear();
        // Resetting wasNight stops the next tick from seeing a dawn edge left over from before the
        // clear.
        wasNight = false;
    }
}
