package com.selranor.thehush.client.model;

import com.selranor.thehush.entity.HushAnimations;
import com.selranor.thehush.entity.HushEntity;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * GeckoLib model definition for The Hush entity.
 * Loads model, texture, animations from resources/geo/, textures/entity/, animations/
 *
 * Also layers procedural motion on top of the animations: head tracking with
 * an occasional deterministic head twitch (more frequent and stronger as
 * attention climbs), chest/head tremor while hunting or enraged, a spinning
 * void core, decor bone flutter and a ground walk sway.
 */
public class HushModel extends GeoModel<HushEntity> {
    private static final ResourceLocation MODEL_RESOURCE =
        new ResourceLocation("thehush", "geo/the_hush.geo.json");
    private static final ResourceLocation TEXTURE_RESOURCE =
        new ResourceLocation("thehush", "textures/entity/the_hush.png");
    private static final ResourceLocation ANIMATION_RESOURCE =
        new ResourceLocation("thehush", "animations/the_hush.animation.json");

    // ── Easter-egg twitch tuning ─────────────────────────────────────────
    /** Window length in ticks (~1.7 s). At most one twitch fires per window. */
    private static final float TWITCH_WINDOW_TICKS = 34f;
    /** Burst duration in ticks (~0.25 s). The head snaps and returns within this. */
    private static final float TWITCH_BURST_TICKS = 5f;
    /** Probability the Hush twitches at all during a window (low attention floor). */
    private static final float TWITCH_FIRE_THRESHOLD_BASE = 0.35f;
    /** Extra twitch probability at full attention. */
    private static final float TWITCH_FIRE_THRESHOLD_ATTENTION_SCALE = 0.50f;
    /** Twitch amplitude multiplier baseline. */
    private static final float TWITCH_INTENSITY_BASE = 0.45f;
    /**
     * BASE + SCALE = 1.0, so the twitch strength tops out at 1.0 at full attention.
     */
    private static final float TWITCH_INTENSITY_ATTENTION_SCALE = 0.55f;
    /** Maximum yaw / pitch snap angles in degrees. */
    private static final float TWITCH_YAW_DEG = 17.0f;
    private static final float TWITCH_PITCH_DEG = 13.0f;
    /** Slight roll for unease — head tilts a few degrees during the snap. */
    private static final float TWITCH_ROLL_DEG = 7.0f;

    // ── Restlessness tremor — applied while hunting or enraged ───────────
    /**
     * Subtle Z-axis (lateral tilt) oscillation on the chest bone, layered on
     * top of the playing animation. The Hush sways its upper body slightly,
     * as if constantly readjusting.
     */
    private static final float CHEST_TREMOR_Z_FREQ = 1.6f;
    private static final float CHEST_TREMOR_Z_AMPLITUDE = 0.05f;
    /** Subtle X-axis drift (forward/back) on chest — shallow breathing rhythm. */
    private static final float CHEST_TREMOR_X_FREQ = 1.9f;
    private static final float CHEST_TREMOR_X_AMPLITUDE = 0.03f;
    /** Slow Y-axis rock (left/right) on chest — restless weight shifting. */
    private static final float CHEST_TREMOR_Y_FREQ = 1.3f;
    private static final float CHEST_TREMOR_Y_AMPLITUDE = 0.03f;
    /** Subtle head restlessness layered on top of head tracking. */
    private static final float HEAD_TREMOR_Z_FREQ = 1.8f;
    private static final float HEAD_TREMOR_Z_AMPLITUDE = 0.04f;
    private static final float HEAD_TREMOR_X_FREQ = 2.2f;
    private static final float HEAD_TREMOR_X_AMPLITUDE = 0.05f;
    private static final float HEAD_TREMOR_Y_FREQ = 2.0f;
    private static final float HEAD_TREMOR_Y_AMPLITUDE = 0.04f;

