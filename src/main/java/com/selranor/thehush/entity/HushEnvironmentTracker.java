package com.selranor.thehush.entity;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.util.HushPathfindingProfiler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Owns the environment- and ambient-reaction logic for The Hush:
 * <ul>
 *     <li>Fluid movement (swimming toward a target / hovering in place)</li>
 *     <li>Daylight retreat and forced despawn</li>
 *     <li>Nearby-light destruction</li>
 *     <li>Ambient sounds during rising attention</li>
 * </ul>
 *
 * It only reacts to inputs the handler passes in; the handler remains the
 * AI/state orchestrator.
 */
@SuppressWarnings("null")
public class HushEnvironmentTracker {

    private final HushEntity     entity;
    private final HushTickHandler      handler;

    /** Attention threshold where ambient sounds begin to play. */
    private static final int ATTENTION_STALK_THRESHOLD = 40;

    /** Scan envelope for light sources around the Hush. */
    private static final net.minecraft.core.BlockPos LIGHT_AURA_MIN_OFFSET =
            new net.minecraft.core.BlockPos(-4, -2, -4);
    private static final net.minecraft.core.BlockPos LIGHT_AURA_MAX_OFFSET =
            new net.minecraft.core.BlockPos(4, 2, 4);

    /** Shared cooldown for ambient sounds (per dimension). */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, Long>
            DIM_AMBIENT_COOLDOWNS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * The map stores, per dimension, the earliest game time at which the next ambient cue may
     * play. It is static, so every Hush in every level shares it.
     */
    private static final int DIM_AMBIENT_MIN_INTERVAL = 160;  // 8s between ambient sounds in one dimension

    /** Clears the shared per-dimension ambient cooldowns. */
    public static void clearSharedCooldowns() { DIM_AMBIENT_COOLDOWNS.clear(); }

    /**
     * Holds last tick's fluid state so that leaving fluid and entering fluid each trigger their
     * one-off action exactly once.
     */
    private boolean wasInFluid = false;
    private static final double FLUID_MAX_HORIZONTAL_SPEED = 0.28D;
    private static final double FLUID_MAX_VERTICAL_SPEED = 0.22D;

    public HushEnvironmentTracker(HushEntity entity, HushTickHandler handler) {
        this.entity  = entity;
        this.handler = handler;
    }

    /**
     * This is false whenever the navigation is not a HushNavigation or control is refused, and the
     * ambient move is then skipped rather than forced.
     */
    private boolean requestAmbientNavControl() {
        return entity.m_21573_() instanceof com.selranor.thehush.entity.ai.movement.HushNavigation hn
                && hn.requestAmbientControl(this);
    }

    // =========================================================================
    // Water / fluid physics
    // =========================================================================

    /** Delegates to {@link #tickFluidMovement(Player)}. */
    public void tickWaterMovement(@Nullable Player nearest) { tickFluidMovement(nearest); }

