/*
 * Grants this mod's advancements by path by completing their criteria, then mirrors each result
 * into a per-player persistent-data flag and hands out an item for some paths. Grants made in the
 * first 200 server ticks, or within 5 ticks of that player's last grant, go into an ordered
 * per-player queue that flushPending replays. isGranted and grant both resync the flag with the
 * real progress whenever the advancement can be found; otherwise the flag is the answer.
 */
package com.selranor.thehush.util;

import com.mojang.logging.LogUtils;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModItems;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

public final class HushAdvancements {

	public static final String FIRST_ENCOUNTER = "first_encounter";
	public static final String FALSE_VEIN = "false_vein";
	public static final String UNBARRED = "unbarred";
	public static final String WARDED_SANCTUARY = "warded_sanctuary";
	public static final String FOOTSTEPS_BEHIND = "footsteps_behind";
	public static final String LIGHTS_OUT = "lights_out";
	public static final String WRONG_WALL = "wrong_wall";
	public static final String YOU_LOOKED_TWICE = "you_looked_twice";
	public static final String SURVIVED_THE_DARK = "survived_the_dark";
	public static final String HUSH_BANISHED = "hush_banished";
	public static final String ABOVE_YOU = "above_you";
	public static final String BREATH_ON_YOUR_NECK = "breath_on_your_neck";
	public static final String STILL_LISTENING = "still_listening";
	public static final String OLD_HABITS = "old_habits";
	public static final String IT_COUNTED = "it_counted";
	public static final String NO_SAFE_ROOM = "no_safe_room";
	public static final String LOST_RECORDS = "lost_records";
	public static final String VOICES_OF_THE_PAST = "voices_of_the_past";
	public static final String CASSETTE_ARCHIVIST = "cassette_archivist";
	public static final String THE_LONG_DARK = "the_long_dark";
	public static final String MISSING_SOMETHING = "missing_something";
	public static final String TAKEN_ALIVE = "taken_alive";
	public static final String ESCAPED_THE_ROOM = "escaped_the_room";
	public static final String DONT_STARE = "dont_stare";
	public static final String THE_SUN_STILL_REMEMBERS_YOU = "the_sun_still_remembers_you";
	public static final String ECLIPSE_SURVIVOR = "eclipse_survivor";
	public static final String CODEX_COMPLETE = "codex_complete";
	public static final String SPIRIT_LENS_ACQUIRED = "spirit_lens_acquired";
	public static final String SNAPSHOT_REVEAL = "snapshot_reveal";
	public static final String MIMIC_AMBUSH = "mimic_ambush";
	public static final String DOPPELGANGER_SIGHTING = "doppelganger_sighting";
	public static final String DOPPELGANGER_GONE = "doppelganger_gone";
	public static final String TEXTURE_GLITCH = "texture_glitch";
	public static final String TOOLTIP_GLITCH = "tooltip_glitch";
	public static final String CORNER_PEEK = "corner_peek";
	public static final String ACOUSTIC_MIRROR = "acoustic_mirror";
	public static final String META_SCREEN = "meta_screen";
	public static final String SHADOW_TRIPWIRE = "shadow_tripwire";
	public static final String TUNNEL_GASLIGHT = "tunnel_gaslight";
	public static final String PORTAL_BREACH = "portal_breach";
	public static final String CORRUPTION_WITNESS = "corruption_witness";
	public static final String SURFACE_ENCOUNTER = "surface_encounter";
	public static final String PET_REACTION = "pet_reaction";
	public static final String NEST_DISCOVERED = "nest_discovered";
	public static final String FEINT_EXPERIENCED = "feint_experienced";
	public static final String PREDICTIVE_AMBUSH = "predictive_ambush";
	public static final String VULNERABILITY_STRUCK = "vulnerability_struck";
	public static final String MOB_MADNESS = "mob_madness";
	public static final String VICTIM_REMNANT = "victim_remnant";
	public static final String SHARED_PARANOIA = "shared_paranoia";
	public static final String MASS_HYSTERIA = "mass_hysteria";
	public static final String PERFECT_SKILL_CHECK = "perfect_skill_check";
	public static final String SURVIVED_CONSUMPTION = "survived_consumption";
	public static final String GAZE_PARRY_HELD = "gaze_parry_held";
	public static final String EXTREME_RARE_EVENT = "extreme_rare_event";

	/**
	 * Prefix of the persistent-data flag key; for example, path lights_out is stored under
	 * hush_granted_lights_out.
	 */
	private static final String GRANT_FLAG_PREFIX = "hush_granted_";
	/**
	 * Minimum gap in server ticks between two top-level grants for one player; a grant that comes
	 * sooner is queued instead.
	 */
	private static final int ANTI_SPAM_TICKS = 5;

