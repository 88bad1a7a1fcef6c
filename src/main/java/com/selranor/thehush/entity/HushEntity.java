/*
 * Defines a hostile mob that keeps much of its per-entity state in its own fields and hands most
 * behavior to helper objects built with this entity: a tick handler with a blackboard, plus sight,
 * morph, persistence, combat, perception, animation, squeeze and velocity helpers. Overridden
 * hooks mostly forward to those helpers. Synced data entries carry flags, behavior state, climb
 * state, attention, and illusion or morph data to clients. Each tick clears animation triggers,
 * then either runs the short illusion path or searches for squeeze openings, runs the handler and
 * pushes the synced flags. A static set records instances from construction until removal, and the
 * goals registered in m_8099_ read and change state through the getters and setters here.
 */
package com.selranor.thehush.entity;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.data.HushRitualWorldData;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.entity.ai.combat.HushCounterGoal;
import com.selranor.thehush.entity.ai.combat.HushScreechGoal;
import com.selranor.thehush.entity.ai.combat.HushStrikeGoal;
import com.selranor.thehush.entity.ai.combat.HushVulnerabilityStrikeGoal;
import com.selranor.thehush.entity.ai.memory.HushBlackboard;
import com.selranor.thehush.entity.ai.movement.HushCeilingCrawlGoal;
import com.selranor.thehush.entity.ai.movement.HushLeapToCeilingGoal;
import com.selranor.thehush.entity.ai.movement.HushMoveControl;
import com.selranor.thehush.entity.ai.movement.HushNavigation;
import com.selranor.thehush.entity.ai.sabotage.HushBreachGoal;
import com.selranor.thehush.entity.ai.sabotage.HushChokeHoldGoal;
import com.selranor.thehush.entity.ai.sabotage.HushCorruptFamiliarPathGoal;
import com.selranor.thehush.entity.ai.sabotage.HushDoorInteractionGoal;
import com.selranor.thehush.entity.ai.sabotage.HushExtinguishGoal;
import com.selranor.thehush.entity.ai.sabotage.HushMimicSoundGoal;
import com.selranor.thehush.entity.ai.sabotage.HushShadowTripwireGoal;
import com.selranor.thehush.entity.ai.sabotage.HushStealItemGoal;
import com.selranor.thehush.entity.ai.sabotage.HushTunnelGaslightGoal;
import com.selranor.thehush.entity.ai.sabotage.HushVisualMimicGoal;
import com.selranor.thehush.entity.ai.sabotage.HushWorldStealGoal;
import com.selranor.thehush.entity.ai.stalking.HushAmbushPathingGoal;
import com.selranor.thehush.entity.ai.stalking.HushCornerGoal;
import com.selranor.thehush.entity.ai.stalking.HushInvestigateGoal;
import com.selranor.thehush.entity.ai.stalking.HushLurePlayerGoal;
import com.selranor.thehush.entity.ai.stalking.HushRelocateGoal;
import com.selranor.thehush.entity.ai.stalking.HushShadowGoal;
import com.selranor.thehush.entity.component.HushAnimationComponent;
import com.selranor.thehush.entity.component.HushCombatComponent;
import com.selranor.thehush.entity.component.HushMorphComponent;
import com.selranor.thehush.entity.component.HushPerceptionComponent;
import com.selranor.thehush.entity.component.HushPersistenceComponent;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.system.HushLightSabotage;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushSpawnLimiter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fluids.FluidType;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

public class HushEntity extends Monster implements GeoEntity {
    /**
     * Package-visible tuning values for helpers in this package; tick counts are in entity ticks
     * and distances are in blocks.
     */
    static final int ATTENTION_STALK_TARGET_MIN = 25;
    static final int ATTENTION_GRUDGE_TICKS = 400;
    static final int REPOSITION_THROTTLE_TICKS = 10;
    static final int PANIC_MOVE_MIN_TICKS = 30;
    static final double SMART_ATTACK_RANGE = 3.1;
    /**
     * Squared form of the 3.1-block reach, 9.61, so range checks can compare against squared
     * distances without taking a square root.
     */
    static final double SMART_ATTACK_RANGE_SQ = SMART_ATTACK_RANGE * SMART_ATTACK_RANGE;
    static final double ICE_TRACTION_STALK = 0.035;
    static final double ICE_TRACTION_HUNT = 0.065;
    static final double ICE_MAX_SPEED_STALK = 0.34;
    static final double ICE_MAX_SPEED_HUNT = 0.46;
    static final int STALK_SWITCH_COOLDOWN_TICKS = 160;

    /**
     * Behavior phases synced to clients as a byte. Each constant's id equals its position, so the
     * BY_ID table built in the static block is indexed directly by id and has no gaps.
     */
    public enum HushState {
        WATCHING(0), STALKING(1), HUNTING(2), RETREATING(3), ENRAGED(4), DESPAWNING(5), DORMANT(6);

        public final int id;

        private static final HushState[] BY_ID;

        static {
            BY_ID = new HushState[values().length];
            for (HushState s : values()) {
                BY_ID[s.id] = s;
            }
        }

        HushState(int id) {
            this.id = id;
        }

        /**
         * Maps a synced id back to a constant. Any id outside 0..6 falls back to WATCHING rather
         * than throwing, including the 128..255 values that an unsigned read of a negative byte
         * gives.
         */
        public static HushState byId(int id) {
            return id >= 0 && id < BY_ID.length ? BY_ID[id] : WATCHING;
        }
    }

    /**
     * Surface movement mode, stored the same way as HushState; ids 0..4 match declaration
     * positions, so BY_ID fills every slot.
     */
    public enum ClimbState {
        GROUND(0), CLIMBING_WALL(1), ON_CEILING(2), DROPPING(3), LEAPING(4);

        public final int id;

        private static final ClimbState[] BY_ID;

        static {
            BY_ID = new ClimbState[values().length];
            for (ClimbState s : values()) {
                BY_ID[s.id] = s;
            }
        }

        ClimbState(int id) {
            this.id = id;
        }

        /**
         * Out-of-range ids fall back to GROUND, so an unknown stored value leaves the mob in plain
         * walking mode.
         */
        public static ClimbState byId(int id) {
            return id >= 0 && id < BY_ID.length ? BY_ID[id] : GROUND;
        }
    }

