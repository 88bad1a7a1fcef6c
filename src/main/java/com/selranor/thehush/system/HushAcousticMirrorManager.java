/*
 * Delays and replays a player's own action sounds as quiet cues placed away from them, sometimes
 * sending them to a nearby teammate instead. Each tryQueue entry point records the action in a
 * short per-player history, passes a chain of gates, and adds timed PendingEcho entries to one
 * shared list. processPending is meant to be called each tick to play entries that are due through
 * HushAudioDirector, and tickCooldowns counts the cooldowns down. pendingPerPlayer tracks how many
 * entries each recipient has in pending, and the code updates it on every add and removal.
 * retainPlayers and clearPlayer drop the state kept for players who leave.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.util.HushAdvancements;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;

public class HushAcousticMirrorManager implements HushManager {
    /**
     * This is the base chance for each action, multiplied by the configured scare intensity in
     * canTrigger; at intensity 1.5 it becomes 0.06.
     */
    private static final float TRIGGER_CHANCE = 0.04f;
    private static final int COOLDOWN_TICKS = 1200;
    private static final int MAX_PENDING_PER_PLAYER = 3;
    /**
     * Cap used when rhythm echoes are on; one rhythm sequence may add up to RHYTHM_MAX_EVENTS
     * entries.
     */
    private static final int RHYTHM_MAX_PENDING_PER_PLAYER = 6;
    private static final int RHYTHM_MAX_EVENTS = 4;
    /**
     * Serves both as the age limit for history samples and as how overdue an echo may get before
     * processPending drops it unplayed.
     */
    private static final long RHYTHM_HISTORY_WINDOW_TICKS = 100L;
    private static final int HISTORY_MAX_SAMPLES = 6;

    private final Map<UUID, Integer> cooldowns = new ConcurrentHashMap<>();
    /**
     * Not kept in executeAt order; processPending scans the whole list on each call.
     */
    private final List<PendingEcho> pending = new ArrayList<>();
    /**
     * Holds the entry count for each recipient; the merge remappings return null at zero, which
     * removes the key instead of leaving a 0.
     */
    private final Map<UUID, Integer> pendingPerPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<ActionSample>> actionHistory = new ConcurrentHashMap<>();

    enum EchoType { MINING, MINING_TAIL, PLACING, SPRINTING, SPRINTING_TAIL, CHEST_OPEN, WOOD_BREAK, WOOD_PLACE, GRAVEL_BREAK, DIRT_BREAK }

    /**
     * executeAt is an absolute game time, not a delay.
     */
    private record PendingEcho(long executeAt, UUID playerUUID, EchoType type) {}
    private record ActionSample(EchoType type, long gameTime) {}

    public void tickCooldowns() {
        // Each call counts every cooldown down by one tick, and entries reaching zero are removed,
        // so containsKey in canTrigger means still cooling down.
        cooldowns.replaceAll((id, cooldown) -> cooldown - 1);
        cooldowns.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    @Override
    public void clearPlayer(UUID playerUUID) {
        cooldowns.remove(playerUUID);
        // The counter is removed only when the player has at least one queued entry.
        pending.removeIf(e -> {
            if (e.playerUUID().equals(playerUUID)) {
                pendingPerPlayer.remove(playerUUID);
                return true;
            }
            return false;
        });
        actionHistory.remove(playerUUID);
    }

    @Override
    public void retainPlayers(Set<UUID> onlinePlayers) {
        cooldowns.keySet().retainAll(onlinePlayers);
        pending.removeIf(e -> !onlinePlayers.contains(e.playerUUID()));
        pendingPerPlayer.keySet().retainAll(onlinePlayers);
        actionHistory.keySet().retainAll(onlinePlayers);
    }

    private int pendingCount(UUID player) {
        return pendingPerPlayer.getOrDefault(player, 0);
    }

    private void recordAction(UUID playerUUID, EchoType type, long gameTime) {
        Deque<ActionSample> history = actionHistory.computeIfAbsent(playerUUID, key -> new ArrayDeque<>());
        history.addLast(new ActionSample(type, gameTime));
        // Samples are trimmed to six first and then by age: at gameTime 120, samples at 0 and 50
        // leave only the one at 50, since 120 - 0 exceeds 100.
        while (history.size() > HISTORY_MAX_SAMPLES) {
            history.pollFirst();
        }
        // Memory pruning: remove samples older than rhythm window.
        while (!history.isEmpty() && gameTime - history.peekFirst().gameTime() > RHYTHM_HISTORY_WINDOW_TICKS) {
            history.pollFirst();
        }
    }

    private void tryQueue(ServerLevel level, ServerPlayer player, int routineScore, EchoType type, long delayBase, int delayRange) {
        // The action is recorded before the trigger roll, so the history holds recent actions even
        // from calls that queue nothing; rhythm sequences replay from it.
        recordAction(player.m_20148_(), type, level.m_46467_());
        if (!canTrigger(player, routineScore, level)) return;

        // 25% chance to shift the echo to a nearby teammate standing in the dark
        boolean rhythm = HushConfig.rhythmEchoEnabled();
        int cap = rhythm ? RHYTHM_MAX_PENDING_PER_PLAYER : MAX_PENDING_PER_PLAYER;
        ServerPlayer targetPlayer = player;
        // When the level has more than one player, a roll below 0.25 picks the first other player
        // who passes the distance and light tests, and the loop stops there.
        if (level.m_6907_().size() > 1 && level.f_46441_.m_188501_() < 0.25f) {
            for (ServerPlayer teammate : level.m_6907_()) {
                if (!teammate.m_20148_().equals(player.m_20148_()) 
                        && teammate.m_20280_(player) <= 1024.0
                        && level.m_46803_(teammate.m_20183_()) < 7) {
                    targetPlayer = teammate;
                    // The advancement is granted only while the teammate is under the cap, but the
                    // teammate stays the target either way, so the cap check below may then skip
                    // queueing.
                    if (pendingCount(teammate.m_20148_()) < cap
                            && !teammate.getPersistentData().m_128471_("thehush:granted_shared_paranoia")) {
                        teammate.getPersistentData().m_128379_("thehush:granted_shared_paranoia", true);
                        HushAdvancements.grant(teammate, "shared_paranoia");
                    }
                    break;
                }
            }
        }

        if (pendingCount(targetPlayer.m_20148_()) >= cap) return;

        if (rhythm) {
            // The current action is already last in the history, so it is among the replayed
            // samples.
            queueRhythmSequence(level, player, targetPlayer, delayBase, delayRange, cap);
        } else {
            // For mining this is 60 plus 0 to 39, so the echo lands 60 to 99 ticks from now.
            long delay = delayBase + level.f_46441_.m_188503_(delayRange);
            pending.add(new PendingEcho(level.m_46467_() + delay, targetPlayer.m_20148_(), type));
            pendingPerPlayer.merge(targetPlayer.m_20148_(), 1, Integer::sum);
        }
        // At intensity 1.0 this gives 1200 plus 0 to 399 ticks; the cooldown goes to the actor
        // even when a teammate receives the echo.
        cooldowns.put(player.m_20148_(), scaledCooldown() + level.f_46441_.m_188503_(400));
    }

    /**
     * Replays up to the last four samples of the actor's history with their original spacing,
     * shifted to start after a random delay, and queues them for the recipient.
     */
    private void queueRhythmSequence(ServerLevel level, ServerPlayer actor, ServerPlayer recipient,
                                     long delayBase, int delayRange, int cap) {
        Deque<ActionSample> history = actionHistory.get(actor.m_20148_());
        if (history == null || history.isEmpty()) {
            return;
        }
        List<ActionSample> samples = new ArrayList<>(history);
        int start = Math.max(0, samples.size() - RHYTHM_MAX_EVENTS);
        List<ActionSample> slice = samples.subList(start, samples.size());

        long anchorTime = slice.get(0).gameTime();
        long replayBase = level.m_46467_() + delayBase + level.f_46441_.m_188503_(delayRange);

        for (ActionSample sample : slice) {
            // Stops early at the cap, so a queue that is already partly full gets only the oldest
            // samples of the slice.
            if (pendingCount(recipient.m_20148_()) >= cap) {
                break;
            }
            // Samples at ticks 100, 130, 150 and 190 with replayBase 1000 become 1000, 1030, 1050
            // and 1090.
            long executeAt = replayBase + (sample.gameTime() - anchorTime);
            pending.add(new PendingEcho(executeAt, recipient.m_20148_(), sample.type()));
            pendingPerPlayer.merge(recipient.m_20148_(), 1, Integer::sum);
        }
    }

    public void tryQueueMining(ServerLevel level, ServerPlayer player, int routineScore) {
        tryQueue(level, player, routineScore, EchoType.MINING, 60L, 40);
    }

    public void tryQueuePlace(ServerLevel level, ServerPlayer player, int routineScore) {
        tryQueue(level, player, routineScore, EchoType.PLACING, 60L, 40);
    }

    public void tryQueueSprint(ServerLevel level, ServerPlayer player, int routineScore) {
        tryQueue(level, player, routineScore, EchoType.SPRINTING, 40L, 20);
    }

    public void tryQueueChestOpen(ServerLevel level, ServerPlayer player, int routineScore) {
        tryQueue(level, player, routineScore, EchoType.CHEST_OPEN, 80L, 60);
    }

    public void tryQueueWoodBreak(ServerLevel level, ServerPlayer player, int routineScore) {
        tryQueue(level, player, routineScore, EchoType.WOOD_BREAK, 60L, 40);
    }

    public void tryQueueWoodPlace(ServerLevel level, ServerPlayer player, int routineScore) {
        tryQueue(level, player, routineScore, EchoType.WOOD_PLACE, 60L, 40);
    }

    public void tryQueueGravelBreak(ServerLevel level, ServerPlayer player, int routineScore) {
        tryQueue(level, player, routineScore, EchoType.GRAVEL_BREAK, 60L, 40);
    }

    public void tryQueueDirtBreak(ServerLevel level, ServerPlayer player, int routineScore) {
        tryQueue(level, player, routineScore, EchoType.DIRT_BREAK, 60L, 40);
    }

    /**
     * The gates run in order: config switch, routine score of at least 35, no active cooldown,
     * then a random roll that is drawn only if the earlier checks pass.
     */
    private boolean canTrigger(ServerPlayer player, int routineScore, ServerLevel level) {
        if (!HushConfig.acousticMirroringEnabled()) return false;
        if (routineScore < 35) return false;
        if (cooldowns.containsKey(player.m_20148_())) return false;
        double intensity = HushConfig.scareIntensity();
        return level.f_46441_.m_188501_() < (float) (TRIGGER_CHANCE * intensity);
    }

    private int scaledCooldown() {
        double intensity = HushConfig.scareIntensity();
        // A floor of 200 applies: intensity 2 gives 600, while intensity 10 would give 120 and is
        // raised to 200.
        return Math.max(200, (int)(COOLDOWN_TICKS / intensity));
    }

    public void processPending(ServerLevel level, HushAudioDirector audioDirector) {
        if (pending.isEmpty()) return;
        long gameTime = level.m_46467_();
        // Tails that playEcho queues are collected here and appended after removeIf, because
        // ArrayList forbids changing pending during its own removeIf.
        List<PendingEcho> toAdd = new ArrayList<>();

        pending.removeIf(echo -> {
            if (gameTime < echo.executeAt()) return false;
            // An echo more than 100 ticks overdue is dropped unplayed and its count is released.
            if (gameTime - echo.executeAt() > RHYTHM_HISTORY_WINDOW_TICKS) {
                pendingPerPlayer.merge(echo.playerUUID(), -1, (a, b) -> a + b <= 0 ? null : a + b);
                return true;
            }
            // Safe access to server instance
            if (level.m_7654_() == null) {
                pendingPerPlayer.merge(echo.playerUUID(), -1, (a, b) -> a + b <= 0 ? null : a + b);
                return true;
            }
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(echo.playerUUID());
            if (player == null || player.m_21224_()) {
                pendingPerPlayer.merge(echo.playerUUID(), -1, (a, b) -> a + b <= 0 ? null : a + b);
                return true;
            }
            // The entry stays queued while the recipient is in another level; if they are not back
            // within the lateness window, it is dropped.
            if (!player.m_284548_().equals(level)) return false;

            playEcho(level, player, echo.type(), audioDirector, toAdd, gameTime, echo.executeAt());

            // playEcho may already have counted a tail, so the recipient's count briefly includes
            // both before this entry is released.
            pendingPerPlayer.merge(echo.playerUUID(), -1, (a, b) -> a + b <= 0 ? null : a + b);
            return true;
        });

        pending.addAll(toAdd);
    }

    /**
     * Grants the acoustic_mirror advancement once per player through a persistent flag, then draws
     * a random placement: angle 165 to 195, distance 8 to 16 and volume 0.16 to 0.26.
     */
    private void playEcho(ServerLevel level, ServerPlayer player, EchoType type, HushAudioDirector audioDirector, List<PendingEcho> toAdd, long gameTime, long executeAt) {
        if (!player.getPersistentData().m_128471_("thehush:granted_acoustic_mirror")) {
            player.getPersistentData().m_128379_("thehush:granted_acoustic_mirror", true);
            HushAdvancements.grant(player, "acoustic_mirror");
        }

        double behindAngle = 165.0 + level.f_46441_.m_188500_() * 30.0;
        double dist = 8.0 + level.f_46441_.m_188500_() * 8.0;
        float vol = 0.16f + (level.f_46441_.m_188501_() * 0.10f);

        switch (type) {
            case MINING -> {
                audioDirector.playOffsetCue(level, player, SoundEvents.f_12442_, behindAngle, dist, vol, 0.8f + level.f_46441_.m_188501_() * 0.2f);
                boolean rhythm = HushConfig.rhythmEchoEnabled();
                int maxCap = rhythm ? RHYTHM_MAX_PENDING_PER_PLAYER : MAX_PENDING_PER_PLAYER;
                if (level.f_46441_.m_188501_() < 0.65f && pendingCount(player.m_20148_()) < maxCap) {
                    // With chance 0.65, a tail is timed 12 to 19 ticks from executeAt rather than
                    // from now, so a mining echo played late keeps its gap to the tail.
                    toAdd.add(new PendingEcho(executeAt + 12L + level.f_46441_.m_188503_(8), player.m_20148_(), EchoType.MINING_TAIL));
                    pendingPerPlayer.merge(player.m_20148_(), 1, Integer::sum);
                }
            }
            case MINING_TAIL -> {
                audioDirector.playOffsetCue(level, player, SoundEvents.f_12446_, behindAngle, dist, vol * 0.75f, 0.75f + level.f_46441_.m_188501_() * 0.15f);
            }
            case PLACING -> {
                audioDirector.playOffsetCue(level, player, SoundEvents.f_12447_, behindAngle, dist, vol, 0.85f + level.f_46441_.m_188501_() * 0.15f);
            }
            case SPRINTING -> {
                audioDirector.playFootstepBehind(level, player, vol);
                boolean rhythm = HushConfig.rhythmEchoEnabled();
                int maxCap = rhythm ? RHYTHM_MAX_PENDING_PER_PLAYER : MAX_PENDING_PER_PLAYER;
                if (pendingCount(player.m_20148_()) < maxCap) {
                    // Sprinting adds a tail 5 to 8 ticks after executeAt whenever the recipient is
                    // under the cap.
                    toAdd.add(new PendingEcho(executeAt + 5L + level.f_46441_.m_188503_(4), player.m_20148_(), EchoType.SPRINTING_TAIL));
                    pendingPerPlayer.merge(player.m_20148_(), 1, Integer::sum);
                }
            }
            case SPRINTING_TAIL -> {
                // The tail plays at 0.6 of the drawn volume.
                audioDirector.playFootstepBehind(level, player, vol * 0.6f);
            }
            case CHEST_OPEN -> {
                audioDirector.playOffsetCue(level, player, SoundEvents.f_11749_, behindAngle, dist, vol, 0.9f + level.f_46441_.m_188501_() * 0.2f);
            }
            case WOOD_BREAK -> {
                audioDirector.playOffsetCue(level, player, SoundEvents.f_12630_, behindAngle, dist, vol, 0.8f + level.f_46441_.m_188501_() * 0.2f);
            }
            case WOOD_PLACE -> {
                audioDirector.playOffsetCue(level, player, SoundEvents.f_12635_, behindAngle, dist, vol, 0.85f + level.f_46441_.m_188501_() * 0.15f);
            }
            case GRAVEL_BREAK -> {
                audioDirector.playOffsetCue(level, player, SoundEvents.f_11993_, behindAngle, dist, vol, 0.8f + level.f_46441_.m_188501_() * 0.2f);
            }
            case DIRT_BREAK -> {
                audioDirector.playOffsetCue(level, player, SoundEvents.f_11988_, behindAngle, dist, vol, 0.8f + level.f_46441_.m_188501_() * 0.2f);
            }
            default -> {
            }
        }
    }
}
