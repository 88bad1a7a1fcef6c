package com.selranor.thehush.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ChestBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Vertical climb check and spot searches for {@link HushEntity}.
 */
public class HushClimbHelper {

    /** Minimum height the target must be above the entity for a vertical climb. */
    private static final double VERTICAL_CLIMB_MIN_ADVANTAGE       = 2.5;
    /** Maximum horizontal distance to the target for a vertical climb. */
    private static final double VERTICAL_CLIMB_MAX_HORIZONTAL      = 18.0;

    /** Shadow retreat search radii, tried from nearest to farthest. */
    private static final double[] SHADOW_RETREAT_RADII = {5.0, 8.0, 12.0, 16.0};

    /**
     * The scratch positions below are per-helper fields, so the two searches must not overlap on
     * one helper.
     */
    private final HushEntity entity;

    /** Reused during climax advance (32 candidates per search). */
    final BlockPos.MutableBlockPos climaxAdvanceScratch = new BlockPos.MutableBlockPos();
    /** Reused during {@link #findShadowRetreatSpot} (84 samples across radii). */
    private final BlockPos.MutableBlockPos shadowRetreatScratch = new BlockPos.MutableBlockPos();

    public HushClimbHelper(HushEntity hush) {
        this.entity = hush;
    }

    /**
     * Whether to use vertical advancement: target clearly above and within horizontal range.
     * Squeezing has priority — false while squeezing or when a squeeze opening exists.
     */
    public boolean shouldUseVerticalClimb(@Nullable Player target) {
        // Each guard returns false early, so the cheaper checks run before the squeeze-opening
        // search.
        if (target == null || target.m_7500_() || target.m_5833_()) return false;
        if (entity.m_9236_().f_46443_) return false;
        if (entity.isVanishing() || entity.isRepositioning()) return false;
        if (entity.isInFluid()) return false;
        if (entity.isSqueezing() || entity.findSqueezeOpening() != null) return false;
        // The target must be strictly more than 2.5 blocks higher; exactly 2.5 does not qualify.
        if (target.m_20186_() <= entity.m_20186_() + VERTICAL_CLIMB_MIN_ADVANTAGE) return false;
        double dx = target.m_20185_() - entity.m_20185_();
        double dz = target.m_20189_() - entity.m_20189_();
        // Squared distances are compared to avoid a square root; 18² = 324.
        return dx * dx + dz * dz <= VERTICAL_CLIMB_MAX_HORIZONTAL * VERTICAL_CLIMB_MAX_HORIZONTAL;
    }

    /**
     * Advance spot — solid floor, dark, hidden from the player, reachable, 3–11 blocks from the player.
     * Without line of sight to the player, a found spot is only accepted half of the time.
     */
    @Nullable
    public BlockPos findClimaxAdvanceSpot(Player target) {
        if (target == null) return null;
        BlockPos.MutableBlockPos probe = this.climaxAdvanceScratch;
        double originX = target.m_20185_();
        double originZ = target.m_20189_();

        for (int attempt = 0; attempt < 32; attempt++) {
            double angle = entity.m_217043_().m_188500_() * Math.PI * 2.0;
            // The distance is in [3, 11) blocks from the target. The height starts between 1 below
            // and 2 above the target's block.
            double distance = 3.0 + entity.m_217043_().m_188500_() * 8.0;
            int candidateX = (int) Math.floor(originX + Math.cos(angle) * distance);
            int candidateZ = (int) Math.floor(originZ + Math.sin(angle) * distance);
            int candidateY = target.m_20183_().m_123342_() + entity.m_217043_().m_188503_(4) - 1;
            probe.m_122178_(candidateX, candidateY, candidateZ);
            // The probe moves down while both level checks hold, stopping at the lower bound. The
            // candidate spot is then the block directly above where the descent stopped.
            while (candidateY > entity.m_9236_().m_141937_()
                    && entity.m_9236_().m_46749_(probe)
                    && entity.m_9236_().m_46859_(probe)) {
                candidateY--;
                probe.m_142448_(candidateY);
            }
            if (!entity.m_9236_().m_46749_(probe)) continue;
            BlockPos spawnPos = probe.m_7494_();
            if (!entity.m_9236_().m_46739_(spawnPos)
                    || !entity.m_9236_().m_46749_(spawnPos)) continue;
            // In the dimension matched by this key, spots at y 125 or higher are rejected.
            if (entity.m_9236_().m_46472_().equals(Level.f_46429_)
                    && spawnPos.m_123342_() >= 125) continue;
            if (!entity.m_9236_().m_46859_(spawnPos)
                    || entity.m_9236_().m_46859_(spawnPos.m_7495_())) continue;
            // Only spots with a block light level of 0 to 5 pass this check.
            if (entity.m_9236_().m_45517_(LightLayer.BLOCK, spawnPos) > 5) continue;
            if (!entity.m_21573_().m_6342_(spawnPos)) continue;
            if (!entity.isSpotHiddenFrom(target, spawnPos)) continue;
            // Per the contract above, the search accepts a hidden spot outright in one case and on
            // a coin flip otherwise. A rejected flip moves on to the next attempt rather than
            // ending the search.
            if (entity.m_142582_(target) || entity.m_217043_().m_188501_() >= 0.5F) {
                return spawnPos.m_7949_();
            }
        }
        return null;
    }

