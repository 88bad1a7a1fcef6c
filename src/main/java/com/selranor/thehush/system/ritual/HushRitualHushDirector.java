/*
 * Manages the hushes tied to a ritual altar by marking them with boolean tags in their persistent
 * data. findOrSpawnRitualHush recruits the nearest untagged, awake hush or spawns a new one, then
 * tags it. enforceLeash pulls tagged hushes that stray too far back to a ring near the altar.
 * releaseRitualHushes clears the tags, despawns the hushes this class spawned, returns recruited
 * ones to stalking and removes seal-marker armor stands.
 */
package com.selranor.thehush.system.ritual;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.init.ModEntities;
import com.selranor.thehush.init.ModSounds;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class HushRitualHushDirector {

	public static final String TAG_RITUAL_HUSH = "thehush:ritual_hush";
	public static final String TAG_RITUAL_SPAWNED = "thehush:ritual_spawned";
	public static final String TAG_SEAL_MARKER = "thehush:seal_marker";

	private static final double RITUAL_LEASH_RADIUS = 26.0D;

	private HushRitualHushDirector() {
	}

	public static void enforceLeash(ServerLevel level, BlockPos pos) {
		// The 64-block search box is wider than the 26-block leash, so hushes that have wandered
		// well past the limit are still found; any hush beyond 64 blocks is left alone.
		AABB wide = new AABB(pos).m_82400_(64.0D);
		List<HushEntity> tagged = level.m_6443_(
				HushEntity.class,
				wide,
				h -> h.m_6084_() && !h.isIllusion() && h.getPersistentData().m_128471_(TAG_RITUAL_HUSH)
		);
		double altarX = pos.m_123341_() + 0.5D;
		double altarY = pos.m_123342_() + 0.5D;
		double altarZ = pos.m_123343_() + 0.5D;
		for (HushEntity hush : tagged) {
			if (hush.m_20275_(altarX, altarY, altarZ) <= RITUAL_LEASH_RADIUS * RITUAL_LEASH_RADIUS) {
				continue;
			}
			// A random angle and a distance in [10, 16) give a spot well inside the leash. For
			// example, angle 0 and a roll of 0.5 give a point 13 blocks east of the altar centre,
			// one block above it.
			double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
			double snapDist = 10.0D + level.f_46441_.m_188500_() * 6.0D;
			double sx = pos.m_123341_() + 0.5D + Math.cos(angle) * snapDist;
			double sz = pos.m_123343_() + 0.5D + Math.sin(angle) * snapDist;
			BlockPos dest = BlockPos.m_274561_(sx, pos.m_123342_() + 1.0D, sz);
			// When the ring spot cannot be stood on, a short vertical probe is tried. If that also
			// finds nothing, this hush stays put for this call and is checked again on the next
			// one.
			if (!HushGoalUtils.isStandable(level, dest)) {
				dest = findSafeDestination(level, pos, dest);
				if (dest == null) {
					continue;
				}
			}
			level.m_8767_(ParticleTypes.f_123762_, hush.m_20185_(), hush.m_20186_() + 1.0D, hush.m_20189_(),
					15, 0.3D, 0.5D, 0.3D, 0.02D);
			hush.m_6021_(dest.m_123341_() + 0.5D, dest.m_123342_(), dest.m_123343_() + 0.5D);
			level.m_5594_(null, hush.m_20183_(), ModSounds.HUSH_VANISH.get(), SoundSource.HOSTILE,
					0.8F, 0.9F);
		}
	}

	/**
	 * Returns null when the altar already has its quota of tagged hushes, or when entity creation
	 * gives null. Otherwise the chosen hush is tagged and set ENRAGED with forced aggro on the
	 * initiator in phase 3, or STALKING in any other phase. A new hush spawns 20 blocks out in
	 * phase 1 and 8 blocks out otherwise.
	 */
	@Nullable
	public static HushEntity findOrSpawnRitualHush(ServerLevel level, BlockPos pos, ServerPlayer initiator, int phase, int playerCount) {
		// The quota is one per player, capped at three and never below one; for example, 5 players
		// give min(5, 3) = 3 and 0 players give max(1, 0) = 1.
		int maxHushes = Math.max(1, Math.min(playerCount, 3));
		AABB area = new AABB(pos).m_82400_(48.0D);
		List<HushEntity> taggedHushes = level.m_6443_(
				HushEntity.class,
				area,
				h -> h.m_6084_() && !h.isIllusion() && h.getPersistentData().m_128471_(TAG_RITUAL_HUSH)
		);
		if (taggedHushes.size() >= maxHushes) return null;
		List<HushEntity> wild = level.m_6443_(
				HushEntity.class,
				area,
				h -> h.m_6084_() && !h.isIllusion() && !h.isDormant() && !h.getPersistentData().m_128471_(TAG_RITUAL_HUSH)
		);
		HushEntity ritualHush;
		if (!wild.isEmpty()) {
			// Sorting by squared distance to the altar centre puts the nearest candidate first,
			// and only that one is recruited per call.
			wild.sort((a, b) -> Double.compare(
					a.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D),
					b.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D)
			));
			ritualHush = wild.get(0);
		} else {
			ritualHush = ModEntities.THE_HUSH.get().m_20615_(level);
			if (ritualHush != null) {
				double spawnDist = phase == 1 ? 20.0D : 8.0D;
				double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
				double sx = pos.m_123341_() + 0.5D + Math.cos(angle) * spawnDist;
				double sz = pos.m_123343_() + 0.5D + Math.sin(angle) * spawnDist;
				ritualHush.m_7678_(sx, pos.m_123342_() + 1.0D, sz, 0.0F, 0.0F);
				level.m_7967_(ritualHush);
				// Only hushes created here get TAG_RITUAL_SPAWNED, so releaseRitualHushes despawns
				// them, while recruited wild hushes are kept and set back to stalking.
				ritualHush.getPersistentData().m_128379_(TAG_RITUAL_SPAWNED, true);
			}
		}
		if (ritualHush != null) {
			ritualHush.getPersistentData().m_128379_(TAG_RITUAL_HUSH, true);
			if (phase == 3) {
				ritualHush.setHushState(HushEntity.HushState.ENRAGED);
				ritualHush.forceAggroAt(initiator);
			} else {
				ritualHush.setHushState(HushEntity.HushState.STALKING);
			}
		}
		return ritualHush;
	}

	/**
	 * Tagged hushes are searched in a box of 128 per axis built around the area's centre, so
	 * leashed hushes outside the area are still released. Seal markers are removed only inside the
	 * given area itself.
	 */
	public static void releaseRitualHushes(ServerLevel level, AABB area) {
		AABB wideArea = AABB.m_165882_(area.m_82399_(), 128.0D, 128.0D, 128.0D);
		List<HushEntity> hushes = level.m_6443_(
				HushEntity.class,
				wideArea,
				h -> h.m_6084_() && h.getPersistentData().m_128471_(TAG_RITUAL_HUSH)
		);
		for (HushEntity h : hushes) {
			// The ritual tag is removed before the branch, so every found hush leaves the ritual
			// whichever way it is handled.
			h.getPersistentData().m_128473_(TAG_RITUAL_HUSH);
			if (h.getPersistentData().m_128471_(TAG_RITUAL_SPAWNED)) {
				h.getPersistentData().m_128473_(TAG_RITUAL_SPAWNED);
				h.trueDespawn();
			} else {
				h.setNavSpeedMultiplier(1.0D);
				h.setHushState(HushEntity.HushState.STALKING);
			}
		}
		List<ArmorStand> markers = level.m_6443_(
				ArmorStand.class,
				area,
				e -> e.getPersistentData().m_128471_(TAG_SEAL_MARKER)
		);
		for (ArmorStand marker : markers) {
			marker.m_146870_();
		}
	}

	/**
	 * Probes the candidate's column from three blocks below to one above, lowest first, and
	 * returns the first position that passes both the level check and isStandable. For example, a
	 * candidate at y = 65 tries 62, 63, 64, 65 and 66; null means none qualified.
	 */
	@Nullable
	private static BlockPos findSafeDestination(ServerLevel level, BlockPos altar, BlockPos candidate) {
		for (int dy = -3; dy <= 1; dy++) {
			BlockPos probe = candidate.m_7918_(0, dy, 0);
			if (level.m_46749_(probe) && HushGoalUtils.isStandable(level, probe)) {
				return probe;
			}
		}
		return null;
	}
}