    // ── Void Core rotation constants ─────────────────────────────────────
    /** Core spin speed (radians per tick) — slow, hypnotic rotation. */
    private static final float VOID_CORE_SPIN_SPEED = 0.040f;
    /** Core oscillation frequency for subtle X-axis rock (sine wave). */
    private static final float VOID_CORE_ROCK_FREQ = 0.05f;
    /** Core rock amplitude in radians — very small for creepy precision. */
    private static final float VOID_CORE_ROCK_AMPLITUDE = 0.05f;
    /** Vertical Y hover — the core bobs up and down around its base position. */
    private static final float VOID_CORE_HOVER_FREQ = 0.08f;
    private static final float VOID_CORE_HOVER_AMPLITUDE = 0.30f; // pixels

    // ── Floating decor oscillation constants ──────────────────────────────
    /** Hash multiplier for seed-to-phase mapping. */
    private static final float HASH_SEED_MULTIPLIER = 12.9898f;
    private static final float HASH_SCALE = 43758.547f;
    /** Crown spike flutter frequency (rad/tick) — slow, like antennae sniffing the air. */
    private static final float CROWN_FLUTTER_FREQ = 0.70f;
    private static final float CROWN_FLUTTER_DEG = 3.0f;
    /** Horn cocoon slow sway — like a creature shifting inside its shadowy cocoon. */
    private static final float HORN_SWAY_FREQ = 0.50f;
    private static final float HORN_SWAY_DEG = 2.5f;
    /** Jaw inner membrane quiver — almost imperceptible, like lips trembling. */
    private static final float JAW_QUIVER_FREQ = 3.40f;
    private static final float JAW_QUIVER_DEG = 1.5f;
    /** Shoulder sinew breathing — subtle expansion like thorax breathing. */
    private static final float SHOULDER_BREATH_FREQ = 0.18f;
    private static final float SHOULDER_BREATH_DEG = 2.0f;

    // Cached bone references (looked up once per model, then reused)
    private CoreGeoBone cachedRoot;
    private CoreGeoBone cachedWaist;
    private CoreGeoBone cachedChest;
    private CoreGeoBone cachedHead;
    private CoreGeoBone cachedVoidCore;
    /**
     * Holds the baked model the bone caches were filled from. It is compared by reference each
     * frame.
     */
    private BakedGeoModel cachedBakedModel;

    // Decor bone cache (resolved lazily — null for bones the model doesn't define)
    private static final String[] DECOR_BONE_NAMES = {
        "crown_left_front", "crown_right_front",
        "crown_left_back", "crown_right_back",
        "left_horn", "right_horn",
        "left_horn_tip", "right_horn_tip",
        "jaw_inner",
        "left_shoulder_sinew", "right_shoulder_sinew"
    };
    // Index constants — must match the order of DECOR_BONE_NAMES.
    private static final int IDX_CROWN_LF = 0;
    private static final int IDX_CROWN_RF = 1;
    private static final int IDX_CROWN_LB = 2;
    private static final int IDX_CROWN_RB = 3;
    private static final int IDX_HORN_L = 4;
    private static final int IDX_HORN_R = 5;
    private static final int IDX_HORN_TIP_L = 6;
    private static final int IDX_HORN_TIP_R = 7;
    private static final int IDX_JAW_INNER = 8;
    private static final int IDX_SHOULDER_L = 9;
    private static final int IDX_SHOULDER_R = 10;
    /**
     * Sized from DECOR_BONE_NAMES, so every IDX_ constant must stay below its length.
     */
    private final CoreGeoBone[] decorBones = new CoreGeoBone[DECOR_BONE_NAMES.length];

    /**
     * A full turn (2π radians), used to map hash values onto phase offsets.
     */
    private static final float TWO_PI = (float)(Math.PI * 2);

    @Override
    public ResourceLocation getModelResource(HushEntity animatable) {
        return MODEL_RESOURCE;
    }

    @Override
    public ResourceLocation getTextureResource(HushEntity animatable) {
        return TEXTURE_RESOURCE;
    }

    @Override
    public ResourceLocation getAnimationResource(HushEntity animatable) {
        return ANIMATION_RESOURCE;
    }


