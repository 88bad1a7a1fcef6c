package com.selranor.thehush.entity;

import java.util.Map;

import net.minecraft.util.Mth;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * The Hush — animation controllers.
 *
 * Three GeckoLib controllers are registered:
 *
 *   "locomotion"    — looping movement: vanish / swim / crawl / climb / ceiling /
 *                     sprint / stalk / watch / idle. Every branch sets the speed
 *                     and then calls setAndContinue.
 *
 *   "body_twitch"   — combat one-shots (lunge, slam, abduct, etc.), never
 *                     head_snap or turn_around. Locomotion STOPs while one of
 *                     these plays (except retreat_panic).
 *
 *   "freeze"        — plays only head_snap and turn_around.
 *
 * Trigger → controller routing (resolveController):
 *
 *   Freeze:
 *     head_snap, turn_around
 *
 *   Body-twitch:
 *     lunge, screech, steal, drop_windup, slam, emerge, landing_impact,
 *     abduct_grab, hurt_flinch, retreat_panic, banish, stagger, dodge,
 *     morph_compress, morph_expand
 *
 * IMPORTANT: Animation names must exactly match the keys in the .animation.json.
 */
public final class HushAnimations {
    /**
     * Holds only static animation definitions and controller callbacks, so it is never
     * instantiated.
     */
    private HushAnimations() {}

    /**
     * Whether locomotion should play sprint instead of stalk walk.
     * Always sprints while sprinting, hunting, enraged, retreating, panic-moving
     * or in a pressure combo. Otherwise uses a latched threshold with hysteresis:
     * once sprinting, the gait/speed must drop below a lower threshold to return
     * to stalk walk.
     */
    public static boolean isSprintingGait(HushEntity hush, float limbSwing, double speedSq) {
        // Hard-sprint states also set the latch, so once they end the gait stays sprint until limb
        // swing and speed fall below the lower exit thresholds.
        HushEntity.HushState state = hush.getHushState();
        boolean hardSprint = hush.m_20142_()
                || state == HushEntity.HushState.HUNTING
                || state == HushEntity.HushState.ENRAGED
                || state == HushEntity.HushState.RETREATING
                || hush.isPanicMovingClient()
                || hush.hasPressureComboClient();
        if (hardSprint) {
            hush.setSprintGaitLatched(true);
            return true;
        }
        boolean wasSprinting = hush.isSprintGaitLatched();
        // Hysteresis: sprint starts above 0.55 limb swing or 0.025 squared speed (about 0.158
        // blocks/tick) and only ends below 0.45 or 0.018 (about 0.134). Example: limb swing 0.5
        // keeps a latched sprint going but cannot start one.
        boolean wasdSprint = wasSprinting
                ? (limbSwing > 0.45F || speedSq > 0.018)
                : (limbSwing > 0.55F || speedSq > 0.025);
        // The result is written back every call, so the latch always reflects the last gait that
        // was chosen.
        hush.setSprintGaitLatched(wasdSprint);
        return wasdSprint;
    }

    // =========================================================================
    // Animation definitions — names match the .animation.json key exactly
    // =========================================================================

    /** Stationary idle — no target and low attention */
    public static final RawAnimation ANIM_IDLE    = RawAnimation.begin().thenLoop("animation.the_hush.idle");
    /** Stalk walk — moving without sprint */
    public static final RawAnimation ANIM_STALK   = RawAnimation.begin().thenLoop("animation.the_hush.stalk");
    /** Full sprint — sprinting gait and RETREATING */
    public static final RawAnimation ANIM_SPRINT  = RawAnimation.begin().thenLoop("animation.the_hush.sprint");
    /** Lunge burst — plays once via body-twitch controller */
    public static final RawAnimation ANIM_LUNGE   = RawAnimation.begin().thenPlay("animation.the_hush.lunge");
    /** Vanish — plays once and holds the last frame */
    public static final RawAnimation ANIM_VANISH  = RawAnimation.begin().thenPlayAndHold("animation.the_hush.vanish");
    /** Watch — standing still with a target or raised attention */
    public static final RawAnimation ANIM_WATCH   = RawAnimation.begin().thenLoop("animation.the_hush.watch");
    /** Wall climb — climbState == CLIMBING_WALL */
    public static final RawAnimation ANIM_CLIMB   = RawAnimation.begin().thenLoop("animation.the_hush.climb");
    /** Ceiling crawl — climbState == ON_CEILING, LEAPING or DROPPING */
    public static final RawAnimation ANIM_CEILING = RawAnimation.begin().thenLoop("animation.the_hush.ceiling");
    /**
     * Fluid swim — while isInFluid() is true.
     * Speed = clamp(0.4 + speed*5, 0.4, 1.5).
     */
    public static final RawAnimation ANIM_SWIM    = RawAnimation.begin().thenLoop("animation.the_hush.swim");
    /**
     * Crawl — while isSqueezing(); speed follows horizontal crawl velocity.
     */
    public static final RawAnimation ANIM_CRAWL   = RawAnimation.begin().thenLoop("animation.the_hush.crawl");

