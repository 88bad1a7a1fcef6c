/*
 * Drives the Hush entity's GeckoLib model: it supplies fixed model, texture and animation
 * resources and layers code-driven motion on top of the keyframed animations. Each pass,
 * handleAnimations first resets a set of bones to their initial snapshot and then delegates, and
 * setCustomAnimations looks up and caches bones, calls the parent, and adds offsets for head
 * tracking, twitches, tremors, idle motion and walking sway. The bone references and the reset
 * arrays are cached per BakedGeoModel, and both overrides drop them when getBakedModel returns a
 * different instance. The offsets are written with get-then-set, so they depend on the reset pass
 * restoring the bones first.
 */
package com.selranor.thehush.client.model.entity;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.client.HushClientState;
import com.selranor.thehush.entity.HushAnimations;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.IllusionType;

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

public class HushModel extends GeoModel<HushEntity> {
    private static final ResourceLocation MODEL_RESOURCE = TheHushMod.loc("geo/the_hush.geo.json");
    private static final ResourceLocation TEXTURE_RESOURCE = TheHushMod.loc("textures/entity/the_hush.png");
    private static final ResourceLocation ANIMATION_RESOURCE = TheHushMod.loc("animations/the_hush.animation.json");

    /**
     * Twitch timing: time is cut into 34-tick windows, and a window that fires twitches only
     * during its first 5 ticks. The fire threshold and intensity both grow with the attention
     * level.
     */
    private static final float TWITCH_WINDOW_TICKS = 34.0F;
    private static final float TWITCH_BURST_TICKS = 5.0F;
    private static final float TWITCH_FIRE_THRESHOLD_BASE = 0.35F;
    private static final float TWITCH_FIRE_THRESHOLD_ATTENTION_SCALE = 0.5F;
    private static final float TWITCH_INTENSITY_BASE = 0.45F;
    private static final float TWITCH_INTENSITY_ATTENTION_SCALE = 0.55F;
    private static final float TWITCH_YAW_DEG = 17.0F;
    private static final float TWITCH_PITCH_DEG = 13.0F;
    private static final float TWITCH_ROLL_DEG = 7.0F;

    /**
     * Tremor frequencies multiply the tick time and amplitudes are in radians; they apply to chest
     * and head only in the aggressive or low-sanity branch of setCustomAnimations.
     */
    private static final float CHEST_TREMOR_Z_FREQ = 1.6F;
    private static final float CHEST_TREMOR_Z_AMPLITUDE = 0.05F;
    private static final float CHEST_TREMOR_X_FREQ = 1.9F;
    private static final float CHEST_TREMOR_X_AMPLITUDE = 0.03F;
    private static final float CHEST_TREMOR_Y_FREQ = 1.3F;
    private static final float CHEST_TREMOR_Y_AMPLITUDE = 0.03F;
    private static final float HEAD_TREMOR_Z_FREQ = 1.8F;
    private static final float HEAD_TREMOR_Z_AMPLITUDE = 0.04F;
    private static final float HEAD_TREMOR_X_FREQ = 2.2F;
    private static final float HEAD_TREMOR_X_AMPLITUDE = 0.05F;
    private static final float HEAD_TREMOR_Y_FREQ = 2.0F;
    private static final float HEAD_TREMOR_Y_AMPLITUDE = 0.04F;

    /**
     * Void core spin speed multiplies the whole tick time, so the added Y rotation keeps growing
     * with time; it stays bounded per frame only because the reset pass restores the initial
     * rotation first.
     */
    private static final float VOID_CORE_SPIN_SPEED = 0.04F;
    private static final float VOID_CORE_ROCK_FREQ = 0.05F;
    private static final float VOID_CORE_ROCK_AMPLITUDE = 0.05F;
    private static final float VOID_CORE_HOVER_FREQ = 0.08F;
    private static final float VOID_CORE_HOVER_AMPLITUDE = 0.3F;

    /**
     * Constants of the hash helper; changing them shifts every hash-derived phase, twitch window
     * and twitch direction.
     */
    private static final float HASH_SEED_MULTIPLIER = 12.9898F;
    private static final float HASH_SCALE = 43758.5453F;

    /**
     * Decor motion constants: frequencies multiply tick time and the DEG values are degrees,
     * converted to radians where they are applied.
     */
    private static final float HORN_SWAY_FREQ = 0.5F;
    private static final float HORN_SWAY_DEG = 2.5F;
    private static final float JAW_QUIVER_FREQ = 3.4F;
    private static final float JAW_QUIVER_DEG = 1.5F;
    private static final float SHOULDER_BREATH_FREQ = 0.18F;
    private static final float SHOULDER_BREATH_DEG = 2.0F;

    /**
     * Bone references looked up by name and kept between frames; a null entry means not yet looked
     * up or absent from the model, and it is looked up again on the next setCustomAnimations call.
     */
    private CoreGeoBone cachedRoot, cachedWaist, cachedChest, cachedHead, cachedVoidCore;
    private CoreGeoBone cachedTailRoot, cachedTailSeg1, cachedTailSeg2, cachedTailSeg3, cachedTailTip, cachedTailStinger;
    private final CoreGeoBone[] cachedVoidShards = new CoreGeoBone[4];
    private CoreGeoBone cachedVoidCoreGlow;
    private CoreGeoBone cachedNeck1, cachedNeck2;
    private CoreGeoBone[] cachedRibsLeft = new CoreGeoBone[3];
    private CoreGeoBone[] cachedRibsRight = new CoreGeoBone[3];
    private CoreGeoBone cachedSternum;
    private CoreGeoBone[] cachedSpineSegs = new CoreGeoBone[5];
    private CoreGeoBone cachedTendrilTopLeftSeg2, cachedTendrilTopRightSeg2;
    private CoreGeoBone cachedTendrilBottomLeftSeg2, cachedTendrilBottomRightSeg2;
    private CoreGeoBone cachedTendrilMidLeft, cachedTendrilMidRight;
    private CoreGeoBone cachedEyeSocketLeft, cachedEyeSocketRight;
    private CoreGeoBone cachedLeftArmMid, cachedRightArmMid;
    private CoreGeoBone cachedLeftLegMid, cachedRightLegMid;
    /**
     * BakedGeoModel the caches were built for; only setCustomAnimations updates it, and
     * handleAnimations compares against it to decide whether to drop its own caches.
     */
    private BakedGeoModel cachedBakedModel;

