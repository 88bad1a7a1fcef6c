/*
 * Keeps the Hush shadowing a player from concealed spots once attention reaches 40. In HUNTING
 * state m_8037_ switches to direct pursuit, and in ENRAGED state it does nothing past turning the
 * head. Otherwise it freezes while the player looks at it and waits 18 ticks afterwards; in
 * red-light mode it also freezes while the player is idle. Every 20 ticks it samples 30 random
 * spots around the player and walks to the best-scored one. findStalkingSpot reuses the probePos
 * and neighborPos scratch positions, and lastNavFailTick limits failed path requests to one per 30
 * game ticks.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public class HushStalkGoal extends HushBaseGoal {
    
    /**
     * Ticks between stalk-spot searches; each search makes 30 column probes.
     */
    private static final int RECALC_STALK_POS_TICKS = 20;
    
    /**
     * Chosen in m_8056_: 40% of runs use RED_LIGHT_GREEN_LIGHT, which adds a freeze while the
     * target is idle.
     */
    private enum StalkMode {
        NORMAL,
        RED_LIGHT_GREEN_LIGHT
    }

    private BlockPos stalkPos;
    /**
     * Counts down only on ticks that are not frozen; 0 after m_8056_ makes the first moving tick
     * search immediately.
     */
    private int recalcStalkPosTimer;
    private StalkMode stalkMode;
    /**
     * Set to 18 on every tick the target looks; after the gaze leaves, ticks 1 to 18 return early
     * and the Hush moves again on the 19th.
     */
    private int panHysteresisTick = 0;

    // Cached mutable positions for reuse during stalk position scoring
    private final BlockPos.MutableBlockPos probePos = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos neighborPos = new BlockPos.MutableBlockPos();

    public HushStalkGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        int attention = hush.getAttentionLevel();
        if (attention < 40) return false;
        if (!isAvailable()) return false;
        
        Player player = getValidTarget();
        if (player == null) return false;
        
        target = player;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (target == null) return false;
        
        int attention = hush.getAttentionLevel();
        if (attention < 40) return false;
        if (!target.m_6084_() || target.m_7500_() || target.m_5833_()) return false;
        if (hush.isVanishing()) return false;
        if (hush.isRepositioning()) return false;
        if (hush.getClimbState() != HushEntity.ClimbState.GROUND) return false;
        
        // Allow preferred target override
        Player preferred = hush.getPreferredStalkTarget();
        // Switches to the preferred stalk target, but if that player fails the same alive, m_7500_
        // and m_5833_ checks, the goal ends instead of keeping the old target.
        if (preferred != null && preferred != target) {
            if (!preferred.m_6084_() || preferred.m_7500_() || preferred.m_5833_()) return false;
            target = preferred;
        }
        
        return true;
    }

    @Override
    public void m_8056_() {
        recalcStalkPosTimer = 0;
        stalkPos = null;
        stalkMode = hush.m_217043_().m_188501_() < 0.4F ? StalkMode.RED_LIGHT_GREEN_LIGHT : StalkMode.NORMAL;
        panHysteresisTick = 0;
        // A zero here lets the first path request through without the 30-tick wait once game time
        // reaches 30.
        lastNavFailTick = 0L;
    }

    @Override
    public void m_8037_() {
        if (target == null) return;
        
        // Head turning runs before every early return, so the Hush keeps facing the target while
        // frozen, climbing or hunting.
        hush.m_21563_().m_24960_(target, 30.0F, 30.0F);
        
        if (hush.getClimbState() != HushEntity.ClimbState.GROUND) return;
        
        boolean isHunting = hush.getHushState() == HushEntity.HushState.HUNTING
            || hush.getHushState() == HushEntity.HushState.ENRAGED;
        
        // ENRAGED counts as hunting, so stalking rules are skipped, but only HUNTING issues a path
        // here, every 10 ticks or when m_26572_ is false.
        if (isHunting) {
            // Direct pursuit — don't obey stalking rules.
            if (hush.getHushState() != HushEntity.HushState.ENRAGED) {
                if (hush.f_19797_ % 10 == 0 || !hush.m_21573_().m_26572_()) {
                    hush.m_21573_().m_5624_(target, 1.2D);
                }
            }
            return;
        }
        
        // --- Normal stalking logic ---
        
        // Freeze entirely when player is looking at us
        if (hush.isPlayerLookingAtMe(target)) {
            panHysteresisTick = 18; // brief grace period after looking away
            hush.m_21573_().m_26573_();
            return;
        }
        
        // Pan hysteresis: don't immediately resume after looking away
        if (panHysteresisTick > 0) {
            panHysteresisTick--;
            return;
        }
        
        // Red light / green light: freeze when player is idle
        if (stalkMode == StalkMode.RED_LIGHT_GREEN_LIGHT) {
            // The target is treated as idle when m_165925_ of its motion is below 0.0001.
            if (target.m_20184_().m_165925_() < 0.0001D) {
                hush.m_21573_().m_26573_();
                return;
            }
        }
        
        // Refresh stalking position periodically
        recalcStalkPosTimer--;
        if (recalcStalkPosTimer <= 0) {
            recalcStalkPosTimer = RECALC_STALK_POS_TICKS;
            // A null result makes the fallback straight approach run until the next search 20
            // ticks later.
            stalkPos = findStalkingSpot();
        }
        
        if (stalkPos != null) {
            double distToStalkPos = hush.m_20238_(Vec3.m_82512_(stalkPos));
            // Beyond 2.0 from the spot's centre the Hush walks there at 0.9; within it, it stops.
            if (distToStalkPos > 2.0D) {
                if (hush.f_19797_ % 15 == 0 || !hush.m_21573_().m_26572_()) {
                    long now = hush.m_9236_().m_46467_();
                    // Failed path requests block retries for 30 game ticks; for example, a failure
                    // at time 1000 means no new request until 1030.
                    if (now - lastNavFailTick >= 30L) {
                        boolean ok = hush.m_21573_().m_26519_(
                            stalkPos.m_123341_() + 0.5D,
                            stalkPos.m_123342_(),
                            stalkPos.m_123343_() + 0.5D,
                            0.9D
                        );
                        if (!ok) lastNavFailTick = now;
                    }
                }
            } else {
                hush.m_21573_().m_26573_();
            }
        } else {
            // Fallback: straight approach to preferred distance
            double dist = hush.m_20270_(target);
            // Without a spot, the Hush approaches directly only while farther than
            // getPreferredDistance, and otherwise holds position.
            if (dist > hush.getPreferredDistance()) {
                if (hush.f_19797_ % 15 == 0 || !hush.m_21573_().m_26572_()) {
                    long now = hush.m_9236_().m_46467_();
                    if (now - lastNavFailTick >= 30L) {
                        boolean ok = hush.m_21573_().m_5624_(target, 0.9D);
                        if (!ok) lastNavFailTick = now;
                    }
                }
            } else {
                hush.m_21573_().m_26573_();
            }
        }
    }

    /**
     * Find a stalking spot that is:
     * - hidden from the target, next to cover, or behind the target's view
     * - between the preferred distance and the search range
     * - preferably dark and not too far away
     */
    @Nullable
    private BlockPos findStalkingSpot() {
        if (target == null) return null;
        
        BlockPos bestPos = null;
        double bestScore = -1.0D;
        
        int range = 16;
        int targetX = target.m_20183_().m_123341_();
        int targetY = target.m_20183_().m_123342_();
        int targetZ = target.m_20183_().m_123343_();
        
        for (int i = 0; i < 30; i++) {
            // The probe starts at a random column and height near the target, moves down while
            // m_46859_ holds, then steps back up one, stopping at most 12 blocks below startY and
            // never below the level bound.
            int x = targetX + hush.m_217043_().m_188503_(range * 2) - range;
            int z = targetZ + hush.m_217043_().m_188503_(range * 2) - range;
            int startY = targetY + hush.m_217043_().m_188503_(8) - 4;
            int limitY = Math.max(startY - 12, hush.m_9236_().m_141937_());
            
            probePos.m_122178_(x, startY, z);
            while (probePos.m_123342_() > limitY
                    && hush.m_9236_().m_46749_(probePos)
                    && hush.m_9236_().m_46859_(probePos)) {
                probePos.m_122173_(Direction.DOWN);
            }
            probePos.m_122173_(Direction.UP);
            
            // The candidate must pass the navigation's m_6342_ check, and both it and the block
            // above it must pass m_46859_.
            if (!hush.m_21573_().m_6342_(probePos)) continue;
            if (!hush.m_9236_().m_46859_(probePos)) continue;
            neighborPos.m_122178_(probePos.m_123341_(), probePos.m_123342_() + 1, probePos.m_123343_());
            if (!hush.m_9236_().m_46859_(neighborPos)) continue;
            
            // Distances are squared, so a spot is kept only if it lies between
            // getPreferredDistance and 16 blocks from the target's block.
            double distSq = probePos.m_123331_(target.m_20183_());
            double preferredDist = hush.getPreferredDistance();
            if (distSq < preferredDist * preferredDist) continue;
            if (distSq > range * range) continue;
            
            Vec3 toCandidate = Vec3.m_82512_(probePos).m_82546_(target.m_146892_());
            Vec3 playerLook = target.m_20154_();
            // The dot product is near 1 for a spot along the player's look and near -1 behind
            // them. A spot that is not hidden, has no adjacent cover and has a dot above -0.25 is
            // dropped, so open spots must lie roughly behind the player.
            double dotProduct = toCandidate.m_82541_().m_82526_(playerLook);
            
            boolean hidden = hush.isSpotHiddenFrom(target, probePos);
            int cover = hush.countAdjacentCover(probePos);
            if (!hidden && cover <= 0 && dotProduct > -0.25D) continue;
            
            // Score: blind spot (low dot product), darkness, hiddenness and cover, minus distance
            double blindSpotBonus = (1.0D - (dotProduct + 1.0D) / 2.0D) * 20.0D;
            int light = hush.m_9236_().m_45517_(LightLayer.BLOCK, probePos);
            double score = (15 - light) * 2;
            score += blindSpotBonus;
            score += hidden ? 18.0D : -6.0D;
            score += cover;
            score -= Math.sqrt(distSq);
            
            // bestScore starts at -1 and the comparison is strict, so candidates scoring -1 or
            // lower are never chosen and the result can stay null.
            if (score > bestScore) {
                bestScore = score;
                bestPos = probePos.m_7949_();
            }
        }
        
        return bestPos;
    }

    @Override
    public void m_8041_() {
        // Clearing the spot and grace counter means the next run starts without an inherited
        // delay.
        stalkPos = null;
        panHysteresisTick = 0;
        cleanup();
    }
}