    // =========================================================================
    // One-shot event animations
    // =========================================================================

    public static final RawAnimation ANIM_SCREECH       = RawAnimation.begin().thenPlay("animation.the_hush.screech");
    public static final RawAnimation ANIM_STEAL         = RawAnimation.begin().thenPlay("animation.the_hush.steal");
    /** Head snap — plays on the freeze controller */
    public static final RawAnimation ANIM_HEAD_SNAP     = RawAnimation.begin().thenPlay("animation.the_hush.head_snap");

    public static final RawAnimation ANIM_DROP_WINDUP   = RawAnimation.begin().thenPlay("animation.the_hush.drop_windup");
    public static final RawAnimation ANIM_SLAM          = RawAnimation.begin().thenPlay("animation.the_hush.slam");
    public static final RawAnimation ANIM_EMERGE        = RawAnimation.begin().thenPlay("animation.the_hush.emerge");
    public static final RawAnimation ANIM_LANDING_IMPACT = RawAnimation.begin().thenPlay("animation.the_hush.landing_impact");
    public static final RawAnimation ANIM_TURN_AROUND   = RawAnimation.begin().thenPlay("animation.the_hush.turn_around");
    public static final RawAnimation ANIM_ABDUCT_GRAB   = RawAnimation.begin().thenPlay("animation.the_hush.abduct_grab");
    public static final RawAnimation ANIM_HURT_FLINCH   = RawAnimation.begin().thenPlay("animation.the_hush.hurt_flinch");
    public static final RawAnimation ANIM_RETREAT_PANIC = RawAnimation.begin().thenPlay("animation.the_hush.retreat_panic");
    public static final RawAnimation ANIM_BANISH        = RawAnimation.begin().thenPlay("animation.the_hush.banish");
    public static final RawAnimation ANIM_STAGGER       = RawAnimation.begin().thenPlay("animation.the_hush.stagger");
    public static final RawAnimation ANIM_DODGE         = RawAnimation.begin().thenPlay("animation.the_hush.dodge");
    /** Morph compress — plays once and holds. Plays on body-twitch controller. */
    public static final RawAnimation ANIM_MORPH_COMPRESS = RawAnimation.begin().thenPlayAndHold("animation.the_hush.morph_compress");
    /** Morph expand. Plays on body-twitch controller. */
    public static final RawAnimation ANIM_MORPH_EXPAND   = RawAnimation.begin().thenPlay("animation.the_hush.morph_expand");

    // Trigger name constants
    public static final String TRIGGER_LUNGE            = "lunge";
    public static final String TRIGGER_SCREECH          = "screech";
    public static final String TRIGGER_STEAL            = "steal";
    public static final String TRIGGER_DROP_WINDUP      = "drop_windup";
    public static final String TRIGGER_HEAD_SNAP        = "head_snap";
    public static final String TRIGGER_SLAM             = "slam";
    public static final String TRIGGER_EMERGE           = "emerge";
    public static final String TRIGGER_LANDING_IMPACT   = "landing_impact";
    public static final String TRIGGER_TURN_AROUND      = "turn_around";
    public static final String TRIGGER_ABDUCT_GRAB      = "abduct_grab";
    public static final String TRIGGER_HURT_FLINCH      = "hurt_flinch";
    public static final String TRIGGER_RETREAT_PANIC    = "retreat_panic";
    public static final String TRIGGER_BANISH           = "banish";
    public static final String TRIGGER_STAGGER          = "stagger";
    public static final String TRIGGER_DODGE            = "dodge";
    public static final String TRIGGER_MORPH_COMPRESS   = "morph_compress";
    public static final String TRIGGER_MORPH_EXPAND     = "morph_expand";

    /**
     * These ids must match the names passed to the AnimationController constructors in register,
     * because the lookups below fetch controllers by these strings.
     */
    public static final String CONTROLLER_LOCOMOTION = "locomotion";
    public static final String CONTROLLER_BODY_TWITCH = "body_twitch";
    public static final String CONTROLLER_FREEZE      = "freeze";

    // =========================================================================
    // Registration
    // =========================================================================