    /**
     * Resets the root bone (except while on the ceiling) and the waist
     * position to their initial snapshot BEFORE super.handleAnimations(), so
     * the JSON animations apply from a clean baseline each frame. On the
     * ceiling the root rotation and position are left untouched.
     */
    @Override
    public void handleAnimations(HushEntity animatable, long instanceId, software.bernie.geckolib.core.animation.AnimationState<HushEntity> animationState) {
        // These lookups bypass the caches because they run before setCustomAnimations can refresh
        // them.
        CoreGeoBone root = this.getAnimationProcessor().getBone("root");
        CoreGeoBone waist = this.getAnimationProcessor().getBone("waist");

        // Reset root for every state except ON_CEILING, which keeps its root rotation.
        if (root != null) {
            HushEntity.ClimbState climbState = animatable.getClimbState();
            
            // On the ceiling the root keeps the rotation and position from the previous frame.
            // Every other climb state starts from the initial snapshot.
            if (climbState != HushEntity.ClimbState.ON_CEILING) {
                // GROUND or WALL_CLIMB - reset to the initial snapshot
                resetRotationToInitial(root);
                resetPositionToInitial(root);
            }
        }
        
        if (waist != null) {
            // The waist position is reset here because the walk bob adds to its Y position every
            // frame. Without this reset the bob would keep sinking the waist.
            resetPositionToInitial(waist);
        }

        // Call parent with clean baseline
        super.handleAnimations(animatable, instanceId, animationState);
    }

