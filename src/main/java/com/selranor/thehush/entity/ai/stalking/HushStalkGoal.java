package com.selranor.thehush.entity.ai.stalking;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Goal: Stalking.
 *
 * High-level behavior:
 * - Runs while attention is at least 40.
 * - Pick a dark, covered or out-of-view spot around the target.
 * - Whenever the player looks directly at us -> stop moving and hold still for a moment.
 * - When the player looks away, move towards the chosen spot (or towards the player if none was found).
 * - In red-light/green-light mode, only advance while the player is moving.
 *
 * The goal exits when:
 *     - the target is dead, creative or spectating
 *     - vanishing or repositioning is in progress
 *     - the HUSH is no longer on the ground (climbing)
 *
 * Hide spots are found by sampling a fixed number of random candidates instead of scanning.
 */
public class HushStalkGoal extends HushBaseGoal {

    private enum StalkMode { NORMAL, RED_LIGHT_GREEN_LIGHT }
    private StalkMode stalkMode;

    private static final int RECALC_STALK_POS_TICKS = 20;

    private BlockPos stalkPos;
    private int recalcStalkPosTimer;

    // Adds a small amount of "hold hidden" stickiness to prevent rapid back-and-forth.
    private int panHysteresisTick = 0;

    // Reusable mutable positions to reduce per-sample allocations during hide-spot search.
    private final BlockPos.MutableBlockPos probePos = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos neighborPos = new BlockPos.MutableBlockPos();