    /**
     * Bit set of the FLAG_* values below. Each flag is one bit, so up to eight fit in the byte,
     * and setFlag keeps every other bit unchanged when it writes one.
     */
    private static final EntityDataAccessor<Byte> DATA_FLAGS_ID = SynchedEntityData.m_135353_(HushEntity.class,
            EntityDataSerializers.f_135027_);
    /**
     * Holds HushState.id and, in the next entry, ClimbState.id as bytes; the getters read them
     * back through Byte.toUnsignedInt and byId.
     */
    private static final EntityDataAccessor<Byte> DATA_HUSH_STATE_ID = SynchedEntityData.m_135353_(HushEntity.class,
            EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_CLIMB_STATE_ID = SynchedEntityData.m_135353_(HushEntity.class,
            EntityDataSerializers.f_135027_);
    /**
     * Attention score, kept within 0..100 by setAttentionLevel; the 40 and 80 thresholds below
     * split it into bands.
     */
    private static final EntityDataAccessor<Integer> DATA_ATTENTION_ID = SynchedEntityData.m_135353_(HushEntity.class,
            EntityDataSerializers.f_135028_);
    private static final byte FLAG_CLIMBING = 1;
    private static final byte FLAG_SQUEEZING = 2;
    private static final byte FLAG_VANISHING = 4;
    private static final byte FLAG_ILLUSION = 8;
    /** Synced: true when in water or lava. */
    private static final byte FLAG_IN_FLUID = 16;
    /**
     * Second flag byte for the ANIM_FLAG_* bits. It is filled on the server by
     * animationComponent.syncAnimFlags and read by the client-side getters, separate from
     * DATA_FLAGS_ID.
     */
    public static final EntityDataAccessor<Byte> DATA_ANIM_FLAGS_ID = SynchedEntityData.m_135353_(HushEntity.class,
            EntityDataSerializers.f_135027_);
    /** Bit 0: target present. Read client-side by {@link #hasTargetClient()}. */
    public static final byte ANIM_FLAG_HAS_TARGET = 1;
    /** Bit 1: actively panic-moving. */
    public static final byte ANIM_FLAG_PANIC = 2;
    /** Bit 2: pressure-combo burst active. */
    public static final byte ANIM_FLAG_PRESSURE = 4;
    /** Bit 3: surface-moving. */
    public static final byte ANIM_FLAG_SURFACE_MOVING = 8;
    /**
     * Stores an IllusionType ordinal, so reordering that enum changes how already stored bytes are
     * read.
     */
    private static final EntityDataAccessor<Byte> DATA_ILLUSION_TYPE_ID = SynchedEntityData.m_135353_(HushEntity.class,
            EntityDataSerializers.f_135027_);
/**
 * Attention bands: at 40 and above the two look goals may run and random strolling stops.
 * ATTENTION_MAX equals the 100 cap applied in setAttentionLevel.
 */
public static final int ATTENTION_STALK_THRESHOLD = 40;
    public static final int ATTENTION_HUNT_THRESHOLD = 80;
    public static final int ATTENTION_MAX = 100;
    /**
     * The player an illusion is shown to. When present, m_20177_ returns true for every other
     * player, and tickIllusion ignores other players' gaze.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_ILLUSION_VIEWER_ID = SynchedEntityData.m_135353_(HushEntity.class,
            EntityDataSerializers.f_135041_);
    /**
     * Morph entries handed to morphComponent; the block id starts at -1 in m_8097_, and the tell
     * seed and creaking flag start at 0 and false.
     */
    public static final EntityDataAccessor<Integer> DATA_MORPH_BLOCK_ID = SynchedEntityData.m_135353_(HushEntity.class,
            EntityDataSerializers.f_135028_);
    public static final EntityDataAccessor<Byte> DATA_MORPH_TELL_SEED = SynchedEntityData.m_135353_(HushEntity.class,
            EntityDataSerializers.f_135027_);
    public static final EntityDataAccessor<Boolean> DATA_MORPH_CREAKING = SynchedEntityData.m_135353_(HushEntity.class,
            EntityDataSerializers.f_135035_);
    /**
     * Tick handler that owns the blackboard, the emerge timer and the environment tracker that
     * several methods here reach into directly.
     */
    public final HushTickHandler handler = new HushTickHandler(this);

    /**
     * Reads the handler's field on each call, so it always reflects the blackboard the handler
     * currently holds.
     */
    public HushBlackboard getBlackboard() {
        return handler.blackboard;
    }
    public final HushSightHelper sightHelper = new HushSightHelper(this);
    public final HushMorphComponent morphComponent = new HushMorphComponent(this);
    public final HushPersistenceComponent persistenceComponent = new HushPersistenceComponent(this);
    public final HushCombatComponent combatComponent = new HushCombatComponent(this);
    public final HushPerceptionComponent perceptionComponent = new HushPerceptionComponent(this);
    public final HushAnimationComponent animationComponent = new HushAnimationComponent(this);
    /**
     * Movement goes through this pipeline: m_7023_ hands travel input to it,
     * applyWallClimbLandingBoost submits velocity to it, and superTravel is the way back to the
     * parent movement step.
     */
    private final VelocityPipeline velocityPipeline = new VelocityPipeline(this);
    private int attackCooldown = 0;
    private int spiritLensCooldown = 0;
    private int staggerTicks = 0;
    private boolean striking = false;
    private double navSpeedMultiplier = 1.0;
    @Nullable
    private BlockPos cachedIceCheckPos = null;
    private boolean cachedIceCheckResult = false;
    public final HushSqueezeManager squeezeManager = new HushSqueezeManager(this);
    /**
     * Squared reach for entering a squeeze opening, 0.7225, compared with squared distances.
     */
    public static final double SQUEEZE_ENTRY_REACH_SQR = 0.85 * 0.85;
    /**
     * Instances registered by the constructor and removed in m_142687_, shared across every level.
     * The concurrent key set lets one caller iterate while another adds or removes without a
     * ConcurrentModificationException.
     */
    private static final Set<HushEntity> ACTIVE_HUSHES = ConcurrentHashMap.newKeySet();

    /**
     * A read-only view of the live set, not a snapshot, so later additions and removals show
     * through it.
     */
    public static Set<HushEntity> getActiveHushes() {
        return Collections.unmodifiableSet(ACTIVE_HUSHES);
    }

    public static void clearActiveHushes() {
        ACTIVE_HUSHES.clear();
    }

    static void addActiveHush(HushEntity hush) {
        ACTIVE_HUSHES.add(hush);
    }

    static void removeActiveHush(HushEntity hush) {
        ACTIVE_HUSHES.remove(hush);
    }
    @Nullable
    private BlockPos repositionTarget = null;
    private int dormantTicks = 0;
    private UUID dormantReturnTarget = null;
    private int dormantRetries = 0;
    private int wrongLookTicks = 0;
    @Nullable
    private Vec3 wrongLookTarget = null;
    /**
     * Up to eight stolen stacks in theft order; index 0 is the oldest.
     */
    private final List<ItemStack> stolenItems = new ArrayList<>();
    @Nullable
    private UUID stolenItemsOwner = null;
    private static final int INVESTIGATE_SOUND_FRESH_TICKS = 40;

    /**
     * Example: with eight stacks held on a ServerLevel, the stack at index 0 is spawned as an item
     * at the mob's position, which leaves seven, and the new stack is appended. Outside a
     * ServerLevel a full stash stays at eight and the new stack is not added. Each successful add
     * records owner as the owner of the whole stash, replacing any earlier owner.
     */
    public void stashStolenItem(ItemStack stack, UUID owner) {
        // A full stash drops its oldest item into the world first.
        if (stolenItems.size() >= 8 && this.m_9236_() instanceof ServerLevel sl) {
            ItemEntity itemEntity = new ItemEntity(sl, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    stolenItems.remove(0));
            itemEntity.m_32060_();
            sl.m_7967_(itemEntity);
        }
        if (stolenItems.size() < 8) {
            stolenItems.add(stack);
            stolenItemsOwner = owner;
        }
    }

    public boolean hasStolenItems() { return !stolenItems.isEmpty(); }

    /**
     * Hands the stash back as a new list and empties it, clearing the owner too, so a second call
     * returns an empty list.
     */
    public List<ItemStack> takeStolenItems() {
        List<ItemStack> copy = new ArrayList<>(stolenItems);
        stolenItems.clear();
        stolenItemsOwner = null;
        return copy;
    }

    @Nullable
    public UUID getStolenItemsOwner() { return stolenItemsOwner; }

    /**
     * Returns the live list, so changes the caller makes alter the stash directly and do not go
     * through the eight-stack limit in stashStolenItem.
     */
    public List<ItemStack> getStolenItemList() { return stolenItems; }

    public void setStolenItemsOwner(@Nullable UUID v) { stolenItemsOwner = v; }

    @Nullable
    private BlockPos pendingInvestigateSoundPos = null;
    /**
     * The f_19797_ value recorded when notifySound ran; -1 before any sound has been noted.
     */
    private long pendingInvestigateSoundTick = -1L;

    /**
     * Only the latest position is kept, so a second call before consumption replaces the first.
     */
    public void notifySound(BlockPos pos) {
        pendingInvestigateSoundPos = pos;
        pendingInvestigateSoundTick = this.f_19797_;
    }

    /** Returns the pending sound position once, or null if none or it is stale. */
    @Nullable
    public BlockPos consumePendingInvestigateSound() {
        if (pendingInvestigateSoundPos == null) {
            return null;
        }
        // The pending position is cleared before the age test, so a stale sound is discarded
        // rather than kept for a later call. Example: noted at counter 100, a call at 140 returns
        // the position, while a call at 141 returns null because 41 exceeds 40.
        BlockPos pos = pendingInvestigateSoundPos;
        pendingInvestigateSoundPos = null;
        if (this.f_19797_ - pendingInvestigateSoundTick > INVESTIGATE_SOUND_FRESH_TICKS) {
            return null;
        }
        return pos;
    }

    /**
     * Puts the mob to sleep for the given number of ticks. It resets the retry count and the
     * accumulated damage, forces the DORMANT state and attention 0, and passes null to m_6710_. It
     * also stops navigation when one exists and finishes with the GROUND climb mode.
     */
    public void enterDormant(int ticks, @Nullable UUID returnTarget) {
        this.dormantTicks = ticks;
        this.dormantReturnTarget = returnTarget;
        this.dormantRetries = 0;
        this.effectiveDamageAccumulated = 0.0F;
        this.m_21557_(true);
        this.m_20242_(true);
        this.setHushState(HushState.DORMANT);
        this.setAttentionLevel(0);
        this.m_6710_(null);
        if (this.m_21573_() != null) {
            this.m_21573_().m_26573_();
        }
        this.setClimbState(ClimbState.GROUND);
    }

    public boolean isDormant() { return this.getHushState() == HushState.DORMANT; }

    public int getDormantTicks() { return dormantTicks; }
    public void setDormantTicks(int v) { dormantTicks = v; }

    public int getDormantRetries() { return dormantRetries; }
    public void setDormantRetries(int v) { dormantRetries = v; }

    @Nullable
    public UUID getDormantReturnTarget() { return dormantReturnTarget; }
    public void setDormantReturnTarget(@Nullable UUID v) { dormantReturnTarget = v; }

    public int getWrongLookTicks() { return wrongLookTicks; }
    public void setWrongLookTicks(int v) { wrongLookTicks = v; }

    @Nullable
    public Vec3 getWrongLookTarget() { return wrongLookTarget; }
    public void setWrongLookTarget(@Nullable Vec3 v) { wrongLookTarget = v; }

    /**
     * Clears the timer and return target and moves from DORMANT to WATCHING. Attention keeps
     * whatever value it has, which enterDormant had set to 0. The sight cache is cleared so
     * results computed while dormant are not reused.
     */
    public void wakeFromDormant() {
        this.dormantTicks = 0;
        this.dormantReturnTarget = null;
        this.m_21557_(false);
        this.m_20242_(false);
        this.setHushState(HushState.WATCHING);
        sightHelper.clearCache();
    }

    @Nullable
    private HushCounterGoal counterGoal;

    public void flagCounterDodge(Player attacker) {
        if (counterGoal != null) {
            counterGoal.flagDodge(attacker);
        }
    }

    public void flagProjectileDodge(Player attacker) {
        if (counterGoal != null) {
            counterGoal.flagProjectileDodge(attacker);
        }
    }

    /**
     * One-shot request raised by m_6071_ on a morphed mob and read once through
     * consumePendingMorphInteractReveal.
     */
    private boolean pendingMorphInteractReveal = false;

    public void requestMorphInteractReveal() {
        pendingMorphInteractReveal = true;
    }

    /**
     * Returns the flag and clears it, so each request is seen by only one caller.
     */
    public boolean consumePendingMorphInteractReveal() {
        boolean value = pendingMorphInteractReveal;
        pendingMorphInteractReveal = false;
        return value;
    }

    /**
     * Supplies HushNavigation as this mob's PathNavigation in place of the parent default.
     */
    @Override
    protected PathNavigation m_6037_(Level level) {
        return new HushNavigation(this, level);
    }
    /**
     * Joins ACTIVE_HUSHES only when m_5776_ is false, the same condition under which m_142687_
     * removes it. The m_21441_ calls set per-BlockPathTypes costs: most types get 0, RAIL gets 8,
     * and DANGER_OTHER gets 16, the value setHushState restores outside HUNTING and ENRAGED.
     */
    public HushEntity(EntityType<? extends HushEntity> type, Level level) {
        super(type, level);

        if (!level.m_5776_()) {
            ACTIVE_HUSHES.add(this);
        }
        this.f_21342_ = new HushMoveControl(this);
        this.f_21364_ = 0;
        this.m_21441_(BlockPathTypes.WATER, 0.0F);
        this.m_21441_(BlockPathTypes.WATER_BORDER, 0.0F);
        this.m_21441_(BlockPathTypes.WALKABLE, 0.0F);
        this.m_21441_(BlockPathTypes.OPEN, 0.0F);
        this.m_21441_(BlockPathTypes.POWDER_SNOW, 0.0F);
        this.m_21441_(BlockPathTypes.DANGER_POWDER_SNOW, 0.0F);
        this.m_21441_(BlockPathTypes.STICKY_HONEY, 0.0F);
        this.m_21441_(BlockPathTypes.DAMAGE_OTHER, 0.0F);
        this.m_21441_(BlockPathTypes.DANGER_OTHER, 16.0F);
        this.m_21441_(BlockPathTypes.DAMAGE_CAUTIOUS, 0.0F);
        this.m_21441_(BlockPathTypes.RAIL, 8.0F);
        this.m_21441_(BlockPathTypes.LAVA, 0.0F);
        this.m_21441_(BlockPathTypes.DAMAGE_FIRE, 0.0F);
        this.m_21441_(BlockPathTypes.DANGER_FIRE, 0.0F);
        this.m_274367_(1.0F);
    }

    /**
     * Rebuilds base attribute values from HushConfig. On a ServerLevel, speed and damage are
     * scaled by the ritual world data multipliers; elsewhere both multipliers stay 1.0. Example: a
     * configured damage of 6 with a ritual multiplier of 1.5 gives 9. Any attribute instance that
     * comes back null is skipped.
     */
    public void applyConfigAttributes() {
        AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
        AttributeInstance damage = this.m_21051_(Attributes.f_22281_);
        AttributeInstance follow = this.m_21051_(Attributes.f_22277_);
        AttributeInstance health = this.m_21051_(Attributes.f_22276_);
        AttributeInstance armor = this.m_21051_(Attributes.f_22284_);
        double speedMult = 1.0;
        double damageMult = 1.0;
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            HushRitualWorldData ritualData = HushRitualWorldData.get(serverLevel);
            speedMult = ritualData.getHushSpeedMultiplier();
            damageMult = ritualData.getHushDamageMultiplier();
        }
        if (speed != null) {
            speed.m_22100_(HushConfig.movementSpeed() * speedMult);
        }
        if (damage != null) {
            damage.m_22100_(HushConfig.attackDamage() * damageMult);
        }
        if (follow != null) {
            follow.m_22100_(HushConfig.followRange());
        }
        if (health != null) {
            health.m_22100_(HushConfig.hushMaxHealth());
        }
        if (armor != null) {
            armor.m_22100_(HushConfig.hushArmor());
        }
    }