    /**
     * Bones that get rotation-only decor motion. The order must stay matched with the IDX
     * constants below, which index both decorBones and cachedDecorResetBones.
     */
    private static final String[] DECOR_BONE_NAMES = {
            "left_horn", "right_horn",
            "left_horn_tip", "right_horn_tip",
            "jaw_inner",
            "left_shoulder_plate", "right_shoulder_plate",
            "pelvis_plate",
            "left_hand", "right_hand",
            "left_foot", "right_foot"
    };
    /**
     * Positions in DECOR_BONE_NAMES; the horn indices 0 to 3 are also passed as hash seeds to
     * animateHornSway, so each horn gets its own phase.
     */
    private static final int IDX_HORN_L = 0, IDX_HORN_R = 1;
    private static final int IDX_HORN_TIP_L = 2, IDX_HORN_TIP_R = 3;
    private static final int IDX_JAW_INNER = 4;
    private static final int IDX_SHOULDER_PLATE_L = 5, IDX_SHOULDER_PLATE_R = 6;
    private static final int IDX_PELVIS_PLATE = 7;
    private static final int IDX_HAND_L = 8, IDX_HAND_R = 9;
    private static final int IDX_FOOT_L = 10, IDX_FOOT_R = 11;
    /**
     * Sized from DECOR_BONE_NAMES so the two arrays stay the same length; filled lazily in
     * setCustomAnimations and cleared when the baked model changes.
     */
    private final CoreGeoBone[] decorBones = new CoreGeoBone[DECOR_BONE_NAMES.length];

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
     * Bones whose rotation and position are restored to their initial snapshot before each
     * animation pass. Any bone that setCustomAnimations moves additively needs an entry here, or
     * in DECOR_BONE_NAMES for rotation only, or among the five core bones, otherwise its offset
     * would pile up from frame to frame. Hands and feet are in both lists, so they get both
     * resets.
     */
    private static final String[] RESET_BONE_NAMES = {
        "neck_1", "neck_2", "sternum", "void_core_glow",
        "tail_root", "tail_seg_1", "tail_seg_2", "tail_seg_3", "tail_tip", "tail_stinger",
        "void_shard_1", "void_shard_2", "void_shard_3", "void_shard_4",
        "spine_seg_1", "spine_seg_2", "spine_seg_3", "spine_seg_4", "spine_seg_5",
        "rib_left_upper", "rib_left_mid", "rib_left_lower",
        "rib_right_upper", "rib_right_mid", "rib_right_lower",
        "back_tendril_top_left_seg2", "back_tendril_top_right_seg2",
        "back_tendril_bottom_left_seg2", "back_tendril_bottom_right_seg2",
        "back_tendril_mid_left", "back_tendril_mid_right",
        "left_hand", "right_hand", "left_foot", "right_foot",
        "eye_socket_left", "eye_socket_right",
        "left_arm_mid", "right_arm_mid", "left_leg_mid", "right_leg_mid"
    };
    /**
     * Resolved from RESET_BONE_NAMES and DECOR_BONE_NAMES; setting either to null forces
     * handleAnimations to look them all up again.
     */
    private CoreGeoBone[] cachedResetBones;
    private CoreGeoBone[] cachedDecorResetBones;
    private static final float TWO_PI = (float)(Math.PI * 2.0);

    /**
     * Restores the pose before the parent runs the animation pass, so the offsets that
     * setCustomAnimations adds through get-then-set start each frame from the initial snapshot
     * instead of the last frame's result.
     */
    @Override
    public void handleAnimations(HushEntity animatable, long instanceId, AnimationState<HushEntity> animationState) {
        BakedGeoModel bakedModel = getBakedModel(getModelResource(animatable));
        // Rebuilds the reset arrays when the model instance differs from cachedBakedModel or after
        // setCustomAnimations has nulled them. Because cachedBakedModel is only updated in
        // setCustomAnimations, a model change can cause one rebuild here and a second on the
        // following frame.
        if (bakedModel != cachedBakedModel || cachedResetBones == null) {
            // Only the five core bones are cleared here; the other cached bones are cleared by
            // setCustomAnimations when it sees the same change.
            if (bakedModel != cachedBakedModel) {
                cachedRoot = cachedWaist = cachedChest = cachedHead = cachedVoidCore = null;
            }
            cachedResetBones = new CoreGeoBone[RESET_BONE_NAMES.length];
            for (int i = 0; i < RESET_BONE_NAMES.length; i++) {
                cachedResetBones[i] = getAnimationProcessor().getBone(RESET_BONE_NAMES[i]);
            }
            cachedDecorResetBones = new CoreGeoBone[DECOR_BONE_NAMES.length];
            for (int i = 0; i < DECOR_BONE_NAMES.length; i++) {
                cachedDecorResetBones[i] = getAnimationProcessor().getBone(DECOR_BONE_NAMES[i]);
            }
        }

        // Each core bone is looked up once and then reused; when the bone is absent, the lookup is
        // repeated on every call, since the null cache is never distinguished from a missing bone.
        CoreGeoBone root = cachedRoot != null ? cachedRoot : (cachedRoot = getAnimationProcessor().getBone("root"));
        CoreGeoBone waist = cachedWaist != null ? cachedWaist : (cachedWaist = getAnimationProcessor().getBone("waist"));
        CoreGeoBone chest = cachedChest != null ? cachedChest : (cachedChest = getAnimationProcessor().getBone("chest"));
        CoreGeoBone head = cachedHead != null ? cachedHead : (cachedHead = getAnimationProcessor().getBone("head"));
        CoreGeoBone voidCore = cachedVoidCore != null ? cachedVoidCore : (cachedVoidCore = getAnimationProcessor().getBone("void_core"));

        // While the climb state is ON_CEILING the root keeps the rotation and position it already
        // holds and is not reset here. The same state also skips the in-fluid root pitch in
        // setCustomAnimations.
        if (root != null && animatable.getClimbState() != HushEntity.ClimbState.ON_CEILING) {
            resetRotationToInitial(root);
            resetPositionToInitial(root);
        }
        // Waist, chest and void core receive both rotation and position offsets later, so both are
        // reset; head only gets rotation offsets and is reset in rotation only.
        if (waist != null) { resetRotationToInitial(waist); resetPositionToInitial(waist); }
        if (chest != null) { resetRotationToInitial(chest); resetPositionToInitial(chest); }
        if (head != null) resetRotationToInitial(head);
        if (voidCore != null) { resetRotationToInitial(voidCore); resetPositionToInitial(voidCore); }
        for (CoreGeoBone b : cachedResetBones) {
            if (b != null) {
                resetRotationToInitial(b);
                resetPositionToInitial(b);
            }
        }
        // Decor bones get only rotation offsets, so their position is left alone here; hands and
        // feet still get a position reset through cachedResetBones.
        for (CoreGeoBone decorBone : cachedDecorResetBones) {
            if (decorBone != null) resetRotationToInitial(decorBone);
        }
        
        // Runs after every reset above, so the parent's animation pass and the custom offsets are
        // built on the restored pose.
        super.handleAnimations(animatable, instanceId, animationState);
    }