    public static void register(AnimatableManager.ControllerRegistrar controllers, HushEntity hush) {
        // ── Locomotion ─────────────────────────────────────────────────────────
        controllers.add(new AnimationController<>(hush, CONTROLLER_LOCOMOTION, 4,
                state -> locomotionController(state, hush)));

        // ── Body-twitch one-shots ──────────────────────────────────────────────
        // Combat one-shots on a dedicated controller so locomotion does not override them per-frame.
        controllers.add(new AnimationController<>(hush, CONTROLLER_BODY_TWITCH, 4,
                state -> twitchController(state, hush))
                .triggerableAnim(TRIGGER_LUNGE,           ANIM_LUNGE)
                .triggerableAnim(TRIGGER_SCREECH,         ANIM_SCREECH)
                .triggerableAnim(TRIGGER_STEAL,           ANIM_STEAL)
                .triggerableAnim(TRIGGER_DROP_WINDUP,     ANIM_DROP_WINDUP)
                .triggerableAnim(TRIGGER_SLAM,            ANIM_SLAM)
                .triggerableAnim(TRIGGER_EMERGE,          ANIM_EMERGE)
                .triggerableAnim(TRIGGER_LANDING_IMPACT,  ANIM_LANDING_IMPACT)
                .triggerableAnim(TRIGGER_ABDUCT_GRAB,     ANIM_ABDUCT_GRAB)
                .triggerableAnim(TRIGGER_HURT_FLINCH,     ANIM_HURT_FLINCH)
                .triggerableAnim(TRIGGER_RETREAT_PANIC,   ANIM_RETREAT_PANIC)
                .triggerableAnim(TRIGGER_BANISH,          ANIM_BANISH)
                .triggerableAnim(TRIGGER_STAGGER,         ANIM_STAGGER)
                .triggerableAnim(TRIGGER_DODGE,           ANIM_DODGE)
                .triggerableAnim(TRIGGER_MORPH_COMPRESS,  ANIM_MORPH_COMPRESS)
                .triggerableAnim(TRIGGER_MORPH_EXPAND,    ANIM_MORPH_EXPAND));

        // ── Freeze overlay ─────────────────────────────────────────────────────
        controllers.add(new AnimationController<>(hush, CONTROLLER_FREEZE, 1,
                state -> freezeController(state, hush))
                .triggerableAnim(TRIGGER_HEAD_SNAP,  ANIM_HEAD_SNAP)
                .triggerableAnim(TRIGGER_TURN_AROUND, ANIM_TURN_AROUND));
    }

    /**
     * Whether the body-twitch or freeze controller is playing a triggered one-shot.
     */
    public static boolean isPlayingTriggeredAnimation(HushEntity hush) {
        // No manager means nothing has been registered for this entity yet, so nothing counts as
        // playing.
        AnimatableManager<HushEntity> manager = hush.getAnimatableInstanceCache().getManagerForId(hush.m_19879_());
        if (manager == null) return false;
        Map<String, AnimationController<HushEntity>> controllers = manager.getAnimationControllers();
        AnimationController<HushEntity> twitchController = controllers.get(CONTROLLER_BODY_TWITCH);
        AnimationController<HushEntity> freezeController = controllers.get(CONTROLLER_FREEZE);
        // Either controller playing a trigger is enough; the twitch controller is checked first
        // only to skip the second lookup.
        if (twitchController != null && twitchController.isPlayingTriggeredAnimation()) {
            return true;
        }
        return freezeController != null && freezeController.isPlayingTriggeredAnimation();
    }

    /** Whether body-twitch is playing a one-shot other than retreat_panic. */
    static boolean isPlayingBodyTwitchAnimation(HushEntity hush) {
        AnimatableManager<HushEntity> manager = hush.getAnimatableInstanceCache().getManagerForId(hush.m_19879_());
        if (manager == null) return false;
        AnimationController<HushEntity> twitchController =
                manager.getAnimationControllers().get(CONTROLLER_BODY_TWITCH);
        if (twitchController == null || !twitchController.isPlayingTriggeredAnimation()) {
            return false;
        }
        // A null current animation still counts as a blocking one-shot, so locomotion stays
        // stopped. Only retreat_panic lets locomotion run underneath it.
        RawAnimation current = twitchController.getCurrentRawAnimation();
        return current == null || !ANIM_RETREAT_PANIC.equals(current);
    }