    @Override
    public void setCustomAnimations(HushEntity animatable, long instanceId, AnimationState<HushEntity> animationState) {
        BakedGeoModel model = getBakedModel(getModelResource(animatable));
        // Invalidate bone caches if the model has been reloaded, so the cached
        // CoreGeoBone references don't point to a stale bone hierarchy.
        if (model != cachedBakedModel) {
            // This is a reference comparison, so only a different baked model object clears the
            // caches.
            cachedBakedModel = model;
            cachedRoot = null;
            cachedWaist = null;
            cachedChest = null;
            cachedHead = null;
            cachedVoidCore = null;
            Arrays.fill(decorBones, null);
        }
        // A bone the model lacks stays null here and is looked up again on the next frame.
        CoreGeoBone root = cachedRoot != null ? cachedRoot : (cachedRoot = this.getAnimationProcessor().getBone("root"));
        CoreGeoBone waist = cachedWaist != null ? cachedWaist : (cachedWaist = this.getAnimationProcessor().getBone("waist"));
        CoreGeoBone chest = cachedChest != null ? cachedChest : (cachedChest = this.getAnimationProcessor().getBone("chest"));
        CoreGeoBone head = cachedHead != null ? cachedHead : (cachedHead = this.getAnimationProcessor().getBone("head"));
        CoreGeoBone voidCore = cachedVoidCore != null ? cachedVoidCore : (cachedVoidCore = this.getAnimationProcessor().getBone("void_core"));

        // Resolve any decor bones the current model has — leaves null for the bones
        // the model doesn't define. The null-check guards below skip them gracefully.
        for (int i = 0; i < decorBones.length; i++) {
            if (decorBones[i] == null) {
                decorBones[i] = this.getAnimationProcessor().getBone(DECOR_BONE_NAMES[i]);
            }
        }

        // Reset the void core to its initial snapshot, since its spin, rock and
        // hover below are added on top of the current values every frame.
        resetRotationToInitial(voidCore);
        resetPositionToInitial(voidCore);

        boolean inFluid = animatable.isInFluid();
        boolean squeezing = animatable.isSqueezing();
        HushEntity.ClimbState currentClimb = animatable.getClimbState();

        // ── Locomotion: only GROUND state gets the procedural walk sway ──
        // During CLIMBING/CEILING states, base animations handle complete postures.
        boolean applyLocomotion = animatable.m_6084_() && waist != null && chest != null
            && currentClimb == HushEntity.ClimbState.GROUND
            && !squeezing && !inFluid;

        // ── Head gaze: track when GROUND / CEILING / CLIMBING with no oneshot ──
        // Skipped while squeezing, in fluid, or during a triggered animation.
        boolean applyGaze = head != null
            && (currentClimb == HushEntity.ClimbState.GROUND
                || currentClimb == HushEntity.ClimbState.ON_CEILING
                || currentClimb == HushEntity.ClimbState.CLIMBING_WALL)
            && !squeezing && !inFluid
            && !HushAnimations.isPlayingTriggeredAnimation(animatable);

        // Reset locomotion bones only for GROUND state
        if (applyLocomotion) {
            // Needed only when the walk sway will add to these bones. In the climb states the
            // animation keeps full control of them.
            resetRotationToInitial(waist);
            resetRotationToInitial(chest);
        }

        // Reset head ONLY when gazing or locomotion is active —
        // otherwise the animation's head rotation is preserved
        if (applyGaze || applyLocomotion) {
            // The gaze, twitch, tremor and counter-rotation all add to the head rotation. The
            // reset stops them from building up across frames. When neither gaze nor locomotion
            // applies, the head keeps the animated rotation.
            resetRotationToInitial(head);
        }

        // Reset all decor bones every frame so the procedural flutter/sway
        // offsets added below don't accumulate across frames.
        for (CoreGeoBone decorBone : decorBones) {
            resetRotationToInitial(decorBone);
        }

        // Let the animations set the actual values
        super.setCustomAnimations(animatable, instanceId, animationState);

        // ── Head tracking + easter-egg head twitch ─────────────────────────
        // Adds the look rotation and an occasional sharp snap on top of the
        // animation rotations. Twitches fire more often and stronger as
        // attention rises.
        HushEntity.ClimbState climb = animatable.getClimbState();
        boolean canTrack = climb == HushEntity.ClimbState.GROUND
            || climb == HushEntity.ClimbState.ON_CEILING
            || climb == HushEntity.ClimbState.CLIMBING_WALL;
        // Repeats the applyGaze test, but rereads the climb state after the animations have run.
        if (head != null && canTrack
                && !animatable.isSqueezing() && !animatable.isInFluid()
                && !HushAnimations.isPlayingTriggeredAnimation(animatable)) {
            EntityModelData data = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            // Without entity model data, neither the look rotation nor the twitch is applied this
            // frame.
            if (data != null) {
                // Render time in ticks (with partial tick) from the entity's own tick count.
                float renderTicks = (float) animatable.f_19797_ + animationState.getPartialTick();

                // Twitch strength: 0.45 at no attention, 1.0 at full attention.
                float doze = TWITCH_INTENSITY_BASE + (animatable.getAttentionLevel() / 100f) * TWITCH_INTENSITY_ATTENTION_SCALE;

                // Deterministic window: same renderTick + instance ID → same output
                // (frame pacing independent). Each entity has its own twitch pattern.
                float localT = 0f;
                float twitchYawDeg = 0f;
                float twitchPitchDeg = 0f;
                float twitchRollDeg = 0f;
                // Splits time into 34-tick windows. For example, renderTicks 100 gives windowId 2
                // and localT 100 - 68 = 32. A twitch can only show in the first 5 ticks of a
                // window, here ticks 68 to 73.
                int windowId = (int) (renderTicks / TWITCH_WINDOW_TICKS);
                // localT always lies in [0, 34).
                localT = renderTicks - windowId * TWITCH_WINDOW_TICKS;

                // Whether the Hush twitches in this window is also deterministic.
                int hur = windowId + (int) (instanceId * 0x9E3779B1L);
                // Runs from 0.35 at attention 0 to 0.85 at attention 100. Roughly a third of
                // windows twitch when calm, and most do at full attention.
                float fireChance = TWITCH_FIRE_THRESHOLD_BASE + (animatable.getAttentionLevel() / 100f) * TWITCH_FIRE_THRESHOLD_ATTENTION_SCALE;
                // Both tests must pass: the window's hash must fall under the fire chance, and the
                // frame must be inside the burst. Because the hash depends only on the window and
                // instanceId, the decision holds steady for all frames of a window.
                if (hash(hur) < fireChance && localT < TWITCH_BURST_TICKS) {
                    // Snap envelope: fast attack → fast decay (parabolic).
                    float nt = 1f - (localT / TWITCH_BURST_TICKS);
                    float envelope = nt * nt;

                    // Per-window direction.
                    float dirSeed = hash(hur * 7 + 3);
                    // Maps the [0, 1) seed to [-1, 1), which gives both the side and the strength
                    // of the yaw. Roll reuses the same sign and oscillation, so the head tilts
                    // toward the side it snaps to.
                    float yawSign = dirSeed * 2f - 1f;
                    float yawOsc = Mth.m_14089_(localT * 3.1f);
                    twitchYawDeg = yawSign * TWITCH_YAW_DEG * envelope * yawOsc * doze;

                    float pitchSeed = hash(hur * 13 + 5);
                    float pitchOsc = Mth.m_14089_(localT * 2.6f + 1f);
                    // Centring the seed gives [-0.5, 0.5). The pitch snap therefore reaches at
                    // most half of TWITCH_PITCH_DEG, about 6.5 degrees before doze.
                    twitchPitchDeg = (pitchSeed - 0.5f) * TWITCH_PITCH_DEG * envelope * pitchOsc * doze;

                    // Slight roll adds unease — head tilts as if reading smell.
                    twitchRollDeg = yawSign * TWITCH_ROLL_DEG * envelope * yawOsc * doze;
                }

                // ── Add look rotation and twitch on top of model baseline ──
                float pitchRad = data.headPitch() * (float)(Math.PI / 180);
                float yawRad = data.netHeadYaw() * (float)(Math.PI / 180);
                // On the ceiling both look angles are negated. In the other climb states they are
                // used as given.
                if (climb == HushEntity.ClimbState.ON_CEILING) {
                    pitchRad = -pitchRad;
                    yawRad = -yawRad;
                }
                // Twitch angles are kept in degrees and converted here. The look angles were
                // converted above.
                head.setRotX(head.getRotX() + pitchRad + twitchPitchDeg * (float)(Math.PI / 180));
                head.setRotY(head.getRotY() + yawRad + twitchYawDeg * (float)(Math.PI / 180));
                head.setRotZ(head.getRotZ() + twitchRollDeg * (float)(Math.PI / 180));
            }
        }

        // ── Restlessness tremor: subtle chest/head tremor while hunting ──
        // Layers on top of whatever animation is playing. Only applied during
        // HUNTING/ENRAGED states, so it doesn't interfere with the normal idle pose.
        if (animatable.getHushState() == HushEntity.HushState.HUNTING ||
            animatable.getHushState() == HushEntity.HushState.ENRAGED) {
            float partial = (float)(double) animationState.getPartialTick();
            float t = animatable.f_19797_ + partial;
            if (chest != null) {
                chest.setRotZ(chest.getRotZ() + Mth.m_14031_(t * CHEST_TREMOR_Z_FREQ) * CHEST_TREMOR_Z_AMPLITUDE);
                chest.setRotX(chest.getRotX() + Mth.m_14089_(t * CHEST_TREMOR_X_FREQ) * CHEST_TREMOR_X_AMPLITUDE);
                chest.setRotY(chest.getRotY() + Mth.m_14031_(t * CHEST_TREMOR_Y_FREQ) * CHEST_TREMOR_Y_AMPLITUDE);
            }
            if (head != null) {
                head.setRotZ(head.getRotZ() + Mth.m_14089_(t * HEAD_TREMOR_Z_FREQ) * HEAD_TREMOR_Z_AMPLITUDE);
                head.setRotX(head.getRotX() + Mth.m_14031_(t * HEAD_TREMOR_X_FREQ) * HEAD_TREMOR_X_AMPLITUDE);
                head.setRotY(head.getRotY() + Mth.m_14031_(t * HEAD_TREMOR_Y_FREQ) * HEAD_TREMOR_Y_AMPLITUDE);
            }
        }

        // ── Void Core: eerie floating rotation in all states ──────────────
        // The Void Core spins continuously, rocking slightly like a living artifact.
        // It gently hovers up/down, barely perceptible.
        // In CLIMBING/CEILING states, the core bone in model space stays in
        // fixed model position, but world space follows surface rotation.
        if (voidCore != null && animatable.m_6084_()) {
            float partial = (float)(double) animationState.getPartialTick();
            float t = animatable.f_19797_ + partial;
            // Continuous Y-axis spin — hypnotic, never stops.
            voidCore.setRotY(voidCore.getRotY() + t * VOID_CORE_SPIN_SPEED);
            // Sine-wave X rock — makes it feel alive, like breathing darkness.
            voidCore.setRotX(voidCore.getRotX()
                + Mth.m_14031_(t * VOID_CORE_ROCK_FREQ) * VOID_CORE_ROCK_AMPLITUDE);
            // Slow vertical hover — cosine so phase offset from rock.
            voidCore.setPosY(voidCore.getPosY()
                + Mth.m_14089_(t * VOID_CORE_HOVER_FREQ) * VOID_CORE_HOVER_AMPLITUDE);
        }

        // ── Floating-decor oscillation in all living states ──────────────
        if (animatable.m_6084_()) {
            float partial = (float)(double) animationState.getPartialTick();
            float t = animatable.f_19797_ + partial;
            // Decor intensity scales from 0.4 (no attention) to 1.0 (full attention).
            float intensity = 0.4f + (animatable.getAttentionLevel() / 100f) * 0.6f;
            // Crown spikes — 4 independent flutters, each with its own phase seed.
            animateFlutter(decorBones[IDX_CROWN_LF], t, intensity, IDX_CROWN_LF);
            animateFlutter(decorBones[IDX_CROWN_RF], t, intensity, IDX_CROWN_RF);
            animateFlutter(decorBones[IDX_CROWN_LB], t, intensity, IDX_CROWN_LB);
            animateFlutter(decorBones[IDX_CROWN_RB], t, intensity, IDX_CROWN_RB);
            // Antler horns — body + tip share a slow sway with different phases;
            // the tips swing wider than the horn bodies.
            animateHornSway(decorBones[IDX_HORN_L], t, intensity, IDX_HORN_L, 1.0f);
            // The negative sign mirrors the right side against the left. The tips use 1.6, so 2.5
            // * 1.6 = 4 degrees at full intensity.
            animateHornSway(decorBones[IDX_HORN_R], t, intensity, IDX_HORN_R, -1.0f);
            animateHornSway(decorBones[IDX_HORN_TIP_L], t, intensity, IDX_HORN_TIP_L, 1.6f);
            animateHornSway(decorBones[IDX_HORN_TIP_R], t, intensity, IDX_HORN_TIP_R, -1.6f);
            // Jaw inner membrane quiver.
            animateJawInner(decorBones[IDX_JAW_INNER], t, intensity);
            // Shoulder sinew breathing — symmetric but in-phase opposite.
            animateShoulderSinew(decorBones[IDX_SHOULDER_L], t, intensity, 1.0f);
            animateShoulderSinew(decorBones[IDX_SHOULDER_R], t, intensity, -1.0f);
        }

        // Procedural locomotion swing via direct bone manipulation.
        // Fires only for GROUND state — CLIMBING/CEILING have their own base
        // animations that handle posture completely, and adding walk sway
        // on top would stack rotations.
        //
        // The procedural rotations ADD to the animation-provided transform,
        // not compete with it.
        if (animatable.m_6084_() && waist != null && chest != null
                && animatable.getClimbState() == HushEntity.ClimbState.GROUND
                && !animatable.isSqueezing() && !animatable.isInFluid()) {
            float limbSwing = animationState.getLimbSwing();
            float limbSwingAmount = animationState.getLimbSwingAmount();
            // If the limb-swing amount reports no movement while the entity is
            // actually moving, derive an equivalent amount from its velocity.
            double speedSqr = animatable.m_20184_().m_82556_();
            // A speedSqr above 4.0E-4 is a speed above 0.02. The derived amount is four times the
            // speed: 0.1 gives 0.4, and any speed of 0.375 or more reaches the 1.5 cap.
            if (limbSwingAmount <= 0.005F && speedSqr > 4.0E-4D) {
                // Capped at 1.5 (= the walkCap below).
                limbSwingAmount = (float) Math.min(1.5D, Math.sqrt(speedSqr) * 4.0D);
            }
            if (limbSwingAmount > 0.005F) {
                float walkCap = 1.5F;
                // Bounds the amount to [0, 1.5], whether it came from the animation state or from
                // the fallback above.
                float amount = Mth.m_14036_(limbSwingAmount, 0f, walkCap);

                // Receives the possibly derived amount, so a fallback amount can also select the
                // sprint gait.
                boolean sprintSwing = HushAnimations.isSprintingGait(animatable, limbSwingAmount, speedSqr);
                float targetX = 0f;
                float chestX = 0f;
                float targetY = 0f;
                float chestY = 0f;
                float targetZ = 0f;
                float chestZ = 0f;

                if (sprintSwing) {
                    // Sprint: wider waist sway (±9° Z, ±11° Y), no procedural bob
                    float spinePhase = 1f;
                    // spinePhase 1 leaves the phase equal to limbSwing. At the 1.5 amount cap, the
                    // 9 degree Z sway reaches 13.5 degrees.
                    targetZ = Mth.m_14089_(limbSwing * spinePhase) * (9f * (float)(Math.PI / 180)) * amount;
                    targetY = Mth.m_14031_(limbSwing * spinePhase) * (11f * (float)(Math.PI / 180)) * amount;
                } else {
                    // Normal walk: Z-axis lean (±3.5°) + subtle Y torsion (±4.5°) for slithering gait
                    targetZ = Mth.m_14089_(limbSwing) * (3.5f * (float)(Math.PI / 180)) * amount;
                    // The chest leans back half as far as the waist: a 3.5 degree waist lean gives
                    // -1.75 degrees on the chest.
                    chestZ = -targetZ * 0.5f;
                    targetY = Mth.m_14031_(limbSwing) * (4.5f * (float)(Math.PI / 180)) * amount;
                    // The chest counter-twist is 40 percent of the waist twist.
                    chestY = -targetY * 0.4f;

                    // Vertical waist bob scaled by the locomotion amount
                    float walkBobAmount = 0.3f;
                    float bobSin = Mth.m_14031_(limbSwing);
                    // The negated absolute value keeps the bob downward only. Its depth reaches
                    // 0.3 * 1.5 = 0.45 at the amount cap.
                    float waistBob = -Math.abs(bobSin) * walkBobAmount * amount;
                    // Only normal walking writes the waist position; sprinting leaves it at the
                    // animated value.
                    waist.setPosY(waist.getPosY() + waistBob);
                }

                // Add the sway deltas on top of the animated rotations; the head
                // counter-rotates so it stays steady.
                waist.setRotX(waist.getRotX() + targetX);
                waist.setRotY(waist.getRotY() + targetY);
                waist.setRotZ(waist.getRotZ() + targetZ);
                chest.setRotX(chest.getRotX() + chestX);
                chest.setRotY(chest.getRotY() + chestY);
                chest.setRotZ(chest.getRotZ() + chestZ);
                if (head != null) {
                    // Subtracts the waist and chest deltas so the head keeps its facing. For
                    // example, in a walk with a waist Z of 3.5 degrees and a chest Z of -1.75
                    // degrees, the head gets -1.75 degrees.
                    head.setRotX(head.getRotX() - targetX - chestX);
                    head.setRotY(head.getRotY() - targetY - chestY);
                    head.setRotZ(head.getRotZ() - targetZ - chestZ);
                }
            }
        }
    }

