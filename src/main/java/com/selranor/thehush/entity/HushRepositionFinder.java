package com.selranor.thehush.entity;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.system.HushWardRegistry;
import com.selranor.thehush.util.HushPathfindingLearningModel;
import com.selranor.thehush.util.HushWeatherGate;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the best nearby spot for Hush to relocate after being spotted.
 *
 * <p>Score-based sampling sweeps 6 radii × 8 angles = 48 samples around the player:
 *
 * <ul>
 *   <li><b>Hard disqualifiers</b>: claimed by another Hush, inside a ward, too bright (unless
 *       forced or daylight), too close to or too far from the player, too close to the Hush, or
 *       visible without cover while the player faces it.
 *   <li><b>Weighted score</b>: darkness + view direction + distance-from-14 + cover +
 *       hidden-bonus + type bonus + learned escape bias.
 *   <li>Highest valid score wins, after its path is validated (with a neighbouring fallback).
 *       {@code null} if no candidate passes.
 * </ul>
 *
 * <p>The search is time-sliced through {@link #findSpotMultiTick}, spreading the 48-sample sweep
 * across multiple ticks.
 */
public final class HushRepositionFinder {

  private HushRepositionFinder() {}

  /** In-flight reposition search state, keyed by Hush UUID. Lives across multiple ticks. */
  private static final ConcurrentHashMap<UUID, EqSearch> ACTIVE_SEARCHES =
      new ConcurrentHashMap<>();

  /** Lock entries specify the Hush UUID that owns the lock and the tick it was acquired. */
  public record LockEntry(UUID owner, long acquiredTick) {}

  /** Global map of reposition candidate locks currently claimed by Hush entities. */
  public static final ConcurrentHashMap<GlobalPos, LockEntry> ACTIVE_REPOSITION_LOCKS =
      new ConcurrentHashMap<>();

  /** Distance bounds (in blocks from the player) for each kind of reposition. */
  public enum ThreatLevel {
    /** Shadow retreat: 10 to 24 blocks. */
    SHADOW_RETREAT(10, 24),
    /** Standard tactical retreat: 7 to 24 blocks. */
    TACTICAL(7, 24),
    /** Panic reposition: 12 to 28 blocks. */
    PANIC(12, 28),
    /** Daylight reposition: 5 to 24 blocks. */
    DAYLIGHT(5, 24);

    public final int minDistance;
    public final int maxDistance;

    ThreatLevel(int minDistance, int maxDistance) {
      this.minDistance = minDistance;
      this.maxDistance = maxDistance;
    }
  }

  /**
   * The distance gates measure 3D block distance to the snapped ground, not the ring radius. A
   * ring below a threat level's minimum, such as 10 for PANIC, can still pass when the ground lies
   * well below the player.
   */
  private static final double[] RADII = {10, 12, 14, 16, 19, 22};
  private static final int ANGLES = 8; // sampled at 45° increments

  /** Mutable search state per Hush entity. */
  private static final class EqSearch {
    final HushEntity hush;
    final Player player;
    final boolean forced;
    final ThreatLevel threatLevel;
    final boolean isDaylight;
    // Refreshed on every call by updateState().
    Vec3 playerLook;
    int baseY;
    BlockPos playerPos;
    BlockPos hushPos;
    // Players whose view is considered when scoring.
    List<Player> witnesses;
    final ResourceKey<Level> dimension;
    final long startTick;
    // Sweep cursor — radius index and angle index.
    // radiusIndex in [0, RADII.length); angleIndex in [0, ANGLES).
    // When radiusIndex walks past its bound, the sweep is complete and bestPos is the result.
    final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
    int radiusIndex = 0;
    int angleIndex = 0;
    BlockPos bestPos;
    /**
     * Comparisons use a strict greater-than, so a disqualified sample (negative infinity) never
     * replaces this. bestPos stays null if every sample is rejected.
     */
    double bestScore = Double.NEGATIVE_INFINITY;

    // Scratch arrays reused across candidates to avoid allocation.
    boolean[] hiddenScratch = new boolean[8];
    double[] viewDotScratch = new double[8];

    /**
     * The array grows by doubling and may end up longer than the requested size. Only the first
     * size entries are meaningful.
     */
    boolean[] getHiddenScratch(int size) {
      if (hiddenScratch.length < size) {
        hiddenScratch = new boolean[Math.max(hiddenScratch.length * 2, size)];
      }
      return hiddenScratch;
    }

    double[] getViewDotScratch(int size) {
      if (viewDotScratch.length < size) {
        viewDotScratch = new double[Math.max(viewDotScratch.length * 2, size)];
      }
      return viewDotScratch;
    }

    /**
     * The dimension and start tick are captured once. startTick drives the 200-tick timeout in
     * cleanStaleSearches.
     */
    EqSearch(HushEntity hush, Player player, boolean forced, ThreatLevel threatLevel, boolean isDaylight) {
      this.hush = hush;
      this.player = player;
      this.forced = forced;
      this.threatLevel = threatLevel;
      this.isDaylight = isDaylight;
      this.dimension = hush.m_9236_().m_46472_();
      this.startTick = hush.m_9236_().m_46467_();
      updateState();
    }

    /**
     * This runs every tick after the first, so samples in one sweep may be scored against
     * different player positions while sharing one bestScore.
     */
    void updateState() {
      this.playerLook = player.m_20154_().m_82541_();
      this.playerPos = player.m_20183_();
      this.baseY = playerPos.m_123342_();
      this.hushPos = hush.m_20183_();
      this.witnesses = HushRepositionFinder.gatherWitnesses(hush, player);
    }
  }

  /** The anchor player, plus nearby living survival players when dual blind-spot mode is on. */
  private static List<Player> gatherWitnesses(HushEntity hush, Player anchor) {
    // The anchor is always element 0, so the list is never empty. This keeps the multi-witness
    // count at 1 or more.
    List<Player> witnesses = new ArrayList<>();
    witnesses.add(anchor);
    if (!HushConfig.dualBlindSpotEnabled()) {
      return witnesses;
    }
    // The range is squared to match the squared-distance comparison. For example, a range of 16
    // compares against 256.
    double range = HushConfig.dualBlindSpotWitnessRange();
    double rangeSq = range * range;
    for (Player p : hush.m_9236_().m_6907_()) {
      if (p != anchor && p.m_6084_() && !p.m_7500_() && !p.m_5833_()) {
        if (p.m_20280_(anchor) <= rangeSq) {
          witnesses.add(p);
        }
      }
    }
    return witnesses;
  }

  public static boolean acquireLock(HushEntity hush, BlockPos pos) {
    GlobalPos gp = GlobalPos.m_122643_(hush.m_9236_().m_46472_(), pos);
    LockEntry next = new LockEntry(hush.m_20148_(), hush.m_9236_().m_46467_());
    // putIfAbsent makes the claim atomic. A repeat claim by the same owner succeeds but keeps the
    // first acquiredTick, so expiry counts from the first claim.
    LockEntry existing = ACTIVE_REPOSITION_LOCKS.putIfAbsent(gp, next);
    return existing == null || existing.owner().equals(hush.m_20148_());
  }

  public static void releaseLock(HushEntity hush, BlockPos pos) {
    GlobalPos gp = GlobalPos.m_122643_(hush.m_9236_().m_46472_(), pos);
    LockEntry entry = ACTIVE_REPOSITION_LOCKS.get(gp);
    // Another owner's lock is left untouched.
    if (entry != null && entry.owner().equals(hush.m_20148_())) {
      ACTIVE_REPOSITION_LOCKS.remove(gp);
    }
  }

  public static void cleanExpiredLocks(long currentGameTick) {
    // Locks older than 12000 ticks are removed whatever their owner.
    ACTIVE_REPOSITION_LOCKS.entrySet().removeIf(entry -> currentGameTick - entry.getValue().acquiredTick() > 12000L);
  }

  /** Cleans up orphaned or timed-out search states. */
  public static void cleanStaleSearches() {
    ACTIVE_SEARCHES.entrySet().removeIf(entry -> {
      EqSearch search = entry.getValue();
      Player p = search.player;
      long now = search.hush != null && search.hush.m_9236_() != null
          ? search.hush.m_9236_().m_46467_()
          : 0L;
      // A time of 0 on either side skips the 200-tick timeout, leaving only the entity and level
      // checks.
      return !p.m_6084_() || p.m_213877_() || search.hush.m_213877_()
          || p.m_9236_() != search.hush.m_9236_()
          || (now > 0L && search.startTick > 0L && (now - search.startTick) > 200L);
    });
  }

  /** Wipes all active locks, searches and the unreachable cache. */
  public static void clearAll() {
    ACTIVE_REPOSITION_LOCKS.clear();
    ACTIVE_SEARCHES.clear();
    RECENT_UNREACHABLE_CACHE.clear();
  }

  /**
   * Convenience overload: uses {@link ThreatLevel#PANIC} when forced, {@link ThreatLevel#TACTICAL}
   * otherwise, and never daylight.
   *
   * @param hush the repositioning Hush
   * @param player the player to flee
   * @param forced true if we're forcing a reposition
   * @return the chosen destination, or {@code null} while in flight or if no viable candidate
   */
  @Nullable
  public static BlockPos findSpotMultiTick(HushEntity hush, Player player, boolean forced) {
    return findSpotMultiTick(hush, player, forced, forced ? ThreatLevel.PANIC : ThreatLevel.TACTICAL, false);
  }

  /**
   * Time-sliced reposition.
   *
   * <p>Sweeps 4 samples per call until the full 48-sample sweep completes. Returns {@code null}
   * while mid-sweep, then the chosen position on completion. Per-search state persists across
   * ticks keyed by Hush UUID.
   *
   * <p>Cancel with {@link #cancelSearch} when the Hush is interrupted.
   *
   * @param hush the repositioning Hush
   * @param player the player to flee from
   * @param forced true if this is a forced reposition (bypasses the darkness gate)
   * @param threatLevel distance bounds for candidates
   * @param isDaylight true if the darkness gate should be bypassed for daylight
   * @return the chosen destination once the sweep completes; {@code null} during the in-flight
   *     ticks or if no candidate passed scoring
   */
  @Nullable
  public static BlockPos findSpotMultiTick(
      HushEntity hush, Player player, boolean forced, ThreatLevel threatLevel, boolean isDaylight) {
    // A null player returns without touching an existing search. A player in a different level
    // cancels it.
    if (player == null || player.m_9236_() != hush.m_9236_()) {
      if (player != null) {
        cancelSearch(hush);
      }
      return null;
    }
    EqSearch search = ACTIVE_SEARCHES.get(hush.m_20148_());
    // The comparison is by identity, so a different Player object for the same person also
    // restarts the search.
    if (search != null
        && (search.player != player || search.dimension != hush.m_9236_().m_46472_())) {
      cancelSearch(hush);
      search = null;
    }
    // The forced, threat-level and daylight settings are fixed when the search is created; later
    // calls for the same player with different settings do not change them until the sweep ends or
    // is cancelled.
    if (search == null) {
      search = new EqSearch(hush, player, forced, threatLevel, isDaylight);
      ACTIVE_SEARCHES.put(hush.m_20148_(), search);
    } else {
      // Refresh search state each tick to track moving players.
      search.updateState();
    }
    // Sample up to 4 positions this tick.
    int samplesThisTick = 0;
    // At 4 samples per call, the 48-sample sweep takes 12 calls.
    while (samplesThisTick < 4
        && search.radiusIndex < RADII.length) {
      // The ring is centred on the player's live coordinates, while the distance gates use the
      // playerPos snapshot from updateState.
      double radius = RADII[search.radiusIndex];
      double angle = (Math.PI / 4) * search.angleIndex;
      double x = player.m_20185_() + Math.cos(angle) * radius;
      double z = player.m_20189_() + Math.sin(angle) * radius;
      // The angle advances first and wraps into the next ring, so rings are swept from inside out.
      search.angleIndex++;
      if (search.angleIndex >= ANGLES) {
        search.angleIndex = 0;
        search.radiusIndex++;
      }
      samplesThisTick++;
      evaluateSample(search, x, z);
    }
    // Sweep complete — pop, promote if a candidate was found.
    if (search.radiusIndex >= RADII.length) {
      ACTIVE_SEARCHES.remove(hush.m_20148_());
      if (search.bestPos != null) {
        // Validate the path; fall back to a reachable neighbour if it fails.
        if (validatePath(search.hush, search.bestPos)) {
          return search.bestPos;
        } else {
          BlockPos fallback = findReachableFallback(search.hush, search.bestPos);
          if (fallback != null) return fallback;
          return null;
        }
      }
      return null;
    }
    // Sweep in progress.
    return null;
  }

  /** True if a multi-tick search is currently in flight for this Hush. */
  public static boolean hasActiveSearch(HushEntity hush) {
    return ACTIVE_SEARCHES.containsKey(hush.m_20148_());
  }

  /** Cancel an in-flight multi-tick search. Safe to call when none exists. */
  public static void cancelSearch(HushEntity hush) {
    ACTIVE_SEARCHES.remove(hush.m_20148_());
  }

  // Internals

  private static void evaluateSample(EqSearch search, double x, double z) {
    HushEntity hush = search.hush;
    Player player = search.player;

    // Floor 16 blocks below the player's level, clamped to the world's minimum build height.
    int limitY = Math.max(search.baseY - 16, hush.m_9236_().m_141937_());

    // Walk downward from the player's feet level to find the topmost support.
    search.probe.m_122169_(x, search.baseY, z);
    // The walk stops at limitY or at the first cell failing either check. ground is the cell just
    // above where it stopped.
    int y = search.baseY;
    while (y > limitY
        && hush.m_9236_().m_46749_(search.probe)
        && hush.m_9236_().m_46859_(search.probe)) {
      y--;
      search.probe.m_142448_(y);
    }
    BlockPos ground = search.probe.m_7494_().m_7949_();
    // The Y >= 125 cutoff applies only in this dimension.
    if (hush.m_9236_().m_46472_().equals(Level.f_46429_)) {
      if (ground.m_123342_() >= 125) {
        return; // too high in the overworld
      }
    }

    // Standing spot: air at feet, solid support below.
    if (hush.m_9236_().m_46859_(ground)
        && !hush.m_9236_().m_46859_(ground.m_7495_())
        && hush.m_21573_().m_6342_(ground)) {
      if (hush.m_9236_().m_46859_(ground.m_7494_())) {
        double s = score(search, ground, 0.0);
        if (s > search.bestScore) {
          search.bestScore = s;
          search.bestPos = ground;
        }
      } else {
        // Head space is blocked: a crawlspace gets a type bonus.
        double s = score(search, ground, 6.0);
        if (s > search.bestScore) {
          search.bestScore = s;
          search.bestPos = ground;
        }
      }
    }

    // Water submerge candidate: descend up to 4 blocks below the player's level
    // to the first loaded cell holding fluid, scored with a +8 type bonus.
    for (int wy = 0; wy >= -4; wy--) {
      // This checks at most five cells, from baseY down to baseY - 4. Only the first cell passing
      // all checks is scored. One sample can thus score both a standing spot and a water spot.
      BlockPos wc = BlockPos.m_274561_(x, search.baseY + wy, z);
      if (!hush.m_9236_().m_46739_(wc)) break;
      if (!hush.m_9236_().m_46749_(wc)) continue;
      if (hush.m_9236_().m_6425_(wc).m_76178_()) continue;
      double s = score(search, wc, 8.0);
      if (s > search.bestScore) {
        search.bestScore = s;
        search.bestPos = wc.m_7949_();
      }
      break;
    }
  }

  /** Score one candidate spot. Higher is better. Mutates nothing. */
  private static double score(EqSearch search, BlockPos candidate, double typeBonus) {
    // Use multi-witness scoring when other players are nearby.
    if (search.witnesses.size() > 1) {
      // The multi-witness path leaves out the predicted-position bonus, the acoustic penalty and
      // the learned escape penalty, so its scores run on a different scale from single-witness
      // scores.
      return scoreCandidateMulti(search, candidate, typeBonus);
    }
    return scoreCandidate(
        search.hush,
        search.player,
        candidate,
        search.playerLook,
        typeBonus,
        search.playerPos,
        search.hushPos,
        search.dimension,
        search.forced,
        search.threatLevel.minDistance,
        search.threatLevel.maxDistance,
        search.isDaylight);
  }

  private static double scoreCandidate(
      HushEntity hush,
      Player player,
      BlockPos candidate,
      Vec3 playerLook,
      double typeBonus,
      BlockPos playerPos,
      BlockPos hushPos,
      ResourceKey<Level> dimension,
      boolean forced,
      int minRetreatDist,
      int maxRetreatDist,
      boolean isDaylight) {
    // Skip spots claimed by another Hush.
    GlobalPos lockPos = GlobalPos.m_122643_(dimension, candidate);
    LockEntry lock = ACTIVE_REPOSITION_LOCKS.get(lockPos);
    if (lock != null && !lock.owner().equals(hush.m_20148_())) {
      return Double.NEGATIVE_INFINITY;
    }

    // Warded spots are a hard disqualifier (not a score penalty).
    if (HushWardRegistry.isInsideWard(hush.m_9236_(), candidate)) return Double.NEGATIVE_INFINITY;

    // Light 0 to 3 passes the gate. The darkness term then gives +15 at 0 and 0 at 3. A forced
    // search at light 15 takes -60.
    int blockLight = hush.m_9236_().m_45517_(LightLayer.BLOCK, candidate);

    // Forced and daylight searches bypass the darkness gate.
    if (!forced && !isDaylight && blockLight > 3) {
      return Double.NEGATIVE_INFINITY;
    }

    // Distance checks
    double dPlayer = Math.sqrt(candidate.m_123331_(playerPos));
    double dHush = Math.sqrt(candidate.m_123331_(hushPos));
    // Gate 1: don't step ON the player. Below minRetreatDist, hard-disqualify.
    if (dPlayer < minRetreatDist) return Double.NEGATIVE_INFINITY;
    // Gate 2: far-away teleport. Above maxRetreatDist, hard-disqualify.
    if (dPlayer > maxRetreatDist) return Double.NEGATIVE_INFINITY;
    // Gate 3: don't pick a spot right next to the Hush.
    if (dHush < 4.0) return Double.NEGATIVE_INFINITY;

    int cover = hush.countAdjacentCover(candidate);

    // dot(player.look, candidate.direction)
    // = 1 means we're directly in front of the player. = -1 means directly behind.
    double dx = (candidate.m_123341_() + 0.5) - player.m_20185_();
    double dz = (candidate.m_123343_() + 0.5) - player.m_20189_();
    double lenSq = dx * dx + dz * dz;
    // The dot product is horizontal only, so the look vector's vertical part is ignored. Within
    // 0.01 blocks horizontally (lenSq 1e-4), the value is 0, which avoids dividing by zero.
    double viewDot = lenSq > 1.0e-4 ? (playerLook.f_82479_ * dx + playerLook.f_82481_ * dz) / Math.sqrt(lenSq) : 0.0;

    boolean hidden = hush.isSpotHiddenFrom(player, candidate);

    // Hard gate: reject spots that are not hidden, have no adjacent cover,
    // and are not well behind the player's view direction.
    if (!hidden && cover <= 0 && viewDot > -0.45) {
      // A spot passes if it is hidden, has any cover, or has viewDot at or below -0.45 (about 117°
      // or more off the look direction).
      return Double.NEGATIVE_INFINITY;
    }

    double score = 0.0;
    // Darker spots score higher.
    score += (3 - blockLight) * 5;
    // Spots behind the player's view score higher.
    score += -viewDot * 16;
    // Each adjacent cover block adds a point.
    score += cover;
    // This gives +12 at 14 blocks, +8 at 10, +2 at 24 and -2 at 28.
    score += (12 - Math.abs(dPlayer - 14)); // closer to 14 = better
    // Hidden versus exposed is a 26-point swing.
    score += (hidden ? 18 : -8);

    // Bonus for the spot type (crawlspace, water).
    score += typeBonus;

    // Penalise sky-exposed spots the weather gate doesn't treat as open surface.
    if (hush.m_9236_().m_45527_(candidate) && !HushWeatherGate.isSurfaceOpen(hush.m_9236_(), candidate)) {
      score -= 8;
    }

    // reduces score by 0.2 per block (subtle bias)
    score -= dHush * 0.2;

    // Favour spots near the player's predicted position.
    if (hush.handler != null && hush.handler.blackboard != null) {
      Vec3 predPos = hush.handler.blackboard.getPredictedPlayerPos();
      double distToPredSq = predPos.m_82531_(candidate.m_123341_() + 0.5, candidate.m_123342_(), candidate.m_123343_() + 0.5);
      if (distToPredSq < 25.0) { // Within 5 blocks of predicted position
        // The bonus falls linearly: 15 at the predicted position, 7.5 at 2.5 blocks, 0 at 5.
        double bonus = 15.0 * (1.0 - Math.sqrt(distToPredSq) / 5.0);
        score += bonus;
      }
    }

    // Penalise spots near a recent acoustic event (within the last 100 ticks).
    if (hush.handler != null && hush.handler.blackboard != null) {
      BlockPos acousticPos = hush.handler.blackboard.getLastAcousticPos();
      long acousticTick = hush.handler.blackboard.getLastAcousticTick();
      long gameTime = hush.m_9236_().m_46467_();
      if (acousticPos != null && gameTime - acousticTick < 100L) {
        double distToAcousticSq = candidate.m_123331_(acousticPos);
        // The penalty falls linearly: 15 at the event, 9 at 4 blocks, 0 at 10 or more. It applies
        // only within 100 ticks of the event.
        double acousticPenalty = Math.max(0.0, 10.0 - Math.sqrt(distToAcousticSq)) * 1.5;
        score -= acousticPenalty;
      }
    }

    // Subtract the learned escape-direction penalty for this player.
    score -= HushPathfindingLearningModel.getEscapeDirectionPenalty(
        player.m_20148_(), player.m_20182_(), Vec3.m_82512_(candidate));

    return score;
  }

  /**
   * Evaluates whether a single geometric spot is valid and scores it for multiplayer visual
   * eclipse. A spot is hard-disqualified (returns {@code NEGATIVE_INFINITY}) if <em>any</em> witness
   * has open-line-of-sight without cover. Otherwise scores by summing per-witness bonuses, divided
   * by count to bound the absolute scale.
   */
  public static double evaluateMultiWitnessBonus(
      int cover, boolean[] hiddenPerWitness, double[] viewDotPerWitness) {
    // The scratch arrays may be longer than the witness count, so internal callers use the
    // four-argument overload with an explicit count rather than this one.
    int len = Math.min(hiddenPerWitness.length, viewDotPerWitness.length);
    return evaluateMultiWitnessBonus(cover, hiddenPerWitness, viewDotPerWitness, len);
  }

  public static double evaluateMultiWitnessBonus(
      int cover, boolean[] hiddenPerWitness, double[] viewDotPerWitness, int count) {
    // A count larger than either array length throws an index exception in the loop.
    if (count <= 0) {
      throw new IllegalArgumentException("evaluateMultiWitnessBonus requires at least one witness");
    }
    double sum = 0.0;
    for (int i = 0; i < count; i++) {
      boolean hidden = hiddenPerWitness[i];
      double viewDot = viewDotPerWitness[i];
      // A single witness failing the gate disqualifies the spot for all witnesses.
      if (!hidden && cover <= 0 && viewDot > -0.45) {
        return Double.NEGATIVE_INFINITY;
      }
      sum += (-viewDot * 16) + (hidden ? 18 : -8);
    }
    // Averaging keeps the scale of a single witness. For example, one hidden witness facing away
    // (viewDot -1 gives 16 + 18 = 34) and one hidden witness facing it (viewDot 0.5 gives -8 + 18
    // = 10) average to 22.
    return sum / count;
  }

  /** Score a single candidate against every witness in the EqSearch context. */
  private static double scoreCandidateMulti(EqSearch search, BlockPos candidate, double typeBonus) {
    HushEntity hush = search.hush;
    List<Player> witnesses = search.witnesses;

    GlobalPos lockPos = GlobalPos.m_122643_(search.dimension, candidate);
    LockEntry lock = ACTIVE_REPOSITION_LOCKS.get(lockPos);
    if (lock != null && !lock.owner().equals(hush.m_20148_())) {
      return Double.NEGATIVE_INFINITY;
    }

    if (HushWardRegistry.isInsideWard(hush.m_9236_(), candidate)) return Double.NEGATIVE_INFINITY;

    int blockLight = hush.m_9236_().m_45517_(LightLayer.BLOCK, candidate);
    if (!search.forced && !search.isDaylight && blockLight > 3) return Double.NEGATIVE_INFINITY;

    double dPlayer = Math.sqrt(candidate.m_123331_(search.playerPos));
    double dHush = Math.sqrt(candidate.m_123331_(search.hushPos));
    if (dPlayer < search.threatLevel.minDistance) return Double.NEGATIVE_INFINITY;
    if (dPlayer > search.threatLevel.maxDistance) return Double.NEGATIVE_INFINITY;
    if (dHush < 4.0) return Double.NEGATIVE_INFINITY;

    int cover = hush.countAdjacentCover(candidate);
    int witnessCount = witnesses.size();

    boolean[] hiddenPerWitness = search.getHiddenScratch(witnessCount);
    double[] viewDotPerWitness = search.getViewDotScratch(witnessCount);

    for (int i = 0; i < witnessCount; i++) {
      Player w = witnesses.get(i);
      double dx = (candidate.m_123341_() + 0.5) - w.m_20185_();
      double dz = (candidate.m_123343_() + 0.5) - w.m_20189_();
      double lenSq = dx * dx + dz * dz;
      Vec3 wLook = w.m_20154_();
      viewDotPerWitness[i] = lenSq > 1.0e-4 ? (wLook.f_82479_ * dx + wLook.f_82481_ * dz) / Math.sqrt(lenSq) : 0.0;
      hiddenPerWitness[i] = hush.isSpotHiddenFrom(w, candidate);
    }

    double witnessBonus = evaluateMultiWitnessBonus(cover, hiddenPerWitness, viewDotPerWitness, witnessCount);
    if (witnessBonus == Double.NEGATIVE_INFINITY) return Double.NEGATIVE_INFINITY;

    double score = 0.0;
    score += (3 - blockLight) * 5;
    score += witnessBonus;
    score += (12 - Math.abs(dPlayer - 14));
    score += cover;
    score += typeBonus;
    score -= dHush * 0.2;

    if (hush.m_9236_().m_45527_(candidate) && !HushWeatherGate.isSurfaceOpen(hush.m_9236_(), candidate)) {
      score -= 8;
    }
    return score;
  }

  // Positions whose path recently failed, with the tick of the failure.
  private static final ConcurrentHashMap<GlobalPos, Long> RECENT_UNREACHABLE_CACHE = new ConcurrentHashMap<>();

  // Checks that a short, reachable path to the position exists.
  public static boolean validatePath(HushEntity hush, BlockPos pos) {
    // On the client side this returns true without pathing or caching.
    if (hush.m_9236_().f_46443_) return true; // Not relevant client-side

    GlobalPos gp = GlobalPos.m_122643_(hush.m_9236_().m_46472_(), pos);
    long gameTime = hush.m_9236_().m_46467_();

    // Prune old entries once the cache grows past 100.
    if (RECENT_UNREACHABLE_CACHE.size() > 100) {
      // Pruning runs only above 100 entries. Entries 40 to 100 ticks old stay but no longer block
      // anything.
      RECENT_UNREACHABLE_CACHE.entrySet().removeIf(entry -> gameTime - entry.getValue() > 100L);
    }

    // Skip positions that failed within the last 40 ticks.
    Long failedTime = RECENT_UNREACHABLE_CACHE.get(gp);
    // Each failed retry records a new tick, extending the 40-tick block. Successful paths are
    // never cached.
    if (failedTime != null && (gameTime - failedTime) < 40L) {
      return false;
    }

    Path path = hush.m_21573_().m_7864_(pos, 1);
    // A path is accepted only when it is non-null, at most 64 nodes long, and passes the final
    // check.
    boolean valid = path != null && path.m_77398_() <= 64 && path.m_77403_();

    if (!valid) {
      RECENT_UNREACHABLE_CACHE.put(gp, gameTime);
    }

    return valid;
  }

  /// Checks neighbouring footprints (orthogonal and diagonal, on the same level and one block
  /// up or down) to find a free, reachable spot if the sampled position itself is unreachable.
  @Nullable
  private static BlockPos findReachableFallback(HushEntity hush, BlockPos pos) {
    // This checks up to 24 neighbours: the same level first, then one below, then one above. The
    // first success wins. Each try runs validatePath, and failures are cached.
    int baseY = pos.m_123342_();
    // Orthogonal and diagonal horizontal offsets
    int[][] offsets = {
      {-1, 0}, {1, 0}, {0, -1}, {0, 1}, {-1, -1}, {-1, 1}, {1, -1}, {1, 1}
    };
    // 1. Loop current level
    for (int[] o : offsets) {
      BlockPos candidate = new BlockPos(pos.m_123341_() + o[0], baseY, pos.m_123343_() + o[1]);
      BlockPos result = tryCandidate(hush, candidate);
      if (result != null) return result;
    }
    // 2. Loop vertical levels (down/up 1)
    for (int yOff : new int[] {-1, 1}) {
      int y = baseY + yOff;
      for (int[] o : offsets) {
        BlockPos candidate = new BlockPos(pos.m_123341_() + o[0], y, pos.m_123343_() + o[1]);
        BlockPos result = tryCandidate(hush, candidate);
        if (result != null) return result;
      }
    }
    return null;
  }

  @Nullable
  private static BlockPos tryCandidate(HushEntity hush, BlockPos candidate) {
    // Fallback cells need two free cells, feet and head, and are checked only against these level
    // checks, the lock and the path. Ward, light, distance and visibility rules are not applied
    // here.
    if (!hush.m_9236_().m_46739_(candidate)) return null;
    if (!hush.m_9236_().m_46749_(candidate)) return null;
    if (!hush.m_9236_().m_46859_(candidate) || !hush.m_9236_().m_46859_(candidate.m_7494_())) return null;

    // Skip spots claimed by another Hush.
    GlobalPos lockPos = GlobalPos.m_122643_(hush.m_9236_().m_46472_(), candidate);
    LockEntry lock = ACTIVE_REPOSITION_LOCKS.get(lockPos);
    if (lock != null && !lock.owner().equals(hush.m_20148_())) return null;

    if (validatePath(hush, candidate)) {
      return candidate;
    }
    return null;
  }

  /// Retrieves the active Target of the search, returns null if no search active.
  public static Player getActiveSearchPlayer(HushEntity hush) {
    EqSearch search = ACTIVE_SEARCHES.get(hush.m_20148_());
    return search != null ? search.player : null;
  }

  /// Checks if the active search is forced, falls back to false if no search active.
  public static boolean isActiveSearchForced(HushEntity hush) {
    EqSearch search = ACTIVE_SEARCHES.get(hush.m_20148_());
    return search != null && search.forced;
  }

  /// Checks if the active search is a daylight search, falls back to false if no search active.
  public static boolean isActiveSearchDaylight(HushEntity hush) {
    EqSearch search = ACTIVE_SEARCHES.get(hush.m_20148_());
    return search != null && search.isDaylight;
  }

  /// Retrieves the designated ThreatLevel bounds, falling back to TACTICAL if absent.
  public static ThreatLevel getActiveSearchThreatLevel(HushEntity hush) {
    EqSearch search = ACTIVE_SEARCHES.get(hush.m_20148_());
    // TACTICAL is also returned when no search exists. Use hasActiveSearch to tell the two cases
    // apart.
    return search != null ? search.threatLevel : ThreatLevel.TACTICAL;
  }
}
