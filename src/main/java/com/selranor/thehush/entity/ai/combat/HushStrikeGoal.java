package com.selranor.thehush.entity.ai.combat;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.VelocityPipeline;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushAdvancements;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Unified combat and strike engine for The Hush.
 *
 * Mode selection (evaluated when the goal is not yet running):
 *
 *   WALL_SLAM    — point-blank slam from a wall onto a target below.
 *
 *   DROP         — DROPPING climb state while airborne. Owns movement for the
 *                  active drop phase until the Hush lands.
 *
 *   AMBUSH       — holds still while the target looks away and bursts at
 *                  6.0 blocks.
 *
 *   LUNGE        — windup and pounce on a reachable, visible target.
 */
public class HushStrikeGoal extends HushBaseGoal {

    private enum Mode { WALL_SLAM, DROP, AMBUSH, LUNGE }

    /**
     * Null whenever the goal is not running. Each lifecycle callback returns early on null, and
     * the stop handler resets it to null.
     */
    private Mode mode;

    public HushStrikeGoal(HushEntity hush) {
        // Claims movement, jumping and looking together, so while a strike runs no other goal can
        // steer, jump or turn the Hush.
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
    }

    // =========================================================
    // Goal lifecycle
    // =========================================================

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        if (hush.isPreHuntScreechActive()) return false;
        // A committed squeeze owns the Hush's anchor until released. Combat
        // goals would wrench it back onto the ground.
        if (hush.hasCommittedSqueeze()) return false;

        // DROPPING: only this goal owns movement. Return true immediately so it
        // claims the MOVE flag and prevents other goals from interfering with
        // horizontal velocity during the fall. No cooldown check here — the drop
        // is part of an already-active combat phase.
        if (hush.getClimbState() == HushEntity.ClimbState.DROPPING) {
            if (hush.isVanishing()) return false;
            // Only handle the drop while still airborne.
            if (hush.m_20096_()) return false;
            // The drop check comes before the cooldown and ground checks, so a drop is taken over
            // even while the strike cooldown is pending.
            mode = Mode.DROP;
            return true;
        }

        if (tickCooldown()) return false;

        if (hush.isTopOutInProgress()) return false;

        // No strikes while climbing a wall
        if (hush.getClimbState() == HushEntity.ClimbState.CLIMBING_WALL) {
            return false;
        }

        // Only run on the ground from here
        if (hush.getClimbState() != HushEntity.ClimbState.GROUND) return false;

        // Ambush is tried before lunge. With attention between 55 and 80 both could qualify, and
        // the ambush wins while not hunting or enraged.
        if (tryAmbush()) { mode = Mode.AMBUSH; return true; }
        if (tryLunge())  { mode = Mode.LUNGE;  return true; }