    /**
     * Deterministic pseudo-random value in [0, 1) for an int seed.
     */
    private static float hash(int i) {
        return Mth.m_14187_(Mth.m_14031_(i * HASH_SEED_MULTIPLIER) * HASH_SCALE);
    }

    /**
     * Apply subtle sinusoidal flutter to a crown spike bone.
     *
     * <p>Each crown spike gets its own phase shift derived from a deterministic
     * hash of its index, so the 4 spikes oscillate at slightly different phases
     * — creating an organic "living antennae" effect rather than a mechanical
     * pendulum. The amplitude is small (~3°).
     *
     * @param bone   the crown spike bone (may be null if model lacks it)
     * @param t      animation time in ticks (with partial-tick smoothing)
     * @param amp    amplitude multiplier from attention
     * @param idx    crown spike index (0-3) — used for deterministic phase offset
     */
    private static void animateFlutter(CoreGeoBone bone, float t, float amp, int idx) {
        if (bone == null) return;
        // Deterministic per-spike phase offset: same idx → same offset.
        float phase = hash(idx * 17 + 11) * TWO_PI;
        float osc = Mth.m_14031_(t * CROWN_FLUTTER_FREQ + phase);
        float deg = CROWN_FLUTTER_DEG * amp * osc;
        bone.setRotX(bone.getRotX() + deg * (float)(Math.PI / 180));
    }