    /**
     * Retreat spot around the entity — solid floor, dark, reachable and hidden
     * from the player. Probes rings of 5/8/12/16 blocks and returns the first match.
     */
    public BlockPos findShadowRetreatSpot(Player threat) {
        if (threat == null) return null;
        int eyeY = entity.m_20183_().m_123342_();
        BlockPos.MutableBlockPos probe = this.shadowRetreatScratch;

        for (double baseRadius : SHADOW_RETREAT_RADII) {
            // Ring sizes 5/8/12/16 give 12/16/24/32 samples, 84 in all. The minimum of 12 is what
            // sets the 5-block ring.
            int steps = Math.max(12, (int) (baseRadius * 2.0));
            for (int step = 0; step < steps; step++) {
                double angle = Math.PI * 2.0 * step / steps;
                double px = entity.m_20185_() + Math.cos(angle) * baseRadius;
                double pz = entity.m_20189_() + Math.sin(angle) * baseRadius;
                int bx = (int) Math.floor(px);
                int bz = (int) Math.floor(pz);
                // Scanning starts two blocks above eyeY, so floors slightly higher than the entity
                // can still be found.
                int scanY = eyeY + 2;
                probe.m_122178_(bx, scanY, bz);
                while (scanY > entity.m_9236_().m_141937_()
                        && entity.m_9236_().m_46749_(probe)
                        && entity.m_9236_().m_46859_(probe)) {
                    scanY--;
                    probe.m_142448_(scanY);
                }
                if (!entity.m_9236_().m_46749_(probe)) continue;
                BlockPos ground = probe.m_7494_();
                if (!entity.m_9236_().m_46739_(ground)
                        || !entity.m_9236_().m_46749_(ground)) continue;
                if (entity.m_9236_().m_46472_().equals(Level.f_46429_)
                        && ground.m_123342_() >= 125) continue;
                if (!entity.m_9236_().m_46859_(ground)
                        || entity.m_9236_().m_46859_(ground.m_7495_())) continue;
                if (entity.m_9236_().m_45517_(LightLayer.BLOCK, ground) > 5) continue;
                if (!entity.m_21573_().m_6342_(ground)) continue;
                if (!entity.isSpotHiddenFrom(threat, ground)) continue;
                // The first hit wins, so nearer rings are preferred. Within a ring, the order
                // always starts from angle 0.
                return ground.m_7949_();
            }
        }
        return null;
    }

    // ── Bait boat detection ───────────────────────────────────────────────────

    /**
     * Returns the nearest boat or chest boat near Hush within maxDistance,
     * or null if there is none.
     */
    @Nullable
    public Entity findBaitBoatBetweenMeAnd(Player target, double maxDistance) {
        if (target == null) return null;
        // Only boats inside the entity's box grown by 5/2/5 are considered; maxDistance can only
        // narrow that further.
        AABB searchBox = entity.m_20191_().m_82377_(5, 2, 5);
        List<Entity> boats = entity.m_9236_().m_6249_(
                entity, searchBox,
                e -> e instanceof Boat || e instanceof ChestBoat);
        if (boats.isEmpty()) return null;

        Entity closest = null;
        // The comparison is strict, so a boat exactly at maxDistance is not returned.
        double bestDist = maxDistance * maxDistance;
        for (Entity boat : boats) {
            double distSq = boat.m_20280_(entity);
            if (distSq < bestDist) {
                bestDist = distSq;
                closest = boat;
            }
        }
        return closest;
    }
}