        return false;
    }

    @Override
    public boolean m_8045_() {
        if (hush.m_9236_() == null || mode == null) return false;
        return switch (mode) {
            case WALL_SLAM -> false;
            case DROP      -> dropCanContinue();
            case AMBUSH    -> ambushCanContinue();
            case LUNGE     -> lungeCanContinue();
        };
    }

    @Override
    public void m_8056_() {
        if (mode == null) return;
        hush.setStriking(true);
        switch (mode) {
            case WALL_SLAM -> wallSlamStart();
            case DROP      -> dropStart();
            case AMBUSH    -> ambushStart();
            case LUNGE     -> lungeStart();
        }
    }

    @Override
    public void m_8037_() {
        if (mode == null) return;
        switch (mode) {
            case WALL_SLAM -> {}             // fires once on m_8056_, nothing each tick
            case DROP      -> dropTick();
            case AMBUSH    -> ambushTick();
            case LUNGE     -> lungeTick();
        }
    }

    @Override
    public void m_8041_() {
        // Withdraws what this goal submitted to the velocity pipeline, so a drop push or pounce
        // does not outlive the goal.
        hush.getVelocityPipeline().clear(this);
        hush.setStriking(false);

        if (mode == Mode.DROP) {
            hush.clearPendingDropThud();
            if (hush.getClimbState() == HushEntity.ClimbState.DROPPING) {
                hush.setClimbState(HushEntity.ClimbState.GROUND);
            }
            // Start cooldown so AMBUSH/LUNGE can't immediately re-fire and
            // interrupt the post-drop chase before it has a chance to run.
            setCooldown(60);
        }
        // These cooldown branches read ambushTicks and ambushHasBurst, so they must run before the
        // field resets below. A timed-out wait keeps any longer cooldown already set. A burst
        // already set 100 ticks in ambushBurst, so no branch overrides it.
        if (mode == Mode.AMBUSH) {
            if (ambushTicks > AMBUSH_MAX_TICKS) {
                setCooldown(Math.max(getCooldown(), 80));
            } else if (!ambushHasBurst) {
                setCooldown(40);
            }
        }
        if (mode == Mode.LUNGE) {
            setCooldown(40);
        }
        // Every per-mode field returns to its idle value here, so the next start begins from a
        // clean state whatever mode ran last.
        ambushTicks = 0; ambushHasBurst = false; ambushPendingAttackTicks = 0; ambushSkitterDelay = 0; dropTicks = 0; dropIsAmbushDrop = false; dropLandingHandled = false;
        lungeAttackCooldown = 0; isLungeWindup = false;
        mode = null;
        setGoalTarget(null);
        // Undoes the speed boosts set by the lunge and the post-drop chase.
        hush.setNavSpeedMultiplier(1.0);
    }

    // =========================================================
    // WALL_SLAM
    // =========================================================

    private static final double WALL_SLAM_TRIGGER_DIST = 4.0;

    private boolean tryWallSlam() {
        if (hush.getAttackCooldown() > 0) return false;

        Player nearest = hush.getPreferredStalkTarget();
        if (nearest == null) return false;

        double dx = nearest.m_20185_() - hush.m_20185_();
        double dz = nearest.m_20189_() - hush.m_20189_();
        double horizDist = Math.sqrt(dx * dx + dz * dz);

        if (horizDist > WALL_SLAM_TRIGGER_DIST) return false;
        // Must be below (within 0.75 blocks above)
        if (nearest.m_20186_() > hush.m_20186_() + 0.75) return false;
        if (!hush.m_142582_(nearest)) return false;

        setGoalTarget(nearest);
        return true;
    }

    private void wallSlamStart() {
        if (getGoalTarget() == null) return;

        // Drop to ground
        hush.setClimbState(HushEntity.ClimbState.GROUND);

        hush.triggerHushAnimation("slam");

        hush.m_21563_().m_24960_(getGoalTarget(), 30.0F, 30.0F);
        hush.m_6710_(getGoalTarget());

        // Sound
        hush.m_5496_(ModSounds.HUSH_LUNGE.get(), 1.1F,
                0.8F + hush.m_9236_().f_46441_.m_188501_() * 0.2F);
        hush.m_5496_(ModSounds.HUSH_ATTACK_SWING.get(), 0.7F,
                1.0F + hush.m_9236_().f_46441_.m_188501_() * 0.15F);

        // Immediate hit check
        if (hush.m_20270_(getGoalTarget()) <= 3.1
                && hush.getAttackCooldown() <= 0) {
            HushGoalUtils.breakShieldBlock(getGoalTarget());
            if (hush.m_7327_(getGoalTarget())) {
                hush.m_5496_(ModSounds.HUSH_ATTACK_IMPACT.get(), 0.75F,
                        0.9F + hush.m_9236_().f_46441_.m_188501_() * 0.2F);
                hush.applyFearEffects(getGoalTarget());
                hush.setAttackCooldown(HushConfig.attackCooldownTicks());
            } else {
                hush.m_5496_(ModSounds.HUSH_ATTACK_MISS.get(), 0.5F,
                        0.95F + hush.m_9236_().f_46441_.m_188501_() * 0.1F);
            }
        }

        // Particles at wall base
        if (hush.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123762_,
                    hush.m_20185_(), hush.m_20186_() + 0.8, hush.m_20189_(),
                    10, 0.25, 0.3, 0.25, 0.03);
            serverLevel.m_8767_(ParticleTypes.f_123759_,
                    hush.m_20185_(), hush.m_20186_() + 0.5, hush.m_20189_(),
                    6, 0.2, 0.2, 0.2, 0.01);
        }

        setCooldown(80);
    }

    // =========================================================
    // DROP
    // =========================================================

    /** True when this drop lands almost directly on the target (within 2.5 blocks, from above). */
    private boolean dropIsAmbushDrop = false;

    /**
     * True once the Hush has landed from this drop (or the drop was aborted),
     * so the goal stops running.
     */
    private boolean dropLandingHandled = false;
    private int dropTicks = 0;
    private static final int DROP_MAX_TICKS = 120;
    private static final double AMBUSH_RANGE = 20.0;
    private static final double AMBUSH_TRIGGER_RANGE = 6.0;
    private static final double AMBUSH_LUNGE_RANGE = 3.5;
    private static final double GROUND_STRIKE_MAX_TARGET_ASCENT = 1.25;
    private static final int AMBUSH_MAX_TICKS = 100;
    private static final int AMBUSH_ATTACK_LANDING_DELAY_TICKS = 5;
    private static final int AMBUSH_SKITTER_DELAY_TICKS = 3;

    private void dropStart() {
        // Reset landing flag for this new drop
        dropLandingHandled = false;
        dropTicks = 0;
        hush.setClimbState(HushEntity.ClimbState.DROPPING);
        hush.triggerHushAnimation("drop_windup");
        // The thud is cleared on timeout, on a fluid landing and when the goal stops in DROP mode,
        // so a drop that never lands leaves nothing scheduled.
        hush.scheduleDropThud();

        // Push the drop toward the target through the velocity pipeline.
        Player target = hush.getPreferredStalkTarget();
        if (target != null) {
            double dx = target.m_20185_() - hush.m_20185_();
            double dz = target.m_20189_() - hush.m_20189_();
            double horizDist = Math.sqrt(dx * dx + dz * dz);

            // Ambush drop: nearly above the player, small horizontal push and a
            // stronger downward one. Normal drop: softer fall, wider push.
            dropIsAmbushDrop = horizDist <= 2.5 && hush.m_20186_() > target.m_20186_();

            Vec3 toPlayer = target.m_20182_().m_82546_(hush.m_20182_());
            // A near-zero offset would not normalize cleanly, so it falls back to no horizontal
            // push. Ambush drop: 0.15 across and -0.30 down. Normal drop: 0.35 across and -0.10
            // down.
            toPlayer = (toPlayer.m_82556_() < 0.0001) ? Vec3.f_82478_
                    : toPlayer.m_82541_().m_82490_(dropIsAmbushDrop ? 0.15 : 0.35);
            hush.getVelocityPipeline().submit(
                    new Vec3(toPlayer.f_82479_, dropIsAmbushDrop ? -0.30 : -0.10, toPlayer.f_82481_),
                    VelocityPipeline.Priority.COMBAT, this);
        } else {
            dropIsAmbushDrop = false;
        }
    }

    private boolean dropCanContinue() {
        // Keep running until the Hush has landed from this drop.
        // dropLandingHandled is set true in dropTick on touchdown.
        return hush.getClimbState() == HushEntity.ClimbState.DROPPING && !dropLandingHandled;
    }

    private void dropTick() {
        dropTicks++;
        // Timeout after 120 ticks of falling. It forces GROUND and ends the drop without a landing
        // attack.
        if (dropTicks > DROP_MAX_TICKS) {
            hush.setClimbState(HushEntity.ClimbState.GROUND);
            dropLandingHandled = true;
            dropIsAmbushDrop = false;
            hush.clearPendingDropThud();
            return;
        }

        // Detect water landing — transition back to GROUND immediately so
        // the Hush can swim rather than float in the DROPPING state.
        if (hush.isInFluid()) {
            hush.setClimbState(HushEntity.ClimbState.GROUND);
            dropLandingHandled = true;
            hush.clearPendingDropThud();
            return;
        }

        // Not yet landed — keep waiting.
        if (!hush.m_20096_()) return;

        // --- Landed ---
        Player target = hush.getPreferredStalkTarget();
        // Captured before the flag is cleared below, so the chase after landing still knows this
        // was an ambush drop.
        boolean wasAmbushDrop = dropIsAmbushDrop;

        // Ambush drop: attack immediately on arrival
        if (dropIsAmbushDrop && target != null) {
            // Range 3.5 is wider than the 2.5 used to pick an ambush drop, leaving room for the
            // target to have moved during the fall.
            if (hush.m_20270_(target) <= 3.5
                    && hush.m_142582_(target)
                    && hush.getAttackCooldown() <= 0) {
                HushGoalUtils.breakShieldBlock(target);
                hush.m_5496_(ModSounds.HUSH_ATTACK_SWING.get(), 0.7F,
                        0.85F + hush.m_9236_().f_46441_.m_188501_() * 0.15F);
                if (hush.m_7327_(target)) {
                    hush.m_5496_(ModSounds.HUSH_ATTACK_IMPACT.get(), 0.8F,
                            0.9F + hush.m_9236_().f_46441_.m_188501_() * 0.2F);
                    hush.applyFearEffects(target);
                    hush.setAttackCooldown(HushConfig.attackCooldownTicks());
                    // Knock player backward
                    Vec3 knockDir = target.m_20182_().m_82546_(hush.m_20182_());
                    // If the two positions coincide, the direction comes from a vector taken from
                    // the target instead of normalizing a near-zero offset. Horizontal push is
                    // scaled by 0.8, and the upward push is a fixed 0.45.
                    knockDir = (knockDir.m_82556_() < 0.0001) ? target.m_20154_() : knockDir.m_82541_();
                    target.m_20334_(knockDir.f_82479_ * 0.8, 0.45, knockDir.f_82481_ * 0.8);
                    target.f_19864_ = true;
                }
                if (hush.m_9236_() instanceof ServerLevel serverLevel) {
                    serverLevel.m_8767_(ParticleTypes.f_123813_,
                            hush.m_20185_(), hush.m_20186_() + 0.1, hush.m_20189_(),
                            1, 0.0, 0.0, 0.0, 0.0);
                    serverLevel.m_8767_(ParticleTypes.f_123762_,
                            hush.m_20185_(), hush.m_20186_() + 0.1, hush.m_20189_(),
                            18, 0.6, 0.1, 0.6, 0.04);
                    serverLevel.m_8767_(ParticleTypes.f_123746_,
                            hush.m_20185_(), hush.m_20186_() + 0.3, hush.m_20189_(),
                            6, 0.4, 0.2, 0.4, 0.02);
                }
                hush.m_5496_(ModSounds.HUSH_LUNGE.get(), 1.2F,
                        0.75F + hush.m_9236_().f_46441_.m_188501_() * 0.15F);
                // Grant the first_encounter and above_you advancements once per player.
                if (target instanceof ServerPlayer sp) {
                    // The flag is written before the grant, and each advancement has its own flag.
                    // Repeated ambush drops on the same player grant each one once.
                    if (!sp.getPersistentData().m_128471_("thehush:granted_first_encounter")) {
                        sp.getPersistentData().m_128379_("thehush:granted_first_encounter", true);
                        HushAdvancements.grant(sp, "first_encounter");
                    }
                    if (!sp.getPersistentData().m_128471_("thehush:granted_above_you")) {
                        sp.getPersistentData().m_128379_("thehush:granted_above_you", true);
                        HushAdvancements.grant(sp, "above_you");
                    }
                }
            }
            // Cleared whether or not the hit landed, so a later landing in the same goal cannot
            // repeat the ambush attack.
            dropIsAmbushDrop = false;
        }

        // Flip to GROUND and centre the Hush on its block column.
        hush.setClimbState(HushEntity.ClimbState.GROUND);
        BlockPos blockPos = hush.m_20183_();
        // Centres on the block column while keeping height. For example, block x 12 and z -4
        // become 12.5 and -3.5.
        hush.m_6027_(blockPos.m_123341_() + 0.5, hush.m_20186_(), blockPos.m_123343_() + 0.5);
        // After this, the continue check returns false, so the goal stops on its next check.
        dropLandingHandled = true;

        // Make the Hush chase immediately after an ambush drop landing.
        if (wasAmbushDrop && target != null) {
            hush.m_6710_(target);
            hush.setNavSpeedMultiplier(1.4);
            tryMoveToPlayer(target, 1.0);
        }
    }

    // =========================================================
    // AMBUSH
    // =========================================================

    /** Ticks spent waiting in the ambush, capped by AMBUSH_MAX_TICKS. */
    private int ambushTicks = 0;
    /** Guard: prevent multiple burst fires in the same ambush action. */
    private boolean ambushHasBurst = false;
    /** Ticks until the delayed pounce impact lands after the pre-pounce skitter. */
    private int ambushPendingAttackTicks = 0;
    /** Ticks before the pounce begins, giving players a fair skittering read. */
    private int ambushSkitterDelay = 0;
    private static final int LUNGE_WINDUP_TICKS = 15;
    private static final int LUNGE_ATTACK_RECOVERY_TICKS = 20;
    private static final double LUNGE_CLOSE_PANIC_RANGE_SQ = 4.5 * 4.5;
    private boolean tryAmbush() {
        if (isHuntingOrEnraged()) return false;
        if (!attentionInRange(35, 80)) return false;
        Player player = getValidTarget();
        if (player == null) return false;
        // The ambush needs a target the Hush could reach on foot, not one standing on a ledge
        // above it.
        if (!isGroundStrikeReachable(player)) return false;

        double dist = hush.m_20270_(player);
        if (dist > AMBUSH_RANGE) return false;

        // Player must be looking AWAY — that's the whole point
        if (hush.isPlayerLookingAtMe(player)) return false;

        setGoalTarget(player);
        return true;
    }

    private void ambushStart() {
        ambushTicks = 0;
        ambushHasBurst = false;
        ambushPendingAttackTicks = 0;
        ambushSkitterDelay = 0;
        // Stops any current path; the wait itself re-stops navigation every tick.
        hush.m_21573_().m_26573_(); // freeze in place
    }

    private boolean ambushCanContinue() {
        // Victim validity and availability are checked before the pounce short-circuits below, so
        // even a pounce in progress is abandoned if either fails.
        if (!HushGoalUtils.isValidVictim(getGoalTarget(), hush.m_9236_())) return false;
        if (!isAvailable()) return false;
        // Once the burst has started, looking at the Hush or a hunt starting no longer cancels it.
        // The skitter and pounce run to the end.
        if (ambushSkitterDelay > 0) return true;
        if (ambushPendingAttackTicks > 0) return true;
        // Hunt chase owns the player once active/enraged.
        if (isHuntingOrEnraged()) return false;
        if (!attentionInRange(35, 80)) return false;
        if (hush.m_20270_(getGoalTarget()) > AMBUSH_RANGE) return false;
        if (ambushTicks > AMBUSH_MAX_TICKS) return false;
        // Block if player looks at us
        if (hush.isPlayerLookingAtMe(getGoalTarget())) return false;
        // After the delayed attack resolves, both counters are zero and the burst flag is set, so
        // the goal ends here.
        return !ambushHasBurst;
    }

    private void ambushTick() {
        if (getGoalTarget() == null) return;
        if (ambushSkitterDelay > 0) {
            hush.m_21563_().m_24960_(getGoalTarget(), 30F, 30F);
            ambushSkitterDelay--;
            if (ambushSkitterDelay == 0) {
                hush.m_5496_(ModSounds.HUSH_LUNGE.get(), 1.2F,
                        0.75F + hush.m_9236_().f_46441_.m_188501_() * 0.15F);
                hush.triggerHushAnimation("lunge");

                double dx = getGoalTarget().m_20185_() - hush.m_20185_();
                // The vertical offset is floored at 0.10, so the pounce always has some lift even
                // against a target below. Level target at dx 4, dz 3: length about 5.0, giving
                // roughly (0.88, 0.011, 0.66).
                double dy = Math.max(getGoalTarget().m_20186_() - hush.m_20186_(), 0.10);
                double dz = getGoalTarget().m_20189_() - hush.m_20189_();
                double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (Math.sqrt(dx * dx + dz * dz) > 0.001) {
                    hush.getVelocityPipeline().submit(
                            new Vec3(dx / len * 1.10, dy / len * 0.55, dz / len * 1.10),
                            VelocityPipeline.Priority.COMBAT, this);
                }
                // Skitter plus landing delay means the damage check comes 3 + 5 = 8 ticks after
                // the burst.
                ambushPendingAttackTicks = AMBUSH_ATTACK_LANDING_DELAY_TICKS;
            }
            return;
        }
        if (ambushPendingAttackTicks > 0) {
            hush.m_21563_().m_24960_(getGoalTarget(), 30F, 30F);
            ambushPendingAttackTicks--;
            if (ambushPendingAttackTicks <= 0) {
                ambushLandAttack();
            }
            return;
        }
        // Counts only waiting ticks. Skitter and pending ticks return above before reaching this,
        // so they never count toward the 100-tick cap.
        ambushTicks++;

        // Stay completely still — the stillness is the mechanic
        hush.m_21563_().m_24960_(getGoalTarget(), 30F, 30F);
        hush.m_21573_().m_26573_();

        // Trigger burst when close enough
        if (hush.m_20270_(getGoalTarget()) <= AMBUSH_TRIGGER_RANGE) {
            ambushBurst();
        }
    }

    private void ambushBurst() {
        if (getGoalTarget() == null) return;
        hush.m_6710_(getGoalTarget());
        hush.m_5496_(ModSounds.HUSH_SKITTER_SCRABBLE.get(), 0.5F,
                0.9F + hush.m_9236_().f_46441_.m_188501_() * 0.2F);
        // The countdown starts next tick. The ambushTick branch for the skitter delay launches the
        // pounce when it reaches zero.
        ambushSkitterDelay = AMBUSH_SKITTER_DELAY_TICKS;
        ambushHasBurst = true;
        // Set cooldown immediately so LUNGE can't fire on the same tick
        setCooldown(100);
    }

    private void ambushLandAttack() {
        if (getGoalTarget() == null) return;
        // Delayed so the pounce reads on screen before it can hurt the player.
        if (hush.m_20270_(getGoalTarget()) <= AMBUSH_LUNGE_RANGE
                && hush.m_142582_(getGoalTarget())
                && hush.getAttackCooldown() <= 0) {
            HushGoalUtils.breakShieldBlock(getGoalTarget());
            hush.m_5496_(ModSounds.HUSH_ATTACK_SWING.get(), 0.7F,
                    0.9F + hush.m_9236_().f_46441_.m_188501_() * 0.15F);
            if (hush.m_7327_(getGoalTarget())) {
                hush.m_5496_(ModSounds.HUSH_ATTACK_IMPACT.get(), 0.75F,
                        0.9F + hush.m_9236_().f_46441_.m_188501_() * 0.2F);
                hush.applyFearEffects(getGoalTarget());
                hush.setAttackCooldown(HushConfig.attackCooldownTicks());
            } else {
                hush.m_5496_(ModSounds.HUSH_ATTACK_MISS.get(), 0.5F,
                        0.95F + hush.m_9236_().f_46441_.m_188501_() * 0.1F);
            }
        }
    }

    // =========================================================
    // LUNGE
    // =========================================================

    /** Windup countdown before the pounce, reused as post-hit recovery. */
    private int lungeAttackCooldown = 0;

    /**
     * True during the windup phase between lunge target-lock and velocity submit.
     * Set when the goal starts, cleared when the pounce is launched.
     */
    private boolean isLungeWindup = false;

    private boolean tryLunge() {
        if (!isAvailable()) return false;
        // Unlike the ambush there is no upper attention bound, so the lunge stays available while
        // hunting or enraged.
        if (hush.getAttentionLevel() < 55) return false;
        if (hush.getAttackCooldown() > 0) return false;

        Player player = findLungeTarget();
        if (player == null) return false;
        if (!isGroundStrikeReachable(player)) return false;

        // 4.5 squared is 20.25. Outside a hunt the lunge only fires at panic range. When hunting,
        // the 5.5-block limit in findLungeTarget applies instead.
        if (!isHuntingOrEnraged() && hush.m_20280_(player) > LUNGE_CLOSE_PANIC_RANGE_SQ) return false;

        setGoalTarget(player);
        return true;
    }

    private void lungeStart() {
        // The cue, launch and melee in lungeTick all key off this counter starting at exactly
        // LUNGE_WINDUP_TICKS.
        lungeAttackCooldown = LUNGE_WINDUP_TICKS;
        isLungeWindup = true;
        // Lock the target and lean into the rush, but leave the actual pounce
        // until the windup has run out.
        hush.m_6710_(getGoalTarget());
        if (getGoalTarget() != null) {
            tryMoveToPlayer(getGoalTarget(), 1.0);
        }
    }

    private boolean lungeCanContinue() {
        // Once committed, hold the pounce for a beat even if the player jukes.
        // isReachable is still required so the Hush doesn't lunge up walls.
        return HushGoalUtils.isValidVictim(getGoalTarget(), hush.m_9236_())
                && !hush.isPreHuntScreechActive()
                && !hush.isVanishing()
                && !hush.isRepositioning()
                && !hush.isTopOutInProgress()
                && !hush.hasCommittedSqueeze()
                && hush.getClimbState() == HushEntity.ClimbState.GROUND
                && isGroundStrikeReachable(getGoalTarget())
                && hush.m_20270_(getGoalTarget()) <= AMBUSH_TRIGGER_RANGE;
    }

    private void lungeTick() {
        if (getGoalTarget() == null) return;

        // Keep facing the target and keep closing in while not climbing.
        hush.m_21563_().m_24960_(getGoalTarget(), 30F, 30F);
        // Re-paths every fifth tick rather than every tick, or sooner when the navigation check
        // fails.
        if (!hush.isClimbing() && (hush.f_19797_ % 5 == 0 || !hush.m_21573_().m_26572_())) {
            hush.setNavSpeedMultiplier(1.2);
            tryMoveToPlayer(getGoalTarget(), 1.0);
        }

        // Play the lunge telegraph on the first windup tick if the target is close and visible.
        if (isLungeWindup && lungeAttackCooldown == LUNGE_WINDUP_TICKS
                && hush.m_20270_(getGoalTarget()) <= AMBUSH_TRIGGER_RANGE
                && hush.m_142582_(getGoalTarget())) {
            lungePlayCue();
        }

        // Wait for the telegraph to register, then launch the pounce.
        if (lungeAttackCooldown > 0) {
            lungeAttackCooldown--;
            // Reaches zero 15 ticks after start. Only the windup launches a pounce; a recovery
            // countdown passes zero without launching, since isLungeWindup is already false.
            if (lungeAttackCooldown == 0 && getGoalTarget() != null && isLungeWindup) {
                isLungeWindup = false;
                double dx = getGoalTarget().m_20185_() - hush.m_20185_();
                double dz = getGoalTarget().m_20189_() - hush.m_20189_();
                double dist = Math.sqrt(dx * dx + dz * dz);
                // Below 0.1 blocks apart there is no usable direction, so the launch is skipped
                // but the windup still ends.
                if (dist > 0.1) {
                    float yRot = (float)(Mth.m_14136_(dz, dx)
                            * 180.0 / Math.PI) - 90.0F;
                    // All rotation fields get the same value, so the body and head face the launch
                    // direction on the same tick.
                    hush.m_146922_(yRot);
                    hush.f_19859_ = yRot; hush.m_5618_(yRot);
                    hush.f_20884_ = yRot; hush.m_5616_(yRot);
                    hush.f_20886_ = yRot;
                        hush.getVelocityPipeline().submit(
                            new Vec3(dx / dist * 0.95, 0.32, dz / dist * 0.95),
                            VelocityPipeline.Priority.COMBAT, this);
                }
            }
            // Don't deal damage while still winding up
            if (isLungeWindup) return;
        }

        // Melee hit detection — only reached once the windup is over
        if (hush.m_20270_(getGoalTarget()) <= 2.8
                && hush.m_142582_(getGoalTarget())
                && hush.getAttackCooldown() <= 0) {
            HushGoalUtils.breakShieldBlock(getGoalTarget());
            hush.m_5496_(ModSounds.HUSH_ATTACK_SWING.get(), 0.75F,
                    0.85F + hush.m_9236_().f_46441_.m_188501_() * 0.15F);

            if (hush.m_7327_(getGoalTarget())) {
                hush.m_5496_(ModSounds.HUSH_ATTACK_IMPACT.get(), 0.8F,
                        0.9F + hush.m_9236_().f_46441_.m_188501_() * 0.2F);
                hush.applyFearEffects(getGoalTarget());
                hush.setAttackCooldown(HushConfig.attackCooldownTicks());
                // Reuses the windup counter as recovery; with isLungeWindup false it only counts
                // down.
                lungeAttackCooldown = LUNGE_ATTACK_RECOVERY_TICKS;
                isLungeWindup = false;
                // When the target fails this check right after a hit, the Hush moves to
                // DESPAWNING.
                if (!getGoalTarget().m_6084_()) {
                    hush.setHushState(HushEntity.HushState.DESPAWNING);
                }
            } else {
                hush.m_5496_(ModSounds.HUSH_ATTACK_MISS.get(), 0.5F,
                        0.95F + hush.m_9236_().f_46441_.m_188501_() * 0.1F);
            }
        }
    }

    private void lungePlayCue() {
        // Animation and particles are skipped when this level flag is set; the sound below plays
        // either way.
        if (!hush.m_9236_().f_46443_) {
            hush.triggerHushAnimation("lunge");
            if (hush.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123745_,
                        hush.m_20185_(), hush.m_20186_() + 1.2, hush.m_20189_(),
                        8, 0.3, 0.4, 0.3, 0.02);
                serverLevel.m_8767_(ParticleTypes.f_123762_,
                        hush.m_20185_(), hush.m_20186_() + 1.0, hush.m_20189_(),
                        12, 0.4, 0.4, 0.4, 0.03);
            }
        }
        hush.m_5496_(ModSounds.HUSH_LUNGE.get(), 1.2F,
                0.8F + hush.m_9236_().f_46441_.m_188501_() * 0.15F);
    }

    /** Returns the preferred stalk target if it is a valid, reachable, visible victim within 5.5 blocks. */
    private Player findLungeTarget() {
        Player stalkTarget = hush.getPreferredStalkTarget();
        if (HushGoalUtils.isValidVictim(stalkTarget, hush.m_9236_())
                && isGroundStrikeReachable(stalkTarget)
                && hush.m_20280_(stalkTarget) <= 30.25
                && hush.m_142582_(stalkTarget)) {
            return stalkTarget;
        }
        return null;
    }

    private boolean isGroundStrikeReachable(Player player) {
        // The target may stand at most 1.25 blocks above the Hush. Anything higher counts as out
        // of reach whatever the footing.
        if (player.m_20186_() - hush.m_20186_() > GROUND_STRIKE_MAX_TARGET_ASCENT) return false;
        BlockPos feet = player.m_20183_();
        // One scratch position is reused for all four neighbour checks instead of allocating per
        // direction.
        BlockPos.MutableBlockPos standableScratch = new BlockPos.MutableBlockPos();
        // Only the four horizontal neighbours of the target's feet block are checked. One
        // standable neighbour is enough.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (HushGoalUtils.isStandable(hush.m_9236_(), feet.m_121945_(direction), standableScratch)) {
                return true;
            }
        }
        return false;
    }
}