    /**
     * Adds all procedural motion after the parent pass. Each block tests its own bones for null,
     * so a model lacking a bone just loses that piece of motion. Most blocks apply only when
     * animatable.m_6084_() is true, and head tracking and walking also stop while a triggered
     * animation plays.
     */
    @Override
    public void setCustomAnimations(HushEntity animatable, long instanceId, AnimationState<HushEntity> animationState) {
        BakedGeoModel bakedModel = getBakedModel(getModelResource(animatable));
        // A new baked model means every cached bone may belong to the old model, so all references
        // and both reset arrays are dropped. Nulling cachedResetBones makes the next
        // handleAnimations rebuild them against the new model.
        if (bakedModel != cachedBakedModel) {
            cachedBakedModel = bakedModel;
            cachedRoot = null;
            cachedWaist = null;
            cachedChest = null;
            cachedHead = null;
            cachedVoidCore = null;
            cachedTailRoot = null;
            cachedTailSeg1 = null;
            cachedTailSeg2 = null;
            cachedTailSeg3 = null;
            cachedTailTip = null;
            cachedTailStinger = null;
            Arrays.fill(cachedVoidShards, null);
            cachedVoidCoreGlow = null;
            cachedNeck1 = null;
            cachedNeck2 = null;
            Arrays.fill(cachedRibsLeft, null);
            Arrays.fill(cachedRibsRight, null);
            cachedSternum = null;
            Arrays.fill(cachedSpineSegs, null);
            Arrays.fill(decorBones, null);
            cachedTendrilTopLeftSeg2 = null;
            cachedTendrilTopRightSeg2 = null;
            cachedTendrilBottomLeftSeg2 = null;
            cachedTendrilBottomRightSeg2 = null;
            cachedTendrilMidLeft = null;
            cachedTendrilMidRight = null;
            cachedEyeSocketLeft = null;
            cachedEyeSocketRight = null;
            cachedLeftArmMid = null;
            cachedRightArmMid = null;
            cachedLeftLegMid = null;
            cachedRightLegMid = null;
            cachedResetBones = null;
            cachedDecorResetBones = null;
        }

        CoreGeoBone root = cachedRoot != null ? cachedRoot : (cachedRoot = getAnimationProcessor().getBone("root"));
        CoreGeoBone waist = cachedWaist != null ? cachedWaist : (cachedWaist = getAnimationProcessor().getBone("waist"));
        CoreGeoBone chest = cachedChest != null ? cachedChest : (cachedChest = getAnimationProcessor().getBone("chest"));
        CoreGeoBone head = cachedHead != null ? cachedHead : (cachedHead = getAnimationProcessor().getBone("head"));
        CoreGeoBone voidCore = cachedVoidCore != null ? cachedVoidCore : (cachedVoidCore = getAnimationProcessor().getBone("void_core"));

        // Fills decor slots lazily; only null slots are looked up, so after the first successful
        // lookup this loop does no name lookups.
        for (int i = 0; i < decorBones.length; i++) {
            if (decorBones[i] == null) {
                decorBones[i] = getAnimationProcessor().getBone(DECOR_BONE_NAMES[i]);
            }
        }

        CoreGeoBone tailRoot = cachedTailRoot != null ? cachedTailRoot : (cachedTailRoot = getAnimationProcessor().getBone("tail_root"));
        CoreGeoBone tailSeg1 = cachedTailSeg1 != null ? cachedTailSeg1 : (cachedTailSeg1 = getAnimationProcessor().getBone("tail_seg_1"));
        CoreGeoBone tailSeg2 = cachedTailSeg2 != null ? cachedTailSeg2 : (cachedTailSeg2 = getAnimationProcessor().getBone("tail_seg_2"));
        CoreGeoBone tailSeg3 = cachedTailSeg3 != null ? cachedTailSeg3 : (cachedTailSeg3 = getAnimationProcessor().getBone("tail_seg_3"));
        CoreGeoBone tailTip = cachedTailTip != null ? cachedTailTip : (cachedTailTip = getAnimationProcessor().getBone("tail_tip"));
        CoreGeoBone tailStinger = cachedTailStinger != null ? cachedTailStinger : (cachedTailStinger = getAnimationProcessor().getBone("tail_stinger"));

        // Shard and spine names are numbered from 1, so slot i holds void_shard_(i+1) and
        // spine_seg_(i+1).
        for (int i = 0; i < 4; i++) {
            if (cachedVoidShards[i] == null) {
                cachedVoidShards[i] = getAnimationProcessor().getBone("void_shard_" + (i+1));
            }
        }

        CoreGeoBone voidCoreGlow = cachedVoidCoreGlow != null ? cachedVoidCoreGlow : (cachedVoidCoreGlow = getAnimationProcessor().getBone("void_core_glow"));
        CoreGeoBone neck1 = cachedNeck1 != null ? cachedNeck1 : (cachedNeck1 = getAnimationProcessor().getBone("neck_1"));
        CoreGeoBone neck2 = cachedNeck2 != null ? cachedNeck2 : (cachedNeck2 = getAnimationProcessor().getBone("neck_2"));

        // Slot 0 is upper, 1 mid and 2 lower, for both sides, so cachedRibsLeft[i] and
        // cachedRibsRight[i] are mirrored pairs.
        for (int i = 0; i < 3; i++) {
            if (cachedRibsLeft[i] == null) {
                cachedRibsLeft[i] = getAnimationProcessor().getBone("rib_left_" + (i == 0 ? "upper" : i == 1 ? "mid" : "lower"));
            }
            if (cachedRibsRight[i] == null) {
                cachedRibsRight[i] = getAnimationProcessor().getBone("rib_right_" + (i == 0 ? "upper" : i == 1 ? "mid" : "lower"));
            }
        }

        CoreGeoBone sternum = cachedSternum != null ? cachedSternum : (cachedSternum = getAnimationProcessor().getBone("sternum"));

        for (int i = 0; i < 5; i++) {
            if (cachedSpineSegs[i] == null) {
                cachedSpineSegs[i] = getAnimationProcessor().getBone("spine_seg_" + (i+1));
            }
        }

        if (cachedTendrilTopLeftSeg2 == null) cachedTendrilTopLeftSeg2 = getAnimationProcessor().getBone("back_tendril_top_left_seg2");
        if (cachedTendrilTopRightSeg2 == null) cachedTendrilTopRightSeg2 = getAnimationProcessor().getBone("back_tendril_top_right_seg2");
        if (cachedTendrilBottomLeftSeg2 == null) cachedTendrilBottomLeftSeg2 = getAnimationProcessor().getBone("back_tendril_bottom_left_seg2");
        if (cachedTendrilBottomRightSeg2 == null) cachedTendrilBottomRightSeg2 = getAnimationProcessor().getBone("back_tendril_bottom_right_seg2");
        if (cachedTendrilMidLeft == null) cachedTendrilMidLeft = getAnimationProcessor().getBone("back_tendril_mid_left");
        if (cachedTendrilMidRight == null) cachedTendrilMidRight = getAnimationProcessor().getBone("back_tendril_mid_right");

        if (cachedEyeSocketLeft == null) cachedEyeSocketLeft = getAnimationProcessor().getBone("eye_socket_left");
        if (cachedEyeSocketRight == null) cachedEyeSocketRight = getAnimationProcessor().getBone("eye_socket_right");
        if (cachedLeftArmMid == null) cachedLeftArmMid = getAnimationProcessor().getBone("left_arm_mid");
        if (cachedRightArmMid == null) cachedRightArmMid = getAnimationProcessor().getBone("right_arm_mid");
        if (cachedLeftLegMid == null) cachedLeftLegMid = getAnimationProcessor().getBone("left_leg_mid");
        if (cachedRightLegMid == null) cachedRightLegMid = getAnimationProcessor().getBone("right_leg_mid");

        // The parent call comes before the custom offsets, so every offset below is added on top
        // of whatever that call left on the bones.
        super.setCustomAnimations(animatable, instanceId, animationState);

        // Checked once per frame and used to stop both head tracking and the walking sway while a
        // triggered animation plays.
        boolean playingTriggered = HushAnimations.isPlayingTriggeredAnimation(animatable);

        final boolean inFluid = animatable.isInFluid();

        // In fluid, the root is tilted by animatable.m_146909_() converted from degrees to
        // radians, except when the climb state is ON_CEILING.
        if (inFluid && root != null && animatable.getClimbState() != HushEntity.ClimbState.ON_CEILING) {
            float pitchRad = animatable.m_146909_() * (float)(Math.PI / 180.0);
            root.setRotX(root.getRotX() + pitchRad);
        }

        // Head tracking applies in the GROUND, ON_CEILING and CLIMBING_WALL states; any other
        // climb state disables it.
        HushEntity.ClimbState climb = animatable.getClimbState();
        boolean canTrack = (climb == HushEntity.ClimbState.GROUND)
                || (climb == HushEntity.ClimbState.ON_CEILING)
                || (climb == HushEntity.ClimbState.CLIMBING_WALL);
        if (head != null && canTrack
                && !animatable.isSqueezing()
                && !animatable.isInFluid()
                && !playingTriggered) {

            // Without entity model data there are no look angles, so both the twitch and the
            // tracking are skipped for that frame.
            EntityModelData entityData = (EntityModelData) animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Tick count plus partial tick gives a continuous time value between ticks.
                float time = animatable.f_19797_ + animationState.getPartialTick();

                // Intensity scales every twitch angle; at attention 0 it is 0.45 and at attention
                // 100 it is 0.45 + 0.55 = 1.0.
                float intensity = TWITCH_INTENSITY_BASE
                        + (animatable.getAttentionLevel() / 100.0F) * TWITCH_INTENSITY_ATTENTION_SCALE;
                float twitchYaw = 0.0F, twitchPitch = 0.0F, twitchRoll = 0.0F;

                // Splits time into 34-tick windows. Example: time 70 gives windowIndex 2 and
                // windowTime 70 - 68 = 2.
                int windowIndex = (int) (time / TWITCH_WINDOW_TICKS);
                float windowTime = time - windowIndex * TWITCH_WINDOW_TICKS;
                // The long product is cast to int, which keeps its low 32 bits; that value shifts
                // the window sequence so instances with different offsets fire in different
                // windows.
                int seededWindow = windowIndex + (int) (instanceId * 0x9E3779B1L);
                // Higher attention raises the threshold, so more windows pass the hash test: 0.35
                // at attention 0, 0.35 + 0.5 = 0.85 at attention 100.
                float fireThreshold = TWITCH_FIRE_THRESHOLD_BASE
                        + (animatable.getAttentionLevel() / 100.0F) * TWITCH_FIRE_THRESHOLD_ATTENTION_SCALE;
                // The hash of a window is the same on every frame of that window, so the fire
                // decision and direction hold steady for the whole burst.
                if (hash(seededWindow) < fireThreshold && windowTime < TWITCH_BURST_TICKS) {
                    // Squared envelope fades the twitch over the 5-tick burst. Example: windowTime
                    // 2 gives 1 - 2/5 = 0.6, squared 0.36; at windowTime 0 it is 1.
                    float env = 1.0F - windowTime / TWITCH_BURST_TICKS;
                    env *= env;
                    // Seeds derived from seededWindow with different multipliers give independent
                    // values for direction and pitch within one window; yaw and roll share dir and
                    // shake, so they move together.
                    float dir = hash(seededWindow * 7 + 3) * 2.0F - 1.0F;
                    float shake = Mth.m_14089_(windowTime * 3.1F);
                    twitchYaw = dir * TWITCH_YAW_DEG * env * shake * intensity;
                    twitchPitch = (hash(seededWindow * 13 + 5) - 0.5F) * TWITCH_PITCH_DEG * env
                            * Mth.m_14089_(windowTime * 2.6F + 1.0F) * intensity;
                    twitchRoll = dir * TWITCH_ROLL_DEG * env * shake * intensity;
                }

                // Look angles come in degrees and are converted to radians before being spread
                // over the neck and head.
                float pitch = entityData.headPitch() * (float)(Math.PI / 180.0);
                float yaw = entityData.netHeadYaw() * (float)(Math.PI / 180.0);
                // On the ceiling both look angles are negated before use.
                if (climb == HushEntity.ClimbState.ON_CEILING) {
                    pitch = -pitch;
                    yaw = -yaw;
                }

                // Pitch is split 0.20 / 0.30 / 0.50 and yaw 0.25 / 0.30 / 0.45 across neck1, neck2
                // and head, so each sums to 1.0 and the whole chain turns by the full look angle.
                // A missing neck bone drops its share.
                if (neck1 != null) {
                    neck1.setRotX(neck1.getRotX() + pitch * 0.20F);
                    neck1.setRotY(neck1.getRotY() + yaw * 0.25F);
                }
                if (neck2 != null) {
                    neck2.setRotX(neck2.getRotX() + pitch * 0.30F);
                    neck2.setRotY(neck2.getRotY() + yaw * 0.30F);
                }

                // Twitch angles are in degrees and are converted here; the head alone carries
                // them, not the neck.
                head.setRotX(head.getRotX() + pitch * 0.50F + twitchPitch * (float)(Math.PI / 180.0));
                head.setRotY(head.getRotY() + yaw * 0.45F + twitchYaw * (float)(Math.PI / 180.0));
                head.setRotZ(head.getRotZ() + twitchRoll * (float)(Math.PI / 180.0));
            }
        }

