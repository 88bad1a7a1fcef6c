package com.selranor.thehush.system;

import com.mojang.logging.LogUtils;
import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.event.HushSanityEvent;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.network.HushTinnitusPacket;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushModCompat;
import com.selranor.thehush.util.HushPlayerCues;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Tracks per-player sanity from 0 to the ritual-lowered ceiling, draining it from darkness,
 * attention and nearby Hushes, restoring it from light, warmth, pets and wards, and firing cues as
 * it falls.
 */
public class HushSanityManager implements HushManager {
	private static final Logger LOGGER = LogUtils.getLogger();

	public static final float MAX_SANITY = 100f;
	private static final float RITUAL_SANITY_FLOOR = 25f;
	// Ritual sanity debt per player. Accumulated via applyRitualSanityDebt(), it lowers
	// the player's maximum sanity below 100 (never below RITUAL_SANITY_FLOOR).
	private static final Map<UUID, Float> ritualSanityDebt = new ConcurrentHashMap<>();

	/**
	 * Expiry maps hold absolute level times from level.m_46467_(). A missing entry reads as 0, so
	 * the first check always passes.
	 */
	private final Map<UUID, Long> whisperExpiry = new ConcurrentHashMap<>();
	private final Map<UUID, Long> hallucinationExpiry = new ConcurrentHashMap<>();
	private final Map<UUID, Float> playerSanity = new ConcurrentHashMap<>();
	private final Map<UUID, Boolean> campfireCache = new ConcurrentHashMap<>();
	private final Map<UUID, Long> campfireExpiry = new ConcurrentHashMap<>();
	private final Map<UUID, Boolean> petCache = new ConcurrentHashMap<>();
	private final Map<UUID, Long> petExpiry = new ConcurrentHashMap<>();
	// Tracks the last sanity tier the player crossed into, so the tier cues
	// don't repeat on every tick while a player remains below it. Moves back
	// up once sanity recovers past the tier plus a small gap (default 100).
	private final Map<UUID, Integer> lastReportedSanityThreshold = new ConcurrentHashMap<>();
	// Paranoia break state — kept in memory only.
	private final Map<UUID, Long> insanityBreakExpiry = new ConcurrentHashMap<>();
	private final Map<UUID, Boolean> insanityBreakTriggered = new ConcurrentHashMap<>();

	public void tick(ServerLevel level, ServerPlayer player, int attention, boolean hushNearby,
			HushAudioDirector audioDirector, HushHallucinationManager hallucinationManager,
			HushBaseSabotageManager sabotageManager, List<HushEntity> cachedLevelHushes) {
		// Passes no teammates and no hysterical count.
		tick(level, player, attention, hushNearby, audioDirector, hallucinationManager, sabotageManager,
				cachedLevelHushes, 0, 0);
	}