    /**
     * Apply nearly-still sway to an antler horn / tip bone.
     *
     * <p>A very slow oscillation on the Z-axis (lateral sway) with a tiny
     * amplitude, layered on top of the "still horn" base.
     *
     * @param bone     the antler horn or tip bone (may be null)
     * @param t        animation time in ticks with partial smoothing
     * @param amp      intensity multiplier from attention
     * @param idx      bone index for deterministic phase offset (avoids all-sync)
     * @param wrapSign signed amplitude multiplier (positive on left, negative on right)
     *                 so the two horns sway in opposite directions
     */
    private static void animateHornSway(CoreGeoBone bone, float t, float amp, int idx, float wrapSign) {
        if (bone == null) return;
        // Uses a different multiplier and offset from the crown hash, so a horn and a crown spike
        // with the same index do not share a phase.
        float phase = hash(idx * 23 + 7) * TWO_PI;
        // Nearly still — tiny amplitude keeps horns barely alive.
        float deg = HORN_SWAY_DEG * amp * wrapSign;
        float osc = Mth.m_14031_(t * HORN_SWAY_FREQ + phase);
        bone.setRotZ(bone.getRotZ() + deg * osc * (float)(Math.PI / 180));
    }

    /**
     * Apply near-imperceptible quiver to the inner jaw membrane.
     *
     * <p>The membrane flutters like thin lips trembling — a faint sign of
     * something about to speak or eat.
     *
     * @param bone   the jaw_inner bone (may be null)
     * @param t      animation time in ticks with partial smoothing
     * @param amp    intensity multiplier
     */
    private static void animateJawInner(CoreGeoBone bone, float t, float amp) {
        if (bone == null) return;
        float osc = Mth.m_14031_(t * JAW_QUIVER_FREQ);
        bone.setRotX(bone.getRotX() + JAW_QUIVER_DEG * amp * osc * (float)(Math.PI / 180));
    }