    /**
     * Runs every tick. Out of fluid it only handles the exit transition. In fluid it either swims
     * toward a player or, with no player, drifts and bobs in place.
     */
    public void tickFluidMovement(@Nullable Player nearest) {
        if(!entity.isInFluid()) {
            if (wasInFluid) {
                wasInFluid = false;
                HushEntity.HushState state = entity.getHushState();
                // On the tick it leaves fluid while hunting or enraged, it re-issues a chase
                // toward the nearest player so the chase resumes on land.
                if ((state == HushEntity.HushState.HUNTING || state == HushEntity.HushState.ENRAGED) && nearest != null) {
                    if (requestAmbientNavControl()) {
                        entity.m_21573_().m_5624_(nearest, 1.0D);
                    }
                }
            }
            return;
        }

        boolean justEnteredFluid = !wasInFluid;
        wasInFluid = true;

        // Prefers the current target if it is a Player that passes all three checks, otherwise
        // falls back to nearest, which may be null.
        Player wt = (entity.m_5448_() instanceof Player p
                && p.m_6084_() && !p.m_7500_() && !p.m_5833_())
                ? p : nearest;

        if (wt != null) {
            entity.m_21563_().m_24960_(wt, 15f, 15f);

            double dxRaw = wt.m_20185_() - entity.m_20185_();
            double dyRaw = wt.m_20186_() - entity.m_20186_();
            double dzRaw = wt.m_20189_() - entity.m_20189_();

            double lenSqr = dxRaw * dxRaw + dyRaw * dyRaw + dzRaw * dzRaw;
            // Below 1.0E-4 (within 0.01 blocks) it neither normalises, submits velocity nor turns
            // this tick. This avoids dividing by a near-zero length.
            if (lenSqr > 1.0E-4D) {
                double invLen = 1.0D / Math.sqrt(lenSqr);
                double dx = dxRaw * invLen;
                double dy = dyRaw * invLen;
                double dz = dzRaw * invLen;

                // The steering result is a horizontal unit vector, or zero when every probed
                // heading is blocked or the player is straight above or below. Horizontal speed
                // therefore does not shrink with dy, which keeps its 3D-normalised value.
                Vec3 steering = findFluidSteeringDirection(dx, dz);
                dx = steering.f_82479_;
                dz = steering.f_82481_;

                boolean atSurface = entity.m_9236_().m_6425_(entity.m_20183_().m_7494_()).m_76178_();
                double horizontalSpeed = FLUID_MAX_HORIZONTAL_SPEED;
                // Scale with the current speed attribute relative to the configured base speed.
                double baseSpd       = com.selranor.thehush.config.HushConfig.movementSpeed();
                // The ratio is capped at 2.5, and becomes 1 when the configured base is not
                // positive. Example: attribute 0.35 over base 0.25 gives 1.4, so the horizontal
                // target is 0.28 * 1.4 = 0.392.
                double speedMult     = baseSpd > 0 ? Math.min(2.5D, entity.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_) / baseSpd) : 1.0D;

                double desiredY;
                // If either flag is set and the player is more than 0.05 above, a fixed upward
                // target is used instead of the scaled one.
                if ((entity.m_20096_() || entity.f_19862_) && dyRaw > 0.05D) {
                    desiredY = 0.12100000000000001D;
                } else if (dy > 0.0D) {
                    // The vertical target is 60% of the cap, so dy = 1 gives 0.132 per tick.
                    desiredY = Math.min(dy, 1.0D) * FLUID_MAX_VERTICAL_SPEED * 0.6D;
                } else if (dy < 0.0D) {
                    desiredY = Math.max(dy, -1.0D) * FLUID_MAX_VERTICAL_SPEED * 0.6D;
                } else if (atSurface) {
                    desiredY = -0.02D;
                } else {
                    desiredY = 0.015D;
                }

                double desiredX = dx * horizontalSpeed * speedMult;
                double desiredZ = dz * horizontalSpeed * speedMult;
                Vec3 current = entity.m_20184_();
                // Each tick closes 20% of the gap to the target. Example: Y 0 toward 0.132 becomes
                // 0.0264. Only Y is clamped afterwards.
                double blend = 0.2D;
                double newY = net.minecraft.util.Mth.m_14139_(blend, current.f_82480_, desiredY);
                newY = net.minecraft.util.Mth.m_14008_(newY, -FLUID_MAX_VERTICAL_SPEED, FLUID_MAX_VERTICAL_SPEED);

                entity.getVelocityPipeline().submit(new net.minecraft.world.phys.Vec3(
                        net.minecraft.util.Mth.m_14139_(blend, current.f_82479_, desiredX),
                        newY,
                        net.minecraft.util.Mth.m_14139_(blend, current.f_82481_, desiredZ)),
                        VelocityPipeline.Priority.FLUID, this);

                // Subtracting 90 converts the atan2 heading into the entity's yaw convention.
                float targetYRot = (float) (net.minecraft.util.Mth.m_14136_(dz, dx) * 180.0D / Math.PI) - 90.0F;
                float horizontalDist = (float) Math.sqrt(dx * dx + dz * dz);
                float targetXRot = (float) -(net.minecraft.util.Mth.m_14136_(dy, horizontalDist) * 180.0D / Math.PI);

                // Rotation eases 15% of the way per tick. Body and head yaw are then copied from
                // yaw so they do not lag behind.
                if (horizontalDist > 1.0E-4F) {
                    entity.m_146922_(net.minecraft.util.Mth.m_14189_(0.15f, entity.m_146908_(), targetYRot));
                }
                entity.m_146926_(net.minecraft.util.Mth.m_14189_(0.15f, entity.m_146909_(), targetXRot));
                entity.f_20883_ = entity.m_146908_();
                entity.f_20885_ = entity.m_146908_();
            }

            if (justEnteredFluid) {
                // Navigation is stopped once on entry so a leftover path does not compete with the
                // FLUID velocity submissions.
                entity.m_21573_().m_26573_();
            }
        } else {
            // With no player, horizontal velocity decays by 20% per tick while vertical eases
            // toward a small bob around the surface.
            boolean atSurface = entity.m_9236_().m_6425_(entity.m_20183_().m_7494_()).m_76178_();
            Vec3 current = entity.m_20184_();
            double desiredY = atSurface ? -0.02D : 0.02D;
            entity.getVelocityPipeline().submit(new net.minecraft.world.phys.Vec3(
                    current.f_82479_ * 0.8D,
                    net.minecraft.util.Mth.m_14139_(0.2D, current.f_82480_, desiredY),
                    current.f_82481_ * 0.8D),
                    VelocityPipeline.Priority.FLUID, this);
            if (justEnteredFluid) {
                entity.m_21573_().m_26573_();
            }
        }
    }

    /**
     * Tries the desired heading first, then ±45°, ±90°, ±135° and finally a full reverse. It
     * returns the first rotated unit direction whose bounding box, shifted 0.7 blocks that way, is
     * free, or zero if none is.
     */
    private Vec3 findFluidSteeringDirection(double desiredX, double desiredZ) {
        double horizontalLength = Math.sqrt(desiredX * desiredX + desiredZ * desiredZ);
        if (horizontalLength < 1.0E-4D) {
            return Vec3.f_82478_;
        }

        double forwardX = desiredX / horizontalLength;
        double forwardZ = desiredZ / horizontalLength;

        double[] turnAngles = new double[] { 0.0D, 45.0D, -45.0D, 90.0D, -90.0D, 135.0D, -135.0D, 180.0D };
        for (double angle : turnAngles) {
            double radians = Math.toRadians(angle);
            double cos = Math.cos(radians);
            double sin = Math.sin(radians);

            Vec3 candidate = new Vec3(forwardX * cos - forwardZ * sin, 0.0D, forwardX * sin + forwardZ * cos);
            if (entity.m_9236_().m_45756_(entity, entity.m_20191_().m_82383_(candidate.m_82490_(0.7D)))) {
                return candidate;
            }
        }

        return Vec3.f_82478_;
    }

    // =========================================================================
    // Daylight retreat
    // =========================================================================

    /**
     * Daylight retreat. Two independent trigger paths:
     *
     * PATH A — Direct sunlight at daytime: look for cover, despawn quickly
     *           if none can be found.
     * PATH B — Hunting in daylight under open sky or high sky light:
     *           despawn on a longer timer.
     */
    public void tickDaylightRetreat(@Nullable Player nearest) {
        // Ritual-summoned Hush never retreats from daylight.
        if (entity.getPersistentData().m_128471_("thehush:ritual_hush")) {
            // Zeroing the timer here keeps a later daylight exposure from inheriting old counts.
            handler.daylightDespawnTicks = 0;
            return;
        }
        // Surface presence window: while it lasts, daylight is tolerated.
        // Checked before direct sunlight detection.
        if (tickSurfacePresenceWindow()) {
            handler.daylightDespawnTicks = 0;
            return;
        }
        // PATH A — direct sunlight.
        boolean directSunlight = shouldDaylightDespawn();

        // PATH B — hunting in daylight.
        HushEntity.HushState currentState = entity.getHushState();
        // A column that can see the sky counts outright. Otherwise sky light above 10 is enough.
        boolean daytimeHunt = !entity.m_9236_().f_46443_
                && entity.m_9236_().m_46461_()
                && (currentState == HushEntity.HushState.HUNTING
                    || currentState == HushEntity.HushState.ENRAGED)
                && (entity.m_9236_().m_45527_(entity.m_20183_())
                    ? true
                    : entity.m_9236_().m_45517_(LightLayer.SKY, entity.m_20183_()) > 10);

        if (!directSunlight && !daytimeHunt) {
            handler.daylightDespawnTicks = 0;
            return;
        }

        handler.daylightDespawnTicks++;

        // --- Seek dark spot if needed (throttled) ---
        if (directSunlight) {
            // The search runs only when the throttle has run out, then sets it to 10.
            if (handler.darkSpotSearchThrottle <= 0) {
                // Use the nearest player (or one within 48 blocks) for dark-spot scoring
                Player searchPlayer = nearest != null ? nearest
                        : entity.m_9236_().m_45930_(entity, 48.0D);
                net.minecraft.core.BlockPos darkSpot = entity.findDaylightRetreatSpot(searchPlayer);
                handler.darkSpotSearchThrottle = 10;

                if (darkSpot != null) {
                    handler.lastDarkSpotSearchFailed = false;
                    handler.daylightDespawnTicks     = 0;
                    handler.startRepositionRunTo(darkSpot);
                } else if (!HushRepositionFinder.hasActiveSearch(entity)) {
                    // Fallback: try to find any nearby dark spot regardless of player-seeing criteria
                    net.minecraft.core.BlockPos fallbackSpot = findNearbyDarkSpot();
                    if (fallbackSpot != null) {
                        handler.lastDarkSpotSearchFailed = false;
                        handler.daylightDespawnTicks     = 0;
                        // Re-issue the move every 10 ticks or once navigation is done,
                        // and only when ambient navigation control is granted.
                        if ((entity.f_19797_ % 10 == 0 || !entity.m_21573_().m_26572_()) && requestAmbientNavControl()) {
                            entity.m_21573_().m_26519_(fallbackSpot.m_123341_() + 0.5,
                                    fallbackSpot.m_123342_(), fallbackSpot.m_123343_() + 0.5, 1.0);
                        }
                    } else {
                        // Only a failed fallback sets this flag, and the emergency despawn depends
                        // on it. While a reposition search is still active the flag stays clear.
                        handler.lastDarkSpotSearchFailed = true;
                    }
                } else {
                    handler.lastDarkSpotSearchFailed = false;
                }
            }

            // Emergency despawn — no cover was found and he has been in sunlight for over 1s
            if (handler.lastDarkSpotSearchFailed
                    && handler.daylightDespawnTicks > 20
                    && currentState != HushEntity.HushState.DESPAWNING) {
                handler.vanishAndDespawn();
                return;
            }
        }

        // --- Despawn timers ---
        // Direct sunlight: always fast (5s). Daylight hunt: three times the configured timer.
        int despawnThreshold = directSunlight
                ? 100
                : (HushConfig.daylightDespawnTicks() * 3);

        if (handler.daylightDespawnTicks >= despawnThreshold
                && currentState != HushEntity.HushState.DESPAWNING) {
            handler.vanishAndDespawn();
        }
    }

    /** Finds a nearby reachable standing spot with low sky light, for the fallback daylight retreat. */
    @Nullable
    private net.minecraft.core.BlockPos findNearbyDarkSpot() {
        // The finally block records the duration even if the scan throws.
        long start = System.nanoTime();
        try {
            return findNearbyDarkSpotTimed();
        } finally {
            HushPathfindingProfiler.recordDuration("environment.dark_spot_duration_us", System.nanoTime() - start);
        }
    }

    @Nullable
    private net.minecraft.core.BlockPos findNearbyDarkSpotTimed() {
        net.minecraft.core.BlockPos origin = entity.m_20183_();
        net.minecraft.world.level.Level level = entity.m_9236_();
        // The probe is a scratch position reused across calls, so the hit is copied before it is
        // returned.
        net.minecraft.core.BlockPos.MutableBlockPos probe = handler.findDarkSpotScratch;

        // Scans only the perimeter of square rings from radius 1 to 10, nine heights each, so the
        // first hit is the nearest by ring. That is 8r columns per ring, 440 columns in total, or
        // 3960 probes at most.
        for (int r = 1; r <= 10; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    for (int dy = -4; dy <= 4; dy++) {
                        probe.m_122178_(origin.m_123341_() + dx, origin.m_123342_() + dy, origin.m_123343_() + dz);

                        if (!level.m_46739_(probe)) continue;
                        // Requires the probe and the cell above it to pass the check and the cell
                        // below to fail it, giving a two-high standing space.
                        if (!level.m_46859_(probe) || !level.m_46859_(probe.m_7494_())) continue;
                        if (level.m_46859_(probe.m_7495_())) continue;
                        if (level.m_45517_(LightLayer.SKY, probe) > 10) continue;
                        // Reachability is tested last, after all block tests have passed.
                        if (entity.m_21573_().m_6342_(probe)) {
                            return probe.m_7949_();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when the Hush stands in direct sunlight: server side, open sky
     * overhead, not in fluid, daytime, and sky light above 10.
     */
    private boolean shouldDaylightDespawn() {
        if (entity.m_9236_().f_46443_)                                                                          return false;
        // A covered column is never direct sunlight.
        if (!entity.m_9236_().m_45527_(entity.m_20183_()))                                                      return false;
        // Never in fluid.
        if (entity.isInFluid())                                                                                 return false;
        // Only at daytime.
        if (!entity.m_9236_().m_46461_())                                                                       return false;
        // Sky light must exceed the threshold.
        return entity.m_9236_().m_45517_(LightLayer.SKY, entity.m_20183_()) > 10;
    }

    /** Counts ticks spent on the open surface; true while still within the configured limit. */
    private boolean tickSurfacePresenceWindow() {
        if (entity.m_9236_().f_46443_) return false;
        // Fluid returns false without resetting the count.
        if (entity.isInFluid()) return false; // fluid never counts as surface
        // Leaving the open surface resets the window.
        if (!com.selranor.thehush.util.HushWeatherGate.isSurfaceOpen(entity.m_9236_(), entity.m_20183_())) {
            handler.surfacePresenceTicks = 0;
            return false;
        }

        // Once the count reaches the limit it stays there until the entity leaves the open
        // surface. Daylight is therefore tolerated only once per surface visit.
        if (handler.surfacePresenceTicks >= com.selranor.thehush.config.HushConfig.maxSurfacePresenceTicks()) {
            return false;
        }

        handler.surfacePresenceTicks++;
        return true;
    }

    // =========================================================================
    // Ambient light-sniffing
    // =========================================================================

    /**
     * Finds the best light source in a box around the Hush and routes it
     * through the shared {@link com.selranor.thehush.system.HushLightSabotage}
     * selector to extinguish or break it.
     *
     * Respects {@link HushConfig#canBreakBlocks()}.
     */
    public void destroyNearbyLightsAura() {
        if (entity.m_9236_().f_46443_) return;
        if (!com.selranor.thehush.config.HushConfig.canBreakBlocks()) return;

        net.minecraft.core.BlockPos center = entity.m_20183_();
        net.minecraft.core.BlockPos best =
                com.selranor.thehush.system.HushLightSabotage.findBest(
                        entity, center,
                        LIGHT_AURA_MIN_OFFSET,
                        LIGHT_AURA_MAX_OFFSET,
                        20.0D,
                        true,
                        null);
        if (best != null) {
            com.selranor.thehush.system.HushLightSabotage.extinguishOrBreak(
                    entity, best, entity.m_9236_().m_8055_(best),
                    12, 0.15f, 0.01);
        }
    }

    // =========================================================================
    // Ambient atmospherics
    // =========================================================================

    /**
     * Plays quiet ambient sounds once attention reaches the stalk threshold,
     * limited by a per-entity cooldown and a shared per-dimension cooldown.
     */
    public void tickAmbient(@Nullable Player nearest) {
        if (entity.m_9236_().f_46443_) return;
        int attention = entity.getAttentionLevel();
        if (attention < ATTENTION_STALK_THRESHOLD) return;
        if (handler.atmosphericSoundCooldown > 0) return;
        if (!entity.m_6084_()) return;
        if (entity.isVanishing()) return;
        if (entity.getHuntScreechTicks() > 0) return;
        // No sound while despawning.
        if (entity.getHushState() == com.selranor.thehush.entity.HushEntity.HushState.DESPAWNING) return;

        // Dimension-shared cooldown — only one ambient cue per 8s in the whole dimension
        long now = entity.m_9236_().m_46467_();
        // A dimension with no entry defaults to 0, so its first cue is never blocked.
        long dimCd = DIM_AMBIENT_COOLDOWNS.getOrDefault(
                entity.m_9236_().m_46472_(), 0L);
        if (now < dimCd) return;

        // Higher attention shortens the per-entity cooldown.
        float t = Math.min(1f, (attention - ATTENTION_STALK_THRESHOLD) / 60f);
        int base = (int)(1600 - 1200 * t); // 80 – 20 seconds
        // The cooldown is set before either sound plays, so it applies whichever branch runs. The
        // random extra is at least 0..19 ticks.
        handler.atmosphericSoundCooldown = base + entity.m_217043_()
                .m_188503_(Math.max(20, base / 2));

        // Hunting / enraged plays the hunt ambient; otherwise the quieter watching sound,
        // louder with attention.
        com.selranor.thehush.entity.HushEntity.HushState state = entity.getHushState();
        boolean hunting = state == com.selranor.thehush.entity.HushEntity.HushState.HUNTING
                || state == com.selranor.thehush.entity.HushEntity.HushState.ENRAGED;
        net.minecraft.core.BlockPos pos = entity.m_20183_();
        if (hunting) {
            entity.m_9236_().m_5594_(null, pos,
                    com.selranor.thehush.init.ModSounds.HUSH_AMBIENT_HUNT.get(),
                    net.minecraft.sounds.SoundSource.HOSTILE,
                    0.6f, 0.95f + entity.m_217043_().m_188501_() * 0.1f);
        } else {
            entity.m_9236_().m_5594_(null, pos,
                    com.selranor.thehush.init.ModSounds.HUSH_WATCHING.get(),
                    net.minecraft.sounds.SoundSource.HOSTILE,
                    0.25f + t * 0.25f, 0.85f + entity.m_217043_().m_188501_() * 0.2f);
        }

        // The next cue in this dimension is allowed 160 ticks after this one.
        DIM_AMBIENT_COOLDOWNS.put(entity.m_9236_().m_46472_(),
                now + DIM_AMBIENT_MIN_INTERVAL);
    }

}