	private HushAdvancements() {
	}

	/**
	 * Server tick of each player's last completed top-level grant; only depth-0 grants read or
	 * write it.
	 */
	private static final ConcurrentHashMap<UUID, Integer> LAST_GRANT_TICK = new ConcurrentHashMap<>();
	/**
	 * Per-player pending paths in insertion order; each set is synchronized because the outer map
	 * is concurrent and sets are shared across calls.
	 */
	private static final ConcurrentHashMap<UUID, Set<String>> PENDING_ADVANCEMENTS = new ConcurrentHashMap<>();

	private static void queuePending(ServerPlayer player, String path) {
		PENDING_ADVANCEMENTS
				.computeIfAbsent(player.m_20148_(), ignored -> Collections.synchronizedSet(new LinkedHashSet<>()))
				.add(path);
	}

	/**
	 * The queue is removed before it is replayed, so paths queued again during the replay land in
	 * a fresh set for a later flush. Each replay goes through the public grant, so the anti-spam
	 * gap applies again. For example, flushing two queued paths at one tick grants the first and
	 * requeues the second.
	 */
	public static void flushPending(ServerPlayer player) {
		// Checking the whole map first skips the UUID lookup when nothing is queued for anyone.
		if (player == null || PENDING_ADVANCEMENTS.isEmpty()) {
			return;
		}
		Set<String> pending = PENDING_ADVANCEMENTS.remove(player.m_20148_());
		if (pending == null || pending.isEmpty()) {
			return;
		}
		for (String path : pending) {
			grant(player, path);
		}
	}

	/**
	 * Only the anti-spam tick is dropped; the player's pending queue stays in place.
	 */
	public static void clearPlayerRuntimeState(UUID uuid) {
		LAST_GRANT_TICK.remove(uuid);
	}

	/**
	 * Empties both maps for every player; persistent flags are left as they are.
	 */
	public static void clearRuntimeState() {
		LAST_GRANT_TICK.clear();
		PENDING_ADVANCEMENTS.clear();
	}

	/**
	 * When the server and the advancement exist, the live progress decides and the flag is
	 * rewritten if it differs; for example, a revoked advancement flips a true flag back to false.
	 * Otherwise the stored flag is returned.
	 */
	public static boolean isGranted(ServerPlayer player, String path) {
		if (player == null) {
			return false;
		}
		if (player.f_8924_ != null) {
			// Paths resolve in the thehush namespace; for example, FALSE_VEIN looks up
			// thehush:false_vein.
			Advancement advancement = player.f_8924_.m_129889_().m_136041_(ResourceLocation.m_135820_("thehush:" + path));
			if (advancement != null) {
				boolean done = player.m_8960_().m_135996_(advancement).m_8193_();
				if (done != player.getPersistentData().m_128471_(GRANT_FLAG_PREFIX + path)) {
					player.getPersistentData().m_128379_(GRANT_FLAG_PREFIX + path, done);
				}
				return done;
			}
		}
		return player.getPersistentData().m_128471_(GRANT_FLAG_PREFIX + path);
	}

	public static void grant(ServerPlayer player, String path) {
		grant(player, path, 0);
	}

	private static final Logger LOGGER = LogUtils.getLogger();

