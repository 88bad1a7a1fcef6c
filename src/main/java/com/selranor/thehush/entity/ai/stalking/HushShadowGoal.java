package com.selranor.thehush.entity.ai.stalking;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.entity.ai.memory.HushBlackboard;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Shadow AI goal with several movement modes.
 * 
 * Modes:
 * - FLANK: Positioning behind player
 * - CIRCLE: Circular navigation around player
 * - STALK: Close-range shadow stalking
 * - OBSERVE: Light-window observation
 */
@SuppressWarnings("null")
public class HushShadowGoal extends HushBaseGoal {

    // ===== Mode System =====

    private enum Mode {
        FLANK,      // Positioning behind player
        CIRCLE,     // Circular navigation mode
        STALK,      // Close-range stalking
        OBSERVE     // Light-window observation
    }

    // Priority order: Flank, Circle, Stalk, Observe (hunting/enraged mode overrides)
    private static final Mode[] PRIORITY_ORDER = {Mode.FLANK, Mode.CIRCLE, Mode.STALK, Mode.OBSERVE};
    private static final int MIN_MODE_TICKS = 20;  // minimum time before allowing an upward priority switch

    /**
     * Null means no active mode; m_8037_ then does nothing and the continuation check ends
     * naturally.
     */
    private Mode mode;
    private int modeTicks = 0;
    
    // Mode continuation
    private Mode savedMode;
    private int savedModeTicks;
    private boolean continuationFailedNaturally;

    public HushShadowGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // A null level rejects every mode.
        if (hush.m_9236_() == null) return false;

        if (!isAvailable()) {
            return false;
        }

        // Restore saved mode if it can still start
        if (savedMode != null && tryMode(savedMode)) {
            // Restoring skips switchMode, so start helpers do not rerun and counters such as
            // flankActiveTicks carry over. modeTicks is restored too, so the MIN_MODE_TICKS wait
            // is not served again. tryMode still runs, which refreshes the mode's target.
            this.mode = savedMode;
            this.modeTicks = savedModeTicks;
            savedMode = null;
            return true;
        }

        // Clear saved mode and find new highest-priority applicable mode
        savedMode = null;