    /**
     * Apply subtle breathing expansion to a shoulder sinew bone.
     *
     * <p>The shoulder sinews pulse slowly — like the Hush's thorax is
     * breathing and flexing. The breathing rate rises with intensity.
     * Left and right sinews share the same phase with mirrored sign
     * for a symmetric, unsettling effect.
     *
     * @param bone     the shoulder sinew bone (may be null)
     * @param t        animation time in ticks with partial smoothing
     * @param amp      intensity multiplier
     * @param wrapSign sign (1.0 left, -1.0 right) — mirrors the motion per side
     */
    private static void animateShoulderSinew(CoreGeoBone bone, float t, float amp, float wrapSign) {
        if (bone == null) return;
        // The frequency scales with intensity: 0.18 * (0.6 + 0.4 * 0.6) is about 0.151 at
        // intensity 0.4, and 0.18 * 1.2 = 0.216 at intensity 1.0.
        float breathFreq = SHOULDER_BREATH_FREQ * (0.6f + amp * 0.6f);
        float breathOsc = Mth.m_14031_(t * breathFreq);
        float deg = SHOULDER_BREATH_DEG * amp * breathOsc * wrapSign;
        bone.setRotZ(bone.getRotZ() + deg * (float)(Math.PI / 180));
    }

    // Utility: reset rotations to initial baseline snapshot
    private static void resetRotationToInitial(CoreGeoBone bone) {
        // A bone without an initial snapshot is left as is, so offsets added to it are not
        // cleared.
        if (bone == null || bone.getInitialSnapshot() == null) return;
        BoneSnapshot initial = bone.getInitialSnapshot();
        bone.setRotX(initial.getRotX());
        bone.setRotY(initial.getRotY());
        bone.setRotZ(initial.getRotZ());
    }

    // Utility: reset position to initial baseline snapshot
    private static void resetPositionToInitial(CoreGeoBone bone) {
        // Only the position is restored; the rotation is handled by resetRotationToInitial.
        if (bone == null || bone.getInitialSnapshot() == null) return;
        BoneSnapshot initial = bone.getInitialSnapshot();
        bone.setPosX(initial.getOffsetX());
        bone.setPosY(initial.getOffsetY());
        bone.setPosZ(initial.getOffsetZ());
    }
}
