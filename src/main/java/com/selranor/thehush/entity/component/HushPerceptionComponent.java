package com.selranor.thehush.entity.component;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushPerception;
import com.selranor.thehush.entity.LoSCacheEntry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Perception component of a {@link HushEntity}: a cached line-of-sight check and pass-throughs
 * to the entity's sight helper.
 */
public final class HushPerceptionComponent {
	private final HushEntity entity;

	/**
	 * Per-target line-of-sight cache. Key: target UUID. Value: result plus the game time it was
	 * computed at. Entries older than 40 ticks are pruned once the map holds more than 32 entries.
	 */
	private final Map<UUID, LoSCacheEntry> losCache = new HashMap<>();

	public HushPerceptionComponent(HushEntity entity) {
		this.entity = entity;
	}

	/**
	 * Line-of-sight check with a 2-tick per-target cache on the server. When the vanilla check fails,
	 * falls back to {@link HushPerception#hasClearSight} between eye positions.
	 *
	 * @param target Entity to test for visibility.
	 * @return {@code false} for a {@code null} target, otherwise the (possibly cached) result.
	 */
	public boolean hasLineOfSight(Entity target) {
		if (target == null) return false;

		// No caching on the client
		if (entity.m_9236_().f_46443_) {
			// The client result is neither cached nor given the clear-sight fallback.
			return entity.superHasLineOfSight(target);
		}

		long currentTick = entity.m_9236_().m_46467_();

		// Prune stale entries once the cache grows past 32 entries
		if (losCache.size() > 32) {
			losCache.entrySet().removeIf(e -> (currentTick - e.getValue().tick()) > 40);
		}

		final UUID uuid = target.m_20148_();
		final LoSCacheEntry cached = losCache.get(uuid);
		// An entry computed at tick 100 serves ticks 100 and 101 and is recomputed at 102.
		if (cached != null && (currentTick - cached.tick()) < 2L) {
			return cached.result();
		}

		boolean result = entity.superHasLineOfSight(target);
		if (!result) {
			// Fallback: eye-to-eye clear-sight check
			Vec3 from = entity.m_146892_();
			Vec3 to = target.m_146892_();
			// The fallback can turn a failed vanilla check into true, but never the reverse.
			result = HushPerception.hasClearSight(entity.m_9236_(), from, to);
		}

		// Both true and false results are cached, including the fallback outcome.
		losCache.put(uuid, new LoSCacheEntry(result, currentTick));
		return result;
	}

	/**
	 * Clear the line-of-sight cache immediately.
	 */
	public void clearCache() {
		losCache.clear();
	}

	/**
	 * Whether the player is looking at this Hush, as decided by the entity's sight helper.
	 */
	public boolean isPlayerLookingAtMe(Player player) {
		return entity.sightHelper.isPlayerLookingAtMe(player);
	}

	public boolean isSpotHiddenFrom(Player player, BlockPos spot) {
		return entity.sightHelper.isSpotHiddenFrom(player, spot);
	}

	public int countAdjacentCover(BlockPos pos) {
		return entity.sightHelper.countAdjacentCover(pos);
	}

	public boolean isBeingObserved() {
		return entity.sightHelper.isBeingObserved();
	}

	public boolean isAnyPlayerLooking(double range, @Nullable Player excluded) {
		return entity.sightHelper.isAnyPlayerLooking(range, excluded);
	}
}
