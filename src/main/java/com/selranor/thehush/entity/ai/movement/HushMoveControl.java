package com.selranor.thehush.entity.ai.movement;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.data.HushRitualWorldData;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Custom move control for the Hush.
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>Limited body-yaw turning: the body turns at most {@code maxTurnSpeed}°/tick, scaled by the turn angle.</li>
 *   <li>State-driven speed from {@link #computeEffectiveSpeed} with config and ritual multiplier.</li>
 *   <li>Eased speed: lerp rate {@code 0.25} when speeding up, {@code 0.40} when slowing down.</li>
 *   <li>Velocity steering: when the mob is grounded, its horizontal velocity is blended
 *       toward the facing direction via {@code setDeltaMovement}.</li>
 *   <li>Footstep sounds driven by state and current speed.</li>
 * </ul>
 */
public class HushMoveControl extends MoveControl {

    // Acoustic footstep loop counter (ticks until next footstep)
    private int footstepCooldown = 0;
    /**
     * Starts at -1 so the first computed speed is written to the attribute even when it is 0.
     */
    private float lastSetSpeed = -1.0F;
    /**
     * Stays -1 until the first tick; getEffectiveSpeed reports 0 until then.
     */
    private float cachedEffectiveSpeedValue = -1.0F;
    // Eased speed output so the animation graph never sees a speed spike
    private float easedSpeed = 0.0F;

    /**
     * The Hush instance is passed straight to MoveControl; every later Hush-specific branch
     * re-checks the mob type with instanceof.
     */
    public HushMoveControl(HushEntity hush) {
        super(hush);
    }

    /**
     * Precedence runs emerging or stagger, then repositioning, then striking, then the state
     * table. Example: STALKING 12 blocks away with every multiplier at 1 gives 0.86. The result is
     * also written to the attribute and cached.
     */
    private float computeEffectiveSpeed(HushEntity hush) {
        double speed;
        HushEntity.HushState state = hush.getHushState();
        // Emerging or a stagger freezes the mob even while repositioning or striking, so this
        // check must stay first.
        if (hush.isEmerging() || hush.getStaggerTicks() > 0) {
            speed = 0.0D;
        } else if (hush.isRepositioning()) {
            speed = 1.35D;
        } else if (hush.isStriking()) {
            speed = 1.55D;
        } else {
            speed = switch (state) {
                case DORMANT, DESPAWNING -> 0.0D;
                case WATCHING -> 0.20D;
                case STALKING -> {
                    // Without a stalk target, the close-range speed is used.
                    Player nearest = hush.getPreferredStalkTarget();
                    if (nearest == null) {
                        yield 0.75D;
                    }
                    // Only horizontal offset counts, so a target directly above or below counts as
                    // close.
                    double dx = hush.m_20185_() - nearest.m_20185_();
                    double dz = hush.m_20189_() - nearest.m_20189_();
                    double horizDist = Math.sqrt(dx * dx + dz * dz);
                    // Bands: up to 8 blocks gives 0.75, up to 16 gives 0.86, beyond gives 0.98.
                    // Farther targets are closed on faster.
                    if (horizDist <= 8.0D) {
                        yield 0.75D;
                    } else if (horizDist <= 16.0D) {
                        yield 0.86D;
                    } else {
                        yield 0.98D;
                    }
                }
                case HUNTING -> 1.55D;
                case ENRAGED -> 1.70D;
                case RETREATING -> 1.35D;
                default -> 0.20D;
            };
        }
        float effective = (float) (speed * hush.getNavSpeedMultiplier() * HushConfig.movementSpeed());
        double ritualMult = 1.0D;
        // The ritual multiplier only applies on a ServerLevel; elsewhere it stays 1.0.
        if (hush.m_9236_() instanceof ServerLevel serverLevel) {
            ritualMult = HushRitualWorldData.get(serverLevel).getHushSpeedMultiplier();
        }
        effective *= (float) ritualMult;

        AttributeInstance attr = hush.m_21051_(Attributes.f_22279_);
        // The attribute is only rewritten when the exact float changes. A null attribute skips the
        // write but still updates the cache.
        if (attr != null && effective != lastSetSpeed) {
            attr.m_22100_(effective);
            lastSetSpeed = effective;
        }
        cachedEffectiveSpeedValue = effective;
        return effective;
    }

    // ─── Main tick ────────────────────────────────────────────────────────────

    public float getEffectiveSpeed() {
        // Negative or not-yet-computed values read as 0.
        return cachedEffectiveSpeedValue > 0.0F ? cachedEffectiveSpeedValue : 0.0F;
    }

    @Override
    public void m_8126_() {
        // Stays 0 for a mob that is not a HushEntity; that mob takes the attribute path below.
        float cachedEffectiveSpeed = 0.0F;
        if (f_24974_ instanceof HushEntity hush) {
            // Runs every tick whatever the operation, so the attribute and the cache stay current
            // outside MOVE_TO too.
            cachedEffectiveSpeed = computeEffectiveSpeed(hush);
            // Footsteps don't depend on pathfinding, so we compute straight from real velocity
            float activeSpeed = (float) hush.m_20184_().m_165924_();
            tickFootsteps(activeSpeed);
        }

        if (f_24981_ == Operation.MOVE_TO) {
            // Normal pathfinding move — use vanilla logic but override rotation and speed
            f_24981_ = Operation.WAIT;

            double dx = f_24975_ - f_24974_.m_20185_();
            double dz = f_24977_ - f_24974_.m_20189_();
            double dy = f_24976_ - f_24974_.m_20186_();
            double distSqr = dx * dx + dy * dy + dz * dz;

            // The threshold applies to squared 3D distance. Reaching it also resets the eased
            // speed, so the next move starts from rest.
            if (distSqr < 2.500000277905201E-7D) {
                f_24974_.m_21564_(0.0F);
                easedSpeed = 0.0F;
                return;
            }

            // Calculate desired Y-rotation
            float yRot = (float) (Mth.m_14136_(dz, dx) * 180.0D / Math.PI) - 90.0F;
            
            // Slow, heavy rotation in most states
            float maxTurnSpeed = 30.0F;
            if (f_24974_ instanceof HushEntity hushMob) {
                HushEntity.HushState state = hushMob.getHushState();
                // Faster turn rate while hunting or enraged
                if (state == HushEntity.HushState.HUNTING || state == HushEntity.HushState.ENRAGED) {
                    maxTurnSpeed = 75.0F;
                }
            }

            float deltaAngle = Mth.m_14177_(yRot - f_24974_.m_146908_());
            // Fraction of a 60° turn still to be made
            float turnProgress = Math.min(1.0F, Math.abs(deltaAngle) / 60.0F);
            // Turn rate ramps from 40% (nearly aligned) to 100% (sharp turns) using a squared ease-in
            float effectiveTurnSpeed = maxTurnSpeed * (0.4F + 0.6F * turnProgress * turnProgress);

            float smoothed = m_24991_(f_24974_.m_146908_(), yRot, effectiveTurnSpeed);
            f_24974_.m_146922_(smoothed);

            // Target speed from the state-driven effective speed
            float targetSpeed;
            if (f_24974_ instanceof HushEntity hushTarget) {
                // The Hush scales by this tick's state-driven speed instead of reading the
                // attribute.
                targetSpeed = (float) (f_24978_ * cachedEffectiveSpeed);
            } else {
                targetSpeed = (float) (f_24978_ * f_24974_.m_21133_(Attributes.f_22279_));
            }

            // Slow down in proportion to the turn angle, by at most 50%
            float corneringDamp = Math.max(0.5F, 1.0F - (Math.abs(deltaAngle) / 180.0F * 0.5F));
            // Examples: a 90° turn gives 0.75 and a 180° turn gives 0.5.
            targetSpeed *= corneringDamp;

            // Ease toward the target speed; slowing down is faster than speeding up
            float lerpRate = (targetSpeed > easedSpeed) ? 0.25f : 0.4f; 
            // Example: from 0 toward 1.0 the first tick gives 0.25; from 1.0 toward 0 it gives
            // 0.6.
            easedSpeed = Mth.m_14179_(lerpRate, easedSpeed, targetSpeed);

            f_24974_.m_7910_(easedSpeed);

            // Velocity steering: blend grounded horizontal velocity toward the facing direction
            boolean hasPendingIntent = (f_24974_ instanceof HushEntity hushIntent)
                    && hushIntent.getVelocityPipeline().hasPendingBaseIntent();
            // Steering is skipped while airborne, and while the velocity pipeline holds a pending
            // base intent, so that intent is not overwritten.
            boolean applyBlend = f_24974_.m_20096_() && !hasPendingIntent;
            
            if (applyBlend) {
                Vec3 currentVel = f_24974_.m_20184_();
                double horizVel = Math.sqrt(currentVel.f_82479_ * currentVel.f_82479_ + currentVel.f_82481_ * currentVel.f_82481_);
                // Below 0.05 there is too little motion to redirect.
                if (horizVel > 0.05) {
                    // Degrees to radians.
                    float rad = f_24974_.m_146908_() * 0.017453292F;
                    double dirX = -Mth.m_14031_(rad);
                    double dirZ =  Mth.m_14089_(rad);
                    // Blend more strongly the sharper the turn
                    float turnFrac = Math.min(1.0F, Math.abs(deltaAngle) / 45.0F);
                    // The blend runs from 0.25 up to 0.8 at 45° or more; 22.5° gives 0.525. The
                    // target keeps the current horizontal magnitude, and vertical velocity is
                    // untouched.
                    double blend = 0.25 + (turnFrac * 0.55);
                    double newVelX = Mth.m_14139_(blend, currentVel.f_82479_, dirX * horizVel);
                    double newVelZ = Mth.m_14139_(blend, currentVel.f_82481_, dirZ * horizVel);
                    f_24974_.m_20334_(newVelX, currentVel.f_82480_, newVelZ);
                }
            }

            // Pitch calculations (looking up/down) while in fluid
            boolean inFluid = (f_24974_ instanceof HushEntity hushFluid) ? hushFluid.isInFluid() : (f_24974_.m_20069_() || f_24974_.m_20077_());
            if (inFluid) {
                double horizontalDist = Math.sqrt(dx * dx + dz * dz);
                float xRot = (float) -(Mth.m_14136_(dy, horizontalDist) * 180.0D / Math.PI);
                // Pitch turns at most 15° per call and only in fluid.
                f_24974_.m_146926_(m_24991_(f_24974_.m_146909_(), xRot, 15.0F));
            }

            // Autojump logic
            boolean inFluidJump = (f_24974_ instanceof HushEntity hushFluid) ? hushFluid.isInFluid() : (f_24974_.m_20069_() || f_24974_.m_20077_());
            boolean isOnSurface = (f_24974_ instanceof HushEntity hushSurface) && 
                (hushSurface.getClimbState() == HushEntity.ClimbState.CLIMBING_WALL ||
                 hushSurface.getClimbState() == HushEntity.ClimbState.ON_CEILING);

            boolean isStepUpJump = dy > f_24974_.m_274421_() && dx * dx + dz * dz < (double) Math.max(1.0F, f_24974_.m_20205_());
            boolean isFootCollision = isCollidingWithOwnFootBlock() && !f_24974_.m_20159_();
            
            // No jumps happen in fluid or while on a wall or ceiling.
            boolean shouldJump = !inFluidJump && !isOnSurface && (isStepUpJump || isFootCollision);
            
            if (shouldJump) {
                boolean performJump = true;
                if (f_24974_ instanceof HushEntity hushJump) {
                    HushEntity.HushState state = hushJump.getHushState();
                    boolean hunting = state == HushEntity.HushState.HUNTING || state == HushEntity.HushState.ENRAGED || state == HushEntity.HushState.STALKING;
                    
                    // While pursuing on the ground, skip jumps for rises barely above the step height
                    if (hunting && !isFootCollision && dy <= f_24974_.m_274421_() + 0.15D && f_24974_.m_20096_()) {
                        performJump = false;
                    }
                }
                
                if (performJump) {
                    f_24974_.m_21569_().m_24901_();
                    // JUMPING routes the next tick through the vanilla handling in the else
                    // branch.
                    f_24981_ = Operation.JUMPING;
                }
            }

        } else {
            // Captured before super.m_8126_() can change the operation.
            Operation previousOperation = f_24981_;
            super.m_8126_();
            // Other operations use vanilla handling; keep easedSpeed in sync with
            // the resulting speed so it is stable when returning to MOVE_TO.
            easedSpeed = (previousOperation == Operation.WAIT) ? 0.0F : f_24974_.m_6113_();
        }
    }

    /** Checks if the bottom section of the mob is colliding with its own foot block (indicating it is stuck in the floor). */
    private boolean isCollidingWithOwnFootBlock() {
        // An empty shape at the mob's own block never counts as a collision.
        BlockPos blockpos = f_24974_.m_20183_();
        BlockState blockstate = f_24974_.m_9236_().m_8055_(blockpos);
        VoxelShape voxelshape = blockstate.m_60812_(f_24974_.m_9236_(), blockpos);
        return !voxelshape.m_83281_() &&
                f_24974_.m_20191_().f_82289_ < blockpos.m_123342_() + voxelshape.m_83297_(Direction.Axis.Y);
    }

    // ─── Footstep acoustic loop ───────────────────────────────────────────────

    private void tickFootsteps(float currentSpeed) {
        // While cooling down, nothing else is checked. Early returns below leave the cooldown at
        // 0, so the checks retry next tick.
        if (footstepCooldown > 0) {
            footstepCooldown--;
            return;
        }
        if (!(f_24974_ instanceof HushEntity hush)) {
            return;
        }
        if (hush.isInFluid() || hush.isVanishing()) {
            return;
        }

        // Only play footsteps when moving on the ground, a wall or the ceiling
        HushEntity.ClimbState climbState = hush.getClimbState();
        if (climbState == HushEntity.ClimbState.ON_CEILING || climbState == HushEntity.ClimbState.CLIMBING_WALL || f_24974_.m_20096_()) {
            // The threshold is on the velocity length passed in from the main tick.
            if (currentSpeed < 0.04f) return;

            HushEntity.HushState state = hush.getHushState();
            if (state == HushEntity.HushState.DORMANT || state == HushEntity.HushState.DESPAWNING) {
                return;
            }

            BlockPos below = f_24974_.m_20183_().m_7495_();
            Block block = f_24974_.m_9236_().m_8055_(below).m_60734_();
            boolean fast = state == HushEntity.HushState.HUNTING || state == HushEntity.HushState.ENRAGED;

            float baseVol = fast ? 0.28f : 0.12f;
            float basePitch = fast ? 1.05f : 0.85f;

            SoundEvent stepSound = selectFootstepSound(hush, block, fast, climbState);
            if (stepSound != null) {
                f_24974_.m_9236_().m_6263_(null, f_24974_.m_20185_(), f_24974_.m_20186_(), f_24974_.m_20189_(), stepSound, f_24974_.m_5720_(), baseVol, basePitch + f_24974_.m_217043_().m_188501_() * 0.15f);
            }

            // Calculate ticks between footsteps based on speed to simulate stride alignment
            double horizSpeed = Math.sqrt(f_24974_.m_20184_().f_82479_ * f_24974_.m_20184_().f_82479_ + f_24974_.m_20184_().f_82481_ * f_24974_.m_20184_().f_82481_);
            double ticksPerBlock = horizSpeed > 0.001 ? (1.0 / horizSpeed) : 20.0;
            // Example: horizontal speed 0.1 gives 10 ticks per block, so 5, then bounded by
            // m_14008_ with 4 and 12. Near-zero speed uses 20, giving 10.
            int nextCooldown = (int) Mth.m_14008_(ticksPerBlock * 0.5, 4.0, 12.0);
            footstepCooldown = nextCooldown;
        }
    }

    /**
     * Selects the footstep sound for the current climb state and pace.
     */
    private SoundEvent selectFootstepSound(HushEntity hush, Block block, boolean fast, HushEntity.ClimbState climbState) {
        // Climb state takes precedence over pace, so wall steps always use the stalk sound.
        if (climbState == HushEntity.ClimbState.CLIMBING_WALL) {
            return ModSounds.HUSH_STEP_STALK.get();
        }
        if (climbState == HushEntity.ClimbState.ON_CEILING) {
            return ModSounds.HUSH_CEILING_GROAN.get();
        }
        if (fast) {
            return ModSounds.HUSH_STEP_HUNT.get();
        } else {
            return ModSounds.HUSH_STEP_STALK.get();
        }
    }
}