    public HushStalkGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }
    @Override
    public boolean m_8036_() {
        // No level: nothing to do.
        if (hush.m_9236_() == null) {
            return false;
        }

        int attentionLevel = hush.getAttentionLevel();
        if (attentionLevel < 40) return false;

        if (!isAvailable()) return false;

        Player player = getValidTarget();
        if (player == null) return false;

        setGoalTarget(player);
        return true;
    }
    @Override
    public boolean m_8045_() {
        // No level: nothing to do.
        if (hush.m_9236_() == null) {
            return false;
        }

        if (getGoalTarget() == null) return false;

        int attentionLevel = hush.getAttentionLevel();
        if (attentionLevel < 40) return false;

        if (!getGoalTarget().m_6084_() || getGoalTarget().m_7500_() || getGoalTarget().m_5833_()) return false;

        // Let higher-priority systems take control without fighting this goal.
        if (hush.isVanishing()) return false;
        if (hush.isRepositioning()) return false;
        if (hush.getClimbState() != HushEntity.ClimbState.GROUND) return false;

        // Dynamic retarget: switch to the preferred stalk target when it differs from the current one.
        Player preferred = hush.getPreferredStalkTarget();
        if (preferred != null && preferred != getGoalTarget()) {
            if (!preferred.m_6084_() || preferred.m_7500_() || preferred.m_5833_()) return false;
            setGoalTarget(preferred);
        }
        return true;

    }
    @Override
    public void m_8056_() {
        recalcStalkPosTimer = 0;
        stalkPos = null;
        // Mode is rolled once per run: a 40% chance of red-light/green-light, otherwise normal.
        this.stalkMode = (hush.m_217043_().m_188501_() < 0.40f) ? StalkMode.RED_LIGHT_GREEN_LIGHT : StalkMode.NORMAL;
        panHysteresisTick = 0;
        // Zero means the 30-tick nav back-off below never blocks the first path attempt of a run.
        setLastNavFailTick(0);
    }
    @Override
    public void m_8037_() {
        // No level: stop the goal.
        if (hush.m_9236_() == null) {
            m_8041_();
            return;
        }

        if (getGoalTarget() == null) return;

        // Track the target (controlled look to preserve smooth head movement).
        hush.m_21563_().m_24960_(getGoalTarget(), 30.0f, 30.0f);

        if (hush.getClimbState() != HushEntity.ClimbState.GROUND) return;

        // If we've crossed into HUNTING, make sure we keep moving (don't stand still forever).
        boolean isHunting = hush.getHushState() == HushEntity.HushState.HUNTING;
        if (isHunting) {
            if (hush.getHushState() != HushEntity.HushState.ENRAGED) {
                // Repath every 10 ticks, or sooner when the navigator check fails, so the chase
                // target stays current.
                if ((hush.f_19797_ % 10 == 0) || !hush.m_21573_().m_26572_()) {
                    // Use direct target chase instead of stale stalkPos.
                    hush.m_21573_().m_5624_(getGoalTarget(), 1.20);
                }
            }
            return;
        }

        boolean playerLooking = hush.isPlayerLookingAtMe(getGoalTarget());

        // If the player is directly looking at us, stop moving.
        if (playerLooking) {
            // Keep the "hidden" state sticky to avoid re-swinging immediately.
            panHysteresisTick = 18;
            hush.m_21573_().m_26573_();
            return;
        }


        // Player is NOT looking at us. If we recently had to hide, hold still briefly so the player
        // doesn't "strobe" and spam look-at-me events.
        if (panHysteresisTick > 0) {
            panHysteresisTick--;
            return;
        }

        // Red Light / Green Light: if the player is frozen, do not advance.
        if (stalkMode == StalkMode.RED_LIGHT_GREEN_LIGHT) {
            // Only the target's movement inputs count; drifting or being pushed with zero input
            // still reads as frozen.
            boolean playerMoving = (getGoalTarget().f_20900_ != 0.0f) || (getGoalTarget().f_20902_ != 0.0f);
            if (!playerMoving) {
                hush.m_21573_().m_26573_();
                return;
            }
        }


        // Player is NOT looking at us; try to "pan" a bit closer (simulate the illusion of moving while unseen).
        recalcStalkPosTimer--;
        if (recalcStalkPosTimer <= 0) {
            recalcStalkPosTimer = RECALC_STALK_POS_TICKS;
            stalkPos = findStalkingSpot();
        }

        if (stalkPos != null) {
            double distToStalkPos = hush.m_20238_(Vec3.m_82512_(stalkPos));
            if (distToStalkPos > 2.0) {
                if ((hush.f_19797_ % 15 == 0) || !hush.m_21573_().m_26572_()) {
                    long now = hush.m_9236_().m_46467_();
                    // Back off for a while after a failed path attempt.
                    if (now - getLastNavFailTick() >= 30) {
                        boolean ok = hush.m_21573_().m_26519_(stalkPos.m_123341_() + 0.5, stalkPos.m_123342_(), stalkPos.m_123343_() + 0.5, 0.9);
                        if (!ok) {
                            setLastNavFailTick(now);
                        }
                    }
                }
            } else {
                hush.m_21573_().m_26573_();
            }
        } else {
            double dist = hush.m_20270_(getGoalTarget());
            if (dist > hush.getPreferredDistance()) {
                if ((hush.f_19797_ % 15 == 0) || !hush.m_21573_().m_26572_()) {
                    long now = hush.m_9236_().m_46467_();
                    if (now - getLastNavFailTick() >= 30) {
                        boolean ok = hush.m_21573_().m_5624_(getGoalTarget(), 0.9);
                        if (!ok) {
                            setLastNavFailTick(now);
                        }
                    }
                }
            } else {
                hush.m_21573_().m_26573_();
            }
        }
    }

    /**
     * Finds a stalking spot near the player.
     *
     * Strategy:
     * - Sample random candidate positions around the player, kept between the preferred distance
     *   and the outer range.
     * - Keep candidates that are hidden from the player, next to cover, or outside the player's view.
     * - Score by darkness, how far out of view, hidden-ness and cover, preferring closer spots.
     */
    @Nullable
    private BlockPos findStalkingSpot() {
        if (getGoalTarget() == null) return null;

        boolean foundBest = false;
        int bestX = 0;
        int bestY = 0;
        int bestZ = 0;
        double bestScore = -1.0;

        int range = 16;
        double preferredDist = hush.getPreferredDistance();

        // Sample a random set of candidates around the player.
        int sampleRange = Math.max(range, (int) preferredDist + 4);

        // Outer edge of the distance band for the stalking spot.
        int maxDist = Math.max(range, (int) preferredDist);
        final int sampleCount = 30;

        int targetX = getGoalTarget().m_20183_().m_123341_();
        int targetY = getGoalTarget().m_20183_().m_123342_();
        int targetZ = getGoalTarget().m_20183_().m_123343_();

        // Player's eye position and view direction, used to score blind spots.
        Vec3 look = getGoalTarget().m_20154_();
        double eyeX = getGoalTarget().m_20185_();
        double eyeY = getGoalTarget().m_20186_() + getGoalTarget().m_20192_();
        double eyeZ = getGoalTarget().m_20189_();
        double lx = look.f_82479_;
        double ly = look.f_82480_;
        double lz = look.f_82481_;

        for (int i = 0; i < sampleCount; i++) {
            int x = targetX + hush.m_217043_().m_188503_(sampleRange * 2) - sampleRange;
            int z = targetZ + hush.m_217043_().m_188503_(sampleRange * 2) - sampleRange;

            // Project candidate onto a reasonable ground column near the player's Y.
            // We avoid floating targets in the sky or deep underground.
            int startY = targetY + hush.m_217043_().m_188503_(8) - 4;

            // The walk goes at most 12 blocks below the start and never below the level's minimum
            // height.
            int limitY = Math.max(startY - 12, hush.m_9236_().m_141937_());
            probePos.m_122178_(x, startY, z);

            // Walk down through air in loaded chunks, but cap the walk (avoid cave diving).
            while (probePos.m_123342_() > limitY && hush.m_9236_().m_46749_(probePos)
                    && hush.m_9236_().m_46859_(probePos)) {
                probePos.m_122173_(Direction.DOWN);
            }
            // Stand on top of that solid block, requires at least 2 blocks of air.
            probePos.m_122173_(Direction.UP);

            if (!hush.m_21573_().m_6342_(probePos)) continue;
            if (!hush.m_9236_().m_46859_(probePos)) continue;

            // Require air above the stand position as well.
            int upY = probePos.m_123342_() + 1;
            neighborPos.m_122178_(probePos.m_123341_(), upY, probePos.m_123343_());

            if (!hush.m_9236_().m_46859_(neighborPos)) continue;

            // Keep hiding spot in the intended distance band from the player.
            double playerDistSq = probePos.m_123331_(getGoalTarget().m_20183_());
            // Both bounds compare squared distances, so no square root is needed here.
            if (playerDistSq < preferredDist * preferredDist) continue;
            if (playerDistSq > maxDist * maxDist) continue;

            // How directly the player looks at the spot: 1 = straight ahead, -1 = directly behind.
            double tcx = probePos.m_123341_() + 0.5 - eyeX;
            double tcy = probePos.m_123342_() + 0.5 - eyeY;
            double tcz = probePos.m_123343_() + 0.5 - eyeZ;
            double tcLen = Math.sqrt(tcx * tcx + tcy * tcy + tcz * tcz);
            // A near-zero vector (spot at the eye) scores as side-on (0) instead of dividing by
            // zero.
            double dotProduct = tcLen > 0.001 ? tcx / tcLen * lx + tcy / tcLen * ly + tcz / tcLen * lz : 0.0;

            // Must be hidden from the player's view (eye-trace LOS).
            boolean hidden = hush.isSpotHiddenFrom(getGoalTarget(), probePos);

            // Cover bonus: prefers nearby obstructions and enclosed corners.
            int cover = hush.countAdjacentCover(probePos);

            // Skip exposed, uncovered spots in front of the player.
            if (!hidden && cover <= 0 && dotProduct > -0.25) continue;

            // Maps dot 1 (ahead) to 0, dot 0 (side) to 10 and dot -1 (behind) to 20.
            double blindSpotBonus = (1.0 - (dotProduct + 1.0) / 2.0) * 20.0;

            // Lighting: prefer darker ground (simple "low light" proxy).
            int light = hush.m_9236_().m_45517_(LightLayer.BLOCK, probePos);

            // Example: block light 4 gives 22, dot -0.5 gives 15, hidden gives 18, cover 2,
            // distance 12 gives -12, total 45.
            double score = (15 - light) * 2; // darker
            score += blindSpotBonus;
            score += hidden ? 18.0 : -6.0;
            score += cover;
            score -= Math.sqrt(playerDistSq); // slightly prefer closer within band

            // The best score starts at -1, so a candidate scoring -1 or less is never picked. The
            // search can return null even when some samples passed the filters.
            if (score > bestScore) {
                bestScore = score;

                bestX = probePos.m_123341_();
                bestY = probePos.m_123342_();
                bestZ = probePos.m_123343_();
                foundBest = true;
            }
        }

        // Copies the coordinates into a new position because probePos is reused on every sample.
        if (foundBest) return new BlockPos(bestX, bestY, bestZ);
        return null;
    }
    @Override
    public void m_8041_() {
        // Clearing stalkPos and the hold lets the next run start a fresh search without inheriting
        // a stale spot or an old hold.
        stalkPos = null;
        panHysteresisTick = 0;
        cleanup();
    }
}
