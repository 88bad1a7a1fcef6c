/*
 * Schedules quiet, delayed echoes of a player's own actions and later plays them from behind that
 * player. Each tryQueue method passes canTrigger, refuses if the player already has three pending
 * entries, appends a PendingEcho with a future execute time, and starts a cooldown for that
 * player. processPending fires echoes that have come due through HushAudioDirector, and
 * tickCooldowns counts cooldowns down by one per call. The cooldowns map and pending list are
 * shared instance state; clearPlayer empties both for one player.
 */
package com.selranor.thehush.event;

import com.selranor.thehush.config.HushConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;

/**
 * Handles delayed echo playback for routine player actions.
 * When a player with a high enough routine score acts, the matching sound is
 * delayed and played quietly from behind them as if stalking.
 */
public class HushAcousticMirrorManager {
	/**
	 * Base roll chance, multiplied by the configured scare intensity in canTrigger: intensity 1.0
	 * gives 0.04, intensity 2.0 gives 0.08.
	 */
	private static final float TRIGGER_CHANCE = 0.04F;
	/**
	 * Base cooldown, divided by scare intensity in scaledCooldown.
	 */
	private static final int COOLDOWN_TICKS = 1200;

	/**
	 * A player is on cooldown exactly while a key for them is present here, because tickCooldowns
	 * removes entries once they reach zero or below.
	 */
	private final Map<UUID, Integer> cooldowns = new HashMap<>();
	/**
	 * Holds echoes not yet played, in any order; processPending checks every entry on each call.
	 */
	private final List<PendingEcho> pending = new ArrayList<>();

	enum EchoType { MINING, PLACING, SPRINTING, SPRINTING_TAIL, CHEST_OPEN, WOOD_BREAK, WOOD_PLACE, GRAVEL_BREAK, DIRT_BREAK }
	/**
	 * Enforced only by the tryQueue methods; the SPRINTING_TAIL entry added in playEcho does not
	 * check this limit.
	 */
	private static final int MAX_PENDING_PER_PLAYER = 3;

	private record PendingEcho(long executeAt, UUID playerUUID, EchoType type) {}

	/**
	 * Each call subtracts one from every cooldown, then drops entries at zero or below. A value of
	 * 1400 therefore blocks triggers for 1400 calls.
	 */
	public void tickCooldowns() {
		cooldowns.replaceAll((id, cd) -> cd - 1);
		cooldowns.entrySet().removeIf(e -> e.getValue() <= 0);
	}

	/**
	 * Drops the player's cooldown and all of their queued echoes, so nothing is left behind for
	 * that UUID.
	 */
	public void clearPlayer(UUID uuid) {
		cooldowns.remove(uuid);
		pending.removeIf(e -> e.playerUUID().equals(uuid));
	}

	private int pendingCount(UUID uuid) {
		return (int) pending.stream().filter(e -> e.playerUUID().equals(uuid)).count();
	}

	/**
	 * The three guards run in order, so a refused roll or a full queue leaves the cooldown
	 * unchanged.
	 */
	public void tryQueueMining(ServerLevel level, ServerPlayer player, int routineScore) {
		if (!canTrigger(player, routineScore, level)) return;
		if (pendingCount(player.m_20148_()) >= MAX_PENDING_PER_PLAYER) return;

		// 3-5 second delay = 60-100 ticks
		long delay = 60 + level.f_46441_.m_188503_(40);
		pending.add(new PendingEcho(level.m_46467_() + delay, player.m_20148_(), EchoType.MINING));
		// The cooldown is set only after an echo is queued. At intensity 1.0, 1200 plus a random
		// draw is added, for example 1200 + 150 = 1350.
		cooldowns.put(player.m_20148_(), scaledCooldown() + level.f_46441_.m_188503_(400));
	}

	public void tryQueuePlace(ServerLevel level, ServerPlayer player, int routineScore) {
		if (!canTrigger(player, routineScore, level)) return;
		if (pendingCount(player.m_20148_()) >= MAX_PENDING_PER_PLAYER) return;

		long delay = 60 + level.f_46441_.m_188503_(40);
		pending.add(new PendingEcho(level.m_46467_() + delay, player.m_20148_(), EchoType.PLACING));
		cooldowns.put(player.m_20148_(), scaledCooldown() + level.f_46441_.m_188503_(400));
	}