        // Sanity below 50 maps linearly to a glitch factor from 0 at 50 up to 1 at 0. Example:
        // sanity 25 gives (50 - 25) / 50 = 0.5.
        float sanity = HushClientState.getSanity();
        float sanityGlitchFactor = sanity < 50.0F ? (50.0F - sanity) / 50.0F : 0.0F;

        // HUNTING and ENRAGED count as aggressive; either that or any glitch factor enables the
        // tremor below.
        boolean isAggressiveState = animatable.getHushState() == HushEntity.HushState.HUNTING ||
                animatable.getHushState() == HushEntity.HushState.ENRAGED;

        if ((isAggressiveState || sanityGlitchFactor > 0.0F)) {
            float partialTicks = animationState.getPartialTick();
            float time = animatable.f_19797_ + partialTicks;

            // Aggressive states start the amplitude multiplier at 1.0, others at 0.2, and the
            // glitch factor adds on top. Example: calm with sanity 25 gives mult 0.2 + 0.5 × 1.5 =
            // 0.95 and freqMult 1 + 0.5 × 0.8 = 1.4.
            float mult = (isAggressiveState ? 1.0F : 0.2F) + (sanityGlitchFactor * 1.5F);
            float freqMult = 1.0F + (sanityGlitchFactor * 0.8F);

            if (chest != null) {
                chest.setRotZ(chest.getRotZ() + Mth.m_14031_(time * CHEST_TREMOR_Z_FREQ * freqMult) * CHEST_TREMOR_Z_AMPLITUDE * mult);
                chest.setRotX(chest.getRotX() + Mth.m_14089_(time * CHEST_TREMOR_X_FREQ * freqMult) * CHEST_TREMOR_X_AMPLITUDE * mult);
                chest.setRotY(chest.getRotY() + Mth.m_14031_(time * CHEST_TREMOR_Y_FREQ * freqMult) * CHEST_TREMOR_Y_AMPLITUDE * mult);
            }
            if (head != null) {
                head.setRotZ(head.getRotZ() + Mth.m_14089_(time * HEAD_TREMOR_Z_FREQ * freqMult) * HEAD_TREMOR_Z_AMPLITUDE * mult);
                head.setRotX(head.getRotX() + Mth.m_14031_(time * HEAD_TREMOR_X_FREQ * freqMult) * HEAD_TREMOR_X_AMPLITUDE * mult);
                head.setRotY(head.getRotY() + Mth.m_14031_(time * HEAD_TREMOR_Y_FREQ * freqMult) * HEAD_TREMOR_Y_AMPLITUDE * mult);
            }
        }