	private static void grant(ServerPlayer player, String path, int depth) {
		if (player == null) {
			return;
		}
		if (depth > 20) {
			LOGGER.warn("[TheHush] Recursive advancement grant depth limit reached for path: {}", path);
			return;
		}
		// Grants during the first 200 server ticks are deferred until flushed
		if (player.f_8924_ != null && player.f_8924_.m_129921_() < 200) {
			// FIRST_ENCOUNTER still marks the direct encounter immediately, so HushMemory records
			// it even while the advancement waits in the queue.
			queuePending(player, path);
			if (FIRST_ENCOUNTER.equals(path)) {
				HushMemory.markDirectEncounter(player);
			}
			return;
		}

		// The flag is resynced first: a completed advancement sets it and an incomplete one clears
		// it. With no server the flag alone decides, and when the advancement is not found the
		// grant goes on as not granted.
		boolean alreadyGranted = false;
		if (player.f_8924_ != null) {
			Advancement advancement = player.f_8924_.m_129889_().m_136041_(ResourceLocation.m_135820_("thehush:" + path));
			if (advancement != null) {
				AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
				if (progress.m_8193_()) {
					alreadyGranted = true;
					if (!player.getPersistentData().m_128471_(GRANT_FLAG_PREFIX + path)) {
						player.getPersistentData().m_128379_(GRANT_FLAG_PREFIX + path, true);
					}
				} else {
					if (player.getPersistentData().m_128471_(GRANT_FLAG_PREFIX + path)) {
						player.getPersistentData().m_128379_(GRANT_FLAG_PREFIX + path, false);
					}
				}
			}
		} else {
			alreadyGranted = player.getPersistentData().m_128471_(GRANT_FLAG_PREFIX + path);
		}

		if (alreadyGranted) {
			return;
		}

		if (depth == 0) {
			int tick = player.f_8924_ != null ? player.f_8924_.m_129921_() : 0;
			Integer lastTick = LAST_GRANT_TICK.get(player.m_20148_());
			// For example, a last grant at tick 1000 and this call at 1003 gives 3 < 5, so the
			// path is queued; a call at 1005 goes ahead.
			if (lastTick != null && tick - lastTick < ANTI_SPAM_TICKS) {
				queuePending(player, path);
				return;
			}
		}

		if (FIRST_ENCOUNTER.equals(path)) {
			HushMemory.markDirectEncounter(player);
		}
		// The encounter is marked before these early returns, so it is recorded even when no
		// server or advancement is available.
		if (player.f_8924_ == null) {
			return;
		}
		Advancement advancement = player.f_8924_.m_129889_().m_136041_(ResourceLocation.m_135820_("thehush:" + path));
		if (advancement == null) {
			return;
		}
		AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
		if (progress.m_8193_()) {
			player.getPersistentData().m_128379_(GRANT_FLAG_PREFIX + path, true);
			return;
		}
		for (String criterion : progress.m_8219_()) {
			player.m_8960_().m_135988_(advancement, criterion);
		}
		// The anti-spam tick is recorded only when a top-level grant reaches this point, so queued
		// or already granted paths never move it.
		player.getPersistentData().m_128379_(GRANT_FLAG_PREFIX + path, true);
		
		if (depth == 0) {
			LAST_GRANT_TICK.put(player.m_20148_(), player.f_8924_ != null ? player.f_8924_.m_129921_() : 0);
		}
		
		// Rewards are handed out only here, after a grant this call made, so every earlier return
		// gives no item.
		triggerAdvancementRewards(player, path, advancement);
	}

	/**
	 * Gives nothing when the advancement's m_138320_ value is null. Nine paths map to a fixed
	 * stack, for example WARDED_SANCTUARY to two ward candles; every other path keeps the empty
	 * stack and gets nothing.
	 */
	private static void triggerAdvancementRewards(ServerPlayer player, String path, Advancement advancement) {
		if (advancement.m_138320_() == null) {
			return;
		}
		ItemStack rewardItem = ItemStack.f_41583_;
		if (WARDED_SANCTUARY.equals(path)) {
			rewardItem = new ItemStack(ModBlocks.HUSH_WARD_CANDLE.get(), 2);
		} else if (VOICES_OF_THE_PAST.equals(path)) {
			rewardItem = new ItemStack(ModItems.CASSETTE_1.get(), 1);
		} else if (CASSETTE_ARCHIVIST.equals(path)) {
			rewardItem = new ItemStack(ModItems.POCKET_WATCH.get(), 1);
		} else if (TAKEN_ALIVE.equals(path)) {
			rewardItem = new ItemStack(ModItems.CRACKED_COMPASS.get(), 1);
		} else if (ESCAPED_THE_ROOM.equals(path)) {
			rewardItem = new ItemStack(ModItems.POCKET_WATCH.get(), 1);
		} else if (ECLIPSE_SURVIVOR.equals(path)) {
			rewardItem = new ItemStack(ModItems.BONE_TABLET.get(), 1);
		} else if (NEST_DISCOVERED.equals(path)) {
			rewardItem = new ItemStack(ModItems.CRACKED_COMPASS.get(), 1);
		} else if (SURVIVED_CONSUMPTION.equals(path)) {
			rewardItem = new ItemStack(ModItems.BONE_TABLET.get(), 1);
		} else if (EXTREME_RARE_EVENT.equals(path)) {
			rewardItem = new ItemStack(ModItems.CURSED_PAGE.get(), 1);
		}

		// The player's fallback call runs only when the inventory call reports failure, so the
		// stack is handed over once either way.
		if (!rewardItem.m_41619_() && !player.m_150109_().m_36054_(rewardItem)) {
			player.m_36176_(rewardItem, false);
		}
	}
}