	public void tryQueueSprint(ServerLevel level, ServerPlayer player, int routineScore) {
		if (!canTrigger(player, routineScore, level)) return;
		if (pendingCount(player.m_20148_()) >= MAX_PENDING_PER_PLAYER) return;

		// Sprint echoes use a shorter base delay of 40 ticks, so with a draw of 10 the echo is due
		// 50 ticks after queuing.
		long delay = 40 + level.f_46441_.m_188503_(20);
		pending.add(new PendingEcho(level.m_46467_() + delay, player.m_20148_(), EchoType.SPRINTING));
		cooldowns.put(player.m_20148_(), scaledCooldown() + level.f_46441_.m_188503_(400));
	}

	public void tryQueueChestOpen(ServerLevel level, ServerPlayer player, int routineScore) {
		if (!canTrigger(player, routineScore, level)) return;
		if (pendingCount(player.m_20148_()) >= MAX_PENDING_PER_PLAYER) return;
		// Chest echoes wait longer: 80 ticks plus a draw from 60.
		long delay = 80 + level.f_46441_.m_188503_(60);
		pending.add(new PendingEcho(level.m_46467_() + delay, player.m_20148_(), EchoType.CHEST_OPEN));
		cooldowns.put(player.m_20148_(), scaledCooldown() + level.f_46441_.m_188503_(400));
	}

	public void tryQueueWoodBreak(ServerLevel level, ServerPlayer player, int routineScore) {
		if (!canTrigger(player, routineScore, level)) return;
		if (pendingCount(player.m_20148_()) >= MAX_PENDING_PER_PLAYER) return;
		long delay = 60 + level.f_46441_.m_188503_(40);
		pending.add(new PendingEcho(level.m_46467_() + delay, player.m_20148_(), EchoType.WOOD_BREAK));
		cooldowns.put(player.m_20148_(), scaledCooldown() + level.f_46441_.m_188503_(400));
	}

	public void tryQueueWoodPlace(ServerLevel level, ServerPlayer player, int routineScore) {
		if (!canTrigger(player, routineScore, level)) return;
		if (pendingCount(player.m_20148_()) >= MAX_PENDING_PER_PLAYER) return;
		long delay = 60 + level.f_46441_.m_188503_(40);
		pending.add(new PendingEcho(level.m_46467_() + delay, player.m_20148_(), EchoType.WOOD_PLACE));
		cooldowns.put(player.m_20148_(), scaledCooldown() + level.f_46441_.m_188503_(400));
	}

	public void tryQueueGravelBreak(ServerLevel level, ServerPlayer player, int routineScore) {
		if (!canTrigger(player, routineScore, level)) return;
		if (pendingCount(player.m_20148_()) >= MAX_PENDING_PER_PLAYER) return;
		long delay = 60 + level.f_46441_.m_188503_(40);
		pending.add(new PendingEcho(level.m_46467_() + delay, player.m_20148_(), EchoType.GRAVEL_BREAK));
		cooldowns.put(player.m_20148_(), scaledCooldown() + level.f_46441_.m_188503_(400));
	}

	public void tryQueueDirtBreak(ServerLevel level, ServerPlayer player, int routineScore) {
		if (!canTrigger(player, routineScore, level)) return;
		if (pendingCount(player.m_20148_()) >= MAX_PENDING_PER_PLAYER) return;
		long delay = 60 + level.f_46441_.m_188503_(40);
		pending.add(new PendingEcho(level.m_46467_() + delay, player.m_20148_(), EchoType.DIRT_BREAK));
		cooldowns.put(player.m_20148_(), scaledCooldown() + level.f_46441_.m_188503_(400));
	}

	/**
	 * Cheapest checks come first. The random roll is taken only after the config switch, the score
	 * threshold and the cooldown check all pass.
	 */
	private boolean canTrigger(ServerPlayer player, int routineScore, ServerLevel level) {
		if (!HushConfig.acousticMirroringEnabled()) return false;
		if (routineScore < 35) return false;
		if (cooldowns.containsKey(player.m_20148_())) return false;

		double intensity = HushConfig.scareIntensity();
		// With intensity 1.5 the threshold is 0.06, so a float draw of 0.05 triggers and 0.07 does
		// not.
		return level.f_46441_.m_188501_() < (float) (TRIGGER_CHANCE * intensity);
	}