        // Idle motion block, run only when animatable.m_6084_() is true. Most of its intensities
        // are a base plus a share of the attention fraction; for example, decor intensity at
        // attention 50 is 0.4 + 0.5 × 0.6 = 0.7.
        if (animatable.m_6084_()) {
            float time = animatable.f_19797_ + animationState.getPartialTick();
            float attentionFrac = animatable.getAttentionLevel() / 100.0F;

            if (voidCore != null) {
                // The added Y rotation is the full time times the spin speed, not a per-frame
                // step, so the angle rises steadily; the hover offset moves posY, which the reset
                // pass restores.
                voidCore.setRotY(voidCore.getRotY() + time * VOID_CORE_SPIN_SPEED);
                voidCore.setRotX(voidCore.getRotX() + Mth.m_14031_(time * VOID_CORE_ROCK_FREQ) * VOID_CORE_ROCK_AMPLITUDE);
                voidCore.setPosY(voidCore.getPosY() + Mth.m_14089_(time * VOID_CORE_HOVER_FREQ) * VOID_CORE_HOVER_AMPLITUDE);
            }

            float decorIntensity = 0.4F + attentionFrac * 0.6F;

            // The sign of reach mirrors the right side, and the tips use reach 1.6 for a wider
            // swing than the horn bases.
            animateHornSway(decorBones[IDX_HORN_L],     time, decorIntensity, IDX_HORN_L,     1.0F);
            animateHornSway(decorBones[IDX_HORN_R],     time, decorIntensity, IDX_HORN_R,    -1.0F);
            animateHornSway(decorBones[IDX_HORN_TIP_L], time, decorIntensity, IDX_HORN_TIP_L, 1.6F);
            animateHornSway(decorBones[IDX_HORN_TIP_R], time, decorIntensity, IDX_HORN_TIP_R, -1.6F);

            animateJawInner(decorBones[IDX_JAW_INNER], time, decorIntensity);

            animateShoulderSinew(decorBones[IDX_SHOULDER_PLATE_L], time, decorIntensity,  1.0F);
            animateShoulderSinew(decorBones[IDX_SHOULDER_PLATE_R], time, decorIntensity, -1.0F);

            // Arguments are frequency, amplitude in degrees, hash seed and side; each bone has its
            // own seed so their phases differ, and side mirrors the Z sway on the right.
            genericFlutter(decorBones[IDX_PELVIS_PLATE], time, decorIntensity, 0.25F, 1.5F, 4, 1.0F);
            genericFlutter(decorBones[IDX_HAND_L],       time, decorIntensity, 0.80F, 2.0F, 5, 1.0F);
            genericFlutter(decorBones[IDX_HAND_R],       time, decorIntensity, 0.80F, 2.0F, 6, -1.0F);
            genericFlutter(decorBones[IDX_FOOT_L],       time, decorIntensity, 0.20F, 1.0F, 7, 1.0F);
            genericFlutter(decorBones[IDX_FOOT_R],       time, decorIntensity, 0.20F, 1.0F, 8, -1.0F);

            // The whole tail wave is skipped when tail_root is absent, even if later segments
            // exist; missing later segments are skipped one by one.
            if (tailRoot != null) {
                // Tail intensity also speeds the wave. Example: attention 0 gives intensity 0.3
                // and baseFreq 0.4 + 0.3 × 0.3 = 0.49; attention 100 gives 1.0 and 0.7.
                float tailIntensity = (0.3F + attentionFrac * 0.7F);
                float baseFreq = 0.4F + tailIntensity * 0.3F;
                // Phase offsets step 0.5 down the tail and amplitudes rise from 2 to 10 degrees,
                // so the motion lags and grows toward the stinger. The three arrays are matched by
                // index and must keep the same length.
                float[] offsets = {0.0F, 0.5F, 1.0F, 1.5F, 2.0F, 2.5F};
                CoreGeoBone[] bones = {tailRoot, tailSeg1, tailSeg2, tailSeg3, tailTip, tailStinger};
                float[] ampDeg = {2.0F, 3.5F, 5.0F, 6.5F, 8.0F, 10.0F};

                for (int i = 0; i < bones.length; i++) {
                    if (bones[i] != null) {
                        float phase = offsets[i];
                        float rotY = Mth.m_14031_(time * baseFreq * 1.3F + phase) * ampDeg[i] * tailIntensity * (float)(Math.PI / 180.0);
                        float rotZ = Mth.m_14089_(time * baseFreq * 0.9F + phase) * ampDeg[i] * 0.5F * tailIntensity * (float)(Math.PI / 180.0);
                        bones[i].setRotY(bones[i].getRotY() + rotY);
                        bones[i].setRotZ(bones[i].getRotZ() + rotZ);
                    }
                }
            }

            // Sets an absolute uniform scale around 1.0 on the glow bone each frame; the offsets
            // add up to at most 0.15 either way.
            if (voidCoreGlow != null) {
                float scale = 1.0F + Mth.m_14031_(time * 0.15F) * 0.1F + Mth.m_14089_(time * 0.23F) * 0.05F;
                voidCoreGlow.setScaleX(scale);
                voidCoreGlow.setScaleY(scale);
                voidCoreGlow.setScaleZ(scale);
            }

            // Shard positions are set outright instead of added, so any keyframed position on a
            // shard is replaced by the orbit.
            float orbitSpeed = 0.03F;
            for (int i = 0; i < 4; i++) {
                if (cachedVoidShards[i] != null) {
                    // The 1.57 step per shard spaces the four shards about a quarter turn apart on
                    // a circle of radius 1.5.
                    float orbitAngle = time * orbitSpeed + i * 1.57F;
                    float shardX = Mth.m_14089_(orbitAngle) * 1.5F;
                    float shardZ = Mth.m_14031_(orbitAngle) * 1.5F;
                    float shardY = Mth.m_14031_(time * 0.12F + i) * 0.5F;

                    // Each shard's Y rotation adds twice the orbit rate times the full time, which
                    // grows with time like the void core spin.
                    cachedVoidShards[i].setPosX(shardX);
                    cachedVoidShards[i].setPosY(shardY);
                    cachedVoidShards[i].setPosZ(shardZ);
                    cachedVoidShards[i].setRotY(cachedVoidShards[i].getRotY() + time * orbitSpeed * 2.0F);
                }
            }

            // RIB BREATHING ANIMATION
            float ribIntensity = 0.2F + attentionFrac * 0.8F;
            // One shared breath cycle drives all ribs and the sternum; ribIntensity ranges from
            // 0.2 at attention 0 to 1.0 at attention 100.
            float breathCycle = Mth.m_14031_(time * 0.08F);

            // Each rib level adds its own faster ripple, offset by 0.3 per level, on top of the
            // shared cycle.
            for (int i = 0; i < 3; i++) {
                float phase = i * 0.3F;
                float expand = breathCycle * 0.03F * ribIntensity + Mth.m_14031_(time * 0.21F + phase) * 0.01F * ribIntensity;

                // Left ribs rotate by +expand and right ribs by -expand to mirror the motion;
                // scaleX is set outright to 1 + expand × 0.3 rather than added.
                if (cachedRibsLeft[i] != null) {
                    cachedRibsLeft[i].setRotZ(cachedRibsLeft[i].getRotZ() + expand);
                    cachedRibsLeft[i].setScaleX(1.0F + expand * 0.3F);
                }
                if (cachedRibsRight[i] != null) {
                    cachedRibsRight[i].setRotZ(cachedRibsRight[i].getRotZ() - expand);
                    cachedRibsRight[i].setScaleX(1.0F + expand * 0.3F);
                }
            }

            // The sternum moves at the same 0.08 rate as the shared breath cycle, so it bobs in
            // step with the ribs.
            if (sternum != null) {
                float sternumBob = Mth.m_14031_(time * 0.08F) * 0.15F * ribIntensity;
                sternum.setPosY(sternum.getPosY() + sternumBob);
            }

            // SPINE ANIMATION
            float spineIntensity = 0.3F + attentionFrac * 0.5F;
            // The 0.7 phase step per segment makes the spine sway travel as a wave along the five
            // segments; the amplitude is 1.5 degrees times spineIntensity.
            for (int i = 0; i < 5; i++) {
                if (cachedSpineSegs[i] != null) {
                    float phase = i * 0.7F;
                    float sway = Mth.m_14031_(time * 0.6F + phase) * 1.5F * spineIntensity * (float)(Math.PI / 180.0);
                    cachedSpineSegs[i].setRotY(cachedSpineSegs[i].getRotY() + sway);
                }
            }

            // NECK ANIMATION
            float neckIntensity = 0.3F + attentionFrac * 0.4F;
            // These idle neck offsets are added after any head-tracking offsets from earlier in
            // this method, so both combine on neck1 and neck2.
            if (neck1 != null) {
                neck1.setRotZ(neck1.getRotZ() + Mth.m_14031_(time * 0.35F) * 1.5F * neckIntensity * (float)(Math.PI / 180.0));
                neck1.setRotY(neck1.getRotY() + Mth.m_14089_(time * 0.28F) * 1.0F * neckIntensity * (float)(Math.PI / 180.0));
            }
            if (neck2 != null) {
                neck2.setRotZ(neck2.getRotZ() + Mth.m_14031_(time * 0.42F + 1.0F) * 1.2F * neckIntensity * (float)(Math.PI / 180.0));
                neck2.setRotY(neck2.getRotY() + Mth.m_14089_(time * 0.33F + 1.0F) * 0.8F * neckIntensity * (float)(Math.PI / 180.0));
            }

            // BACK TENDRIL ANIMATION (RIGGED)
            float tendrilIntensity = 0.4F + attentionFrac * 0.6F;
            // Arguments are frequency, amplitude in degrees and hash seed; each tendril has its
            // own seed, so no two share a phase.
            animateTendril(cachedTendrilTopLeftSeg2,      time, tendrilIntensity, 0.55F, 4.5F, 40);
            animateTendril(cachedTendrilTopRightSeg2,     time, tendrilIntensity, 0.55F, 4.5F, 41);
            animateTendril(cachedTendrilBottomLeftSeg2,   time, tendrilIntensity, 0.50F, 5.0F, 42);
            animateTendril(cachedTendrilBottomRightSeg2,  time, tendrilIntensity, 0.50F, 5.0F, 43);
            animateTendril(cachedTendrilMidLeft,          time, tendrilIntensity, 0.70F, 3.5F, 44);
            animateTendril(cachedTendrilMidRight,         time, tendrilIntensity, 0.70F, 3.5F, 45);

            // EYE SOCKET PULSE
            float eyeIntensity = 0.5F + attentionFrac * 0.5F;
            // The side value sets slightly different pulse rates, 0.135 for the left and 0.105 for
            // the right, so the two sockets drift out of step.
            animateEyeSocket(cachedEyeSocketLeft,  time, eyeIntensity, 1.0F);
            animateEyeSocket(cachedEyeSocketRight, time, eyeIntensity, -1.0F);

            // LIMB MID-JOINT ANIMATION
            float limbIntensity = 0.2F + attentionFrac * 0.5F;
            // While the horizontal speed measure exceeds 0.0004, arm mid joints drop to 15% of the
            // idle intensity. Example: attention 0 gives limbIntensity 0.2, so moving arms get
            // 0.03.
            float armLimbIntensity = animatable.m_20184_().m_165925_() > 0.0004 ? limbIntensity * 0.15F : limbIntensity;

            // Leg mid joints keep the full limb intensity whether moving or not; seeds 50 to 53
            // give each joint its own phase.
            animateLimbMid(cachedLeftArmMid,  time, armLimbIntensity, 0.45F, 2.0F, 50,  1.0F);
            animateLimbMid(cachedRightArmMid, time, armLimbIntensity, 0.45F, 2.0F, 51, -1.0F);
            animateLimbMid(cachedLeftLegMid,  time, limbIntensity,    0.35F, 1.5F, 52,  1.0F);
            animateLimbMid(cachedRightLegMid, time, limbIntensity,    0.35F, 1.5F, 53, -1.0F);
        }