        for (Mode m : PRIORITY_ORDER) {
            if (tryMode(m)) {
                switchMode(m);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean m_8045_() {
        if (hush.m_9236_() == null) return endedNaturally();

        // No active mode to continue from
        if (mode == null) {
            return endedNaturally();
        }

        // Context broke: mode can't continue
        if (!isAvailable()) {
            return endedNaturally();
        }

        // Priority check: upgrade to a higher-priority mode if it becomes applicable
        if (modeTicks >= MIN_MODE_TICKS) {
            // Upgrades wait until the current mode has run 20 ticks, which keeps two modes from
            // swapping every tick. Only modes ahead of the current one in PRIORITY_ORDER are
            // tried, so a lower mode never displaces it here. From then on the higher modes are
            // probed every tick; a failed flank spot search sets a 15-tick cooldown that throttles
            // this.
            for (Mode m : PRIORITY_ORDER) {
                if (m == mode) break;   // reached current mode, no higher applies
                // tryMode stores the new mode's target before switchMode runs. This is safe
                // because switchMode resets only the outgoing mode and returns early when the mode
                // is unchanged.
                if (tryMode(m)) {
                    switchMode(m);
                    return true;
                }
            }
        }

        // Continue current mode
        if (!continueMode(mode)) {
            return endedNaturally();
        }

        return true;
    }

    @Override
    public void m_8056_() {
        // Mode setup already happens in m_8036_ via switchMode
    }

    @Override
    public void m_8037_() {
        if (mode == null) return;
        modeTicks++;

        switch (mode) {
            case FLANK:     flankTick(); break;
            case CIRCLE:    circleTick(); break;
            case STALK:     stalkTick(); break;
            case OBSERVE:   observeTick(); break;
        }
    }

    /**
     * An interruption saves the mode and its tick count but leaves that mode's fields (target,
     * spot, counters) untouched, so a resumed mode keeps its target. Only a natural end runs the
     * mode's reset, which also starts that mode's cooldown.
     */
    @Override
    public void m_8041_() {
        // A natural ending discards the mode and resets its state. When the goal is
        // stopped from outside (interrupted), the mode is saved so it can resume.
        if (continuationFailedNaturally) {
            this.savedMode = null;
            this.savedModeTicks = 0;
            resetCurrentMode();
            // Navigation is stopped only on a natural end; an interrupted mode leaves the current
            // path in place.
            hush.m_21573_().m_26573_();  // friction brake (natural-end only)
        } else {
            this.savedMode = mode;       // save for potential resumption
            this.savedModeTicks = modeTicks;
        }

        // Clear active state
        this.mode = null;
        // Cleared so that the next stop counts as an interruption unless endedNaturally runs again
        // first.
        this.continuationFailedNaturally = false;

        // Clear output flags
        hush.setNavSpeedMultiplier(1.0);

        resetTarget();
    }

    /** Mark the end as natural so the mode is discarded on stop, then end the goal. */
    private boolean endedNaturally() {
        // Setting the flag before returning false is what makes m_8041_ discard the mode rather
        // than save it.
        this.continuationFailedNaturally = true;
        return false;
    }

    // Reset state for current mode
    private void resetCurrentMode() {
        if (mode == Mode.FLANK) {
            resetFlank();
        } else if (mode == Mode.CIRCLE) {
            resetCircle();
        } else if (mode == Mode.STALK) {
            resetStalk();
        } else if (mode == Mode.OBSERVE) {
            resetObserve();
        }
    }

    // Try to start a mode
    private boolean tryMode(Mode m) {
        switch (m) {
            case FLANK:    return tryFlank();
            case CIRCLE:   return tryCircle();
            case STALK:    return tryStalk();
            case OBSERVE:  return tryObserve();
            default:       return false;
        }
    }

    // Continue a mode
    private boolean continueMode(Mode m) {
        switch (m) {
            case FLANK:    return flankContinue();
            case CIRCLE:   return circleContinue();
            case STALK:    return stalkContinue();
            case OBSERVE:  return observeContinue();
            default:       return false;
        }
    }

    // Switch from current mode to new mode
    private void switchMode(Mode m) {
        // Same mode: nothing is reset, so target fields set by tryMode and running counters
        // survive.
        if (mode == m) return;
        
        // Reset current mode's state
        if (mode == Mode.FLANK) {
            resetFlank();
        } else if (mode == Mode.CIRCLE) {
            resetCircle();
        } else if (mode == Mode.STALK) {
            resetStalk();
        } else if (mode == Mode.OBSERVE) {
            resetObserve();
        }
        
        // Clear speed multiplier when switching
        hush.setNavSpeedMultiplier(1.0);
        
        // Speed is already back at 1.0 before the new mode's start helper runs.
        mode = m;
        modeTicks = 0;

        switch (m) {
            case FLANK:    flankStart(); break;
            case CIRCLE:   circleStart(); break;
            case STALK:    stalkStart(); break;
            // OBSERVE has no start step; its hold timer is cleared by resetObserve.
            case OBSERVE:  break;
            default:       break;
        }
    }

    // =========================================================
    //  FLANK mode
    // =========================================================
    private static final double FLANK_DIST_MIN = 7.0;
    private static final double FLANK_DIST_MAX = 14.0;
    private static final int FLANK_RECALC_INTERVAL = 25;
    private static final int FLANK_MAX_ACTIVE_TICKS = 120;  // 6 seconds max
    private static final long TARGET_LOCK_DURATION_TICKS = 60;
    
    private BlockPos flankPos;
    private Player flankTarget;
    private int flankRecalcTick = 0;
    private int flankActiveTicks = 0;
    private long flankCooldownUntilTick = -1;
    /**
     * The initial -1 means the lock has already expired, so the first preferred player is taken at
     * once.
     */
    private long targetLockUntilTick = -1;  // prevents mid-flank target oscillation
    private long stalkTargetLockUntilTick = -1;  // prevents mid-stalk target oscillation

    /**
     * A cooldown value of -1 means none. A failed spot search sets a 15-tick cooldown, and leaving
     * the mode through resetFlank sets 40.
     */
    private boolean tryFlank() {
        // Cooldown — don't restart flank immediately after failure
        if (flankCooldownUntilTick > 0 && hush.m_9236_().m_46467_() < flankCooldownUntilTick) return false;

        if (!attentionInRange(50, 80)) return false;

        // Skip if hunting/enraged
        if (isHuntingOrEnraged()) return false;

        Player p = getValidTarget();
        if (p == null) return false;

        double dist = hush.m_20270_(p);
        // Flanking happens only when the target is 6 to 30 blocks away and looking at the hush.
        if (dist < 6.0 || dist > 30.0) return false;

        // Only flank if player is actively looking toward the entity
        if (!hush.isPlayerLookingAtMe(p)) return false;

        BlockPos spot = findFlankSpot(p);
        if (spot == null) {
            flankCooldownUntilTick = hush.m_9236_().m_46467_() + 15;
            return false;
        }

        this.flankTarget = p;
        this.flankPos = spot;
        return true;
    }

    private boolean flankContinue() {
        if (hush.isRepositioning()) return false;  // reposition takes over immediately
        if (!attentionInRange(50, 80)) return false;
        if (!HushGoalUtils.isValidVictim(flankTarget, hush.m_9236_())) return false;
        if (isHuntingOrEnraged()) return false;
        if (flankPos == null) return false;
        // The mode ends after 120 active ticks. The final check compares squared distance with 25,
        // so the mode also ends once the hush is within 5 blocks of the spot.
        if (flankActiveTicks >= FLANK_MAX_ACTIVE_TICKS) return false;

        // Stop when close enough to flank pos
        return hush.m_20238_(Vec3.m_82512_(flankPos)) >= 5.0 * 5.0;
    }

    private void flankStart() {
        this.flankRecalcTick = 0;
        this.flankActiveTicks = 0;
    }

    private void flankTick() {
        if (flankTarget == null) return;
        flankActiveTicks++;
        
        // Recalculate position periodically
        --flankRecalcTick;
        // flankRecalcTick starts at 0, so the first flank tick recalculates immediately, then
        // every 25 ticks.
        if (flankRecalcTick <= 0) {
            flankRecalcTick = FLANK_RECALC_INTERVAL;

            // Only swap the pursued target if the perception system explicitly prefers
            // another player. Otherwise the goal's victim-in-range target (which
            // triggered this flank) keeps being used.
            Player preferred = hush.getPreferredStalkTarget();
            if (preferred != null) {
                long gameTime = hush.m_9236_().m_46467_();
                boolean currentValid = HushGoalUtils.isValidVictim(flankTarget, hush.m_9236_())
                        && hush.m_20280_(flankTarget) <= 35.0 * 35.0;
                // The target changes when the current one is invalid or more than 35 blocks away,
                // or when the 60-tick lock has run out. The lock is renewed even when the
                // preferred player is the same one.
                if (!currentValid || gameTime >= targetLockUntilTick) {
                    flankTarget = preferred;
                    targetLockUntilTick = gameTime + TARGET_LOCK_DURATION_TICKS;
                    BlockPos updated = findFlankSpot(flankTarget);
                    if (updated != null) flankPos = updated;
                }
            }
        }
        
        // Always face target
        hush.m_21563_().m_24960_(flankTarget, 30.0f, 30.0f);
        
        // Move toward flank position
        if (flankPos != null && hush.m_21573_().m_6342_(flankPos)) {
            if (shouldRepath(15)) {
                setNavSpeed(0.85);  // Slower than stalking, deliberate movement
                tryMoveToBlock(flankPos, 1.0);
            }
        }
    }

    private void resetFlank() {
        flankPos = null;
        flankTarget = null;
        flankRecalcTick = 0;
        flankActiveTicks = 0;
        // Cooldown: prevent immediate re-trigger (2 seconds)
        flankCooldownUntilTick = hush.m_9236_().m_46467_() + 40;
    }

    private BlockPos findFlankSpot(net.minecraft.world.entity.player.Player player) {
        Vec3 playerLook = player.m_20154_().m_82541_();
        Vec3 backward = playerLook.m_82490_(-1);

        // Determine the ideal flanking angle (sweep offsets around "directly behind")
        double baseAngle = Math.atan2(backward.f_82481_, backward.f_82479_);

        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        // 12 candidates swept across ±60° around "directly behind", with the distance
        // cycling 7 → 10.5 → 14. We early-exit as soon as we have a candidate with
        // score ≥ FLANK_SPOT_GOOD_ENOUGH_SCORE.
        for (int i = 0; i < 12; i++) {
            // i/11.0 maps 0..11 onto 0..1, so the 12 samples run from -60 to +60 degrees, about
            // 10.9 degrees apart.
            double spread = Math.toRadians(-60 + (i / 11.0) * 120);  // -60 to +60 (12 samples)
            double angle = baseAngle + spread;
            // i % 3 cycles through 0, 1, 2, so the distance goes 7, 10.5, 14, 7, ... across the
            // sweep.
            double dist = FLANK_DIST_MIN + ((i % 3) * 3.5);  // Variety: 7, 10.5, 14

            double cx = player.m_20185_() + Math.cos(angle) * dist;
            double cz = player.m_20189_() + Math.sin(angle) * dist;

            // Find ground near this columnar position
            int cy = player.m_20183_().m_123342_();
            int hy = hush.m_20183_().m_123342_();
            // The scan spans both heights. With the player at y 64 and the hush at y 70, it runs
            // from 73 down to 52.
            int startY = Math.max(cy, hy) + 3;
            int endY = Math.min(cy, hy) - 12;

            if (!hush.m_9236_().m_46749_(BlockPos.m_274561_(cx, cy, cz))) continue;

            BlockPos candidate = BlockPos.m_274561_(cx, startY, cz);
            boolean foundGround = false;
            for (int dy = startY; dy >= endY; dy--) {
                BlockPos check = BlockPos.m_274561_(cx, dy, cz);
                // The first cell where m_46859_ is false counts as ground, and the spot is the
                // cell above it. The following checks require the spot and the cell above it to
                // pass m_46859_, and the cell below to fail it.
                if (!hush.m_9236_().m_46859_(check)) {
                    candidate = BlockPos.m_274561_(cx, dy + 1, cz);
                    foundGround = true;
                    break;
                }
            }
            if (!foundGround) continue;
            if (!hush.m_9236_().m_46859_(candidate) || !hush.m_9236_().m_46859_(candidate.m_7494_())) continue;
            if (hush.m_9236_().m_46859_(candidate.m_7495_())) continue;

            int blockLight = hush.m_9236_().m_45517_(LightLayer.BLOCK, candidate);
            // Rejecting light above 5 keeps darknessBonus within 0 to 20.
            if (blockLight > 5) continue;   // hard reject in well-lit cells

            // Score: behind bias, low light reward, reach proximity, height, path exposure.
            Vec3 toCandidate = new Vec3(candidate.m_123341_() + 0.5 - player.m_20185_(), 0,
                    candidate.m_123343_() + 0.5 - player.m_20189_()).m_82541_();
            double behindDot = -playerLook.m_82526_(toCandidate);
            double darknessBonus = (5 - blockLight) * 4.0;
            double distToHush = Math.sqrt(hush.m_20275_(candidate.m_123341_() + 0.5, candidate.m_123342_(), candidate.m_123343_() + 0.5));
            double reachBonus = 20.0 - Math.min(distToHush, 20.0);

            // 3-segment path exposure check (stride 0.25, 0.5, 0.75 along hush→flank segment)
            double pathExposedPenalty = 0.0;
            Vec3 hushPos = hush.m_20182_();
            Vec3 candPos = Vec3.m_82512_(candidate);
            Vec3 playerEye = player.m_146892_();
            Vec3 playerLookNorm = playerLook.m_82541_();
            // Steps of 0.25, 0.5 and 0.75 are exact in binary, so the loop runs exactly three
            // times.
            for (double step = 0.25; step <= 0.75; step += 0.25) {
                Vec3 midPoint = hushPos.m_82549_(candPos.m_82546_(hushPos).m_82490_(step));
                Vec3 playerToMid = midPoint.m_82546_(playerEye);
                double distToPlayer = playerToMid.m_82553_();
                if (distToPlayer <= 0.001) continue;
                Vec3 dirToMid = playerToMid.m_82490_(1 / distToPlayer);
                double frontDot = playerLookNorm.m_82526_(dirToMid);
                // Only midpoints inside the player's forward cone (dot above 0.2) that are not
                // hidden cost points: up to 20 each, 60 in total.
                if (frontDot > 0.2) {
                    if (!hush.isSpotHiddenFrom(player, BlockPos.m_274446_(midPoint))) {
                        pathExposedPenalty += 20.0 * frontDot;
                    }
                }
            }

            double heightBonus = (candidate.m_123342_() - cy) * 3.0;

            // Example: directly behind (15), light 0 (20), 5 blocks from the hush (15), same
            // height and no exposure gives 50. That meets the threshold of 45 and ends the sweep.
            // Spots above the player gain 3 per block.
            double score = behindDot * 15.0 + darknessBonus + reachBonus + heightBonus - pathExposedPenalty;
            if (score > bestScore) {
                bestScore = score;
                best = candidate.m_7949_();
            }

            // The break comes after the best-score update, so the spot that crossed the threshold
            // is the one returned.
            if (score >= FLANK_SPOT_GOOD_ENOUGH_SCORE) break;  // good enough; stop sampling
        }

        return best;
    }

    // =========================================================
    //  CIRCLE mode
    // =========================================================
    private static final int    CIRCLE_WAYPOINT_INTERVAL = 40;      // recompute every 2 s
    private static final double CIRCLE_ANGLE_STEP        = 35.0;    // degrees advanced per waypoint
    private static final double CIRCLE_SPEED             = 0.85;    // brisk walk

    private Player circleTarget;
    private double  circleOrbitAngle  = 0.0;
    private int     circleWaypointAge = 0;
    private long    circleCooldownUntilTick = -1;  // prevent immediate re-trigger

    private boolean tryCircle() {
        if (circleCooldownUntilTick > 0 && hush.m_9236_().m_46467_() < circleCooldownUntilTick) return false;
        // Circling needs attention between 30 and 56 and the target within 30 blocks.
        // circleContinue rechecks the same bounds, so the mode ends once either is left.
        if (!attentionInRange(30, 56)) return false;
        if (!isNotHuntingOrEnraged()) return false;
        // Need a valid player target
        Player p = getValidTarget();
        if (p == null) return false;
        // Don't orbit beyond sane distance
        if (hush.m_20270_(p) > 30.0) return false;
        circleTarget = p;
        return true;
    }

    private boolean circleContinue() {
        if (!HushGoalUtils.isValidVictim(circleTarget, hush.m_9236_())) return false;
        // Release luring if player escapes
        if (hush.m_20270_(circleTarget) > 30.0) return false;
        if (!attentionInRange(30, 56)) return false;
        if (hush.isRepositioning()) return false;
        if (!isNotHuntingOrEnraged()) return false;
        return true;
    }

    private void circleStart() {
        // Set to the interval so that the increment in circleTick reaches the threshold at once
        // and the first waypoint is issued on the first tick.
        circleWaypointAge = CIRCLE_WAYPOINT_INTERVAL; // issue first waypoint immediately
        if (circleTarget == null) return;
        Vec3 toHush = new Vec3(
                hush.m_20185_() - circleTarget.m_20185_(),
                0,
                hush.m_20189_() - circleTarget.m_20189_());
        if (toHush.m_82556_() > 0.001) {
            // atan2(z, x) matches the cos-for-x and sin-for-z use in pickOrbitWaypoint, so the
            // orbit begins at the hush's current bearing from the player. If the hush stands on
            // the player, the angle is left as it was (0 after a reset).
            circleOrbitAngle = Math.toDegrees(Math.atan2(toHush.f_82481_, toHush.f_82479_));
        }
    }

    private void circleTick() {
        if (circleTarget == null) return;

        // Always face player
        hush.m_21563_().m_24960_(circleTarget, 20.0f, 20.0f);
        
        circleWaypointAge++;

        // ── Advance orbit angle ─────────────────────────────────────
        if (circleWaypointAge >= CIRCLE_WAYPOINT_INTERVAL) {
            circleWaypointAge = 0;
            // The random term is centred by subtracting 0.5. A draw of 0.5 gives exactly 35
            // degrees, and the term shifts the step by up to 20 degrees either way.
            circleOrbitAngle += CIRCLE_ANGLE_STEP
                    + (hush.m_9236_().f_46441_.m_188500_() - 0.5) * 40.0;
            // Java's % keeps the sign, so the angle can stay negative; cos and sin accept that.
            circleOrbitAngle %= 360.0;

            BlockPos wp = pickOrbitWaypoint();
            if (wp != null && hush.m_21573_().m_6342_(wp)) {
                setNavSpeed(CIRCLE_SPEED);
                tryMoveToBlock(wp, 1.0);
            }
        }
    }

    private void resetCircle() {
        this.circleTarget = null;
        this.circleOrbitAngle = 0.0;
        this.circleWaypointAge = 0;
        // Cooldown: don't immediately re-trigger circle (3 sec)
        this.circleCooldownUntilTick = hush.m_9236_().m_46467_() + 60;
    }

    /**
     * Pick a candidate ground position on the orbit ring:
     *  - distance = preferred distance ± random
     *  - angle    = circleOrbitAngle
     */
    private BlockPos pickOrbitWaypoint() {
        double rad = Math.toRadians(circleOrbitAngle);
        // Orbit radius: preferred distance ± 2 blocks
        double centerDist = hush.getPreferredDistance();
        double orbitMin = centerDist - 2.0;  // min gap ~2 blocks inside preferred
        double orbitMax = centerDist + 2.0;  // max gap ~2 blocks outside preferred
        // A preferred distance of 10 gives a radius between 8 and 12 blocks.
        double radius = orbitMin + hush.m_9236_().f_46441_.m_188500_() * (orbitMax - orbitMin);

        double tx = circleTarget.m_20185_() + Math.cos(rad) * radius;
        double tz = circleTarget.m_20189_() + Math.sin(rad) * radius;

        // Scan downward for ground starting FAR ABOVE (handles 6+ block elevation changes)
        int ty = circleTarget.m_20183_().m_123342_();
        int hy = hush.m_20183_().m_123342_();
        int startY = Math.max(ty, hy) + 4;
        // Scan depth grows with the height difference. With the player at y 64 and the hush at y
        // 80, the scan starts at 84 and checks up to 28 cells down.
        int scanLimit = Math.max(25, Math.abs(hy - ty) + 12);
        BlockPos candidate = BlockPos.m_274561_(tx, startY, tz);
        if (!hush.m_9236_().m_46749_(candidate)) return null;

        boolean foundGround = false;
        for (int i = 0; i < scanLimit; i++) {
            // Any cell that fails m_46749_ abandons the whole waypoint.
            if (!hush.m_9236_().m_46749_(candidate)) return null;
            if (!hush.m_9236_().m_46859_(candidate)) {
                // The first cell where m_46859_ is false is ground; the waypoint is the cell above
                // it.
                candidate = candidate.m_7494_();
                foundGround = true;
                break;
            }
            candidate = candidate.m_7495_();
        }
        if (!foundGround) return null;

        // Ensure head space
        if (!hush.m_9236_().m_46859_(candidate)) return null;
        if (!hush.m_9236_().m_46859_(candidate.m_7494_())) return null;
        if (hush.m_9236_().m_46859_(candidate.m_7495_())) return null;

        return candidate;
    }

    // =========================================================
    //  STALK mode
    // =========================================================
    private static final int    STALK_RECALC_TICKS = 20;
    private static final double STALK_MIN_MOVE_DIST_SQ = 4.0;  // only recalc if player moved 2+ blocks
    private static final double STALK_BASE_SPEED = 0.9;
    private static final double SPRINT_SPEED_BONUS = 0.15;
    private static final int    STARE_ESCALATION_BASE = 3;
    private static final int    STARE_ESCALATION_FACTOR = 3;
    private static final int    STARE_ESCALATION_MIN = 1;
    private static final int    STARE_HUNT_THRESHOLD = 15;

    private BlockPos stalkPos;
    private Player stalkTargetPlayer;
    private int stalkRecalcTimer;
    private int staredAtTicks = 0;
    private int repositionRunCooldownTicks = 0;
    private BlockPos lastScanPlayerPos;

    private boolean tryStalk() {
        // Stalk needs attention of 40 or more and rejects only ENRAGED, so it can be entered while
        // HUNTING; stalkTick then pursues the player directly.
        if (hush.getAttentionLevel() < 40) return false;
        if (hush.getHushState() == com.selranor.thehush.entity.HushEntity.HushState.ENRAGED) return false;
        Player player = getValidTarget();
        if (player == null) return false;
        this.stalkTargetPlayer = player;
        return true;
    }

    private boolean stalkContinue() {
        if (stalkTargetPlayer == null) return false;
        if (hush.getAttentionLevel() < 40) return false;
        if (hush.getHushState() == com.selranor.thehush.entity.HushEntity.HushState.ENRAGED) return false;
        if (!HushGoalUtils.isValidVictim(stalkTargetPlayer, hush.m_9236_())) return false;
        if (hush.isVanishing()) return false;
        if (hush.isRepositioning()) return false;
        if (hush.getClimbState() != HushEntity.ClimbState.GROUND) return false;
        // Switch to the perception system's preferred target once the target lock expires
        Player preferred = hush.getPreferredStalkTarget();
        if (preferred != null && preferred != stalkTargetPlayer) {
            long gameTime = hush.m_9236_().m_46467_();
            boolean currentValid = HushGoalUtils.isValidVictim(stalkTargetPlayer, hush.m_9236_())
                    && hush.m_20280_(stalkTargetPlayer) <= 35.0 * 35.0;
            // This uses the same lock rule as flanking. On a switch, all per-target stalk state is
            // cleared so the next tick rescans for the new player. If the preferred player is
            // invalid, the mode ends instead.
            if (!currentValid || gameTime >= stalkTargetLockUntilTick) {
                if (!HushGoalUtils.isValidVictim(preferred, hush.m_9236_())) return false;
                stalkTargetPlayer = preferred;
                stalkTargetLockUntilTick = gameTime + TARGET_LOCK_DURATION_TICKS;
                this.lastScanPlayerPos = null;
                this.stalkPos = null;
                this.stalkRecalcTimer = 0;
                this.staredAtTicks = 0;
            }
        }
        return true;
    }

    private void stalkStart() {
        this.stalkRecalcTimer = 0;
        this.stalkPos = null;
        setLastNavFailTick(0);  // Reset navigation timer
        this.lastScanPlayerPos = null;
        this.staredAtTicks = 0;
    }

    private void stalkTick() {
        if (stalkTargetPlayer == null) return;
        // Always face target - reveal yourself through movement
        hush.m_21563_().m_24960_(stalkTargetPlayer, 30.0f, 30.0f);
        
        // Don't allow movement while climbing - AI can still look though.
        if (hush.getClimbState() != HushEntity.ClimbState.GROUND) {
            return;
        }

        // While hunting, pursue the target directly instead of using stalking spots
        boolean isHunting = hush.getHushState() == com.selranor.thehush.entity.HushEntity.HushState.HUNTING;
        // Hunting bypasses stare escalation and the spot search. The timers are cleared every tick
        // so stalking movement starts fresh afterwards, and repathing happens on every tenth
        // f_19797_ value or whenever shouldRepath allows.
        if (isHunting) {
            // Reset our nav timers so stalking movement starts clean once HUNTING ends.
            setLastNavFailTick(0);
            resetRepathTimer();
            // Periodic hunt re-pathing
            if (hush.f_19797_ % 10 == 0 || shouldRepath(10)) {
                // Should clear any lingering speed multiplier while hunting.
                setNavSpeed(1.0);
                tryMoveToPlayer(stalkTargetPlayer, 1.0);
            }
            return;
        }

        HushBlackboard.PlayerProfile profile = hush.getBlackboard().getProfile(stalkTargetPlayer.m_20148_());
        double stalkSpeed = stalkingSpeed(profile.getSprintRatio());

        // Stare escalation — when watched, try a forced cover run; otherwise build
        // up stare ticks until the Hush turns aggressive.
        boolean lookingAtMe = hush.isPlayerLookingAtMe(stalkTargetPlayer);
        if (lookingAtMe) {
            // A forced cover run is tried only when the cooldown is at zero. After a success the
            // next try waits 40 ticks; after a failure it waits 20.
            if (repositionRunCooldownTicks <= 0) {
                boolean coverRunTriggered = hush.startRepositionRunForced(stalkTargetPlayer);
                if (coverRunTriggered) {
                    this.staredAtTicks = 0;
                    this.repositionRunCooldownTicks = 40; // 2s before the next forced run attempt
                    return;
                }
                this.repositionRunCooldownTicks = 20;
            }

            if (hush.isRepositioning()) {
                this.staredAtTicks = 0;
                return;
            }

            // The cooldown counts down only on ticks when the player is watching and no reposition
            // is running, so unwatched time does not shorten it.
            this.repositionRunCooldownTicks = Math.max(0, repositionRunCooldownTicks - 1);
            // The delta is 3 at frequency 0, and 1 from frequency 0.5 upward (3 minus round(1.5)
            // is 1). So the threshold of 15 is reached after 5 watched ticks at frequency 0, and
            // after 15 at 0.5 or above.
            staredAtTicks += stareEscalationDelta(profile.getStaringFrequency());
            if (staredAtTicks >= STARE_HUNT_THRESHOLD) {
                hush.forceAggroAt(stalkTargetPlayer);
                this.staredAtTicks = 0;
                return;
            }
        } else {
            // Unwatched ticks bleed off stare buildup one per tick, never below zero.
            staredAtTicks = Math.max(0, staredAtTicks - 1);
        }

        // Periodic re-evaluation: when the recalc timer expires, rescan only if the
        // player moved meaningfully from where we last scanned.
        --stalkRecalcTimer;
        // stalkStart sets the timer to 0, so the first tick scans. After that a scan happens every
        // 20 ticks, and only if the player has moved more than 2 blocks (squared distance over 4)
        // since the last scan.
        if (stalkRecalcTimer <= 0) {
            stalkRecalcTimer = STALK_RECALC_TICKS;
            net.minecraft.core.BlockPos currentPlayerPos = stalkTargetPlayer.m_20183_();
            if (lastScanPlayerPos == null
                    || currentPlayerPos.m_123331_(lastScanPlayerPos) > STALK_MIN_MOVE_DIST_SQ) {
                stalkPos = findStalkingSpot();
                this.lastScanPlayerPos = currentPlayerPos;
            }
        }

        // Move toward the chosen spot (or the player), throttled by the repath timer.
        if (stalkPos != null) {
            double distToStalkPos = hush.m_20238_(net.minecraft.world.phys.Vec3.m_82512_(stalkPos));
            // This is squared distance, so movement stops within about 1.41 blocks of the spot.
            if (distToStalkPos > 2.0) {
                if (shouldRepath(15)) {
                    setNavSpeed(stalkSpeed);
                    tryMoveToBlock(stalkPos, 1.0);
                }
            } else {
                hush.m_21573_().m_26573_();
            }
        } else {
            double dist = hush.m_20270_(stalkTargetPlayer);
            if (dist > hush.getPreferredDistance()) {
                if (shouldRepath(15)) {
                    setNavSpeed(stalkSpeed);
                    tryMoveToPlayer(stalkTargetPlayer, 1.0);
                }
            } else {
                hush.m_21573_().m_26573_();
            }
        }
    }

    /** sprintRatio in [0,1] → fraction of the sprint-speed bonus (0.9..1.05) */
    private double stalkingSpeed(float sprintRatio) {
        // A sprint ratio of 0 gives 0.9; a ratio of 1 gives 1.05.
        return STALK_BASE_SPEED + sprintRatio * SPRINT_SPEED_BONUS;
    }

    /** staringFreq in [0,1] → escalation delta per stared tick */
    private int stareEscalationDelta(float staringFreq) {
        // staringFreq 0.0 → delta 3 (slow), 1.0 → delta 1 (fast), never below 1
        return Math.max(STARE_ESCALATION_MIN, STARE_ESCALATION_BASE - Math.round(staringFreq * STARE_ESCALATION_FACTOR));
    }

    private void resetStalk() {
        this.stalkPos = null;
        this.stalkTargetPlayer = null;
        this.lastScanPlayerPos = null;
        this.staredAtTicks = 0;
    }

    // Mutable scratch BlockPos probe positions (avoid allocation per scan)
    private final BlockPos.MutableBlockPos stalkProbePos = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos stalkNeighborPos = new BlockPos.MutableBlockPos();

    // Good-enough score threshold — once a spot is at least this good we stop sampling
    private static final double STALK_SPOT_GOOD_ENOUGH_SCORE = 55.0;
    private static final double FLANK_SPOT_GOOD_ENOUGH_SCORE = 45.0;

    /**
     * Randomly sample ground spots around the player, between the preferred
     * distance and a few blocks beyond it, favouring:
     * - dark spots
     * - spots outside the player's view direction
     * - spots hidden from the player's sight
     * - spots with adjacent cover
     * 
     * Uses MutableBlockPos + locals to avoid per-sample BlockPos allocations.
     */
    private BlockPos findStalkingSpot() {
        if (stalkTargetPlayer == null) return null;
        Player t = stalkTargetPlayer;

        int bestX = 0, bestY = 0, bestZ = 0;
        boolean foundBest = false;
        double bestScore = Double.NEGATIVE_INFINITY;

        int range = 16;
        double preferredDist = hush.getPreferredDistance();
        // With a preferred distance of 8, sampling stays within 16 blocks of the player and keeps
        // spots 8 to 14 blocks away (squared 64 to 196). With 12, the range is 16 blocks and spots
        // are 12 to 18 away.
        int sampleRange = Math.max(range, (int)preferredDist + 4);
        int maxDist = (int)preferredDist + 6;

        int targetX = t.m_20183_().m_123341_();
        int targetY = t.m_20183_().m_123342_();
        int targetZ = t.m_20183_().m_123343_();

        // Snapshot player look once outside the loop
        net.minecraft.world.phys.Vec3 look = t.m_20154_();
        double eyeX = t.m_20185_();
        double eyeY = t.m_20186_() + t.m_20192_();
        double eyeZ = t.m_20189_();
        double lx = look.f_82479_, ly = look.f_82480_, lz = look.f_82481_;

        final int maxSamples = 30;
        for (int i = 0; i < maxSamples; i++) {
            int x = targetX + hush.m_217043_().m_188503_(sampleRange * 2) - sampleRange;
            int z = targetZ + hush.m_217043_().m_188503_(sampleRange * 2) - sampleRange;
            int startY = targetY + hush.m_217043_().m_188503_(8) - 4;
            int limitY = Math.max(startY - 12, hush.m_9236_().m_141937_());

            // Find ground using the scratch MutableBlockPos (no per-iter BlockPos alloc)
            stalkProbePos.m_122178_(x, startY, z);
            // The probe walks down while cells pass both m_46749_ and m_46859_, stopping at
            // limitY, which never goes below m_141937_. The step up afterwards puts it on the cell
            // above where it stopped.
            while (stalkProbePos.m_123342_() > limitY && hush.m_9236_().m_46749_(stalkProbePos)
                    && hush.m_9236_().m_46859_(stalkProbePos)) {
                stalkProbePos.m_122173_(Direction.DOWN);
            }
            stalkProbePos.m_122173_(Direction.UP);
            // In this dimension, reject spots at y >= 125
            if (hush.m_9236_().m_46472_().equals(Level.f_46429_)
                    && stalkProbePos.m_123342_() >= 125) {
                continue;
            }
            if (!hush.m_21573_().m_6342_(stalkProbePos)) continue;
            if (!hush.m_9236_().m_46859_(stalkProbePos)) continue;

            // Require head clearance
            stalkNeighborPos.m_122178_(stalkProbePos.m_123341_(), stalkProbePos.m_123342_() + 1, stalkProbePos.m_123343_());
            if (!hush.m_9236_().m_46859_(stalkNeighborPos)) continue;

            double distSq = stalkProbePos.m_123331_(t.m_20183_());
            if (distSq < preferredDist * preferredDist || distSq > maxDist * maxDist) continue;

            // Precompute toTarget dot for this candidate
            double tcx = stalkProbePos.m_123341_() + 0.5 - eyeX;
            double tcy = stalkProbePos.m_123342_() + 0.5 - eyeY;
            double tcz = stalkProbePos.m_123343_() + 0.5 - eyeZ;
            double tcLen = Math.sqrt(tcx*tcx + tcy*tcy + tcz*tcz);
            double dotProduct = tcLen > 0.001 ? (tcx/tcLen)*lx + (tcy/tcLen)*ly + (tcz/tcLen)*lz : 0.0;

            boolean hidden = hush.isSpotHiddenFrom(t, stalkProbePos);
            int cover = hush.countAdjacentCover(stalkProbePos);

            // Early prune: skip candidates that are EXPOSED and shallow cover
            if (!hidden && cover == 0 && dotProduct > -0.25) continue;

            // Score
            double blindSpotBonus = (1 - (dotProduct + 1) / 2) * 20;
            // blindSpotBonus maps dot -1 (behind the gaze) to 20 and dot 1 to 0. Exposed spots
            // with no cover were already kept only at a dot of -0.25 or lower.
            int light = hush.m_9236_().m_45517_(LightLayer.BLOCK, stalkProbePos);
            // Example: light 0 (30), directly behind (20), hidden (18), cover 2 and 10 blocks away
            // (-10) gives 60. That is above 55, so sampling stops.
            double score = (15 - light) * 2;
            score += blindSpotBonus;
            score += hidden ? 18 : -6;
            score += cover;
            score -= Math.sqrt(distSq);

            if (score > bestScore) {
                bestScore = score;
                bestX = stalkProbePos.m_123341_();
                bestY = stalkProbePos.m_123342_();
                bestZ = stalkProbePos.m_123343_();
                foundBest = true;
                if (score >= STALK_SPOT_GOOD_ENOUGH_SCORE) break;
            }
        }

        // Null when all 30 samples were rejected; stalkTick then moves toward the player instead.
        return foundBest ? new BlockPos(bestX, bestY, bestZ) : null;
    }

    // =========================================================
    //  OBSERVE mode
    // =========================================================
    private static final double OBSERVE_WATCH_RANGE = 28.0;

    private Player observeTarget;
    private int observePanHysteresisTick = 0;

    // Observe mode: relaxed conditions - just need target in detection range.
    // Faces the player, freezes while watched, and approaches slowly when unobserved.
    private boolean tryObserve() {
        if (!attentionInRange(10, 80)) return false;
        if (!isNotHuntingOrEnraged()) return false;
        Player p = getValidTarget();
        if (p == null) return false;
        // observeContinue keeps the same 28-block bound, so the mode ends once the player moves
        // beyond it.
        if (hush.m_20270_(p) > OBSERVE_WATCH_RANGE) return false;
        this.observeTarget = p;
        return true;
    }

    private boolean observeContinue() {
        if (hush.isRepositioning()) return false;
        if (!HushGoalUtils.isValidVictim(observeTarget, hush.m_9236_())) return false;
        if (hush.m_20270_(observeTarget) > OBSERVE_WATCH_RANGE) return false;
        if (!attentionInRange(10, 80)) return false;
        if (!isNotHuntingOrEnraged()) return false;
        return true;
    }

    private void observeTick() {
        if (observeTarget == null) return;

        hush.m_21563_().m_24960_(observeTarget, 30.0f, 30.0f);

        // Navigation: keep at a comfortable observing distance
        double dist = hush.m_20270_(observeTarget);
        // Freeze while watched, and for a short while after the player looks away
        if (hush.isPlayerLookingAtMe(observeTarget)) {
            // Each watched tick resets the 18-tick hold, so the hush stays still until 18 ticks
            // after the player looks away.
            observePanHysteresisTick = 18;
            hush.m_21573_().m_26573_();
            return;
        }
        if (observePanHysteresisTick > 0) {
            observePanHysteresisTick--;
            hush.m_21573_().m_26573_();
            return;
        }
        // The hush approaches only when the player is farther than the preferred distance and
        // strictly under 28 blocks away. At exactly 28 blocks, which tryObserve still accepts, it
        // holds still.
        if (dist > hush.getPreferredDistance() && dist < OBSERVE_WATCH_RANGE) {
            if (shouldRepath(10)) {
                setNavSpeed(0.45);  // Slow, deliberate approach
                tryMoveToPlayer(observeTarget, 1.0);
            }
        } else {
            hush.m_21573_().m_26573_();
        }
    }

    private void resetObserve() {
        this.observeTarget = null;
        this.observePanHysteresisTick = 0;
    }

    // =========================================================
    //  Helpers
    // =========================================================
    private void setNavSpeed(double multiplier) {
        hush.setNavSpeedMultiplier(multiplier);
    }
}