	public void tick(ServerLevel level, ServerPlayer player, int attention, boolean hushNearby,
			HushAudioDirector audioDirector, HushHallucinationManager hallucinationManager,
			HushBaseSabotageManager sabotageManager, List<HushEntity> cachedLevelHushes, int nearbyTeammates,
			int hystericalCount) {
		// Players returned here are never ticked, so their sanity stays frozen.
		if (player.m_7500_() || player.m_5833_() || player.m_21224_()) {
			return;
		}

		if (!HushConfig.sanitySystemEnabled()) {
			return;
		}

		UUID uuid = player.m_20148_();
		Float cached = playerSanity.get(uuid);
		float currentSanity;
		if (cached != null) {
			currentSanity = cached;
		} else {
			// Without a cached value, the persisted sanity is used. A new player starts at the
			// current ceiling.
			if (player.getPersistentData().m_128441_("thehush:sanity")) {
				currentSanity = player.getPersistentData().m_128457_("thehush:sanity");
			} else {
				currentSanity = effectiveMaxSanity(uuid);
			}
		}
		int effectiveLight = calculateEffectiveLight(level, player);
		long now = level.m_46467_();

		// Check proximity to Hush Ward Block or held Ward Candle
		boolean nearWard = HushWardRegistry.isInsideWard(level, player.m_20183_());
		boolean holdingWard = player.m_21205_().m_150930_(ModBlocks.HUSH_WARD_CANDLE.get().m_5456_())
				|| player.m_21206_().m_150930_(ModBlocks.HUSH_WARD_CANDLE.get().m_5456_());
		// Check proximity to an owned tamed pet (pet bond)
		boolean nearPet;
		if (now < petExpiry.getOrDefault(uuid, 0L)) {
			nearPet = petCache.getOrDefault(uuid, false);
		} else {
			nearPet = isNearTamedPet(level, player);
			petCache.put(uuid, nearPet);
			// The pet scan is refreshed every 20 ticks, one second.
			petExpiry.put(uuid, now + 20L);
		}
		// Check proximity to a burning campfire (warmth bonus).
		// Result is cached and refreshed every 60 ticks (3 s) to avoid rescanning
		// the grid surrounding the player on every single tick.
		boolean nearCampfire;
		if (now < campfireExpiry.getOrDefault(uuid, 0L)) {
			nearCampfire = campfireCache.getOrDefault(uuid, false);
		} else {
			nearCampfire = isNearLitCampfire(level, player.m_20183_());
			campfireCache.put(uuid, nearCampfire);
			campfireExpiry.put(uuid, now + 60L);
		}

		// Calculate drain
		float drain = calculateDrain(level, player, attention, hushNearby, cachedLevelHushes, effectiveLight, nearWard,
				holdingWard, nearPet);
		// Scale drain by the group safety multiplier for nearby teammates.
		drain *= HushContagionRules.getGroupSafetyMultiplier(nearbyTeammates);
		if (drain > 0) {
			// Drain is clamped at 0 before recovery is added, so recovery on the same tick can
			// still lift sanity off 0.
			currentSanity = Math.max(0, currentSanity - drain);
		}

		// Calculate recovery (applied on top of any drain)
		float recoveryCeiling = effectiveMaxSanity(uuid);
		float recovery = calculateRecovery(effectiveLight, nearCampfire, nearPet, nearWard, holdingWard);
		if (recovery > 0) {
			currentSanity = Math.min(recoveryCeiling, currentSanity + recovery);
		}

		// Personal grounding items held in either hand build a small drip of sanity
		// recovery, capped by the player's effectiveMaxSanity so ritual sacrifices
		// cannot be undone by a loaf of bread.
		currentSanity = tickInventoryGrounding(player, currentSanity, recoveryCeiling);

		// Effects see the value before any event handler adjusts it, so the zero-sanity branch can
		// run on a tick whose change is then cancelled.
		applyInsanityEffectsAndEvents(level, player, uuid, now, currentSanity, effectiveLight, audioDirector,
				hallucinationManager, sabotageManager);

		// Apply clamped and callback-adjusted sanity
		float oldSanityFloat = (cached != null) ? cached : currentSanity;
		int oldSanityInt = Math.round(oldSanityFloat);
		int newSanityInt = Math.round(currentSanity);
		if (oldSanityInt != newSanityInt) {
			HushSanityEvent event = new HushSanityEvent(player, oldSanityInt, newSanityInt);
			// A cancelled event throws away this tick's drain, recovery and grounding together.
			// Otherwise sanity snaps to the event's integer, so 70.4 dropping to 69.4 posts 70 to
			// 69 and stores exactly 69.
			if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
				currentSanity = oldSanityFloat; // Cancelled
			} else {
				currentSanity = event.getNewSanity(); // Handler adjustments
			}
		}
		playerSanity.put(uuid, currentSanity);

		// Fire a warning cue when the player first crosses into each sanity tier:
		// a whisper below 70, a tinnitus packet below 30, a heartbeat below 10.
		int sanityInt = Math.round(currentSanity);
		// lastInt is read once before every tier check, so a drop from 80 to 5 in one tick fires
		// the 70, 30 and 10 cues all on that tick. The last put wins.
		int lastInt = lastReportedSanityThreshold.getOrDefault(uuid, 100);