    /**
     * Counts non-illusion ticks in the server branch of m_8119_ up to 200, then resets and calls
     * refreshRitualAttributes.
     */
    private int ritualRefreshTimer = 0;

    /**
     * Reapplies only the damage multiplier; within this class, ritual speed changes reach an
     * existing mob only when applyConfigAttributes runs again, on spawn or load.
     */
    private void refreshRitualAttributes() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        HushRitualWorldData ritualData = HushRitualWorldData.get(serverLevel);
        double damageMult = ritualData.getHushDamageMultiplier();
        AttributeInstance damage = this.m_21051_(Attributes.f_22281_);
        if (damage != null) {
            damage.m_22100_(HushConfig.attackDamage() * damageMult);
        }
    }

    /**
     * Spawn setup: attributes are applied before m_21233_ is read and passed to m_21153_, then the
     * parent step runs, then on a ServerLevel the spawn limiter cell at this block position is
     * invalidated. The emerge animation is triggered and the handler's emerge timer set to 22,
     * which keeps isEmerging true while that timer stays above 0.
     */
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
            @Nullable SpawnGroupData groupData, @Nullable CompoundTag dataTag) {
        applyConfigAttributes();
        this.m_21153_(this.m_21233_());
        SpawnGroupData result = super.m_6518_(level, difficulty, spawnType, groupData, dataTag);
        if (level instanceof ServerLevel sl) {
            HushSpawnLimiter.invalidateCell(sl, this.m_20183_());
        }
        this.triggerHushAnimation("emerge");
        this.handler.triggerEmerge(22);
        return result;
    }

    /**
     * Reads FLAG_SQUEEZING from the synced flag byte, so both sides see the same value; m_6972_
     * uses it to pick the small box.
     */
    public boolean isSqueezing() {
        return (this.f_19804_.m_135370_(DATA_FLAGS_ID) & FLAG_SQUEEZING) != 0;
    }

    public void setSqueezing(boolean squeezing) {
        byte b = this.f_19804_.m_135370_(DATA_FLAGS_ID);
        b = (byte) (squeezing ? (b | FLAG_SQUEEZING) : (b & ~FLAG_SQUEEZING));
        this.f_19804_.m_135381_(DATA_FLAGS_ID, b);
    }
    public static final int SQUEEZE_COMMIT_TICKS = 40;

    @Nullable
    public BlockPos findSqueezeOpening() {
        return squeezeManager.findSqueezeOpening();
    }

    public boolean hasCollisionAt(BlockPos pos) {
        return squeezeManager.hasCollisionAt(pos);
    }

    private void tickSqueeze() {
        squeezeManager.tickSqueeze();
    }

    void setSqueezingPose(boolean squeezing) {
        squeezeManager.setSqueezingPose(squeezing);
    }

    /**
     * Sight checks go through perceptionComponent; superHasLineOfSight keeps the parent check
     * reachable for code that needs it.
     */
    @Override
    public boolean m_142582_(Entity target) {
        return perceptionComponent.hasLineOfSight(target);
    }

    /**
     * Vanilla line-of-sight check, bypassing the perception component.
     */
    public boolean superHasLineOfSight(Entity target) {
        return super.m_142582_(target);
    }

    /**
     * Gives each synced entry declared above its starting value: no flags, WATCHING, GROUND,
     * attention 0, a SILHOUETTE illusion type, no viewer, morph block -1, seed 0 and creaking
     * false.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_FLAGS_ID, (byte) 0);
        this.f_19804_.m_135372_(DATA_HUSH_STATE_ID, (byte) HushState.WATCHING.id);
        this.f_19804_.m_135372_(DATA_CLIMB_STATE_ID, (byte) ClimbState.GROUND.id);
        this.f_19804_.m_135372_(DATA_ATTENTION_ID, 0);
        // Bit 0 HAS_TARGET, Bit 1 PANIC, Bit 2 PRESSURE, Bit 3 SURFACE_MOVING. See ANIM_FLAG_* constants.
        this.f_19804_.m_135372_(DATA_ANIM_FLAGS_ID, (byte) 0);
        this.f_19804_.m_135372_(DATA_ILLUSION_TYPE_ID, (byte) IllusionType.SILHOUETTE.ordinal());
        this.f_19804_.m_135372_(DATA_ILLUSION_VIEWER_ID, Optional.empty());
        this.f_19804_.m_135372_(DATA_MORPH_BLOCK_ID, -1);
        this.f_19804_.m_135372_(DATA_MORPH_TELL_SEED, (byte) 0);
        this.f_19804_.m_135372_(DATA_MORPH_CREAKING, false);
    }

    /**
     * Morph accessors forward to morphComponent without adding logic here.
     */
    public boolean isMorphed() { return morphComponent.isMorphed(); }
    @Nullable
    public Block getMorphBlock() { return morphComponent.getMorphBlock(); }
    public void setMorphBlock(@Nullable Block block) { morphComponent.setMorphBlock(block); }

    public byte getMorphTellSeed() { return morphComponent.getMorphTellSeed(); }
    public void setMorphTellSeed(byte seed) { morphComponent.setMorphTellSeed(seed); }

    public boolean isMorphCreaking() { return morphComponent.isMorphCreaking(); }
    public void setMorphCreaking(boolean creaking) { morphComponent.setMorphCreaking(creaking); }

    public boolean isClimbing() {
        return (this.f_19804_.m_135370_(DATA_FLAGS_ID) & FLAG_CLIMBING) != 0;
    }

    public void setClimbing(boolean climbing) {
        this.setFlag(FLAG_CLIMBING, climbing);
    }

    private boolean hasFlag(byte flag) {
        return (this.f_19804_.m_135370_(DATA_FLAGS_ID) & flag) != 0;
    }

    /**
     * Example: with the byte at 0b00011, setFlag(FLAG_SQUEEZING, false) leaves 0b00001; only the
     * named bit changes.
     */
    private void setFlag(byte flag, boolean value) {
        byte b = this.f_19804_.m_135370_(DATA_FLAGS_ID);
        b = (byte) (value ? (b | flag) : (b & ~flag));
        this.f_19804_.m_135381_(DATA_FLAGS_ID, b);
    }

    public ClimbState getClimbState() {
        return ClimbState.byId(Byte.toUnsignedInt(this.f_19804_.m_135370_(DATA_CLIMB_STATE_ID)));
    }

    /**
     * Game time of the last setClimbState call; -1 before any call, or when the level was null
     * during that call.
     */
    private long lastClimbStateSetTick = -1L;

    public long getLastClimbStateSetTick() {
        return lastClimbStateSetTick;
    }

    /**
     * Each call stamps the time and rewrites the id even when the state is unchanged. Every branch
     * passes false to setSqueezingPose. Only CLIMBING_WALL sets the climbing flag, only ON_CEILING
     * passes true to m_20242_, and those two also zero f_19789_.
     */
    public void setClimbState(ClimbState state) {
        ClimbState previous = this.getClimbState();
        this.lastClimbStateSetTick = this.m_9236_() != null ? this.m_9236_().m_46467_() : -1L;
        this.f_19804_.m_135381_(DATA_CLIMB_STATE_ID, (byte) state.id);

        // Play the landing impact animation when a surface drop ends on the ground.
        if (previous == ClimbState.DROPPING && state == ClimbState.GROUND && this.m_20096_()) {
            this.triggerHushAnimation("landing_impact");
        }

        switch (state) {
            case CLIMBING_WALL -> {
                this.setSqueezingPose(false);
                this.m_20242_(false);
                this.setClimbing(true);
                this.f_19789_ = 0.0F;
            }
            case ON_CEILING -> {
                this.setSqueezingPose(false);
                this.setClimbing(false);
                this.m_20242_(true);
                this.f_19789_ = 0.0F;
            }
            case GROUND, DROPPING, LEAPING -> {
                this.setSqueezingPose(false);
                this.setClimbing(false);
                this.m_20242_(false);
            }
        }
    }

    /**
     * Scales horizontal motion by 1.2 and replaces vertical motion with a fixed 0.22, at SURFACE
     * priority. Example: motion (0.10, -0.30, 0.05) becomes (0.12, 0.22, 0.06).
     */
    public void applyWallClimbLandingBoost(Object source) {
        Vec3 motion = this.m_20184_();
        velocityPipeline.submit(new Vec3(motion.f_82479_ * 1.20, 0.22, motion.f_82481_ * 1.20),
                VelocityPipeline.Priority.SURFACE, source);
    }

    public HushState getHushState() {
        return HushState.byId(Byte.toUnsignedInt(this.f_19804_.m_135370_(DATA_HUSH_STATE_ID)));
    }

    /**
     * The id is written on both sides; the path cost and particle effects run only when m_5776_ is
     * false. DANGER_OTHER costs 0 during HUNTING or ENRAGED and 16 otherwise. Particles appear
     * only when the state really changes: 12 per player for HUNTING or ENRAGED, and 18 for
     * DESPAWNING.
     */
    public void setHushState(HushState state) {
        HushState previous = this.getHushState();
        this.f_19804_.m_135381_(DATA_HUSH_STATE_ID, (byte) state.id);
        if (!this.m_9236_().m_5776_()) {
            boolean activeState = state == HushState.HUNTING || state == HushState.ENRAGED;
            this.m_21441_(BlockPathTypes.DANGER_OTHER, activeState ? 0.0F : 16.0F);
            if (state != previous) {
                if (state == HushState.HUNTING || state == HushState.ENRAGED) {
                    this.spawnStateTransitionParticles(12);
                } else if (state == HushState.DESPAWNING) {
                    this.spawnStateTransitionParticles(18);
                }
            }
        }
    }

    public int getAttentionLevel() {
        return this.f_19804_.m_135370_(DATA_ATTENTION_ID);
    }

    /**
     * Clamps to 0..100, so callers may add or subtract freely; 130 is stored as 100 and -5 as 0.
     */
    public void setAttentionLevel(int attentionLevel) {
        this.f_19804_.m_135381_(DATA_ATTENTION_ID, Math.max(0, Math.min(100, attentionLevel)));
    }

    /**
     * Players farther than 64 blocks (squared 4096) are skipped. Each remaining player gets one
     * m_8624_ call with its own random centre, within 0.6 horizontally and 0 to 2.2 above the
     * feet, using wispCount, small random spreads and speed 0.02.
     */
    private void spawnStateTransitionParticles(int wispCount) {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        for (ServerPlayer player : serverLevel.m_6907_()) {
            if (this.m_20280_(player) > 64.0 * 64.0) {
                continue;
            }
            double dx = (this.f_19796_.m_188500_() - 0.5) * 1.2;
            double dy = this.f_19796_.m_188500_() * 2.2;
            double dz = (this.f_19796_.m_188500_() - 0.5) * 1.2;
            double mx = (this.f_19796_.m_188500_() - 0.5) * 0.06;
            double my = this.f_19796_.m_188500_() * 0.04 + 0.01;
            double mz = (this.f_19796_.m_188500_() - 0.5) * 0.06;
            serverLevel.m_8624_(player, ModParticles.SHADOW_WISP.get(), true,
                    this.m_20185_() + dx, this.m_20186_() + dy, this.m_20189_() + dz,
                    wispCount, mx, my, mz, 0.02);
        }
    }

    /**
     * Shrinks linearly with attention, from 36 blocks at 0 to 5.5 at 100. Example: attention 40
     * gives 36 - 0.4 × 30.5 = 23.8, and attention 80 gives 11.6.
     */
    public double getPreferredDistance() {
        double progress = this.getAttentionLevel() / 100.0;
        return 36.0 - progress * 30.5;
    }

    public boolean isVanishing() { return hasFlag(FLAG_VANISHING); }

    // ── Animation sync fields ────────────────────────────────────────────────
    /** Ticks remaining in a panic move burst. Set via {@link #setPanicMoveTicks}. */
    private int panicMoveTicks = 0;
    /** Ticks remaining in pressure-combo burst. Set via {@link #setPressureComboTicks}. */
    private int pressureComboTicks = 0;

    public int getPanicMoveTicks() { return panicMoveTicks; }
    public int getPressureComboTicks() { return pressureComboTicks; }

    /** Client: true when {@link #DATA_ANIM_FLAGS_ID} has-target bit is set. */
    public boolean hasTargetClient() {
        return animationComponent.hasTargetClient();
    }

    /** Client: true when {@link #DATA_ANIM_FLAGS_ID} panic bit is set. */
    public boolean isPanicMovingClient() {
        return animationComponent.isPanicMovingClient();
    }

    /** Client: true when {@link #DATA_ANIM_FLAGS_ID} pressure bit is set. */
    public boolean hasPressureComboClient() {
        return animationComponent.hasPressureComboClient();
    }

    /** Client: true when {@link #DATA_ANIM_FLAGS_ID} surface-moving bit is set. */
    public boolean isSurfaceMovingClient() {
        return animationComponent.isSurfaceMovingClient();
    }

    /** Called each server tick from {@link #m_8119_()} to sync the animation flags. */
    private void syncAnimFlags() {
        animationComponent.syncAnimFlags();
    }

    void setVanishing(boolean vanishing) { setFlag(FLAG_VANISHING, vanishing); }

    public boolean isIllusion() { return hasFlag(FLAG_ILLUSION); }

    /**
     * Remaining life of an illusion, reduced by one in each server run of tickIllusion; 0 when not
     * an illusion.
     */
    private int illusionTicks = 0;
    static final int DEFAULT_ILLUSION_LIFETIME = 90;

    /**
     * Turning the flag on keeps an existing positive lifetime, so configureIllusion can set it
     * first; otherwise the lifetime is 90. It also resets the state to WATCHING, the climb mode to
     * GROUND and attention to 0, passes null to m_6710_, and stops navigation on the server.
     * Turning it off zeroes the lifetime and passes false to m_21557_ and m_20225_.
     */
    public void setIllusion(boolean value) {
        setFlag(FLAG_ILLUSION, value);
        if (value) {
            if (illusionTicks <= 0)
                illusionTicks = DEFAULT_ILLUSION_LIFETIME;
            this.m_21557_(true);
            this.m_20225_(true);
            this.m_6710_(null);
            this.setHushState(HushState.WATCHING);
            this.setClimbState(ClimbState.GROUND);
            this.setAttentionLevel(0);
            if (this.m_9236_() != null && !this.m_9236_().f_46443_) {
                this.m_21573_().m_26573_();
            }
        } else {
            illusionTicks = 0;
            this.m_21557_(false);
            this.m_20225_(false);
        }
    }

    /**
     * The lifetime is clamped to at least 1. configureIllusion(0) therefore gives one tick, and
     * tickIllusion removes the mob on its first server tick.
     */
    public void configureIllusion(int lifetimeTicks) {
        illusionTicks = Math.max(1, lifetimeTicks);
        setIllusion(true);
    }

    public void configureIllusion(int lifetimeTicks, IllusionType type) {
        this.setIllusionType(type);
        this.configureIllusion(lifetimeTicks);
    }

    public void setIllusionViewer(@Nullable UUID viewer) {
        this.f_19804_.m_135381_(DATA_ILLUSION_VIEWER_ID, Optional.ofNullable(viewer));
    }

    public Optional<UUID> getIllusionViewer() {
        return this.f_19804_.m_135370_(DATA_ILLUSION_VIEWER_ID);
    }

    /**
     * An illusion with a set viewer answers true for every player except that viewer.
     * Non-illusions, and illusions without a viewer, use the parent result.
     */
    @Override
    public boolean m_20177_(Player player) {
        Optional<UUID> viewer = this.getIllusionViewer();
        if (this.isIllusion() && viewer.isPresent() && !viewer.get().equals(player.m_20148_())) {
            return true;
        }
        return super.m_20177_(player);
    }

    /**
     * Indexes IllusionType.values() by the stored unsigned byte, so the byte must be an ordinal
     * written by setIllusionType or m_8097_.
     */
    public IllusionType getIllusionType() {
        return IllusionType.values()[Byte
                .toUnsignedInt(this.f_19804_.m_135370_(DATA_ILLUSION_TYPE_ID))];
    }

    public void setIllusionType(IllusionType type) {
        this.f_19804_.m_135381_(DATA_ILLUSION_TYPE_ID, (byte) type.ordinal());
    }

    private int enrageBoostTicks = 0;

    public int getEnrageBoostTicks() { return enrageBoostTicks; }
    public void setEnrageBoostTicks(int v) { enrageBoostTicks = v; }

    public void setPanicMoveTicks(int v) { panicMoveTicks = v; }
    void setPressureComboTicks(int v) { pressureComboTicks = v; }

    public int getAttackCooldown() { return attackCooldown; }
    public void setAttackCooldown(int v) { attackCooldown = v; }

    public int getSpiritLensCooldown() { return spiritLensCooldown; }
    public void setSpiritLensCooldown(int v) { spiritLensCooldown = v; }

    public int getStaggerTicks() { return staggerTicks; }
    public void setStaggerTicks(int v) { staggerTicks = v; }

    /** True while a strike is in progress. */
    public boolean isStriking() { return striking; }
    public void setStriking(boolean v) { striking = v; }

    /** Multiplier applied to navigation speed (1.0 = normal). */
    public double getNavSpeedMultiplier() { return navSpeedMultiplier; }
    public void setNavSpeedMultiplier(double v) { navSpeedMultiplier = v; }

    /** True while the entrance animation is playing (emergeTimer > 0). */
    public boolean isEmerging() { return handler.emergeTimer > 0; }

    private int attentionGrudgeTicks = 0;

    public int getAttentionGrudgeTicks() { return attentionGrudgeTicks; }
    public void setAttentionGrudgeTicks(int v) { attentionGrudgeTicks = v; }

    /**
     * While positive, selectPreferredStalkTarget keeps the current target without switching; that
     * method sets it to 100 whenever it switches targets.
     */
    private int forcedTargetTicks = 0;

    public int getForcedTargetTicks() { return forcedTargetTicks; }
    public void setForcedTargetTicks(int v) { forcedTargetTicks = v; }

    @Nullable
    private UUID stalkTargetUuid = null;
    /**
     * Set to 160 on each target switch in selectPreferredStalkTarget; validateUuidReferences
     * resets it to 0 when the stored target is gone.
     */
    private int stalkSwitchCooldown = 0;

    public UUID getStalkTargetUuid() { return stalkTargetUuid; }
    public void setStalkTargetUuid(UUID v) { stalkTargetUuid = v; }

    public int getStalkSwitchCooldown() { return stalkSwitchCooldown; }
    public void setStalkSwitchCooldown(int v) { stalkSwitchCooldown = v; }

    /**
     * A non-null value is what isRepositioning reports, and while set, both spot searches return
     * null.
     */
    public BlockPos getRepositionTarget() { return repositionTarget; }
    public void setRepositionTarget(@Nullable BlockPos v) { repositionTarget = v; }

    private int huntScreechTicks = 0;
    private int preHuntScreechTicks = 0;

    public int getHuntScreechTicks() { return huntScreechTicks; }
    public void setHuntScreechTicks(int v) { huntScreechTicks = v; }

    public int getPreHuntScreechTicks() { return preHuntScreechTicks; }

    /**
     * Negative values are stored as 0, so isPreHuntScreechActive is false after any non-positive
     * set.
     */
    public void setPreHuntScreechTicks(int v) {
        this.preHuntScreechTicks = Math.max(0, v);
    }

    public boolean isPreHuntScreechActive() {
        return preHuntScreechTicks > 0;
    }

    public boolean isSprintGaitLatched() { return sprintGaitLatched; }
    public void setSprintGaitLatched(boolean v) { this.sprintGaitLatched = v; }

    private boolean sprintGaitLatched = false;

    public void debugDestroyNearbyLights() {
        handler.environmentTracker.destroyNearbyLightsAura();
    }

    /**
     * Debug helpers forward to the handler's environment tracker and to morphComponent.
     */
    public void startDebugForcedMimic(int ticks, Block mimicBlock, byte tellSeed) {
        morphComponent.startDebugForcedMimic(ticks, mimicBlock, tellSeed);
    }

    public void tickDebugForcedMimic() {
        morphComponent.tickDebugForcedMimic();
    }

    private int verticalClimbAssistTicks = 0;
    @Nullable
    private BlockPos verticalClimbAssistTarget = null;
    /** Countdown while a top-out is in progress. */
    private int topOutLockTicks = 0;
    /** Target Y of the current top-out; NaN when none has been set. */
    private double topOutTargetY = Double.NaN;

    public int getRepositionMoveTicks() { return repositionMoveTicks; }
    public void setRepositionMoveTicks(int v) { repositionMoveTicks = v; }

    public int getVerticalClimbAssistTicks() { return verticalClimbAssistTicks; }
    public void setVerticalClimbAssistTicks(int v) { verticalClimbAssistTicks = v; }
    void setVerticalClimbAssistTarget(@Nullable BlockPos v) { verticalClimbAssistTarget = v; }

    public int getTopOutLockTicks() { return topOutLockTicks; }
    public void setTopOutLockTicks(int v) { this.topOutLockTicks = v; }

    public double getTopOutTargetY() { return topOutTargetY; }
    public void setTopOutTargetY(double v) { this.topOutTargetY = v; }

    private int repositionSearchThrottle = 0;

    public int getRepositionSearchThrottle() { return repositionSearchThrottle; }
    public void setRepositionSearchThrottle(int v) { repositionSearchThrottle = v; }

    int getSoundInvestigationCooldown() { return soundInvestigationCooldown; }
    void setSoundInvestigationCooldown(int v) { soundInvestigationCooldown = v; }

    private int repositionMoveTicks = 0;
    public int soundInvestigationCooldown = 0;
    private int playerDamageTicks = 0;
    /**
     * Reset to 0 by enterDormant; otherwise changed only through its accessors.
     */
    private float effectiveDamageAccumulated = 0.0f;

    public int getPlayerDamageTicks() { return playerDamageTicks; }
    public void setPlayerDamageTicks(int v) { playerDamageTicks = v; }
    public float getEffectiveDamageAccumulated() { return effectiveDamageAccumulated; }
    public void setEffectiveDamageAccumulated(float v) { effectiveDamageAccumulated = v; }

    /** Follows the synced climbing flag. */
    public boolean m_6147_() {
        return this.isClimbing();
    }

    @Override
    public int m_6056_() {
        return 64;
    }

    @Override
    public boolean m_6040_() {
        return true;
    }

    @Override
    public boolean m_5825_() {
        return true;
    }

    @Override
    public boolean canSwimInFluidType(FluidType type) {
        return true;
    }

    @Override
    public boolean canDrownInFluidType(FluidType type) {
        return false;
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean isPushedByFluid(FluidType type) {
        return false;
    }

    /**
     * Defers to the parent fluid jump only while f_19862_ is true; otherwise the call does
     * nothing.
     */
    @Override
    public void jumpInFluid(FluidType type) {
        if (!this.f_19862_) {
            return;
        }
        super.jumpInFluid(type);
    }

    @Override
    public void sinkInFluid(FluidType type) {
        super.sinkInFluid(type);
    }

    @Override
    public boolean m_142079_() {
        return false;
    }

    @Override
    protected boolean m_8028_() {
        return true;
    }

    @Override
    protected float m_6041_() {
        return 1.0F;
    }

    @Override
    protected float m_20098_() {
        return 1.0F;
    }

    /** Only resets the fall distance instead of applying the block's motion multiplier. */
    @Override
    public void m_7601_(BlockState state, Vec3 motionMultiplier) {
        this.m_183634_();
    }

    /**
     * Only the SWIMMING pose while squeezing gets a 0.6 by 0.6 box; every other pose keeps the
     * parent dimensions.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        if (pose == Pose.SWIMMING && this.isSqueezing()) {
            return EntityDimensions.m_20395_(0.6F, 0.6F);
        }
        return super.m_6972_(pose);
    }

    /**
     * When the Hush reaches the ground after a LEAPING state, reset back to GROUND.
     * Also plays a scheduled drop thud once on landing.
     */
    @Override
    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (this.getClimbState() == ClimbState.LEAPING && onGround) {
            this.setClimbState(ClimbState.GROUND);
        }
        // The thud plays once and clears, so later ground contacts do not replay it;
        // clearPendingDropThud cancels one that has not played yet.
        if (onGround && this.pendingDropThud) {
            this.m_5496_(SoundEvents.f_11908_, 0.9f, 0.75f + this.f_19796_.m_188501_() * 0.1f);
            this.pendingDropThud = false;
        }
    }

    private boolean pendingDropThud = false;

    public void scheduleDropThud() { this.pendingDropThud = true; }

    public void clearPendingDropThud() { this.pendingDropThud = false; }

    /**
     * Travel input goes to the velocity pipeline, not straight to the parent; the pipeline reaches
     * the parent step through superTravel.
     */
    @Override
    public void m_7023_(Vec3 travelVector) {
        velocityPipeline.travel(travelVector);
    }

    /** Calls vanilla travel, bypassing the VelocityPipeline override. */
    public void superTravel(Vec3 input) {
        super.m_7023_(input);
    }

    public VelocityPipeline getVelocityPipeline() { return velocityPipeline; }

    /**
     * Checks if the block below the Hush is ice-like using the block tag.
     * Cached by position to avoid re-querying the level.
     */
    boolean isOnIceLikeBlock() {
        BlockPos below = this.m_20183_().m_7495_();
        // A hit on the cached position returns the stored result without reading the level, so
        // standing over one block costs a single lookup.
        if (below.equals(cachedIceCheckPos)) { return cachedIceCheckResult; }
        cachedIceCheckPos = below.m_7949_();
        cachedIceCheckResult = this.m_9236_().m_8055_(below).m_204336_(BlockTags.f_13047_);
        return cachedIceCheckResult;
    }

    /**
     * Vertical climb decisions and assist marking are handled by the tick handler.
     */
    public boolean shouldUseVerticalClimb(@Nullable Player target) {
        return handler.shouldUseVerticalClimb(target);
    }

    public void markVerticalClimbAssist(@Nullable BlockPos approachTarget) {
        handler.markVerticalClimbAssist(approachTarget);
    }

    /** Starts a top-out toward {@code targetY} and holds off attacks for its duration. */
    public void beginTopOut(double targetY) {
        this.topOutLockTicks = 30;
        this.topOutTargetY = targetY;
        this.markVerticalClimbAssist(null);
        // Raises the attack cooldown but never lowers it. Example: a cooldown of 12 becomes 30,
        // while 45 stays 45. The 30-tick lock equals TOP_OUT_LOCK_TICKS.
        this.attackCooldown = Math.max(this.attackCooldown, 30);
    }

    public boolean isTopOutInProgress() {
        return this.topOutLockTicks > 0;
    }

    /** True while the vertical climb assist is active. */
    boolean hasVerticalClimbAssist() {
        return this.verticalClimbAssistTicks > 0;
    }

    private static final int TOP_OUT_LOCK_TICKS = 30;

    /**
     * Persistence component data is written before handler data and read back in the same order in
     * m_7378_.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        persistenceComponent.addAdditionalSaveData(tag);
        handler.saveAdditionalSaveData(tag);
    }

    /**
     * After loading, passes false to m_20242_ and reapplies the config attributes, so config
     * changes made since saving take effect. If the loaded data leaves dormantTicks above 0, it
     * repeats enterDormant's m_21557_(true) call and the DORMANT state.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceComponent.readAdditionalSaveData(tag);
        handler.readAdditionalSaveData(tag);
        this.m_20242_(false);
        this.applyConfigAttributes();
        if (this.dormantTicks > 0) {
            this.m_21557_(true);
            this.setHushState(HushState.DORMANT);
        }
    }

    /**
     * Goal priorities passed to m_25352_, where a lower number runs ahead of a higher one. Equal
     * numbers (4, 12 and 17) place those goals at the same level.
     */
    private static final int PRIORITY_COUNTER = 0;
    private static final int PRIORITY_RELOCATE = 2;
    private static final int PRIORITY_LEAP_TO_CEILING = 3;
    private static final int PRIORITY_VULNERABILITY_STRIKE = 4;
    private static final int PRIORITY_STRIKE = 4;
    private static final int PRIORITY_SCREECH = 5;
    private static final int PRIORITY_CEILING_CRAWL = 6;
    private static final int PRIORITY_CHOKE_HOLD = 7;
    private static final int PRIORITY_BREACH = 8;
    private static final int PRIORITY_CORNER = 9;
    private static final int PRIORITY_EXTINGUISH = 10;
    private static final int PRIORITY_DOOR = 11;
    private static final int PRIORITY_TUNNEL_GASLIGHT = 12;
    private static final int PRIORITY_SHADOW_TRIPWIRE = 12;
    private static final int PRIORITY_INVESTIGATE = 12;
    private static final int PRIORITY_AMBUSH = 13;
    private static final int PRIORITY_SHADOW = 14;
    private static final int PRIORITY_LURE = 15;
    private static final int PRIORITY_STEAL = 16;
    private static final int PRIORITY_CORRUPT_PATH = 17;
    private static final int PRIORITY_VISUAL_MIMIC = 17;
    private static final int PRIORITY_MIMIC_SOUND = 18;
    private static final int PRIORITY_WORLD_STEAL = 19;
    private static final int PRIORITY_RANDOM_STROLL = 20;
    private static final int PRIORITY_LOOK_AT_PLAYER = 21;
    private static final int PRIORITY_RANDOM_LOOK = 22;

    /**
     * The counter goal is kept in a field so that dodge notifications can reach it. The three
     * Minecraft goals are wrapped by attention: strolling runs only with attention in 5..39 and no
     * m_5448_ target, while looking at players and looking around run only at 40 or above.
     */
    @Override
    protected void m_8099_() {
        this.counterGoal = new HushCounterGoal(this);
        this.f_21345_.m_25352_(PRIORITY_COUNTER, this.counterGoal);
        this.f_21345_.m_25352_(PRIORITY_RELOCATE, new HushRelocateGoal(this));
        this.f_21345_.m_25352_(PRIORITY_LEAP_TO_CEILING, new HushLeapToCeilingGoal(this));
        this.f_21345_.m_25352_(PRIORITY_VULNERABILITY_STRIKE, new HushVulnerabilityStrikeGoal(this));
        this.f_21345_.m_25352_(PRIORITY_STRIKE, new HushStrikeGoal(this));
        this.f_21345_.m_25352_(PRIORITY_SCREECH, new HushScreechGoal(this));
        this.f_21345_.m_25352_(PRIORITY_CEILING_CRAWL, new HushCeilingCrawlGoal(this));
        this.f_21345_.m_25352_(PRIORITY_CHOKE_HOLD, new HushChokeHoldGoal(this));
        this.f_21345_.m_25352_(PRIORITY_BREACH, new HushBreachGoal(this));
        this.f_21345_.m_25352_(PRIORITY_CORNER, new HushCornerGoal(this));
        this.f_21345_.m_25352_(PRIORITY_EXTINGUISH, new HushExtinguishGoal(this));
        this.f_21345_.m_25352_(PRIORITY_DOOR, new HushDoorInteractionGoal(this));
        this.f_21345_.m_25352_(PRIORITY_TUNNEL_GASLIGHT, new HushTunnelGaslightGoal(this));
        this.f_21345_.m_25352_(PRIORITY_SHADOW_TRIPWIRE, new HushShadowTripwireGoal(this));
        this.f_21345_.m_25352_(PRIORITY_INVESTIGATE, new HushInvestigateGoal(this));
        this.f_21345_.m_25352_(PRIORITY_AMBUSH, new HushAmbushPathingGoal(this));
        this.f_21345_.m_25352_(PRIORITY_SHADOW, new HushShadowGoal(this));
        this.f_21345_.m_25352_(PRIORITY_LURE, new HushLurePlayerGoal(this));
        this.f_21345_.m_25352_(PRIORITY_STEAL, new HushStealItemGoal(this));
        this.f_21345_.m_25352_(PRIORITY_CORRUPT_PATH, new HushCorruptFamiliarPathGoal(this));
        this.f_21345_.m_25352_(PRIORITY_VISUAL_MIMIC, new HushVisualMimicGoal(this));
        this.f_21345_.m_25352_(PRIORITY_MIMIC_SOUND, new HushMimicSoundGoal(this));
        this.f_21345_.m_25352_(PRIORITY_WORLD_STEAL, new HushWorldStealGoal(this));
        this.f_21345_.m_25352_(PRIORITY_RANDOM_STROLL, new RandomStrollGoal(this, 0.45) {
            @Override
            public boolean m_8036_() {
                int a = HushEntity.this.getAttentionLevel();
                return a >= 5 && a < ATTENTION_STALK_THRESHOLD && HushEntity.this.m_5448_() == null && super.m_8036_();
            }
        });

        this.f_21345_.m_25352_(PRIORITY_LOOK_AT_PLAYER, new LookAtPlayerGoal(this, Player.class, 16.0F) {
            @Override
            public boolean m_8036_() {
                return HushEntity.this.getAttentionLevel() >= ATTENTION_STALK_THRESHOLD && super.m_8036_();
            }
        });
        this.f_21345_.m_25352_(PRIORITY_RANDOM_LOOK, new RandomLookAroundGoal(this) {
            @Override
            public boolean m_8036_() {
                return HushEntity.this.getAttentionLevel() >= ATTENTION_STALK_THRESHOLD && super.m_8036_();
            }
        });
        // Target goals: a single HurtByTargetGoal at priority 1, built with an empty class array.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
    }

    /**
     * Damage handling is delegated to combatComponent.hurt. superHurt reaches the parent damage
     * logic directly, since calling this method would route back into the component.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return combatComponent.hurt(source, amount);
    }

    /**
     * Interacting with a morphed mob only raises the reveal request, and the result from m_19078_
     * depends on m_5776_. An unmorphed mob uses the parent interaction.
     */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (this.isMorphed()) {
            this.requestMorphInteractReveal();
            return InteractionResult.m_19078_(this.m_9236_().m_5776_());
        }
        return super.m_6071_(player, hand);
    }

    @Override
    public boolean m_7327_(Entity entity) {
        return combatComponent.doHurtTarget(entity);
    }

    /**
     * Death goes to combatComponent.die; superDie gives access to the parent death step without
     * passing back through here.
     */
    @Override
    public void m_6667_(DamageSource source) {
        combatComponent.die(source);
    }

    /**
     * False for illusions and morphed mobs; otherwise the parent result.
     */
    @Override
    public boolean m_142391_() {
        return !this.isIllusion() && !this.isMorphed() && super.m_142391_();
    }

    /**
     * Illusions skip the parent m_7472_ entirely.
     */
    @Override
    protected void m_7472_(DamageSource damageSource, int looting, boolean hitByPlayer) {
        if (this.isIllusion()) {
            return;
        }
        super.m_7472_(damageSource, looting, hitByPlayer);
    }

    /**
     * The one-argument form passes a null damage source to the combat component.
     */
    public void forceAggroAt(@Nullable Player player) {
        forceAggroAt(player, null);
    }

    public void forceAggroAt(@Nullable Player player, @Nullable DamageSource source) {
        combatComponent.forceAggroAt(player, source);
    }

    public boolean superHurt(DamageSource source, float amount) {
        return super.m_6469_(source, amount);
    }

    public void superDie(DamageSource source) {
        super.m_6667_(source);
    }

    /**
     * Order matters here. Animation triggers are cleared first so each tick starts with none. The
     * squeeze search runs before the parent tick unless a committed squeeze is running, and the
     * handler runs after the parent tick. Illusions take a separate path that skips the squeeze
     * search, the handler and the flag sync.
     */
    @Override
    public void m_8119_() {
        animationComponent.clearTriggersThisTick();
        if (this.isIllusion()) {
            super.m_8119_();
            this.tickIllusion();
            return;
        }
        // Look for a squeeze opening unless a committed squeeze is already running.
        if (!this.m_9236_().f_46443_ && !this.hasCommittedSqueeze()) {
            this.tickSqueeze();
        }
        super.m_8119_();
        handler.tick();
        if (!this.m_9236_().f_46443_) {
            // Sync the in-fluid state for the client.
            setFlag(FLAG_IN_FLUID, this.m_20069_() || this.m_20077_());
            // Pack combat/anim flags into the synced byte so the client animation predicate
            // can read them without NBT parsing.
            syncAnimFlags();
            // Every 200th non-illusion server tick reapplies the ritual damage multiplier and
            // resets the counter to 0.
            this.ritualRefreshTimer++;
            if (this.ritualRefreshTimer >= 200) {
                this.ritualRefreshTimer = 0;
                this.refreshRitualAttributes();
            }
        }
    }

    @Override
    protected boolean m_7341_(Entity vehicle) {
        return false;
    }

    /**
     * Runs only on the server. Each tick holds the illusion inert: it passes null to m_6710_,
     * stops navigation, passes false to m_6858_, forces GROUND, passes false to m_20242_, and
     * passes m_21233_ to m_21153_.
     */
    private void tickIllusion() {
        if (this.m_9236_().f_46443_) {
            return;
        }

        this.m_6710_(null);
        this.m_21573_().m_26573_();
        this.m_6858_(false);
        this.setClimbState(ClimbState.GROUND);
        this.m_20242_(false);

        this.m_21153_(this.m_21233_());

        // Shadow and silhouette illusions vanish once a viewer looks straight at them.
        if (this.getIllusionType() == IllusionType.SHADOW_WALL || this.getIllusionType() == IllusionType.SILHOUETTE) {
            ServerLevel serverLevel = (ServerLevel) this.m_9236_();
            List<ServerPlayer> nearbyPlayers = serverLevel.m_45976_(ServerPlayer.class, this.m_20191_().m_82400_(20.0D));
            for (ServerPlayer nearby : nearbyPlayers) {
                if ((this.getIllusionViewer().isPresent() && !this.getIllusionViewer().get().equals(nearby.m_20148_()))
                        || nearby.m_7500_() || nearby.m_5833_()) {
                    continue;
                }
                Vec3 toMe = this.m_20182_().m_82546_(nearby.m_146892_());
                double dist = toMe.m_82553_();
                // Gaze test: the dot product of nearby's m_20252_(1.0F) with the unit vector
                // toward this mob must exceed 0.95, which is an angle under about 18 degrees when
                // the first vector has unit length. Distances under 0.001 are skipped so a zero
                // vector is never normalized. Players other than a set viewer, and players passing
                // m_7500_ or m_5833_, never trigger removal.
                if (dist > 0.001 && nearby.m_20252_(1.0F).m_82526_(toMe.m_82541_()) > 0.95D) {
                    this.m_146870_();
                    return;
                }
            }
        }

        // Countdown removal: with the default lifetime of 90, an illusion that no one looks at is
        // removed on its 90th server tick.
        if (--illusionTicks <= 0)
            this.m_146870_();
    }

    /**
     * These methods forward to the tick handler, which holds the reposition, smart attack, fear,
     * vanish and despawn logic.
     */
    public void clearReposition() { handler.clearReposition(); }

    public boolean canDoSmartAttack(Player player) {
        return handler.canDoSmartAttack(player);
    }

    public void applyFearEffects(Player player) {
        handler.applyFearEffects(player);
    }

    public void triggerVanish(int ticks) { handler.triggerVanish(ticks); }
    public void vanishAndDespawn() { handler.vanishAndDespawn(); }
    public void trueDespawn() { handler.trueDespawn(); }

    // ── Sanity deduction shim ───────────────────────────────────────────────────
    // Routes sanity deductions through the existing SanityManager.
    public void deductSanity(ServerPlayer player, float amount) {
        // Does nothing when HushWorldEvents has no instance.
        HushWorldEvents worldEvents = HushWorldEvents.getInstance();
        if (worldEvents != null) {
            worldEvents.getSanityManager().deductSanity(player, amount);
        }
    }

    // ── Reposition runs ─────────────────────────────────────────────────────────

    /** Starts a reposition run relative to the player. */
    public boolean startRepositionRun(Player player) { return handler.startRepositionRun(player); }

    /** Starts a reposition run, ignoring the search throttle. */
    public boolean startRepositionRunForced(Player player) {
        return handler.startRepositionRunForced(player);
    }

    /** Sets reposition destination directly. */
    public boolean startRepositionRunTo(BlockPos target) { return handler.startRepositionRunTo(target); }

    /**
     * Server-only and gated by HushConfig.canBreakBlocks. It searches a box from 3 blocks out and
     * 1 below to 3 out and 5 above the mob's block for one best light, and acts on it only when
     * one is found.
     */
    public void destroyCeilingLightsAura() {
        if (this.m_9236_().f_46443_)
            return;
        if (!HushConfig.canBreakBlocks())
            return;
        BlockPos center = this.m_20183_();
        BlockPos best = HushLightSabotage.findBest(this, center, new BlockPos(-3, -1, -3), new BlockPos(3, 5, 3), 30.0,
                true, null);
        if (best != null)
            HushLightSabotage.extinguishOrBreak(this, best, this.m_9236_().m_8055_(best), 12, 0.15F, 0.01);
    }

    public void recordKilledPlayer(Player player) {
        persistenceComponent.recordKilledPlayer(player);
    }

    public boolean isKilledPlayer(Player player) {
        return persistenceComponent.isKilledPlayer(player);
    }

    /**
     * Scores each player within HushConfig.stalkRange who is not in the killed list and passes the
     * m_6084_, m_7500_ and m_5833_ checks. A locked current target (forcedTargetTicks above 0) is
     * returned as soon as the loop reaches it. A different best player becomes the target only
     * when stalkSwitchCooldown is 0 or less, which sets the two timers to 160 and 100. Otherwise
     * the old target is kept, or the best is returned without being stored when the old one is out
     * of reach. Ties keep the earlier player.
     */
    public Player selectPreferredStalkTarget() {
        // Squared once so it can be compared with squared distances; a range of 48 becomes 2304.
        double stalkRangeSq = HushConfig.stalkRange();
        stalkRangeSq *= stalkRangeSq;

        List<Player> alivePlayers = new ArrayList<>();
        for (Player p : this.m_9236_().m_6907_()) {
            if (p.m_6084_() && !p.m_7500_() && !p.m_5833_()) {
                alivePlayers.add(p);
            }
        }

        Player current = null;
        Player best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Player p : alivePlayers) {
            if (isKilledPlayer(p) || this.m_20280_(p) > stalkRangeSq)
                continue;
            if (stalkTargetUuid != null && p.m_20148_().equals(stalkTargetUuid)) {
                current = p;
                if (forcedTargetTicks > 0) {
                    break;
                }
            }
            double score = stalkScore(p, alivePlayers);
            if (best == null || score > bestScore) {
                best = p;
                bestScore = score;
            }
        }

        if (current != null && forcedTargetTicks > 0) {
            return current;
        }

        // When no one qualifies, the stored UUID is cleared but the switch cooldown is left as it
        // is.
        if (best == null) {
            stalkTargetUuid = null;
            return null;
        }

        if (current == null || !current.m_20148_().equals(best.m_20148_())) {
            if (stalkSwitchCooldown <= 0) {
                stalkTargetUuid = best.m_20148_();
                stalkSwitchCooldown = 160;
                forcedTargetTicks = 100;
                return best;
            }
            return current != null ? current : best;
        }
        return current;
    }

    public static final int FORCED_TARGET_TICKS = 100;

    private long cachedStalkTargetTick = -1L;
    @Nullable
    private Player cachedStalkTarget = null;
    @Nullable
    private ResourceKey<Level> cachedStalkTargetDimension = null;
    private long lastSightTick = -1L;
    private boolean lastSightResult = false;

    /**
     * Caches the choice per game time value and dimension, so repeated calls within one tick
     * return one answer and the switch timers change at most once per tick.
     */
    @Nullable
    public Player getPreferredStalkTarget() {
        long now = this.m_9236_().m_46467_();
        ResourceKey<Level> dim = this.m_9236_().m_46472_();
        if (now == cachedStalkTargetTick && dim.equals(cachedStalkTargetDimension)) {
            return cachedStalkTarget;
        }
        cachedStalkTarget = selectPreferredStalkTarget();
        cachedStalkTargetTick = now;
        cachedStalkTargetDimension = dim;
        return cachedStalkTarget;
    }

    /**
     * Drops a stalk target whose player is not in this level or fails HushGoalUtils.isValidVictim,
     * and clears the switch cooldown with it so a new target can be taken at once. The dormant
     * return target is checked the same way, but only while the mob is not dormant.
     */
    public void validateUuidReferences() {
        if (stalkTargetUuid != null) {
            boolean found = false;
            for (Player p : this.m_9236_().m_6907_()) {
                if (p.m_20148_().equals(stalkTargetUuid) && HushGoalUtils.isValidVictim(p, this.m_9236_())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                stalkTargetUuid = null;
                stalkSwitchCooldown = 0;
            }
        }
        if (dormantReturnTarget != null && !this.isDormant()) {
            boolean found = false;
            for (Player p : this.m_9236_().m_6907_()) {
                if (p.m_20148_().equals(dormantReturnTarget) && HushGoalUtils.isValidVictim(p, this.m_9236_())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                dormantReturnTarget = null;
            }
        }
    }

    /**
     * A higher score makes a better target. Example: no other player within 24 gives isolation 18,
     * an m_46803_ value of 5 gives darkness 15, not looking at the mob adds 10, routine is 0, and
     * 20 blocks away subtracts 7, for a total of 36. A player looking at the mob gets -12 instead
     * of the 10.
     */
    private double stalkScore(Player player, List<Player> alivePlayers) {
        double isolation = nearestAllyDistance(player, 24.0, alivePlayers) * 0.75;
        double darkness = Math.max(0, 20 - this.m_9236_().m_46803_(player.m_20183_()));
        double unseen = isPlayerLookingAtMe(player) ? -12.0 : 10.0;
        double routine = HushMemory.getRoutineScore(player) * 0.35;
        double dist = this.m_20270_(player) * 0.35;
        return isolation + darkness + unseen + routine - dist;
    }

    /**
     * Returns the distance to the nearest other listed player, capped at range. minSq starts at
     * range squared, so with no one closer the result is exactly range, 24 when called from
     * stalkScore. Example: an ally 3 blocks off on one axis and 4 on another gives 5.
     */
    private double nearestAllyDistance(Player player, double range, List<Player> alivePlayers) {
        double rangeSq = range * range;
        double minSq = rangeSq;
        for (Player o : alivePlayers) {
            if (o == player)
                continue;
            double dx = o.m_20185_() - player.m_20185_();
            double dy = o.m_20186_() - player.m_20186_();
            double dz = o.m_20189_() - player.m_20189_();
            double d = dx * dx + dy * dy + dz * dz;
            if (d < minSq)
                minSq = d;
        }
        return Math.sqrt(minSq);
    }

    public boolean isPlayerLookingAtMe(Player player) {
        return perceptionComponent.isPlayerLookingAtMe(player);
    }

    public boolean isSpotHiddenFrom(Player player, BlockPos pos) {
        return perceptionComponent.isSpotHiddenFrom(player, pos);
    }

    public int countAdjacentCover(BlockPos pos) {
        return perceptionComponent.countAdjacentCover(pos);
    }

    public boolean isBeingObserved() {
        return perceptionComponent.isBeingObserved();
    }

    public boolean isAnyPlayerLooking(double range, @Nullable Player exclude) {
        return perceptionComponent.isAnyPlayerLooking(range, exclude);
    }

    // ── Animation triggers ─────────────────────────────────────────────────

    /** Triggers a one-shot animation. */
    public void triggerHushAnimation(String animationName) {
        animationComponent.triggerHushAnimation(animationName);
    }

    /** Throttled reposition search near the player. */
    @Nullable
    public BlockPos findRepositionSpotNear(Player player) {
        return findSpotWithThrottle(player, false);
    }

    /** Reposition search near the player that ignores the search throttle. */
    @Nullable
    public BlockPos findRepositionSpotNearForced(Player player) {
        return findSpotWithThrottle(player, true);
    }

    /**
     * Core reposition search with throttle. False is tactical, true is forced (panic).
     */
    @Nullable
    private BlockPos findSpotWithThrottle(Player player, boolean ignoreThrottle) {
        return findSpotWithThrottle(player, ignoreThrottle,
                ignoreThrottle ? HushRepositionFinder.ThreatLevel.PANIC : HushRepositionFinder.ThreatLevel.TACTICAL,
                false);
    }

    /**
     * Daylight retreat search. It returns null for a null player or while repositioning, does not
     * check the search throttle itself, and sets the throttle to 10 only on success when the
     * throttle is not already running.
     */
    BlockPos findDaylightRetreatSpot(Player player) {
        if (player == null) {
            return null;
        }
        if (this.isRepositioning()) {
            return null;
        }
        BlockPos result = HushRepositionFinder.findSpotMultiTick(this, player, false,
                HushRepositionFinder.ThreatLevel.DAYLIGHT, true);
        if (result != null && repositionSearchThrottle <= 0) {
            repositionSearchThrottle = 10;
        }
        return result;
    }

    /**
     * A throttled non-forced call still goes ahead while a multi-tick search for this mob is
     * active, so that search can finish. Success always sets the throttle to 10. A null result
     * with a search still active returns without touching the throttle. A finished failure sets
     * the throttle only for non-forced calls, so panic searches can try again on the next tick.
     */
    private BlockPos findSpotWithThrottle(Player player, boolean ignoreThrottle,
            HushRepositionFinder.ThreatLevel threatLevel, boolean isDaylight) {
        if (player == null)
            return null;
        if (this.isRepositioning())
            return null;
        if (!ignoreThrottle && repositionSearchThrottle > 0 && !HushRepositionFinder.hasActiveSearch(this))
            return null;

        BlockPos result = HushRepositionFinder.findSpotMultiTick(this, player, ignoreThrottle, threatLevel, isDaylight);
        if (result != null) {
            repositionSearchThrottle = 10;
            return result;
        }
        if (HushRepositionFinder.hasActiveSearch(this)) {
            return null;
        }
        if (!ignoreThrottle) {
            repositionSearchThrottle = 10;
        }
        return null;
    }

    /**
     * True exactly while repositionTarget is non-null.
     */
    public boolean isRepositioning() {
        return repositionTarget != null;
    }

    @Override
    @Nullable protected SoundEvent m_7515_() { return null; }
    @Override
    @Nullable protected SoundEvent m_7975_(DamageSource src) { return ModSounds.HUSH_HURT.get(); }
    @Override
    @Nullable protected SoundEvent m_5592_() { return ModSounds.HUSH_BANISH.get(); }
    @Override protected float m_6121_() { return 0.3f; }
    @Override public int m_8100_() { return 220 + f_19796_.m_188503_(220); }

    /** Skitter sound while the Hush is hunting or enraged. */
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        HushState current = this.getHushState();
        if (current == HushState.HUNTING || current == HushState.ENRAGED) {
            this.m_5496_(ModSounds.HUSH_SKITTER.get(), 0.55f, 0.85f + this.f_19796_.m_188501_() * 0.2f);
            this.m_146850_(GameEvent.f_157785_);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        animationComponent.registerControllers(controllers);
    }

    /**
     * Squeeze work lives in squeezeManager; these methods only forward to it.
     */
    public void commitSqueezeThrough(BlockPos opening) {
        squeezeManager.commitSqueezeThrough(opening);
    }

    public boolean hasCommittedSqueeze() {
        return squeezeManager.hasCommittedSqueeze();
    }

    void tickCommittedSqueeze() {
        squeezeManager.tickCommittedSqueeze();
    }

    private Vec3 crawlFeetPosition(BlockPos opening) {
        return squeezeManager.crawlFeetPosition(opening);
    }

    private boolean isCrawlOpeningPassable(BlockPos opening) {
        return squeezeManager.isCrawlOpeningPassable(opening);
    }

    private void clearCommittedSqueeze(boolean finished) {
        squeezeManager.clearCommittedSqueeze(finished);
    }

    /**
     * On the client, the synced FLAG_IN_FLUID written by the server in m_8119_ counts as well as
     * the local checks; the server uses only the local checks.
     */
    public boolean isInFluid() {
        if (this.m_9236_() != null && this.m_9236_().f_46443_) {
            return this.hasFlag(FLAG_IN_FLUID) || this.m_20069_() || this.m_20077_();
        }
        return this.m_20069_() || this.m_20077_();
    }

    /**
     * Ignored for illusions, for players passing m_7500_ or m_5833_, and while the mob has an
     * m_5448_ target or is HUNTING or ENRAGED. Perceived loudness falls linearly to 0 at the
     * hearing range and must exceed 0.5, and the attention gain is 1.5 times that value, rounded.
     * Example: loudness 4 heard at 8 blocks with a range of 16 gives a perceived 2 and adds 3
     * attention.
     */
    public void hearSound(Player player, BlockPos soundPos, double loudness) {
        if (this.isIllusion()) {
            return;
        }
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }
        if (this.m_5448_() != null || this.getHushState() == HushState.ENRAGED
                || this.getHushState() == HushState.HUNTING) {
            return;
        }

        double dist = this.m_20275_(soundPos.m_123341_() + 0.5, soundPos.m_123342_() + 0.5, soundPos.m_123343_() + 0.5);
        double hearRange = HushWorldEvents.getSoundRange(loudness);
        double range = hearRange * hearRange;
        if (dist > range) {
            return;
        }

        double distance = Math.sqrt(dist);
        double perceivedLoudness = Math.max(0.0, loudness * (1.0 - distance / hearRange));
        if (perceivedLoudness <= 0.5) {
            return;
        }

        int gain = (int) Math.round(perceivedLoudness * 1.5);
        this.setAttentionLevel(Math.min(100, this.getAttentionLevel() + gain));

        // Only WATCHING or STALKING mobs turn toward the player, and the head snap plays only from
        // WATCHING. A sound is queued for investigation only when soundInvestigationCooldown is 0
        // or below, and queuing sets that cooldown to 20.
        if (this.getHushState() == HushState.WATCHING || this.getHushState() == HushState.STALKING) {
            this.m_21563_().m_24960_(player, 30.0F, 30.0F);
            if (this.getHushState() == HushState.WATCHING) {
                this.triggerHushAnimation("head_snap");
            }
            if (soundInvestigationCooldown <= 0) {
                this.notifySound(soundPos);
                soundInvestigationCooldown = 20;
            }
        }
    }

    /**
     * When m_5776_ is false, the mob leaves the registry. On both sides the reposition state, any
     * running multi-tick search and both sight caches are cleared before the parent removal runs.
     */
    @Override
    public void m_142687_(Entity.RemovalReason removalReason) {
        if (!this.m_9236_().m_5776_()) {
            ACTIVE_HUSHES.remove(this);
        }
        this.clearReposition();
        HushRepositionFinder.cancelSearch(this);
        sightHelper.clearCache();
        perceptionComponent.clearCache();
        super.m_142687_(removalReason);
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationComponent.getAnimatableInstanceCache();
    }
}
