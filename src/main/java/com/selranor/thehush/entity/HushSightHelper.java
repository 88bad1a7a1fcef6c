package com.selranor.thehush.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Sight-related queries the Hush makes about players: whether a player is
 * looking at it, whether it can see a player, whether a spot is hidden, and
 * how much cover surrounds a position.
 *
 * Sight and ceiling checks are cached per player per game tick to avoid
 * repeated raycasting within a single logical tick.
 *
 * <h3>Sight algorithm</h3>
 * Five body points are sampled: body centre, eye level, a foot-level point a
 * quarter block above the feet, and two side points at 60% of eye height.
 * Line of sight succeeds if any one of them has a clear ray from the player's eye.
 * The gaze test compares the player's look vector against the direction to
 * each body point and accepts the best cosine if it exceeds a threshold that
 * tightens with distance (see {@link #GAZE_THRESHOLD}).
 */
public class HushSightHelper {

    /**
     * The helper only reads from this entity's level and position and never changes the entity.
     */
    private final HushEntity entity;

    /**
     * Maximum number of cached players kept in memory. Any more and we evict
     * in LRU order.
     */
    private static final int LRU_MAX_ENTRIES = 16;

    /** LRU cache: least-recently-used entries are evicted beyond {@link #LRU_MAX_ENTRIES}. */
    private final Map<UUID, SightCacheEntry> sightCache = new LinkedHashMap<>(
        LRU_MAX_ENTRIES, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, SightCacheEntry> eldest) {
            // With access order on, each get or put marks the entry as used. An insert that pushes
            // the size to 17 evicts the least recently used player, so the map never holds more
            // than 16 entries.
            return size() > LRU_MAX_ENTRIES;
        }
    };

    /**
     * This map is kept apart from sightCache because both are keyed by player UUID but cache
     * different answers; a shared map would return ceiling results for sight queries. It uses the
     * same 16-entry eviction policy.
     */
    private final Map<UUID, SightCacheEntry> ceilingCache = new LinkedHashMap<>(
        LRU_MAX_ENTRIES, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, SightCacheEntry> eldest) {
            return size() > LRU_MAX_ENTRIES;
        }
    };

    /**
     * Body sample points relative to the Hush's position (midpoint of feet).
     * {@code BODY_OFFSET_X} is a sideways multiplier of {@link #BODY_EDGE_HALF_WIDTH};
     * {@code BODY_Y_FACTOR} is multiplied by the entity's eye height. The
     * foot-level point (index 2) uses a fixed quarter block above the feet instead.
     *
     * Currently: centre, eye-level, foot-level, and two side points.
     */
    private static final double[] BODY_OFFSET_X = {0.0, 0.0, 0.0, 1.0, -1.0};
    /**
     * All five arrays must stay the same length. isPlayerLookingAtMe loops over BODY_Y_FACTOR and
     * indexes the others with the same i, and checkSightUncached uses indices 0 to 4 directly.
     */
    private static final double[] BODY_OFFSET_Z = {0.0, 0.0, 0.0, 0.0, 0.0};
    /**
     * Side sample points sit 0.28 blocks either side of the centre line.
     */
    private static final double BODY_EDGE_HALF_WIDTH = 0.28;
    /**
     * The 0.0 at index 2 is never read, because both users place the foot point at a fixed 0.25
     * above the feet.
     */
    private static final double[] BODY_Y_FACTOR = {0.5, 0.9, 0.0, 0.6, 0.6}; // 0.5 = body centre, 0.9 = eye-level, 0.6 = side points

    /**
     * An entry counts only for the tick it was computed in. Stale entries stay in place until a
     * new put overwrites them.
     */
    private record SightCacheEntry(long tick, boolean result) {}

    public HushSightHelper(HushEntity entity) {
        this.entity = entity;
    }

    /**
     * Returns true if {@code player} is looking at this Hush.
     *
     * <p>Two gates:
     * <ol>
     *   <li>At least one of the Hush's body points is raycast-visible from the
     *       player's eye via {@link HushPerception#hasClearSight}; otherwise
     *       the function short-circuits to {@code false}.</li>
     *   <li>The best cosine between the player's look vector and the direction
     *       to any body point must exceed a distance-scaled threshold from
     *       {@link #GAZE_THRESHOLD}, so distant Hush must be aimed at more precisely.</li>
     * </ol>
     */
    public boolean isPlayerLookingAtMe(Player player) {
        if (player == null) return false;

        Vec3 playerEye = player.m_146892_();
        // Distance runs from the player's eye to the Hush's feet position, not to any sample
        // point, and it selects the gaze threshold.
        double distance = Math.sqrt(playerEye.m_82557_(entity.m_20182_()));
        // The raycast gate runs before the cosine maths. It is cached per tick, so several gaze
        // checks in one tick cost at most one set of rays.
        if (!canSeeAnyHushPoint(player, playerEye)) return false;

        double threshold = gazeThreshold(distance);
        double baseX = entity.m_20185_();
        double baseY = entity.m_20186_();
        double baseZ = entity.m_20189_();
        float height = entity.m_20192_();
        Vec3 look = player.m_20154_();

        // Horizontal unit vector perpendicular to the look direction, used to place
        // the side sample points; falls back to +X when looking straight up or down.
        double perpX = -look.f_82481_;
        // (-z, x) rotates the look direction 90° in the horizontal plane. For example, look (0, 0,
        // 1) gives perp (-1, 0).
        double perpZ = look.f_82479_;
        double perpLen = Math.sqrt(perpX * perpX + perpZ * perpZ);
        // A horizontal length near zero means the player is looking almost straight up or down,
        // where the perpendicular has no stable direction.
        if (perpLen > 0.0001) {
            perpX /= perpLen;
            perpZ /= perpLen;
        } else {
            perpX = 1.0;
            perpZ = 0.0;
        }

        // -2 is below any cosine, so the first usable point always replaces it. If every point is
        // skipped, the result is false.
        double bestDot = -2.0;
        for (int i = 0; i < BODY_Y_FACTOR.length; i++) {
            // Foot-level point sits a quarter block above the feet
            double py = (i == 2) ? baseY + 0.25 : baseY + height * BODY_Y_FACTOR[i];
            double offsetScale = BODY_OFFSET_X[i] * BODY_EDGE_HALF_WIDTH;
            double dx = baseX + perpX * offsetScale - playerEye.f_82479_;
            double dy = py - playerEye.f_82480_;
            double dz = baseZ + perpZ * offsetScale - playerEye.f_82481_;
            double distSq = dx * dx + dy * dy + dz * dz;
            // A point within 0.01 blocks of the eye is skipped so the division below never uses a
            // zero length.
            if (distSq < 0.0001) continue;
            // The look vector is unit length, so dividing by the point distance alone gives the
            // cosine of the angle between them.
            double dot = (look.f_82479_ * dx + look.f_82480_ * dy + look.f_82481_ * dz) / Math.sqrt(distSq);
            if (dot > bestDot) bestDot = dot;
        }
        return bestDot > threshold;
    }

    /**
     * Table of distances (blocks) → minimum look-vector cosine for
     * "looking at" detection; linearly interpolated.
     */
    private static final double[] GAZE_DIST = {0.0, 5.0, 20.0, 50.0};

    /**
     * GAZE_DIST must be strictly increasing and the same length as this table. Equal neighbouring
     * distances would divide by zero during interpolation.
     */
    private static final double[] GAZE_THRESHOLD = {
        0.75,   // distance 0.0:  ~41° half-angle
        0.9,    // distance 5.0:  ~26°
        0.985,  // distance 20.0: ~10°
        0.998   // distance 50.0: ~3.6°
    };

    /**
     * Returns the distance-scaled cosine threshold for
     * {@link #isPlayerLookingAtMe}. Linearly interpolates across
     * {@link #GAZE_DIST} ↔ {@link #GAZE_THRESHOLD} pairs and clamps at
     * the ends.
     */
    private double gazeThreshold(double distance) {
        // Distances at or below the first entry, and at or beyond the last, are clamped to the end
        // thresholds.
        if (distance <= GAZE_DIST[0]) return GAZE_THRESHOLD[0];
        if (distance >= GAZE_DIST[GAZE_DIST.length - 1]) return GAZE_THRESHOLD[GAZE_THRESHOLD.length - 1];
        for (int i = 1; i < GAZE_DIST.length; i++) {
            if (distance <= GAZE_DIST[i]) {
                // For example, distance 10 falls in the 5–20 segment: t = 5/15 ≈ 0.333, threshold
                // = 0.9 + 0.333 × 0.085 ≈ 0.928.
                double t = (distance - GAZE_DIST[i - 1]) / (GAZE_DIST[i] - GAZE_DIST[i - 1]);
                return GAZE_THRESHOLD[i - 1] + t * (GAZE_THRESHOLD[i] - GAZE_THRESHOLD[i - 1]);
            }
        }
        // This is reached only when distance is NaN, since every comparison then fails; the
        // strictest threshold is used.
        return GAZE_THRESHOLD[GAZE_THRESHOLD.length - 1];
    }

    /**
     * Returns true if the player has a clear line of sight to <b>any</b> of the
     * Hush's body points. Results are cached per player per game tick.
     */
    private boolean canSeeAnyHushPoint(Player player, Vec3 playerEye) {
        UUID playerId = player.m_20148_();
        long currentTick = entity.m_9236_().m_46467_();

        // The key ignores playerEye. A second call in the same tick reuses the first result even
        // if a different eye position is passed.
        SightCacheEntry cached = sightCache.get(playerId);
        if (cached != null && cached.tick == currentTick) return cached.result;

        boolean result = checkSightUncached(player, playerEye);
        // Putting the entry also marks it as most recent and may evict the oldest player.
        sightCache.put(playerId, new SightCacheEntry(currentTick, result));
        return result;
    }

    /**
     * Rays are tried in order and stop at the first clear one, so a visible centre point costs one
     * raycast and a fully hidden Hush costs five.
     */
    private boolean checkSightUncached(Player player, Vec3 playerEye) {
        double baseX = entity.m_20185_();
        double baseY = entity.m_20186_();
        double baseZ = entity.m_20189_();
        float height = entity.m_20192_();

        // Try each body point; succeed if any one has a clear ray from the player eye
        if (hasClearRay(playerEye, baseX + BODY_OFFSET_X[0], baseY + height * BODY_Y_FACTOR[0], baseZ + BODY_OFFSET_Z[0])) return true;
        if (hasClearRay(playerEye, baseX + BODY_OFFSET_X[1], baseY + height * BODY_Y_FACTOR[1], baseZ + BODY_OFFSET_Z[1])) return true;
        if (hasClearRay(playerEye, baseX, baseY + 0.25, baseZ)) return true;
        // Here the side points sit ±0.28 blocks along world X.
        if (hasClearRay(playerEye, baseX + BODY_OFFSET_X[3] * BODY_EDGE_HALF_WIDTH, baseY + height * BODY_Y_FACTOR[3], baseZ)) return true;
        if (hasClearRay(playerEye, baseX + BODY_OFFSET_X[4] * BODY_EDGE_HALF_WIDTH, baseY + height * BODY_Y_FACTOR[4], baseZ)) return true;
        return false;
    }

    /**
     * Returns true if there is a clear sight line from {@code from} to
     * ({@code tx, ty, tz}); delegates to {@link HushPerception#hasClearSight}.
     */
    private boolean hasClearRay(Vec3 from, double tx, double ty, double tz) {
        return HushPerception.hasClearSight(entity.m_9236_(), from, tx, ty, tz);
    }

    /**
     * Same as {@link #hasClearRay(Vec3, double, double, double)} with the
     * target given as a {@link Vec3} rather than three coordinates.
     */
    private boolean hasClearRay(Vec3 from, Vec3 to) {
        return HushPerception.hasClearSight(entity.m_9236_(), from, to);
    }

    /**
     * Returns true if this Hush can see {@code player}. The player must be alive
     * and neither creative nor spectator, and all three gates must pass:
     *
     * <ol>
     *   <li><b>Range</b> — cap from {@link HushPerception#getMaxVisualDetectionDistance}
     *       with a base of 48 blocks.</li>
     *   <li><b>FOV cone</b> — {@link HushPerception#isWithinFovCone} with a 120° cone.
     *       Skipped within 3.5 blocks so point-blank walk-arounds still register.</li>
     *   <li><b>Line of sight</b> — {@link #hasClearRay} from the Hush's eye to the player's eye.</li>
     * </ol>
     */
    public boolean canHushSeePlayer(Player player) {
        // Dead, creative and spectator players are never seen, whatever the distance or line of
        // sight.
        if (player == null || !player.m_6084_() || player.m_7500_() || player.m_5833_()) return false;

        Vec3 hushEye = entity.m_146892_();
        Vec3 playerEye = player.m_146892_();

        // Gate 1: range
        double distSq = hushEye.m_82557_(playerEye);
        double maxDist = HushPerception.getMaxVisualDetectionDistance(entity.m_9236_(), player, 48.0);
        // Squared distances avoid a square root. A 48-block cap compares against 2304.
        if (distSq > maxDist * maxDist) return false;

        // Gate 2: FOV cone — skip inside the peripheral envelope so point-blank
        // walk-arounds still register. Outside the envelope, reject anything beyond
        // the cone.
        final double INSIDE_PERIPHERAL_DIST_SQ = 3.5 * 3.5;
        // The boundary is strict: at exactly 3.5 blocks (12.25 squared) the cone check is still
        // skipped.
        if (distSq > INSIDE_PERIPHERAL_DIST_SQ) {
            Vec3 hushLook = entity.m_20154_();
            if (!HushPerception.isWithinFovCone(hushEye, hushLook, playerEye, 120.0)) return false;
        }

        // Gate 3: line of sight
        return hasClearRay(hushEye, playerEye);
    }

    /**
     * Returns true if the spot at {@code pos} (0.65 blocks above its centre)
     * has no clear sight line from the player's eye.
     */
    public boolean isSpotHiddenFrom(Player player, BlockPos pos) {
        // A null player is reported as not hidden.
        if (player == null) return false;
        Vec3 from = player.m_146892_();
        // The target is 1.15 above the block's lower face. For example, pos (10, 64, -3) gives
        // (10.5, 65.15, -2.5).
        Vec3 to = Vec3.m_82512_(pos).m_82520_(0.0, 0.65, 0.0);
        // This result is not cached, so each call casts a fresh ray.
        return !hasClearRay(from, to);
    }

    /**
     * Returns a cover score for the four horizontal neighbours of {@code pos}.
     * Per neighbour: non-colliding = 0, tagged cover blocks = 2, solid block = 4,
     * any other colliding block = 1.
     */
    public int countAdjacentCover(BlockPos pos) {
        // The total ranges from 0 to 16: four neighbours scoring at most 4 each.
        int score = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (var dir : Direction.Plane.HORIZONTAL) {
            mutable.m_122159_(pos, dir);
            BlockState state = entity.m_9236_().m_8055_(mutable);
            score += blockCoverScore(state, mutable);
        }
        return score;
    }

    private int blockCoverScore(BlockState state, BlockPos pos) {
        // Air, or any block with an empty collision shape, gives no cover even if it matches a tag
        // below.
        if (state.m_60795_() || state.m_60812_(entity.m_9236_(), pos).m_83281_()) return 0;
        // The tag checks come before the solidity check, so a tagged block that is also solid
        // scores 2, not 4.
        if (state.m_204336_(BlockTags.f_13035_)) return 2;
        if (state.m_204336_(BlockTags.f_13039_) || state.m_204336_(BlockTags.f_13055_)) return 2;
        if (state.m_204336_(BlockTags.f_13103_) || state.m_204336_(BlockTags.f_13036_)) return 2;
        if (state.m_60804_(entity.m_9236_(), pos)) return 4;           // solid block
        // Other colliding blocks — some cover but not much
        return 1;
    }

    /** Returns true if the preferred stalk target is actively looking at the Hush. */
    public boolean isBeingObserved() {
        // Only the preferred stalk target is checked; other players' gaze is ignored here. With no
        // target the result is false.
        Player nearest = entity.getPreferredStalkTarget();
        return nearest != null && isPlayerLookingAtMe(nearest);
    }

    /** Key for the any-player-gaze cache: player UUID + radius. */
    private record AnyPlayerLookingKey(UUID uuid, double range) {}

    /** Per-tick cache for {@link #isAnyPlayerLooking} keyed by UUID + range. */
    private long lastAnyPlayerLookingTick = -1;
    /**
     * The map holds only the current tick's entries. Range is part of the key because different
     * radii can give different answers.
     */
    private final Map<AnyPlayerLookingKey, Boolean> anyPlayerLookingCache
        = new HashMap<>();

    /**
     * Returns true if any player within {@code range} is currently looking at
     * the Hush, optionally excluding one player. Results are cached per tick
     * only when a player is excluded.
     */
    public boolean isAnyPlayerLooking(double range, @Nullable Player exclude) {
        long currentTick = entity.m_9236_().m_46467_();
        // The initial value of -1 makes the first call clear the map and start the tick stamp.
        if (currentTick != lastAnyPlayerLookingTick) {
            anyPlayerLookingCache.clear();
            lastAnyPlayerLookingTick = currentTick;
        }

        // Calls without an excluded player neither read nor write the cache, so they rescan every
        // player each time.
        if (exclude != null) {
            // Range is compared by exact double equality, so 16.0 and 16.000001 are separate
            // entries.
            AnyPlayerLookingKey key = new AnyPlayerLookingKey(exclude.m_20148_(), range);
            Boolean cached = anyPlayerLookingCache.get(key);
            if (cached != null) return cached;
        }

        double rangeSq = range * range;

        boolean result = false;
        for (Player p : entity.m_9236_().m_6907_()) {
            // Exclusion is by reference, not by UUID.
            if (p == exclude) continue;
            if (!p.m_6084_() || p.m_7500_() || p.m_5833_()) continue;
            // Squared feet-to-feet distance against range squared. For example, range 16 admits
            // players up to 256.
            if (entity.m_20280_(p) > rangeSq) continue;
            // Stopping at the first match is fine because the result is a plain any-match.
            if (isPlayerLookingAtMe(p)) { result = true; break; }
        }

        if (exclude != null) anyPlayerLookingCache.put(new AnyPlayerLookingKey(exclude.m_20148_(), range), result);
        return result;
    }

    /**
     * Returns true if {@code other} is a player separated from the Hush by a
     * solid ceiling, as reported by {@link HushPerception#isSeparatedBySolidCeiling}.
     * Cached per player per game tick; non-players always return false.
     */
    public boolean isSeparatedByCeiling(Entity other) {
        if (other instanceof Player player) {
            long currentTick = entity.m_9236_().m_46467_();
            UUID playerId = player.m_20148_();

            SightCacheEntry cached = ceilingCache.get(playerId);
            if (cached != null && cached.tick == currentTick) return cached.result;

            // Both positions are feet positions.
            boolean result = HushPerception.isSeparatedBySolidCeiling(
                entity.m_9236_(), entity.m_20182_(), player.m_20182_());
            ceilingCache.put(playerId, new SightCacheEntry(currentTick, result));
            return result;
        }
        return false;
    }

    /**
     * The any-player-gaze map is not touched here; it resets itself on the next tick change.
     */
    public void clearCache() {
        sightCache.clear();
        ceilingCache.clear();
    }

    /**
     * Prunes both caches to only keep entries for the given online players.
     */
    public void pruneOfflinePlayers(Collection<UUID> onlineUuids) {
        // retainAll on the key set removes the matching map entries as well.
        sightCache.keySet().retainAll(onlineUuids);
        ceilingCache.keySet().retainAll(onlineUuids);
    }

    /**
     * Only this player's ceiling entry is dropped; their sight entry stays valid until the tick
     * changes.
     */
    public void clearCeilingCache(UUID uuid) {
        ceilingCache.remove(uuid);
    }
}
