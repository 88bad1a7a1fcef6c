package com.selranor.thehush.entity;

import com.mojang.logging.LogUtils;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushDormancy;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushSpawnLimiter;
import com.selranor.thehush.util.HushWeatherGate;
import com.selranor.thehush.worldgen.HushDeathData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * Pure static utility class that contains all spawn-related logic for the Hush:
 * spawn rules, atmosphere anchor checks, and the wipe-zone registry.
 *
 * <p>The only state is the static wipe-zone map and the spawn-height warning
 * flag, both reset by {@link #clearRuntimeState()}.
 */
public final class HushSpawnRules {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Whether the spawn-height inversion warning has already been emitted (prevents log spam). */
    private static boolean spawnHeightWarned = false;

    /**
     * The class is static-only and is never instantiated.
     */
    private HushSpawnRules() {}

    /** Declares the Hush entity's vanilla attributes. */
    public static AttributeSupplier.Builder createAttributes() {
        // These values override the Monster defaults for the listed attributes.
        return Monster.m_33035_()
            .m_22268_(Attributes.f_22276_, 200.0)
            .m_22268_(Attributes.f_22279_, 0.22)
            .m_22268_(Attributes.f_22281_, 12.0)
            .m_22268_(Attributes.f_22284_, 4.0)
            .m_22268_(Attributes.f_22277_, 64.0)
            .m_22268_(Attributes.f_22278_, 1.0);
    }

    // ------------------------------------------------------------------ //
    //  Spawn predicate — full logic                                       //
    // ------------------------------------------------------------------ //

    /**
     * Full spawn check for the Hush. Accounts for dormancy, dimension, biome,
     * height, light and surface exposure, nearby players, world-age scaling,
     * player-specific spawn-chance adjustments via {@link HushMemory},
     * atmosphere anchors, wipe zones, death cooldowns and the spawn limiter.
     */
    public static boolean checkSpawnRules(EntityType<HushEntity> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Only block light is read here. A level of 1 or below counts as dark, whatever the sky
        // light.
        boolean darkEnough = level.m_45517_(LightLayer.BLOCK, pos) <= 1;

        // Any accessor that is not a full ServerLevel is rejected before the config reads below.
        if (!(level instanceof ServerLevel serverLevel)) return false;
        if (HushDormancy.isDormant(serverLevel)) return false;

        // ── Dimension / biome / height filters ──────────────────────────────
        Set<String> allowedDims = new HashSet<>(HushConfig.allowedDimensions());
        Set<String> blacklistedDims = new HashSet<>(HushConfig.blacklistedDimensions());
        Set<String> allowedBiomes = new HashSet<>(HushConfig.allowedBiomes());
        Set<String> blacklistedBiomes = new HashSet<>(HushConfig.blacklistedBiomes());
        String dimId = serverLevel.m_46472_().m_135782_().toString();
        // An empty allow list allows every dimension. The blacklist still wins over an allowed
        // entry.
        if (!allowedDims.isEmpty() && !allowedDims.contains(dimId)) return false;
        if (blacklistedDims.contains(dimId)) return false;

        String biomeId = level.m_204166_(pos).m_203543_()
            .map(key -> key.m_135782_().toString())
            .orElse("");
        // A biome with no key skips both biome filters rather than failing them.
        if (!biomeId.isEmpty()) {
            if (!allowedBiomes.isEmpty() && !allowedBiomes.contains(biomeId)) return false;
            if (blacklistedBiomes.contains(biomeId)) return false;
        }

        // In this one dimension, y must be within 32–120 inclusive, whatever the config height
        // settings say.
        if (serverLevel.m_46472_().equals(Level.f_46429_) && (pos.m_123342_() < 32 || pos.m_123342_() > 120)) {
            return false;
        }

        if (HushConfig.enforceSpawnHeight()) {
            int minH = HushConfig.minSpawnHeight();
            int maxH = HushConfig.maxSpawnHeight();
            // An inverted range turns height enforcement off instead of rejecting every spot. The
            // warning logs once until clearRuntimeState resets the flag.
            if (minH > maxH) {
                if (!spawnHeightWarned) {
                    LOGGER.warn("[TheHush] Spawn height config is inverted (minSpawnHeight={} > maxSpawnHeight={}); height enforcement disabled! Fix your config.",
                        minH, maxH);
                    spawnHeightWarned = true;
                }
            } else if (pos.m_123342_() > maxH || pos.m_123342_() < minH) {
                return false;
            }
        }

        // ── Multiplier / cap guards ─────────────────────────────────────────
        double spawnMultiplier = HushConfig.spawnRateMultiplier();
        int maxHush = HushConfig.maxHushPerLevel();
        // A zero or negative multiplier or cap turns spawning off. This also keeps the division by
        // spawnMultiplier below from dividing by zero or flipping sign.
        if (spawnMultiplier <= 0 || maxHush <= 0) return false;

        // Spots that are not dark enough may still qualify as surface spawns:
        // an open surface with sky access and block light of at most 7.
        boolean surfaceEligible = !darkEnough
            && HushWeatherGate.isSurfaceOpen(serverLevel, pos)
            && level.m_45527_(pos)
            && level.m_45517_(LightLayer.BLOCK, pos) <= 7;
        // Block light 2–7 qualifies only with an open surface and sky access; above 7 it never
        // does.
        if (!darkEnough && !surfaceEligible) return false;
        // Surface candidates skip the vanilla darkness limits, which they can never meet.
        if (!(surfaceEligible
            ? Monster.m_219019_(type, level, spawnType, pos, random)
            : Monster.m_219013_(type, level, spawnType, pos, random))) return false;

        // Nearest player that is neither creative nor spectator
        Player nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (Player p : serverLevel.m_6907_()) {
            if (p.m_7500_() || p.m_5833_()) continue;
            // Squared distance to the block centre. Creative and spectator players neither block a
            // spawn nor enable one.
            double d = p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
            if (d < nearestDist) { nearestDist = d; nearest = p; }
        }
        double minPlayerDist = HushConfig.minSpawnPlayerDistance();
        // With no eligible player there is no spawn. A minimum of 24 blocks compares against 576.
        if (nearest == null || nearestDist < minPlayerDist * minPlayerDist) return false;

        // Player-specific spawn bias: a higher routine score and more ignored
        // cues shorten the spawn odds.
        int routineScore = HushMemory.getRoutineScore(nearest);
        int ignoredCues = HushMemory.getIgnoredCues(nearest);

        // World age in days. No spawns before the configured minimum age;
        // after it the odds improve by one step per two days, up to seven.
        long days = serverLevel.m_46467_() / 24000L;
        // A day is 24000 ticks, so game time 100000 is day 4.
        if (days < HushConfig.minSpawnWorldAgeDays()) return false;
        long activeDays = Math.max(0, days - HushConfig.minSpawnWorldAgeDays());
        // For example, a minimum age of 3 on day 10 gives 7 active days and a bonus of 3. The cap
        // of 7 is reached after 14 active days.
        int dayBonus = (int) Math.min(activeDays / 2, 7L);

        int calmSpawnChance = HushConfig.spawnChanceCalm();
        int hauntedSpawnChance = HushConfig.spawnChanceHaunted();
        // A routine score of 0 gives the calm chance and 100 gives the haunted chance. For
        // example, calm 40, haunted 10, score 50 gives 25. Scores outside 0–100 are not clamped.
        int effectiveSpawnRate = (int) Math.round(
            calmSpawnChance
            - ((calmSpawnChance - hauntedSpawnChance) * (routineScore / 100.0))
        );
        effectiveSpawnRate -= Math.min(4, ignoredCues);
        effectiveSpawnRate -= dayBonus;
        // The floor of 4 applies before the multiplier. For example, 25 − 2 − 3 = 20, and
        // multiplier 2.0 gives 10, a 1-in-10 roll.
        effectiveSpawnRate = Math.max(4, effectiveSpawnRate);
        // A large multiplier can bring this down to 1, at which point the roll below always
        // passes.
        effectiveSpawnRate = Math.max(1, (int) Math.round(effectiveSpawnRate / spawnMultiplier));
        // nextInt(n) returns 0 with probability 1/n.
        if (random.m_188503_(effectiveSpawnRate) != 0) return false;

        // Surface spawns pass an additional config-driven roll.
        if (!darkEnough && surfaceEligible) {
            // nextFloat is in [0, 1), so a chance of 1 or more always passes and 0 or less never
            // does.
            if (random.m_188501_() >= HushConfig.surfaceSpawnChance()) return false;
        }

        // Anchor gate: if atmosphere anchors are required for spawn,
        // scan a 9×5×9 block region around the candidate position for one.
        if (HushConfig.enforceAtmosphereAnchors() && !hasAtmosphereAnchorNearby(level, pos)) return false;

        // Wipe-zone gate: if a wipe zone was recorded in this region within
        // the cooldown window, hold the Hush off. Map lookup keyed by
        // (dimension, region).
        if (!canSpawnInWipeZone(serverLevel, pos)) return false;
        // The death cooldown is checked against the nearest eligible player only.
        if (!canSpawnWithDeathCooldown(serverLevel, nearest)) return false;

        // The limiter runs last, so it only counts candidates that passed every other gate.
        if (!HushSpawnLimiter.canSpawn(serverLevel, pos, maxHush)) return false;

        // Grant the surface-encounter advancement once to the nearest player.
        if (!darkEnough && surfaceEligible
            && nearest instanceof ServerPlayer sp
            && !sp.getPersistentData().m_128471_("thehush:granted_surface_encounter")) {
            // The flag is written before the grant, and the stored key makes this happen once
            // per player.
            sp.getPersistentData().m_128379_("thehush:granted_surface_encounter", true);
            HushAdvancements.grant(sp, "surface_encounter");
        }
        return true;
    }

    /**
     * Scans a compact 9×5×9 block region around {@code center} for an
     * atmosphere anchor: specific anchor blocks or blocks carrying one of the
     * checked block tags. Unloaded chunks are treated as no anchor.
     */
    static boolean hasAtmosphereAnchorNearby(ServerLevelAccessor level, BlockPos center) {
        // Offsets of ±4 horizontally and ±2 vertically cover 9 × 5 × 9 = 405 positions.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-4, -2, -4), center.m_7918_(4, 2, 4))) {
            // Block coordinates shifted right by 4 give chunk coordinates. Unloaded chunks are
            // skipped rather than loaded.
            if (!level.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) continue;
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            // These three blocks never count as anchors.
            if (state.m_60713_(Blocks.f_50069_) || state.m_60713_(Blocks.f_152550_) || state.m_60713_(Blocks.f_152551_)) continue;
            Block block = state.m_60734_();
            if (block == Blocks.f_50033_
                || block == Blocks.f_50156_
                || block == Blocks.f_50030_
                || block == Blocks.f_50031_
                || block == Blocks.f_50184_) return true;
            // Tag-based anchor check.
            if (state.m_204336_(BlockTags.f_13090_)
                || state.m_204336_(BlockTags.f_13098_))  {
                return true;
            }
            // Further specific anchor blocks.
            if (block == Blocks.f_50081_
                || block == Blocks.f_50082_
                || block == Blocks.f_50139_
                || block == Blocks.f_50140_
                || block == Blocks.f_50681_
                || block == Blocks.f_50682_
                || block == Blocks.f_50141_
                || block == Blocks.f_220859_
                || block == Blocks.f_220860_
                || block == Blocks.f_220861_) return true;
            // Remaining tag-based anchors.
            if (state.m_204336_(BlockTags.f_13087_)
                || state.m_204336_(BlockTags.f_144265_)) return true;
        }
        return false;
    }

    /** Wipe-zone registry keyed by (dimension + 64-block region). */
    private static final Map<Long, Long> WIPE_ZONES = new ConcurrentHashMap<>();
    /**
     * At 20 ticks per second, 6000 ticks is 5 minutes.
     */
    private static final long WIPE_ZONE_DURATION_TICKS = 6_000; // 5 min

    /** Records a wipe-zone so nearby Hush spawns get suppressed; also persisted in {@link HushDeathData}. */
    public static void recordWipeZone(ServerLevel level, BlockPos pos) {
        long key = wipeKey(level.m_46472_(), pos);
        long time = level.m_46467_();
        // The stamp is written both in memory and to saved data, so it survives the in-memory map
        // being cleared.
        WIPE_ZONES.put(key, time);
        HushDeathData.get(level).recordWipeZone(key, time);
    }

    /** Drops in-memory wipe zones older than {@link #WIPE_ZONE_DURATION_TICKS}. */
    public static void tickWipeZones(long currentGameTime) {
        // Removing through this iterator is supported by ConcurrentHashMap.
        Iterator<Map.Entry<Long, Long>> it = WIPE_ZONES.entrySet().iterator();
        while (it.hasNext()) {
            if (currentGameTime - it.next().getValue() > WIPE_ZONE_DURATION_TICKS) {
                it.remove();
            }
        }
    }

    private static boolean canSpawnInWipeZone(ServerLevel level, BlockPos pos) {
        long key = wipeKey(level.m_46472_(), pos);
        Long stamp = WIPE_ZONES.get(key);
        if (stamp == null) {
            // After the in-memory map is cleared, the saved stamp is read back and cached in
            // memory.
            stamp = HushDeathData.get(level).getWipeZones().get(key);
            if (stamp != null) WIPE_ZONES.put(key, stamp);
        }
        if (stamp == null) return true;
        // The comparison is strict, so a spot stays blocked through exactly 6000 ticks after the
        // stamp.
        return level.m_46467_() - stamp > WIPE_ZONE_DURATION_TICKS;
    }

    private static boolean canSpawnWithDeathCooldown(ServerLevel level, Player player) {
        int cooldownMinutes = HushConfig.deathRespawnCooldownMinutes();
        if (cooldownMinutes <= 0) return true;
        long lastDespawn = HushDeathData.get(level).getLastDespawnTime(player.m_20148_(), level.m_46472_());
        // A stored time of zero or less means no recorded despawn.
        if (lastDespawn <= 0) return true;
        // The long factors keep the product from overflowing int. For example, 5 minutes is 6000
        // ticks.
        return level.m_46467_() - lastDespawn >= cooldownMinutes * 20L * 60L;
    }

    /** Hashes a dimension id + 64-block region for the wipe-zones map (FNV-1a style). */
    private static long wipeKey(ResourceKey<Level> dim, BlockPos pos) {
        // A right shift by 6 is floor division by 64, so x = −1 falls in region −1, 63 in region 0
        // and 64 in region 1.
        int cx = pos.m_123341_() >> 6;
        int cz = pos.m_123343_() >> 6;
        // These are the standard 64-bit FNV-1a offset basis and prime. Distinct regions can hash
        // to the same key and would then share a stamp.
        long hash = 0xcbf29ce484222325L;
        // The dimension id is hashed per UTF-16 char, not per encoded byte.
        for (int i = 0; i < dim.m_135782_().toString().length(); i++) {
            hash ^= dim.m_135782_().toString().charAt(i);
            hash *= 1099511628211L;
        }
        hash = mixCoordinate(hash, cx);
        hash = mixCoordinate(hash, cz);
        return hash;
    }

    private static long mixCoordinate(long hash, int coordinate) {
        for (int shift = 0; shift < 32; shift += 8) {
            // The unsigned shift feeds all four bytes of negative coordinates, lowest byte first.
            hash ^= (coordinate >>> shift) & 0xFF;
            hash *= 1099511628211L;
        }
        return hash;
    }

    /** Clears the in-memory wipe zones and the spawn-height warning flag. */
    public static void clearRuntimeState() {
        // Only memory is cleared. Saved wipe zones are read back the next time a lookup finds
        // nothing in memory.
        WIPE_ZONES.clear();
        spawnHeightWarned = false;
    }
}