        // WALKING ANIMATION
        if (animatable.m_6084_()
                && waist != null
                && chest != null
                && animatable.getClimbState() == HushEntity.ClimbState.GROUND
                && !animatable.isSqueezing()
                && !animatable.isInFluid()
                && !playingTriggered) {

            // The block wrapping this runs only when m_6084_() is true, both waist and chest
            // exist, the climb state is GROUND, and the entity is not squeezing, in fluid or
            // playing a triggered animation.
            float swingPhase = animationState.getLimbSwing();
            float swingAmount = animationState.getLimbSwingAmount();
            double speedSq = animatable.m_20184_().m_165925_();

            // When the limb swing reports no motion but the speed measure shows movement, swing
            // amount is rebuilt from speed and capped at 1.5. Example: speedSq 0.01 gives sqrt 0.1
            // × 4 = 0.4; speedSq 0.2 gives about 1.79, capped to 1.5.
            if (swingAmount <= 0.005F && speedSq > 0.0004) {
                swingAmount = (float) Math.min(1.5, Math.sqrt(speedSq) * 4.0);
            }

            // At or below 0.005 the body sway, lean and incline are all skipped.
            if (swingAmount > 0.005F) {
                // Used as a weight on each sway angle, held within 0 to 1.5.
                float locomotionWeight = Mth.m_14036_(swingAmount, 0.0F, 1.5F);
                boolean isSprinting = HushAnimations.isSprintingGait(animatable, swingAmount, speedSq);

                float addedChestRotX = 0.0F, addedChestRotY = 0.0F, addedChestRotZ = 0.0F;
                float addedWaistRotX = 0.0F, addedWaistRotY = 0.0F, addedWaistRotZ = 0.0F;

                // The sprinting gait sways only the waist, with wider angles and no chest
                // counter-rotation or vertical bob.
                if (isSprinting) {
                    float swayFreq = 1.0F;
                    addedWaistRotZ = Mth.m_14089_(swingPhase * swayFreq) * 9.0F * (float)(Math.PI / 180.0) * locomotionWeight;
                    addedWaistRotY = Mth.m_14031_(swingPhase * swayFreq) * 11.0F * (float)(Math.PI / 180.0) * locomotionWeight;
                } else {
                    // The walking gait sways the waist and turns the chest partly back against it
                    // (half the roll, 0.4 of the yaw), and dips the waist once per half swing
                    // cycle.
                    addedWaistRotZ = Mth.m_14089_(swingPhase) * 3.5F * (float)(Math.PI / 180.0) * locomotionWeight;
                    addedChestRotZ = -addedWaistRotZ * 0.5F;
                    addedWaistRotY = Mth.m_14031_(swingPhase) * 4.5F * (float)(Math.PI / 180.0) * locomotionWeight;
                    addedChestRotY = -addedWaistRotY * 0.4F;
                    float bob = -Math.abs(Mth.m_14031_(swingPhase)) * 0.3F * locomotionWeight;
                    waist.setPosY(waist.getPosY() + bob);
                }

                // The difference of the two animatable yaw values is passed through Mth.m_14177_
                // before it is scaled into lean.
                float turnDelta = Mth.m_14177_(animatable.m_146908_() - animatable.f_19859_);
                // Lean is 0.4 degrees per degree of turnDelta, capped at ±12 degrees. Example:
                // turnDelta 20 gives 8 degrees; turnDelta 30 or more hits the cap.
                float turnLeanRoll = Mth.m_14036_(turnDelta * 0.4F, -12.0F, 12.0F) * (float)(Math.PI / 180.0);

                // Vertical velocity tilts the body: 15 degrees per unit, capped at ±10, when
                // m_20096_() is false and not in fluid; otherwise 8 per unit, capped at ±6, and
                // only when speedSq exceeds 0.001. Example: velY -0.5 gives 7.5 degrees in the
                // first case and 4 in the second.
                double velY = animatable.m_20184_().f_82480_;
                float inclinePitch = 0.0F;
                if (!animatable.m_20096_() && !animatable.isInFluid()) {
                    inclinePitch = (float) Mth.m_14008_(-velY * 15.0, -10.0, 10.0) * (float)(Math.PI / 180.0);
                } else if (speedSq > 0.001) {
                    inclinePitch = (float) Mth.m_14008_(-velY * 8.0, -6.0, 6.0) * (float)(Math.PI / 180.0);
                }

                // The turn lean is split 0.6 / 0.4 between waist and chest, and the incline evenly
                // between them.
                addedWaistRotZ += turnLeanRoll * 0.6F;
                addedChestRotZ += turnLeanRoll * 0.4F;
                addedWaistRotX += inclinePitch * 0.5F;
                addedChestRotX += inclinePitch * 0.5F;

                // All accumulated offsets are added in one place, so waist and chest each receive
                // exactly one addition per axis per frame.
                waist.setRotX(waist.getRotX() + addedWaistRotX);
                waist.setRotY(waist.getRotY() + addedWaistRotY);
                waist.setRotZ(waist.getRotZ() + addedWaistRotZ);
                chest.setRotX(chest.getRotX() + addedChestRotX);
                chest.setRotY(chest.getRotY() + addedChestRotY);
                chest.setRotZ(chest.getRotZ() + addedChestRotZ);

                // The head subtracts the full waist and chest offsets so the body sway cancels out
                // at the head.
                if (head != null) {
                    head.setRotX(head.getRotX() - addedWaistRotX - addedChestRotX);
                    head.setRotY(head.getRotY() - addedWaistRotY - addedChestRotY);
                    head.setRotZ(head.getRotZ() - addedWaistRotZ - addedChestRotZ);
                }
            }
        }

