/*
 * A server-side reaction goal for the doppel. It starts once any player not excluded by m_7500_ or
 * m_5833_ has the doppel's eye point inside a narrow view cone with no block between them. It
 * never asks to stop, so a run ends when vanish calls m_146870_. m_8056_ resets per-run state,
 * sets a 12-tick freeze and rolls approach or flee mode. Each tick checks close range first, then
 * the freeze, then a stalker's visibility, then steps the chosen mode; flee mode walks to a
 * randomly sampled spot scored on player distance, light and facing, and dissolves there once no
 * ray reaches it.
 */
package com.selranor.thehush.entity;

import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushAdvancements;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class DoppelgangerFleeGoal extends Goal {
    private static final double DETECTION_RANGE = 24.0;
    /**
     * Compared with the dot of a player's look vector and the unit direction to the target;
     * acos(0.85) is about 32 degrees, so the cone is roughly 64 degrees wide.
     */
    private static final double FOV_DOT_THRESHOLD = 0.85;
    private static final int SEARCH_RETRY_TICKS = 20;
    private static final double FLEE_SPEED = 1.4;

    // Uncanny-approach tuning
    private static final double UNCANNY_APPROACH_SPEED = 0.85;  // slow walk
    private static final int FREEZE_TICKS = 12;                  // 0.6s freeze before moving
    /**
     * Checked with >, so the approach steers for 40 ticks and vanishes on the 41st unless
     * proximity ends it sooner.
     */
    private static final int UNCANNY_APPROACH_MAX_TICKS = 40;   // 2s
    private static final double HIDDEN_SPOT_GOOD_ENOUGH_SCORE = 15.0;

    private final DoppelgangerEntity doppel;
    private BlockPos fleeTarget;
    /**
     * Counts down only on flee ticks without a target, because the pre-decrement sits behind the
     * null check; starting at 0 means the first such tick searches at once.
     */
    private int researchCooldown;

    private int freezeTicks;
    private int approachTimeout;
    private boolean uncannyApproach;   // vs flee mode

    public DoppelgangerFleeGoal(DoppelgangerEntity doppel) {
        this.doppel = doppel;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Starts when any player can see the doppel; grants the sighting advancement to nearby players.
     */
    @Override
    public boolean m_8036_() {
        if (!isSpottedByAnyPlayer()) return false;
        List<Player> nearby = doppel.m_9236_().m_45976_(Player.class, doppel.m_20191_().m_82400_(DETECTION_RANGE));
        for (Player p : nearby) {
            // Every ServerPlayer in range gets the grant, whether or not it sees the doppel or
            // passes the m_7500_/m_5833_ filter; the persistent-data flag limits it to once per
            // player across runs.
            if (p instanceof ServerPlayer sp && !sp.getPersistentData().m_128471_("thehush:granted_doppelganger_sighting")) {
                sp.getPersistentData().m_128379_("thehush:granted_doppelganger_sighting", true);
                HushAdvancements.grant(sp, "doppelganger_sighting");
            }
        }
        return true;
    }

    /**
     * Never asks to stop; within this goal the run ends only through vanish.
     */
    @Override
    public boolean m_8045_() {
        return true;
    }

    @Override
    public void m_8056_() {
        this.fleeTarget = null;
        this.researchCooldown = 0;
        this.freezeTicks = FREEZE_TICKS;
        this.approachTimeout = 0;

        // 1-in-7 chance of uncanny-approach mode instead of fleeing.
        // Never for the stalker variant.
        this.uncannyApproach = !doppel.isStalker() && (doppel.m_217043_().m_188503_(7) == 0);

        if (doppel.m_217043_().m_188499_()) {
            doppel.m_6674_(InteractionHand.MAIN_HAND);
        }

        if (doppel.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, doppel.m_20183_(),
                ModSounds.HUSH_WHISPER.get(), SoundSource.HOSTILE, 0.30f, 1.2f);
        }
    }

    @Override
    public void m_8037_() {
        if (!(doppel.m_9236_() instanceof ServerLevel level)) return;

        // Proximity check: vanish when a player gets close (always active regardless of mode)
        Player nearestPlayer = level.m_45930_(doppel, 6.0);
        // Runs before the freeze, so a player closing in still dissolves the doppel during its
        // first 12 ticks. Only the one player m_45930_ returns within 6.0 is tested; if that
        // player is excluded, no one else triggers this check on the tick. The squared distance is
        // compared with 4.5*4.5 = 20.25.
        if (nearestPlayer != null && !nearestPlayer.m_7500_() && !nearestPlayer.m_5833_() &&
                doppel.m_20280_(nearestPlayer) <= 4.5 * 4.5) {
            vanish(level);
            return;
        }

        // Freeze phase (all modes)
        if (freezeTicks > 0) {
            doppel.m_21573_().m_26573_();
            freezeTicks--;
            // A stalker that goes unseen while frozen vanishes at once; a non-stalker keeps
            // freezing even when unseen.
            if (doppel.isStalker() && !isSpottedByAnyPlayer()) {
                vanish(level);
                return;
            }
            return;
        }

        // Stalker vanishes once no player can see it
        if (doppel.isStalker() && !isSpottedByAnyPlayer()) {
            vanish(level);
            return;
        }

        if (uncannyApproach) {
            tickUncannyApproach(level);
        } else {
            tickFlee(level);
        }
        return;
    }

    /** Uncanny-approach — drift slowly toward target player, vanish on proximity or timeout */
    private void tickUncannyApproach(ServerLevel level) {
        // Re-picked each tick within 24, so the target can switch between players; finding no
        // eligible player ends the run.
        Player target = level.m_45930_(doppel, DETECTION_RANGE);
        if (target == null || target.m_7500_() || target.m_5833_()) {
            vanish(level);
            return;
        }
        approachTimeout++;
        if (approachTimeout > UNCANNY_APPROACH_MAX_TICKS) {
            vanish(level);
            return;
        }
        // Vanish if within arms reach
        double distSq = doppel.m_20280_(target);
        if (distSq <= 4.5 * 4.5) {
            vanish(level);
            return;
        }
        // Path and look are reissued each tick toward the target's current position.
        doppel.m_21573_().m_5624_(target, UNCANNY_APPROACH_SPEED);
        doppel.m_21391_(target, 30f, 30f);
    }

    /** Flee to a hidden spot, vanishing once there unseen */
    private void tickFlee(ServerLevel level) {
        // Arrival means within 2.0 of the target block. The hide check uses only line of sight,
        // not the view cone, so a spot counts as exposed even to a player facing away.
        if (fleeTarget != null && doppel.m_20183_().m_123314_(fleeTarget, 2.0)) {
            // Vanish if the reached spot is hidden from all players
            List<Player> nearby = level.m_45976_(Player.class, doppel.m_20191_().m_82400_(DETECTION_RANGE));
            if (!isPositionExposedToAny(doppel.m_146892_(), nearby)) {
                vanish(level);
                return;
            }
            fleeTarget = null; // still exposed, search again
        } else if (fleeTarget != null && doppel.m_21573_().m_26571_()) {
            fleeTarget = null; // no path or navigation stalled, search again
        }
        // Example: a search sets the cooldown to 20; if the target is dropped later, the next
        // search waits for the 20th targetless tick. A search that finds no candidate ends the
        // run.
        if (fleeTarget == null && --researchCooldown <= 0) {
            researchCooldown = SEARCH_RETRY_TICKS;
            BlockPos best = findHiddenSpot(level);
            if (best == null) {
                vanish(level);
                return;
            }
            fleeTarget = best;
            doppel.m_21573_().m_26519_(
                fleeTarget.m_123341_() + 0.5,
                fleeTarget.m_123342_(),
                fleeTarget.m_123343_() + 0.5,
                FLEE_SPEED);
        }
    }

    private void vanish(ServerLevel level) {
        Vec3 pos = doppel.m_146892_();
        for (Player p : level.m_45976_(Player.class, doppel.m_20191_().m_82400_(DETECTION_RANGE))) {
            if (p instanceof ServerPlayer sp && !sp.getPersistentData().m_128471_("thehush:granted_doppelganger_gone")) {
                sp.getPersistentData().m_128379_("thehush:granted_doppelganger_gone", true);
                HushAdvancements.grant(sp, "doppelganger_gone");
            }
        }
        level.m_8767_(ParticleTypes.f_235898_,
            pos.f_82479_, pos.f_82480_, pos.f_82481_,
            12, 0.4, 0.5, 0.4, 0.03);
        level.m_5594_(null, doppel.m_20183_(),
            ModSounds.HUSH_SHADOW_DISSOLVE.get(), SoundSource.HOSTILE, 0.6f, 1.0f);
        doppel.m_146870_();
    }

    /** Returns true if any player in a 24-block radius can see the doppel. */
    private boolean isSpottedByAnyPlayer() {
        List<Player> nearby = doppel.m_9236_().m_45976_(Player.class,
            doppel.m_20191_().m_82400_(DETECTION_RANGE));
        for (Player p : nearby) {
            if (!p.m_7500_() && !p.m_5833_() && canPlayerSee(p, doppel.m_146892_())) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if any of the given players has a clear line of sight to pos. */
    private boolean isPositionExposedToAny(Vec3 pos, List<Player> players) {
        for (Player p : players) {
            if (!p.m_7500_() && !p.m_5833_() && hasClearLineOfSight(p, pos)) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if no block lies between the player's eyes and the given world position. */
    private boolean hasClearLineOfSight(Player player, Vec3 targetPos) {
        Vec3 eye = player.m_146892_();
        // Points under 0.5 from the eye count as visible without a ray. The clip uses collider
        // shapes and ignores fluids, so water never hides the doppel; MISS means no block was
        // touched before targetPos.
        if (targetPos.m_82554_(eye) < 0.5) return true;
        ClipContext ctx = new ClipContext(
            eye, targetPos,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player);
        HitResult hit = doppel.m_9236_().m_45547_(ctx);
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /** Returns true if the position is inside the player's view cone and in line of sight. */
    private boolean canPlayerSee(Player player, Vec3 targetPos) {
        Vec3 eye = player.m_146892_();
        Vec3 toTarget = targetPos.m_82546_(eye);
        double dist = toTarget.m_82553_();
        // Normalizing only happens for targets at least 0.5 away. Example: a target straight ahead
        // gives dot 1 and goes on to the ray test; one 45 degrees off gives about 0.71 and fails.
        if (dist < 0.5) return true;
        double dot = player.m_20252_(1.0f).m_82526_(toTarget.m_82541_());
        if (dot < FOV_DOT_THRESHOLD) return false;
        return hasClearLineOfSight(player, targetPos);
    }

    /** Scan candidate standable positions; return the best one not exposed to any player. */
    private BlockPos findHiddenSpot(ServerLevel level) {
        BlockPos origin = doppel.m_20183_();
        // Players are gathered within 48 here, twice the range used elsewhere, so more distant
        // players also count against a spot.
        List<Player> nearby = level.m_45976_(Player.class, doppel.m_20191_().m_82400_(48.0));
        RandomSource rand = doppel.m_217043_();
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (int attempt = 0; attempt < 28; attempt++) {
            int dx = rand.m_188503_(25) - 12;
            int dy = rand.m_188503_(7) - 3;
            int dz = rand.m_188503_(25) - 12;
            BlockPos candidate = origin.m_7918_(dx, dy, dz);
            if (!level.m_46749_(candidate)) continue;
            if (!isStandable(level, candidate)) continue;

            Vec3 candidateCenter = Vec3.m_82539_(candidate).m_82520_(0, doppel.m_20192_(), 0);

            // Primary filter: reject any spot a player can currently see
            if (isPositionExposedToAny(candidateCenter, nearby)) continue;

            // Directional score: penalize positions within any player's FOV cone
            double directionalPenalty = 0.0;
            for (Player p : nearby) {
                if (p.m_7500_() || p.m_5833_()) continue;
                Vec3 toCandidate = candidateCenter.m_82546_(p.m_146892_()).m_82541_();
                double viewDot = p.m_20252_(1.0f).m_82526_(toCandidate);
                // Sums dot * 12 over eligible players, so a spot behind a player lowers the
                // penalty: dot -0.5 adds -6.
                directionalPenalty += viewDot * 12.0;
            }

            int light = level.m_46803_(candidate);
            double nearestPlayerDist = nearestPlayerDistance(candidate, nearby);
            // Example: nearest player 20 away, light 4 and one player at dot -0.5 gives 20 - 6 + 6
            // = 20, which reaches 15 and ends the loop. With no players the distance term is huge,
            // so the first candidate past the filters wins; null comes back only when none passes.
            double score = nearestPlayerDist - light * 1.5 - directionalPenalty;
            if (score > bestScore) {
                bestScore = score;
                best = candidate.m_7949_();
            }
            if (score >= HIDDEN_SPOT_GOOD_ENOUGH_SCORE) break;
        }
        return best;
    }

    private boolean isStandable(Level level, BlockPos pos) {
        return level.m_8055_(pos).m_60795_()
            && level.m_8055_(pos.m_7494_()).m_60795_()
            && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    private double nearestPlayerDistance(BlockPos pos, List<Player> players) {
        double best = Double.MAX_VALUE;
        for (Player p : players) {
            // Distances stay squared inside the loop and one sqrt runs at the end, measured to the
            // block's center on all three axes; an empty list yields sqrt(Double.MAX_VALUE).
            double d = p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
            if (d < best) best = d;
        }
        return Math.sqrt(best);
    }
}