	/**
	 * Higher intensity shortens the cooldown: 1200 / 2.0 = 600, while 1200 / 10.0 = 120 is raised
	 * to the 200 floor.
	 */
	private int scaledCooldown() {
		return Math.max(200, (int) (COOLDOWN_TICKS / HushConfig.scareIntensity()));
	}

	public void processPending(ServerLevel level, HushAudioDirector audioDirector) {
		if (pending.isEmpty()) return;

		long gameTime = level.m_46467_();
		List<PendingEcho> toAdd = new ArrayList<>();

		// Returning true removes the entry. Entries not yet due stay queued.
		pending.removeIf(echo -> {
			if (gameTime < echo.executeAt()) return false;
			// Entries more than 100 ticks overdue are discarded unplayed. This also ends entries
			// that keep being deferred by the level check below.
			if (gameTime - echo.executeAt() > 100) return true;

			if (level.m_7654_() == null) return true;
			var player = level.m_7654_().m_6846_().m_11259_(echo.playerUUID());
			if (player == null || player.m_21224_()) return true;
			// When the player is in a different level, the entry is kept so a later call with that
			// level can play it, until the 100-tick limit drops it.
			if (!player.m_284548_().equals(level)) return false;

			playEcho(level, player, echo.type(), audioDirector, toAdd, gameTime);
			return true;
		});

		// New entries are collected in toAdd and added only here, because adding to an ArrayList
		// while removeIf walks it would throw ConcurrentModificationException.
		pending.addAll(toAdd);
	}

	/**
	 * One angle, distance and volume are drawn per echo. The offset cues use all three, while the
	 * footstep cases use only the volume.
	 */
	private void playEcho(ServerLevel level, ServerPlayer player, EchoType type,
			HushAudioDirector audioDirector, List<PendingEcho> toAdd, long gameTime) {
		// Angle 165-195 degrees = nearly directly behind
		double behindAngle = 165.0 + level.f_46441_.m_188500_() * 30.0;
		// Distance 8-16 blocks
		double dist = 8.0 + level.f_46441_.m_188500_() * 8.0;
		// Quiet but noticeable: 0.16-0.26
		float vol = 0.16F + level.f_46441_.m_188501_() * 0.10F;

		switch (type) {
			case MINING -> {
				audioDirector.playOffsetCue(level, player,
						SoundEvents.f_12442_, behindAngle, dist, vol,
						0.8F + level.f_46441_.m_188501_() * 0.2F);
			}
			case PLACING -> {
				audioDirector.playOffsetCue(level, player,
						SoundEvents.f_12447_, behindAngle, dist, vol,
						0.85F + level.f_46441_.m_188501_() * 0.15F);
			}
			case SPRINTING -> {
				audioDirector.playFootstepBehind(level, player, vol);
				// Schedules a second, softer footstep 5 or more ticks after this one through
				// toAdd, so a sprint echo is heard as two steps.
				toAdd.add(new PendingEcho(gameTime + 5L + level.f_46441_.m_188503_(4),
						player.m_20148_(), EchoType.SPRINTING_TAIL));
			}
			case SPRINTING_TAIL -> {
				// The tail plays at 60% of its own volume draw, so a draw of 0.20 gives 0.12.
				audioDirector.playFootstepBehind(level, player, vol * 0.6F);
			}
			case CHEST_OPEN -> {
				audioDirector.playOffsetCue(level, player,
						SoundEvents.f_11749_, behindAngle, dist, vol,
						0.9F + level.f_46441_.m_188501_() * 0.2F);
			}
			case WOOD_BREAK -> {
				audioDirector.playOffsetCue(level, player,
						SoundEvents.f_12630_, behindAngle, dist, vol,
						0.8F + level.f_46441_.m_188501_() * 0.2F);
			}
			case WOOD_PLACE -> {
				audioDirector.playOffsetCue(level, player,
						SoundEvents.f_12635_, behindAngle, dist, vol,
						0.85F + level.f_46441_.m_188501_() * 0.15F);
			}
			case GRAVEL_BREAK -> {
				audioDirector.playOffsetCue(level, player,
						SoundEvents.f_11993_, behindAngle, dist, vol,
						0.8F + level.f_46441_.m_188501_() * 0.2F);
			}
			case DIRT_BREAK -> {
				audioDirector.playOffsetCue(level, player,
						SoundEvents.f_11988_, behindAngle, dist, vol,
						0.8F + level.f_46441_.m_188501_() * 0.2F);
			}
		}
	}
}