        // ILLUSION HIDE/SHOW
        if (animatable.isIllusion() && animatable.getIllusionType() == IllusionType.CORNER_PEEK) {
            // CORNER_PEEK illusions hide the tail and pelvis plate; every other case restores them
            // to unit scale each frame.
            hideBone(tailRoot);
            hideBone(decorBones[IDX_PELVIS_PLATE]);
        } else {
            showBone(tailRoot);
            showBone(decorBones[IDX_PELVIS_PLATE]);
        }

        // A morphed entity hides the root. A vanishing, non-morphed entity leaves the root scale
        // as it is, and any other entity gets the root set to unit scale.
        if (animatable.isMorphed()) {
            hideBone(root);
        } else if (!animatable.isVanishing()) {
            showBone(root);
        }
    }

    /**
     * Deterministic: the same seed always gives the same value, which lets the phases and twitch
     * decisions stay fixed without keeping any state.
     */
    private static float hash(int seed) {
        return Mth.m_14187_(Mth.m_14031_(seed * HASH_SEED_MULTIPLIER) * HASH_SCALE);
    }

    /**
     * The phase comes from the hash of the seed times 2π, so each seed keeps a fixed offset; reach
     * scales the amplitude and its sign mirrors the direction. Only Z rotation changes.
     */
    private static void animateHornSway(CoreGeoBone bone, float time, float intensity, int seed, float reach) {
        if (bone == null) return;
        float phase = hash(seed * 23 + 7) * (float)(Math.PI * 2.0);
        float amp = HORN_SWAY_DEG * intensity * reach;
        bone.setRotZ(bone.getRotZ() + Mth.m_14031_(time * HORN_SWAY_FREQ + phase) * amp * (float)(Math.PI / 180.0));
    }

    /**
     * Shares one phase for all instances; only the amplitude follows intensity.
     */
    private static void animateJawInner(CoreGeoBone bone, float time, float intensity) {
        if (bone == null) return;
        bone.setRotX(bone.getRotX() + Mth.m_14031_(time * JAW_QUIVER_FREQ) * JAW_QUIVER_DEG * intensity * (float)(Math.PI / 180.0));
    }

    /**
     * Intensity raises both the breathing rate and the amplitude. Example: intensity 0.7 gives
     * frequency 0.18 × (0.6 + 0.42) ≈ 0.184; side mirrors the Z rotation.
     */
    private static void animateShoulderSinew(CoreGeoBone bone, float time, float intensity, float side) {
        if (bone == null) return;
        float breathFreq = SHOULDER_BREATH_FREQ * (0.6F + intensity * 0.6F);
        bone.setRotZ(bone.getRotZ() + Mth.m_14031_(time * breathFreq) * SHOULDER_BREATH_DEG * intensity * side * (float)(Math.PI / 180.0));
    }

    /**
     * Z rotation uses the full amplitude with the side sign; X rotation runs at 1.3 times the
     * frequency with 0.4 of the amplitude and no side sign, so both sides tilt the same way on X.
     */
    private static void genericFlutter(CoreGeoBone bone, float time, float intensity, float freq, float ampDeg, int seed, float side) {
        if (bone == null) return;
        float phase = hash(seed * 31 + 13) * (float)(Math.PI * 2.0);
        bone.setRotZ(bone.getRotZ() + Mth.m_14031_(time * freq + phase) * ampDeg * intensity * side * (float)(Math.PI / 180.0));
        bone.setRotX(bone.getRotX() + Mth.m_14089_(time * freq * 1.3F + phase) * ampDeg * 0.4F * intensity * (float)(Math.PI / 180.0));
    }

    /**
     * Three axes with falling amplitude (1.0, 0.6, 0.3 of ampDeg) and different frequency factors,
     * all sharing one hashed phase per seed.
     */
    private static void animateTendril(CoreGeoBone bone, float time, float intensity, float freq, float ampDeg, int seed) {
        if (bone == null) return;
        float phase = hash(seed * 29 + 7) * (float)(Math.PI * 2.0);
        bone.setRotY(bone.getRotY() + Mth.m_14031_(time * freq + phase) * ampDeg * intensity * (float)(Math.PI / 180.0));
        bone.setRotX(bone.getRotX() + Mth.m_14031_(time * freq * 0.7F + phase + 1.2F) * ampDeg * 0.6F * intensity * (float)(Math.PI / 180.0));
        bone.setRotZ(bone.getRotZ() + Mth.m_14089_(time * freq * 0.4F + phase) * ampDeg * 0.3F * intensity * (float)(Math.PI / 180.0));
    }

    /**
     * Sets scaleX and scaleY outright, leaving Z scale untouched, and adds small Z and X
     * rotations; only the pulse rate and the Z phase depend on side.
     */
    private static void animateEyeSocket(CoreGeoBone bone, float time, float intensity, float side) {
        if (bone == null) return;
        float pulseFreq = 0.12F + side * 0.015F;
        float scale = 1.0F + Mth.m_14031_(time * pulseFreq) * 0.04F * intensity + Mth.m_14031_(time * 0.31F) * 0.02F * intensity;
        bone.setScaleX(scale);
        bone.setScaleY(scale);
        bone.setRotZ(bone.getRotZ() + Mth.m_14031_(time * 0.20F + side * 0.5F) * 1.0F * intensity * (float)(Math.PI / 180.0));
        bone.setRotX(bone.getRotX() + Mth.m_14089_(time * 0.15F) * 0.5F * intensity * (float)(Math.PI / 180.0));
    }

    /**
     * X rotation uses the full amplitude; Z rotation runs at 0.6 times the frequency with 0.3 of
     * the amplitude and is mirrored by side.
     */
    private static void animateLimbMid(CoreGeoBone bone, float time, float intensity, float freq, float ampDeg, int seed, float side) {
        if (bone == null) return;
        float phase = hash(seed * 37 + 19) * (float)(Math.PI * 2.0);
        bone.setRotX(bone.getRotX() + Mth.m_14031_(time * freq + phase) * ampDeg * intensity * (float)(Math.PI / 180.0));
        bone.setRotZ(bone.getRotZ() + Mth.m_14089_(time * freq * 0.6F + phase) * ampDeg * 0.3F * intensity * side * (float)(Math.PI / 180.0));
    }

    /**
     * Sets a tiny uniform scale rather than changing visibility, so showBone must later restore
     * scale 1.
     */
    private static void hideBone(CoreGeoBone bone) {
        if (bone == null) return;
        bone.setScaleX(0.001F);
        bone.setScaleY(0.001F);
        bone.setScaleZ(0.001F);
    }

    /**
     * Sets the scale to exactly 1, which replaces any scale the animation pass may have put on the
     * bone.
     */
    private static void showBone(CoreGeoBone bone) {
        if (bone == null) return;
        bone.setScaleX(1.0F);
        bone.setScaleY(1.0F);
        bone.setScaleZ(1.0F);
    }

    /**
     * Does nothing for a null bone or one without an initial snapshot, which leaves that bone's
     * rotation as it was.
     */
    private static void resetRotationToInitial(CoreGeoBone bone) {
        if (bone == null || bone.getInitialSnapshot() == null) return;
        BoneSnapshot initial = bone.getInitialSnapshot();
        bone.setRotX(initial.getRotX());
        bone.setRotY(initial.getRotY());
        bone.setRotZ(initial.getRotZ());
    }

    /**
     * The position is restored from the snapshot's offset values; the same null checks as the
     * rotation reset apply.
     */
    private static void resetPositionToInitial(CoreGeoBone bone) {
        if (bone == null || bone.getInitialSnapshot() == null) return;
        BoneSnapshot initial = bone.getInitialSnapshot();
        bone.setPosX(initial.getOffsetX());
        bone.setPosY(initial.getOffsetY());
        bone.setPosZ(initial.getOffsetZ());
    }
}