		if (sanityInt < 70 && lastInt >= 70) {
			audioDirector.playWhisperSanity(level, player);
			lastReportedSanityThreshold.put(uuid, 70);
		}
		if (sanityInt < 50 && lastInt >= 50) {
			lastReportedSanityThreshold.put(uuid, 50);
		}
		if (sanityInt < 30 && lastInt >= 30) {
			TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> player), new HushTinnitusPacket(200));
			lastReportedSanityThreshold.put(uuid, 30);
		}
		if (sanityInt < 10 && lastInt >= 10) {
			// Send biological heartbeat warning sound when sanity drops below 10
			HushPlayerCues.playHeadSound(
					player,
					ModSounds.HUSH_HEARTBEAT.get(),
					SoundSource.PLAYERS, 1.2F, 1.0F, level.f_46441_);
			lastReportedSanityThreshold.put(uuid, 10);
		}

		// Reset tracking once sanity recovers well above thresholds (hysteresis gap of
		// 5 pts)
		if (sanityInt >= 75 && lastInt <= 70)
			lastReportedSanityThreshold.put(uuid, 100);
		// The resets also compare against the tier read at the start of this tick. They step the
		// tracker back up by one tier only.
		if (sanityInt >= 55 && lastInt == 50)
			lastReportedSanityThreshold.put(uuid, 70);
		if (sanityInt >= 35 && lastInt == 30)
			lastReportedSanityThreshold.put(uuid, 50);
		if (sanityInt >= 15 && lastInt == 10)
			lastReportedSanityThreshold.put(uuid, 30);
	}

	private int calculateEffectiveLight(ServerLevel level, ServerPlayer player) {
		int blockLight = level.m_45517_(LightLayer.BLOCK, player.m_20183_());
		// Sky light has level.m_7445_() subtracted and can go below zero. Block 2 with sky 15
		// minus 11 yields 4, so the brighter source wins.
		int skyLight = level.m_45517_(LightLayer.SKY, player.m_20183_()) - level.m_7445_();
		return Math.max(blockLight, skyLight);
	}

	private float calculateDrain(ServerLevel level, ServerPlayer player,
			int attention, boolean hushNearby, List<HushEntity> cachedLevelHushes, int effectiveLight,
			boolean nearWard, boolean holdingWard, boolean nearPet) {
		float drainMultiplier = (float) (HushConfig.sanityDrainMultiplier()
				* HushWorldOrchestrator.getDifficultyMultiplier(player));

		float drain = 0f;

		// Light 0–3 uses the full darkness drain and 4–7 a quarter of the plain base. From 8 up
		// there is no darkness drain.
		if (effectiveLight <= 3) {
			// Darkness base drain; True Darkness uses its own configured base.
			float darkDrain = HushModCompat.isTrueDarknessLoaded()
					? (float) HushConfig.sanityDarknessDrainTrueDarkness()
					: (float) HushConfig.sanityDarknessDrain();
			// +25% below y=0 or in the Nether.
			if (player.m_20183_().m_123342_() < 0
					|| player.m_9236_().m_46472_().equals(Level.f_46429_)) {
				// A base of 0.1 becomes 0.125 here, before the darkness and global multipliers.
				darkDrain *= 1.25F;
			}
			darkDrain *= (float) HushConfig.sanityDarknessDrainMultiplier();
			drain += darkDrain * drainMultiplier;
		} else if (effectiveLight <= 7) {
			// Dim light gives a small amount of drain
			float darkDrain = (float) HushConfig.sanityDarknessDrain() * 0.25F;
			drain += darkDrain * drainMultiplier;
		}

		// Hush-attention drain
		if (attention > 0) {
			drain += ((float) attention * (float) HushConfig.sanityAttentionDrainRate()) * drainMultiplier;
		}

		// Direct proximity drain (when a Hush is nearby).
		// Distance ladder and magnitudes all config-driven.
		if (hushNearby) {
			int closeBlocks = HushConfig.sanityProximityCloseBlocks();
			int mediumBlocks = HushConfig.sanityProximityMediumBlocks();
			int farBlocks = HushConfig.sanityProximityFarBlocks();
			double rangeSq = (double) farBlocks * farBlocks;
			double closeSq = (double) closeBlocks * closeBlocks;
			double mediumSq = (double) mediumBlocks * mediumBlocks;
			int hushCount = 0;

			for (HushEntity hush : cachedLevelHushes) {
				double d = hush.m_20280_(player);
				// d is compared with squared block radii, so every threshold is squared once above
				// and no square root is taken.
				if (d <= rangeSq) {
					float proxDrain = 0;
					if (d <= closeSq) {
						proxDrain = (float) HushConfig.sanityProximityDrainClose();
					} else if (d <= mediumSq) {
						proxDrain = (float) HushConfig.sanityProximityDrainMedium();
					} else {
						proxDrain = (float) HushConfig.sanityProximityDrainFar();
					}

					// Directional drain (Gaze)
					net.minecraft.world.phys.Vec3 lookVec = player.m_20154_();
					// toHush is normalised, so dot rises as the view turns toward the Hush. Above
					// 0.6 the drain is multiplied by 1.75, above 0.2 by 1.25, otherwise by 1.
					net.minecraft.world.phys.Vec3 toHush = hush.m_20182_().m_82546_(player.m_20182_()).m_82541_();
					double dot = lookVec.m_82526_(toHush);

					float gazeMultiplier = 1.0F;
					if (dot > 0.6) { // Looking almost directly at it
						gazeMultiplier = 1.75F;
					} else if (dot > 0.2) { // Looking in its general direction
						gazeMultiplier = 1.25F;
					}

					// Every Hush after the first drains at half rate
					float compoundFactor = hushCount == 0 ? 1.0F : 0.5F;
					drain += (proxDrain * gazeMultiplier * drainMultiplier * compoundFactor);
					hushCount++;
				}
			}
		}

		// Hush Ward protection — block or candle greatly reduces passive darkness and
		// proximity drain.
		if (nearWard || holdingWard)
			drain *= 0.1F;
		// Tamed pet bond reduces drain.
		if (nearPet)
			drain *= 0.80F;

		return drain;
	}

	private float calculateRecovery(int effectiveLight,
			boolean nearCampfire, boolean nearPet, boolean nearWard, boolean holdingWard) {
		float recovery = 0f;

		// A campfire replaces the light-based recovery rather than adding to it. The pet and ward
		// bonuses below are flat and not scaled by config.
		if (nearCampfire) {
			recovery = (float) HushConfig.sanityCampfireRecovery();
		} else if (effectiveLight >= 12) {
			recovery = (float) HushConfig.sanityLightRecovery();
		} else if (effectiveLight >= 8) {
			recovery = (float) HushConfig.sanityLightRecovery() * 0.5f;
		}

		if (nearPet)
			recovery += 0.25F;
		// Hush Ward standing light adds a gentle bonus on top of its drain reduction.
		if (nearWard || holdingWard)
			recovery += 0.5F;

		return recovery;
	}

	private void applyInsanityEffectsAndEvents(ServerLevel level, ServerPlayer player, UUID uuid,
			long now, float currentSanity, int effectiveLight, HushAudioDirector audioDirector,
			HushHallucinationManager hallucinationManager, HushBaseSabotageManager sabotageManager) {
		// Insanity events and effects (only in darkness to prevent annoyances in
		// lighted areas)
		// Insanity thresholds / cooldowns — pulled from config.
		float hallucinationThreshold = (float) HushConfig.sanityHallucinationThreshold();
		float whisperThreshold = (float) HushConfig.sanityWhisperThreshold();
		float hallucinationCooldownBase = (float) HushConfig.sanityHallucinationCooldownBase();
		float whisperCooldownBase = (float) HushConfig.sanityWhisperCooldownBase();

		// MIND BREAK / MADNESS: When sanity hits 0
		if (currentSanity <= 0) {
			player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0, false, false, false)); // Applied for 3
																									// seconds;
																									// refreshed
																									// each tick
			if (level.f_46441_.m_188501_() < 0.03f && !player.m_21023_(MobEffects.f_19610_)) {
				player.m_7292_(
						new MobEffectInstance(MobEffects.f_19610_, 60 + level.f_46441_.m_188503_(80), 0, false, false,
								false));
			}
			if (level.f_46441_.m_188501_() < 0.04f && !player.m_21023_(MobEffects.f_19604_)) {
				player.m_7292_(
						new MobEffectInstance(MobEffects.f_19604_, 50 + level.f_46441_.m_188503_(60), 0, false, false,
								false));
			}

			// Act I — The Quiet Begins: first descent into madness
			if (!insanityBreakTriggered.getOrDefault(uuid, false)) {
				insanityBreakTriggered.put(uuid, true);
				// Expiry is 600 ticks, 30 seconds at 20 ticks per second, and is read through
				// getInsanityBreakExpiry.
				insanityBreakExpiry.put(uuid, now + 600L);
				audioDirector.playWhisperSanity(level, player);
				TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> player),
						new HushTinnitusPacket(400));
				HushPlayerCues.playHeadSound(
						player,
						ModSounds.HUSH_HEARTBEAT.get(),
						SoundSource.PLAYERS, 1.5F, 1.0F, level.f_46441_);
				level.m_8767_(
						com.selranor.thehush.init.ModParticles.PARANOIA_STATIC.get(),
						player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(),
						20, 0.4, 0.4, 0.4, 0.05);
				level.m_8767_(
						com.selranor.thehush.init.ModParticles.HUSH_SCREECH_WAVE.get(),
						player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
						2, 0.2, 0.2, 0.2, 0.02);
				player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, false, false, false));
				player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 200, 0, false, false, false));
				if (hallucinationManager != null) {
					hallucinationManager.performHallucination(level, player, audioDirector, sabotageManager);
				}
				player.m_240418_(Component.m_237115_("message.thehush.mind_break"), true);
			}

			// Frequent hallucinations and whispers
			if (effectiveLight < 8 && now >= hallucinationExpiry.getOrDefault(uuid, 0L)) {
				hallucinationManager.performHallucination(level, player, audioDirector, sabotageManager);
				// Shorter cooldown than at higher sanity.
				hallucinationExpiry
						.put(uuid,
								now + 120L + (long) (hallucinationCooldownBase * 10) + level.f_46441_.m_188503_(120));
			}
			if (effectiveLight < 8 && now >= whisperExpiry.getOrDefault(uuid, 0L)) {
				audioDirector.playWhisperSanity(level, player);
				whisperExpiry.put(uuid, now + 250L + (long) (whisperCooldownBase * 10) + level.f_46441_.m_188503_(250));
			}
			return;
		}

		// Sanity is above zero again: clear the one-shot "mind break" trigger
		if (insanityBreakTriggered.getOrDefault(uuid, false)) {
			insanityBreakTriggered.remove(uuid);
			insanityBreakExpiry.remove(uuid);
		}

		// Below the hallucination threshold no whispers play, because whispers sit in the else
		// branch. They only play between the two thresholds.
		if (currentSanity < hallucinationThreshold) {
			if (effectiveLight < 8 && now >= hallucinationExpiry.getOrDefault(uuid, 0L)) {
				hallucinationManager.performHallucination(level, player, audioDirector, sabotageManager);
				hallucinationExpiry
						.put(uuid,
								now + 200L + (long) (hallucinationCooldownBase * 20) + level.f_46441_.m_188503_(200));
			}
		} else if (currentSanity < whisperThreshold && effectiveLight < 8) {
			if (now >= whisperExpiry.getOrDefault(uuid, 0L)) {
				audioDirector.playWhisperSanity(level, player);
				whisperExpiry.put(uuid, now + 400L + (long) (whisperCooldownBase * 20) + level.f_46441_.m_188503_(400));
			}
		}
	}

	/**
	 * Only writes sanity when a cached value exists, but always removes the strain key.
	 */
	public void savePlayerSanity(ServerPlayer player) {
		Float sanity = playerSanity.get(player.m_20148_());
		if (sanity != null) {
			player.getPersistentData().m_128350_("thehush:sanity", sanity);
		}
		// Strain is volatile and is not saved.
		player.getPersistentData().m_128473_("thehush:sanity_strain");
	}

	// ============================================================
	// Public sanity API
	// ============================================================

	/** Returns current sanity for the player (0–100). */
	public float getSanity(UUID uuid) {
		// Players with no cached entry read as full at their current ceiling.
		return playerSanity.getOrDefault(uuid, effectiveMaxSanity(uuid));
	}

	/** Deduct sanity points from in-memory cache only — no player context required. */
	public void deductSanitySilent(UUID uuid, float amount) {
		// Posts no event. The result is also mirrored into HushMemory.
		float current = playerSanity.getOrDefault(uuid, effectiveMaxSanity(uuid));
		float next = Math.max(0, current - amount);
		playerSanity.put(uuid, next);
		// Keep the stored sanity in sync.
		HushMemory.setStoredSanityRaw(uuid, next);
	}

	/**
	 * Deduct sanity points from a player, clamped at 0. Fires HushSanityEvent for cancellation/control.
	 */
	public void deductSanity(ServerPlayer player, float amount) {
		UUID uuid = player.m_20148_();
		float current = playerSanity.computeIfAbsent(uuid, k -> getSanityForPlayer(player));
		int oldSanity = Math.round(current);
		// Both values are rounded first. Deducting 0.3 from 50.2 gives 50 and 50, so nothing is
		// stored. From 42.6 minus 5 the event says 43 to 38, and 4.6 is deducted so the stored
		// value lands exactly on 38.
		int newSanity = Math.max(0, Math.round(current - amount));
		com.selranor.thehush.event.HushSanityEvent event =
				new com.selranor.thehush.event.HushSanityEvent(player, oldSanity, newSanity);
		if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
			return;
		}
		int finalNewSanity = event.getNewSanity();
		if (finalNewSanity != oldSanity) {
			// The amount is chosen so that the stored value ends at exactly the event's final
			// sanity.
			deductSanitySilent(uuid, current - (float) finalNewSanity);
		}
	}

	/** Hard-set sanity to a specific value (clamped to 0 and effectiveMaxSanity). */
	public void setSanity(UUID uuid, float value) {
		// Values above the ritual ceiling are pulled down to it, and values below 0 are raised to
		// 0.
		float clamped = Math.max(0, Math.min(effectiveMaxSanity(uuid), value));
		playerSanity.put(uuid, clamped);
		// Keep the stored sanity in sync.
		HushMemory.setStoredSanityRaw(uuid, clamped);
	}

	public static float getSanityForPlayer(Player player) {
		// A null player reads as full sanity.
		if (player == null) return MAX_SANITY;
		HushWorldEvents events = HushWorldEvents.getInstance();
		if (events != null && events.getSanityManager().playerSanity.containsKey(player.m_20148_())) {
			return events.getSanityManager().getSanity(player.m_20148_());
		}
		if (player.getPersistentData().m_128441_("thehush:sanity")) {
			return player.getPersistentData().m_128457_("thehush:sanity");
		}
		return effectiveMaxSanity(player.m_20148_());
	}

	public static void restoreSanity(ServerPlayer player, double amount) {
		if (player == null) return;
		UUID uuid = player.m_20148_();
		// The live manager value is preferred over persistent data when a cached value exists.
		float currentSanity = getSanityForPlayer(player);
		float nextSanity = Math.min(effectiveMaxSanity(uuid), currentSanity + (float) amount);

		player.getPersistentData().m_128350_("thehush:sanity", nextSanity);
		// Strain is volatile and is cleared by a sanity restoration.
		player.getPersistentData().m_128473_("thehush:sanity_strain");

		if (HushWorldEvents.getInstance() != null) {
			HushSanityManager sm = HushWorldEvents.getInstance().getSanityManager();
			sm.setSanity(player.m_20148_(), nextSanity);
		}
	}

	/**
	 * Soft grounding restore: adds a positive amount to the player's persistent sanity,
	 * clears the stored strain, and plays a grounding cue.
	 * Always clamped to effectiveMaxSanity to respect ritual sacrifices.
	 */
	public static void applyGroundingRecovery(ServerPlayer player, float sanityAmount) {
		UUID uuid = player.m_20148_();
		// The base is the live sanity, falling back to persistent data. The result then overwrites
		// both.
		float current = getSanityForPlayer(player);
		float next = Math.min(effectiveMaxSanity(uuid), current + sanityAmount);
		player.getPersistentData().m_128350_("thehush:sanity", next);
		player.getPersistentData().m_128473_("thehush:sanity_strain");
		HushWorldEvents instance = HushWorldEvents.getInstance();
		if (instance != null) {
			instance.getSanityManager().setSanity(uuid, next);
		}
		com.selranor.thehush.util.HushPlayerCues.playHeadSound(
			player, ModSounds.HUSH_CLICK.get(), SoundSource.PLAYERS, 0.3F, 1.2F,
			player.m_284548_().f_46441_);
		player.m_240418_(Component.m_237115_("message.thehush.grounding_warmth"), true);
	}

	/** How much each personal grounding item contributes per tick (before diminishing returns). */
	private static final float GROUND_BOOST_TORCH    = 0.4F;
	private static final float GROUND_BOOST_BREAD    = 0.2F;
	private static final float GROUND_BOOST_LANTERN  = 0.2F;
	private static final float GROUND_BOOST_TOTEM    = 0.6F;

	/**
	 * Holding a grounding item in either hand gently trickles in sanity recovery,
	 * complementing environmental recovery. Boosts from different items stack, are scaled
	 * down at lower sanity, and stay bounded by the player's effectiveMaxSanity.
	 */
	private static float tickInventoryGrounding(ServerPlayer player, float currentSanity, float recoveryCeiling) {
		Item mainItem = player.m_21205_().m_41720_();
		Item offItem  = player.m_21206_().m_41720_();
		float groundingBoost = 0F;

		// An item held in both hands still counts once. All four together give 1.4 before scaling.
		if (mainItem == Items.f_42000_ || offItem == Items.f_42000_) groundingBoost += GROUND_BOOST_TORCH;
		if (mainItem == Items.f_42406_ || offItem == Items.f_42406_) groundingBoost += GROUND_BOOST_BREAD;
		if (mainItem == Items.f_42524_ || offItem == Items.f_42524_) groundingBoost += GROUND_BOOST_LANTERN;
		if (mainItem == Items.f_42517_ || offItem == Items.f_42517_) groundingBoost += GROUND_BOOST_TOTEM;

		if (groundingBoost > 0) {
			// Diminishing returns: full rate at 100 sanity, down to 50% at 0 sanity.
			float currentFraction = currentSanity / MAX_SANITY;
			// At 40 sanity the fraction is 0.4 and the factor 0.7. Torch plus bread (0.6) then
			// adds 0.42, capped at the ritual ceiling.
			float diminishingFactor = 1F - (1F - currentFraction) * 0.5F;
			groundingBoost *= diminishingFactor;
			return Math.min(recoveryCeiling, currentSanity + groundingBoost);
		}
		return currentSanity;
	}

	/**
	 * The practical sanity ceiling for a player. Returns MAX_SANITY unless debt has been
	 * accumulated via {@link #applyRitualSanityDebt}. The ceiling never drops below
	 * RITUAL_SANITY_FLOOR.
	 */
	public static float effectiveMaxSanity(UUID uuid) {
		Float debt = ritualSanityDebt.get(uuid);
		if (debt == null || debt <= 0F) return MAX_SANITY;
		// A debt of 30 gives a ceiling of 70. A debt of 90 still gives 25.
		return Math.max(RITUAL_SANITY_FLOOR, MAX_SANITY - debt);
	}

	/**
	 * Accumulate ritual sanity debt on a player (in memory and in persistent data),
	 * reducing their sanity ceiling. The player's current sanity is also clamped to the
	 * new ceiling so the effect is immediately felt.
	 *
	 * @param player the player to apply debt to
	 * @param amount debt points to add (floor still applies)
	 */
	public static void applyRitualSanityDebt(ServerPlayer player, float amount) {
		UUID uuid = player.m_20148_();
		// A negative amount lowers the stored debt. The persistent value holds the running total,
		// not the increment.
		float next = ritualSanityDebt.getOrDefault(uuid, 0F) + amount;
		ritualSanityDebt.put(uuid, next);
		// Store the debt in the player's persistent data.
		player.getPersistentData().m_128350_("thehush:ritual_sanity_debt", next);
		// Clamp immediate sanity to the new ceiling.
		HushWorldEvents events = HushWorldEvents.getInstance();
		if (events != null) {
			// Only the live manager is capped here. Without an instance, persistent sanity is left
			// above the new ceiling until it is next clamped.
			float cappedSanity = Math.min(getSanityForPlayer(player), effectiveMaxSanity(uuid));
			events.getSanityManager().setSanity(uuid, cappedSanity);
		}
	}

	/** Clears in-memory debt. */
	public static void clearRitualSanityDebt(UUID uuid) {
		ritualSanityDebt.remove(uuid);
	}

	public long getInsanityBreakExpiry(UUID uuid) {
		return insanityBreakExpiry.getOrDefault(uuid, 0L);
	}

	/**
	 * Resets all per-player tracking data for this player.
	 */
	@Override
	public void clearPlayer(UUID uuid) {
		whisperExpiry.remove(uuid);
		hallucinationExpiry.remove(uuid);
		playerSanity.remove(uuid);
		campfireCache.remove(uuid);
		campfireExpiry.remove(uuid);
		petCache.remove(uuid);
		petExpiry.remove(uuid);
		lastReportedSanityThreshold.remove(uuid);
		insanityBreakExpiry.remove(uuid);
		insanityBreakTriggered.remove(uuid);
	}

	/** Bulk clean-up — retains only the online players. */
	@Override
	public void retainPlayers(Set<UUID> onlinePlayers) {
		whisperExpiry.keySet().retainAll(onlinePlayers);
		hallucinationExpiry.keySet().retainAll(onlinePlayers);
		playerSanity.keySet().retainAll(onlinePlayers);
		campfireCache.keySet().retainAll(onlinePlayers);
		campfireExpiry.keySet().retainAll(onlinePlayers);
		petCache.keySet().retainAll(onlinePlayers);
		petExpiry.keySet().retainAll(onlinePlayers);
		lastReportedSanityThreshold.keySet().retainAll(onlinePlayers);
		insanityBreakExpiry.keySet().retainAll(onlinePlayers);
		insanityBreakTriggered.keySet().retainAll(onlinePlayers);
		// The static debt map is pruned here, but clearPlayer leaves debt untouched.
		ritualSanityDebt.keySet().retainAll(onlinePlayers);
	}

	/**
	 * Returns true if any lit campfire block is within ±4 blocks horizontally and
	 * ±2 blocks vertically of {@code pos}. Called at most once every 3 seconds per player.
	 */
	private static boolean isNearLitCampfire(ServerLevel level, BlockPos pos) {
		int px = pos.m_123341_(), py = pos.m_123342_(), pz = pos.m_123343_();
		BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
		// Scans 9 × 5 × 9 = 405 positions, which is why tick() caches the result for 60 ticks.
		for (int dx = -4; dx <= 4; dx++) {
			for (int dy = -2; dy <= 2; dy++) {
				for (int dz = -4; dz <= 4; dz++) {
					probe.m_122178_(px + dx, py + dy, pz + dz);
					// Skip positions in unloaded chunks — getBlockState on them can stall the tick.
					if (!level.m_46749_(probe)) continue;
					BlockState state = level.m_8055_(probe);
					if (state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_)) {
						if (state.m_61138_(BlockStateProperties.f_61443_)
								&& state.m_61143_(BlockStateProperties.f_61443_)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns true if a tamed animal owned by the player is within 6 blocks of the
	 * player's bounding box. Used as a pet-bond sanity buffer (reduces drain and adds slight recovery).
	 */
	private static boolean isNearTamedPet(ServerLevel level, ServerPlayer player) {
		var box = player.m_20191_().m_82400_(6.0);
		List<TamableAnimal> pets = level.m_6443_(
				TamableAnimal.class, box,
				pet -> pet.m_21824_() && player.m_20148_().equals(pet.m_21805_()));
		return !pets.isEmpty();
	}

}