    /**
     * Which animation controller should handle a given trigger key.
     * head_snap and turn_around use the freeze controller.
     * All others use body-twitch.
     */
    public static String resolveController(String triggerName) {
        // Any name that is not one of the two freeze triggers, including null or an unknown key,
        // routes to body_twitch.
        if (!TRIGGER_HEAD_SNAP.equals(triggerName) && !TRIGGER_TURN_AROUND.equals(triggerName)) {
            return CONTROLLER_BODY_TWITCH;
        }
        return CONTROLLER_FREEZE;
    }

    // =========================================================================
    // Controller predicates
    // =========================================================================

    /**
     * Locomotion — STOPs while body-twitch is playing a combat one-shot.
     * Plays sprint for RETREATING and whenever isSprintingGait says so;
     * otherwise stalk walk while moving, and watch or idle while standing.
     */
    private static <T extends GeoAnimatable> PlayState locomotionController(
            AnimationState<T> state, HushEntity hush) {
        // Stopping here hands the skeleton to the combat one-shot; otherwise the looping gait
        // would be blended over it on every frame.
        if (isPlayingBodyTwitchAnimation(hush)) return PlayState.STOP;
        AnimationController<?> controller = state.getController();
        // The speed is reset on every call because the controller keeps the last value set.
        // Without this reset, the vanish, idle and watch branches would inherit a leftover swim or
        // crawl speed.
        controller.setAnimationSpeed(1.0);
        controller.transitionLength(4);

        HushEntity.HushState hushState = hush.getHushState();
        HushEntity.ClimbState climbState = hush.getClimbState();
        int attention = hush.getAttentionLevel();

        // Vanish overrides everything — one-shot that holds the last frame
        if (hushState == HushEntity.HushState.DESPAWNING && hush.isVanishing()) {
            return state.setAndContinue(ANIM_VANISH);
        }

        // Swim — fluid takes priority over all terrain locomotion
        if (hush.isInFluid()) {
            double swimSpeed = hush.m_20184_().m_82553_();
            // Example: swimSpeed 0.1 gives 0.4 + 0.5 = 0.9. The 1.5 cap is reached at 0.22.
            controller.setAnimationSpeed(Mth.m_14008_(0.4 + swimSpeed * 5.0, 0.4, 1.5));
            return state.setAndContinue(ANIM_SWIM);
        }

        // Crawl — squeezing takes priority over standard surface locomotion
        if (hush.isSqueezing()) {
            double crawlSpeed = hush.m_20184_().m_165924_();   // horizontal only
            // Example: crawlSpeed 0.1 gives 0.2 + 0.7 = 0.9. The 1.25 cap is reached at 0.15.
            controller.setAnimationSpeed(Mth.m_14008_(0.2 + crawlSpeed * 7.0, 0.2, 1.25));
            return state.setAndContinue(ANIM_CRAWL);
        }

        // Terrain-locked states
        if (climbState == HushEntity.ClimbState.ON_CEILING
                || climbState == HushEntity.ClimbState.LEAPING) {
            double surfaceSpeed = hush.m_20184_().m_82553_();
            if (hush.isSurfaceMovingClient()) {
                // While surface movement is reported, the speed never falls below 0.085, so the
                // loop keeps playing at least at 0.085 × 6.5 ≈ 0.55.
                surfaceSpeed = Math.max(surfaceSpeed, 0.085);
            }

            if (surfaceSpeed > 0.005) {
                controller.setAnimationSpeed(Mth.m_14008_(surfaceSpeed * 6.5, 0.25, 1.4));
            } else {
                // Speed 0 freezes the ceiling loop in its current pose instead of switching to
                // another animation.
                controller.setAnimationSpeed(0.0);
            }
            return state.setAndContinue(ANIM_CEILING);
        }
        if (climbState == HushEntity.ClimbState.DROPPING) {
            // Only the vertical component drives the drop; horizontal drift does not speed it up.
            double verticalSpeed = Math.abs(hush.m_20184_().f_82480_);
            if (hush.isSurfaceMovingClient()) {
                verticalSpeed = Math.max(verticalSpeed, 0.085);
            }
            controller.setAnimationSpeed(verticalSpeed > 0.005
                    ? Mth.m_14008_(verticalSpeed * 6.5, 0.25, 1.4)
                    : 0.0);
            return state.setAndContinue(ANIM_CEILING);
        }
        if (climbState == HushEntity.ClimbState.CLIMBING_WALL) {
            double climbSpeed = hush.m_20184_().m_82553_();
            if (hush.isSurfaceMovingClient()) {
                climbSpeed = Math.max(climbSpeed, 0.085);
            }
            if (climbSpeed > 0.005) {
                // Example: the 0.085 floor gives 0.085 × 7 = 0.595. The 1.5 cap is reached at
                // about 0.214.
                controller.setAnimationSpeed(Mth.m_14008_(climbSpeed * 7.0, 0.3, 1.5));
            } else {
                controller.setAnimationSpeed(0.0);
            }
            return state.setAndContinue(ANIM_CLIMB);
        }

        // Retreat: distinct sprint speed
        if (hushState == HushEntity.HushState.RETREATING) {
            double horizSpeed = hush.m_20184_().m_165924_();
            // Example: horizSpeed 0.1 gives 0.9 + 0.38 = 1.28. The 1.35 cap is reached at about
            // 0.118.
            controller.setAnimationSpeed(Mth.m_14008_(0.9 + horizSpeed * 3.8, 0.9, 1.35));
            return state.setAndContinue(ANIM_SPRINT);
        }

        // Moving: sprint or stalk walk depending on the hysteresis threshold
        // (see isSprintingGait).
        float walkAnimSpeed = state.getLimbSwingAmount();
        double horizontalSpeed = hush.m_20184_().m_165925_(); // squared — avoids sqrt unless moving
        // Fallback for when limb swing reads zero but the body is moving, which is more than 0.02
        // blocks/tick horizontally. Example: a speed of 0.05 gives 0.05 × 4 = 0.2.
        if (walkAnimSpeed <= 0.005F && horizontalSpeed > 0.0004) {
            walkAnimSpeed = (float) Math.min(1.5, Math.sqrt(horizontalSpeed) * 4.0);
        }
        // Any one of the three signals counts as moving, so a stale zero limb swing cannot drop
        // the entity into idle while it slides.
        boolean isActuallyMoving = walkAnimSpeed > 0.005F
                || state.isMoving()
                || horizontalSpeed > 0.0004;
        if (isActuallyMoving) {
            boolean isSprinting = isSprintingGait(hush, walkAnimSpeed, horizontalSpeed);
            double locomotionSpeed = Math.sqrt(horizontalSpeed);
            // Blend limb swing with actual velocity for the playback speed.
            double speedTerm = Math.min(1.0, locomotionSpeed / 0.06);
            if (isSprinting) {
                double sprintCap = hushState == HushEntity.HushState.ENRAGED ? 1.6 : 1.35;
                // Example: speed 0.1 with limb swing 0.6 gives 0.2 + 0.4 + 0.38 + 0.24 = 1.22,
                // under the normal 1.35 cap. ENRAGED allows up to 1.6.
                double sprintAnimSpeed = 0.2 + 0.4 * speedTerm + locomotionSpeed * 3.8
                        + walkAnimSpeed * 0.4;
                controller.setAnimationSpeed(Mth.m_14008_(sprintAnimSpeed, 0.2, sprintCap));
                return state.setAndContinue(ANIM_SPRINT);
            }
            // Example: speed 0.04 with limb swing 0.3 gives 0.15 + 0.233 + 0.16 + 0.135 ≈ 0.68.
            double walkSpeed = 0.15 + 0.35 * speedTerm + locomotionSpeed * 4.0
                    + walkAnimSpeed * 0.45;
            controller.setAnimationSpeed(Mth.m_14008_(walkSpeed, 0.15, 1.3));
            return state.setAndContinue(ANIM_STALK);
        }

        // Idle — no target and low attention; otherwise watch.
        boolean hasTarget = hush.hasTargetClient();

        // Idle needs both conditions: no target and attention below 25. Having either a target or
        // attention of 25 or more gives watch.
        if (!hasTarget && attention < 25) {
            return state.setAndContinue(ANIM_IDLE);
        }

        return state.setAndContinue(ANIM_WATCH);
    }

    /**
     * Body-twitch — only outputs while a triggered one-shot is playing.
     */
    private static <T extends GeoAnimatable> PlayState twitchController(
            AnimationState<T> state, HushEntity hush) {
        return triggeredPassthrough(state);
    }

    /**
     * Freeze controller — live during head_snap and turn_around.
     * STOPs when no trigger is active.
     */
    private static <T extends GeoAnimatable> PlayState freezeController(
            AnimationState<T> state, HushEntity hush) {
        return triggeredPassthrough(state);
    }

    /**
     * Shared by both triggered controllers. Returning STOP whenever no trigger is active keeps
     * them from holding a pose over locomotion.
     */
    private static <T extends GeoAnimatable> PlayState triggeredPassthrough(
            AnimationState<T> state) {
        AnimationController<?> controller = state.getController();
        if (controller.isPlayingTriggeredAnimation()) {
            return PlayState.CONTINUE;
        }
        return PlayState.STOP;
    }
}
