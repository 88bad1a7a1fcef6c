/*
 * Runs one Hush entity's update on every tick. tick() steps through a fixed pipeline: server-side
 * perception and learning-model sampling, the dormant branch, escape from water, the client's
 * climb particles, squeezing, then cooldowns, vanish, reposition, daylight, attention, the state
 * machine, combat, ambient effects and nav escalation. Several early returns cut this pipeline
 * short, so the order of the stages decides which systems still run on a given tick.
 * HushStateMachine and HushEnvironmentTracker get this handler in their constructors and share its
 * package-private timers. Reposition runs take a lock through HushRepositionFinder, and
 * clearReposition releases it; the timer fields round-trip through the two NBT methods at the end.
 */
package com.selranor.thehush.entity;

import com.selranor.thehush.block.IllusionBlock;
import com.selranor.thehush.block.IllusionVariant;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.entity.ai.memory.HushBlackboard;
import com.selranor.thehush.entity.ai.movement.HushNavigation;
import com.selranor.thehush.entity.ai.movement.HushSurfacePathPlanner;
import com.selranor.thehush.entity.ai.perception.HushAcousticSensor;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.system.HushWorldOrchestrator;
import com.selranor.thehush.util.AttentionTracker;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushPathTraceDebug;
import com.selranor.thehush.util.HushPathfindingLearningModel;
import com.selranor.thehush.util.HushPlayerCues;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Per-tick behavior for HushEntity.
 * Handles vanish/emerge timers, attention tracking, reposition,
 * shadow footprints, and despawn logic.
 */
public class HushTickHandler {

    private static final int ATTENTION_HUNT_THRESHOLD = 80;
    private static final int ATTENTION_STALK_THRESHOLD = 40;
    /**
     * Move-tick budget that startRepositionRunAt gives to each new reposition run, replacing any
     * remaining budget from an earlier run.
     */
    private static final int REPOSITION_MOVE_TICKS_DEFAULT = 160;
    private static final double SMART_ATTACK_CLOSE_RANGE = 2.0;
    private static final double SMART_ATTACK_CLOSE_RANGE_SQ = SMART_ATTACK_CLOSE_RANGE * SMART_ATTACK_CLOSE_RANGE;
    /**
     * Threshold for one random draw per applyFearEffects call; draws below 0.35 add the 40-tick
     * effect to the player.
     */
    private static final float FEAR_WEAKNESS_CHANCE = 0.35F;

    /**
     * The entity this handler drives; most decisions made here are stored on it (hush state,
     * attention, reposition target, climb state) instead of in local fields.
     */
    final HushEntity entity;

    /** Per-player perception memory. */
    public final HushBlackboard blackboard;

    /** Tracks sounds made by nearby players. */
    public final HushAcousticSensor acousticSensor;

    /**
     * The three helpers are built in the constructor. The tracker and the state machine receive
     * this handler so they can read and write the package-private timers declared below.
     */
    final HushGazeGlitchEvaluator gazeGlitchEvaluator;
    final HushEnvironmentTracker environmentTracker;
    final HushStateMachine stateMachine;

    // ── Timers ──────────────────────────────────────────────────────────
    int vanishTimer = 0;
    /**
     * Counts down by one at the very top of tick(), before any early return, so it also advances
     * on the client, while dormant and during a committed squeeze.
     */
    int emergeTimer = 0;
    int repositionCooldown = 0;
    int fakeRetreatCooldown = 0;
    /**
     * Reset to 0 each tick that tick() finds no stalk target.
     */
    int starePunishTicks = 0;
    int torchAuraCooldown = 0;
    /**
     * While above zero, tick() forces RETREATING (unless already DESPAWNING) and returns right
     * after the daylight step, skipping attention, the state machine and combat.
     */
    int daylightDespawnTicks = 0;
    int shadowFlickerCooldown = 0;
    /**
     * Set once first_encounter is granted at attention 80 or more; it is persisted, so the check
     * is not repeated after a reload.
     */
    public boolean firstEncounterGranted = false;
    boolean huntScreeched = false;
    int atmosphericSoundCooldown = 0;
    int verticalChaseCooldown = 0;
    /**
     * Saved as three integer tags and restored as null when the LastKnownX tag is missing.
     */
    @Nullable
    public BlockPos lastKnownPlayerPos;
    /** Throttle: game time of the last FORGET_ACTOR nav failure report. */
    long lastForgetActorNavFailTick = 0;

    /** Throttle: game time of the last ENRAGED nav failure report. */
    long lastEnragedNavFailTick = 0;

    /** Throttle: game time of the last HUNTING nav failure report. */
    long lastHuntingNavFailTick = 0;

    public int searchTicks = 0;
    /**
     * Counts consecutive ticks in fluid on the server. At 40, tick() compares the position with
     * waterLastPos and may try an escape, then resets both values.
     */
    int waterStuckTicks = 0;
    /**
     * Reference position captured on the first fluid tick of each 40-tick window; cleared when the
     * window closes or when the entity leaves fluid.
     */
    @Nullable Vec3 waterLastPos = null;
    int boatSearchCooldown = 0;

    int playerScanCooldown = 0;
        List<? extends Player> cachedPlayerScan = List.of();
    int darkSpotSearchThrottle = 0;
    boolean lastDarkSpotSearchFailed = false;
    int surfacePresenceTicks = 0;
    final BlockPos.MutableBlockPos findShadowRetreatScratch = new BlockPos.MutableBlockPos();
    final BlockPos.MutableBlockPos findDarkSpotScratch = new BlockPos.MutableBlockPos();

    // ── Shadow footprints: dark particle trail at recently-occupied blocks ────
    private static final class FootprintEntry {
        /**
         * Position recorded when the footprint was sampled; ageTicks starts at 0 and grows by one
         * for each tick the trail is processed.
         */
        final BlockPos pos;
        int ageTicks;
        FootprintEntry(BlockPos pos) { this.pos = pos; }
    }
    /**
     * Oldest footprint at the head, newest at the tail. Sampling drops the head once the cap of 40
     * is reached, and aging removes entries that reach 300 ticks.
     */
    private final Deque<FootprintEntry> footprintTrail = new ArrayDeque<>(40);
    /**
     * Set to 8 after each sample that passes its conditions. It only counts down on ticks that get
     * past the guards at the top of tickShadowFootprints.
     */
    private int footprintSampleCooldown = 0;
    private static final int FOOTPRINT_MAX_AGE_TICKS = 300;  // 15 seconds
    private static final int FOOTPRINT_MAX_TRAIL = 40;

    /**
     * The blackboard is created before the acoustic sensor, which takes it as an argument. The
     * tracker and the state machine are given this handler itself.
     */
    public HushTickHandler(HushEntity entity) {
        this.entity = entity;
        this.blackboard = new HushBlackboard();
        this.acousticSensor = new HushAcousticSensor(entity, blackboard);
        this.gazeGlitchEvaluator = new HushGazeGlitchEvaluator(entity);
        this.environmentTracker = new HushEnvironmentTracker(entity, this);
        this.stateMachine = new HushStateMachine(entity, this);
    }

    // ── Master tick ─────────────────────────────────────────────────────
    public void tick() {
        // Sits ahead of every return in tick(), so an emerge started by triggerEmerge finishes on
        // schedule even while dormant or during client-only ticks.
        if (emergeTimer > 0) {
            emergeTimer--;
        }

        // Debug forced-mimic handling (server only)
        if (!entity.m_9236_().f_46443_) {
            entity.tickDebugForcedMimic();
        }

        // ═════════════════════════════════════════════════════════════════
        // SERVER ONLY: stalk target, validation, learning model
        // ═════════════════════════════════════════════════════════════════
        if (entity.m_9236_() != null && !entity.m_9236_().f_46443_) {
            // Runs on every server tick, including dormant ones, because the dormant return comes
            // only after this block.
            entity.validateUuidReferences();

            // Acoustic tracking of nearby players.
            acousticSensor.tickNearbyPlayers(entity.m_9236_());

            // Blackboard: record LKP and advance memory every server tick.
            Player tgtForBlackboard = entity.getPreferredStalkTarget();
            // Blackboard memory advances only while a stalk target exists. A visual observation of
            // position and velocity is added only on ticks when the sight check succeeds.
            if (tgtForBlackboard != null) {
                long gt = entity.m_9236_().m_46467_();
                blackboard.tick(tgtForBlackboard, gt);
                if (entity.sightHelper.canHushSeePlayer(tgtForBlackboard)) {
                    blackboard.recordVisualObservation(
                            tgtForBlackboard.m_20182_(),
                            tgtForBlackboard.m_20184_(),
                            gt);
                }
                // Record time-of-day visit for this player's behavioral profile.
                if (entity.f_19797_ % 20 == 0) {
                    // One time-of-day visit is sampled every 20 entity ticks, using the world game
                    // time as the timestamp.
                    HushPathfindingLearningModel.recordTimeOfDayVisit(
                            tgtForBlackboard.m_20148_(), gt);
                }
            }

            // Periodic: decay learning profiles (every ~10 seconds)
            if (entity.f_19797_ % 200 == 0) {
                HushPathfindingLearningModel.decayProfiles(
                    entity.m_9236_().m_46467_());
            }
        }

        // Dormant entities get only tickDormant. Water escape and everything after it is skipped,
        // but the emerge timer, debug mimic and server perception block above have already run.
        if (entity.isDormant()) {
            stateMachine.tickDormant();
            return;
        }

        // Water escape — server only
        if (!entity.m_9236_().f_46443_ && entity.isInFluid()) {
            // The first fluid tick of a window stores the reference position that the 40-tick
            // check compares against.
            if (waterLastPos == null) waterLastPos = entity.m_20182_();
            waterStuckTicks++;
            // Example: entering water at tick 0, the check fires on the 40th consecutive fluid
            // tick. The counter then resets, so checks repeat every 40 ticks while the entity
            // stays in fluid.
            if (waterStuckTicks >= 40) {
                // Counts as stuck only when the value computed against waterLastPos is under 0.01;
                // any larger movement just starts a new 40-tick window.
                if (entity.m_20238_(waterLastPos) < 0.01) {
                    Player tgt = entity.getPreferredStalkTarget();
                    // A forced reposition run is tried first. It needs a stalk target, and a
                    // forced run can start even when the entity is not on the ground.
                    boolean repositionStarted = tgt != null && entity.startRepositionRunForced(tgt);

                    // Fallback: a one-block lift, allowed only when the three checks on the
                    // position above, and the one over it, all pass.
                    if (!repositionStarted) {
                        BlockPos above = BlockPos.m_274561_(
                            entity.m_20185_(),
                            entity.m_20186_() + 1,
                            entity.m_20189_());
                        if (entity.m_9236_().m_46749_(above)
                                && entity.m_9236_().m_46859_(above)
                                && entity.m_9236_().m_46859_(above.m_7494_())) {
                            entity.m_6021_(
                                entity.m_20185_(),
                                entity.m_20186_() + 1,
                                entity.m_20189_());
                        }
                    }

                    // This navigation call runs after either escape attempt, whether or not that
                    // attempt moved the entity.
                    entity.m_21573_().m_26573_();
                }
                // Both reset after every 40-tick check, whether the entity was stuck or not.
                waterStuckTicks = 0;
                waterLastPos = null;
            }
        } else {
            // Leaving fluid discards partial progress, so the escape needs 40 consecutive fluid
            // ticks.
            waterStuckTicks = 0;
            waterLastPos = null;
        }

        // ═════════════════════════════════════════════════════════════════
        // CLIENT ONLY: climb particle effects, then bail
        // ═════════════════════════════════════════════════════════════════
        if (entity.m_9236_().f_46443_ && !entity.isIllusion()) {
            // Only wall and ceiling climb states emit particles on the client, every fourth tick.
            // The block used for the particle differs between the ceiling and wall cases.
            HushEntity.ClimbState clientClimbState = entity.getClimbState();
            if ((clientClimbState == HushEntity.ClimbState.CLIMBING_WALL
                    || clientClimbState == HushEntity.ClimbState.ON_CEILING)
                    && entity.f_19797_ % 4 == 0) {
                BlockPos climbPos = clientClimbState == HushEntity.ClimbState.ON_CEILING
                        ? entity.m_20183_().m_7494_()
                        : entity.m_20183_();
                BlockState climbState = entity.m_9236_().m_8055_(climbPos);
                if (!climbState.m_60795_()) {
                    entity.m_9236_().m_7106_(
                        new BlockParticleOption(ParticleTypes.f_123794_, climbState),
                        entity.m_20185_() + (entity.m_217043_().m_188500_() - 0.5) * 0.5,
                        entity.m_20186_() + entity.m_217043_().m_188500_() * entity.m_20206_(),
                        entity.m_20189_() + (entity.m_217043_().m_188500_() - 0.5) * 0.5,
                        (entity.m_217043_().m_188500_() - 0.5) * 0.1,
                        entity.m_217043_().m_188500_() * 0.05,
                        (entity.m_217043_().m_188500_() - 0.5) * 0.1
                    );
                }
            }
            // Every client tick of a non-illusion entity ends here. Illusions on the client fall
            // through to the code below, where only some sections repeat the side check.
            return;
        }

        // ═════════════════════════════════════════════════════════════════
        // SERVER ONLY: committed entity-to-entity squeeze (bypasses all locomotion)
        // ═════════════════════════════════════════════════════════════════
        if (!entity.m_9236_().f_46443_
                && entity.hasCommittedSqueeze()
                && entity.getHushState() != HushEntity.HushState.DESPAWNING) {
            // While a committed squeeze runs, only the squeeze and the cooldowns advance. Entities
            // in DESPAWNING skip this branch and continue below.
            entity.tickCommittedSqueeze();
            stateMachine.tickCooldowns();
            return;
        }

        // ═════════════════════════════════════════════════════════════════
        // Locomotion state cleanup
        // ═════════════════════════════════════════════════════════════════
        if (entity.isInFluid()) {
            // Being in fluid overrides any squeeze pose and climb state on every tick.
            entity.setSqueezingPose(false);
            entity.setClimbState(HushEntity.ClimbState.GROUND);
        } else if (entity.isClimbing()) {
            entity.f_19789_ = 0;
        }

        // Auto-exit leaping/dropping/ceiling state once on ground for at least 2 ticks
        if (entity.m_20096_() && !entity.isInFluid()
                && (entity.getClimbState() == HushEntity.ClimbState.LEAPING
                    || entity.getClimbState() == HushEntity.ClimbState.DROPPING
                    || entity.getClimbState() == HushEntity.ClimbState.ON_CEILING)) {
            long gameTime = entity.m_9236_().m_46467_();
            // Two-tick grace based on when the climb state was last set. Example: a state set at
            // game time 100 survives a landing at 101 and is cleared from 102 on.
            if (gameTime - entity.getLastClimbStateSetTick() >= 2L) {
                entity.setClimbing(false);
                entity.m_20242_(false);
                entity.setClimbState(HushEntity.ClimbState.GROUND);
            }
        }

        // Prune offline player data every 60 seconds (1200 ticks)
        if (!entity.m_9236_().f_46443_ && entity.f_19797_ % 1200 == 0) {
            // Every 1200 ticks on the server, the sight helper and the blackboard drop data for
            // UUIDs missing from the current player list; the blackboard gets a set copy of that
            // list.
            List<UUID> onlineUuids = new ArrayList<>();
            for (Player p : entity.m_9236_().m_6907_()) {
                onlineUuids.add(p.m_20148_());
            }
            entity.sightHelper.pruneOfflinePlayers(onlineUuids);
            blackboard.retainPlayers(new HashSet<>(onlineUuids));
        }

        // ═════════════════════════════════════════════════════════════════
        // Attention, aggro, state machine
        // ═════════════════════════════════════════════════════════════════
        Player nearest = entity.getPreferredStalkTarget();

        // Global cooldowns
        stateMachine.tickCooldowns();

        // Vanish timer
        stateMachine.tickVanish();
        // Checked after the vanish step and again after reposition movement, so either
        // state-machine call can end the tick before the danger check below.
        if (entity.m_213877_()) {
            return;
        }

        // Gradual reposition sprint movement
        stateMachine.tickRepositionMovement();
        if (entity.m_213877_()) {
            return;
        }

        // Danger zone check: player approaching while repositioning
        if (entity.isRepositioning() && nearest != null) {
            // Example: at 3.5 blocks, 12.25 is within 4.0 squared = 16, so repositioning gives way
            // to HUNTING with attention 100 and at least 60 panic ticks. This is skipped while
            // vanishing.
            double dangerDist = 4.0;
            double distToPlayerSq = entity.m_20280_(nearest);
            if (distToPlayerSq <= dangerDist * dangerDist && !entity.isVanishing()) {
                clearReposition();
                entity.setHushState(HushEntity.HushState.HUNTING);
                entity.setAttentionLevel(100);
                entity.setPanicMoveTicks(Math.max(entity.getPanicMoveTicks(), 60));
                // installPursuitIntent does nothing during a pre-hunt screech, so the state can
                // read HUNTING while no new target or path is set.
                installPursuitIntent(nearest);
            }
        }

        // ── Multi-tick reposition search ──
        if (!entity.m_9236_().f_46443_ && HushRepositionFinder.hasActiveSearch(entity)) {
            // The player, the forced flag, the threat level and the daylight flag all come from
            // the search's stored record, so each tick continues the same search.
            Player searchPlayer = HushRepositionFinder.getActiveSearchPlayer(entity);
            boolean forced = HushRepositionFinder.isActiveSearchForced(entity);
            if (searchPlayer != null) {
                BlockPos result = HushRepositionFinder.findSpotMultiTick(
                    entity, searchPlayer, forced,
                    HushRepositionFinder.getActiveSearchThreatLevel(entity),
                    HushRepositionFinder.isActiveSearchDaylight(entity));
                // A found spot still goes through startRepositionRunTo, which refuses illusions,
                // non-GROUND climb states and spots whose lock cannot be taken.
                if (result != null) {
                    startRepositionRunTo(result);
                } else if (!HushRepositionFinder.hasActiveSearch(entity)
                           && entity.getRepositionTarget() == null) {
                    // If the multi-tick search fails, take a directional fallback to ensure movement
                    BlockPos emergencyTarget = calculateDirectionalEscape(searchPlayer);
                    if (emergencyTarget != null) {
                        startRepositionRunTo(emergencyTarget);
                    }
                }
            } else {
                // A search whose player can no longer be resolved is cancelled, not kept waiting.
                HushRepositionFinder.cancelSearch(entity);
            }
        }

        // Daylight retreat
        environmentTracker.tickDaylightRetreat(nearest);
        // The daylight step may set this counter. While it is positive the entity holds RETREATING
        // and the rest of the tick, including attention and combat, is skipped.
        if (daylightDespawnTicks > 0) {
            if (entity.getHushState() != HushEntity.HushState.DESPAWNING) {
                entity.setHushState(HushEntity.HushState.RETREATING);
            }
            return;
        }

        // Despawning entities stop here, after cooldowns, vanish, reposition movement and the
        // daylight step have run.
        if (entity.getHushState() == HushEntity.HushState.DESPAWNING) {
            return;
        }

        // Water/swimming
        environmentTracker.tickFluidMovement(nearest);

        // With no target, the grudge decays by 2 per tick here (updateAttention uses 1 out of
        // range). Attention is zeroed only once the grudge is gone, and the state drops to
        // WATCHING.
        if (nearest == null) {
            // While a grudge is active only the grudge decays; otherwise attention resets.
            if (entity.getAttentionGrudgeTicks() > 0) {
                entity.setAttentionGrudgeTicks(Math.max(0, entity.getAttentionGrudgeTicks() - 2));
            } else {
                entity.setAttentionLevel(0);
            }
            starePunishTicks = 0;
            entity.setHushState(HushEntity.HushState.WATCHING);
            if (entity.m_5448_() != null) {
                entity.m_6710_(null);
            }
            return;
        }

        // vertDiff is the absolute height gap to this player. It is passed to the state machine
        // but not recomputed if the state machine picks another player.
        double distSq = entity.m_20280_(nearest);
        double dist = Math.sqrt(distSq);
        double vertDiff = Math.abs(nearest.m_20186_() - entity.m_20186_());

        // Update attention, then push it to the tracker scaled by the world orchestrator.
        updateAttention(dist, nearest);

        // The request is never lower than the stored tracker value;
        // HushWorldOrchestrator.scaleAttentionGain then decides what value is written back for
        // this player.
        int currentAttention = AttentionTracker.getAttention(nearest);
        int requestedAttention = Math.max(currentAttention, entity.getAttentionLevel());
        AttentionTracker.setAttention(nearest,
            HushWorldOrchestrator.scaleAttentionGain(nearest, currentAttention, requestedAttention));

        // Checked each tick until the first grant; because the flag is persisted, a reload does
        // not repeat the grant.
        if (!firstEncounterGranted && nearest instanceof ServerPlayer serverPlayer) {
            if (entity.getAttentionLevel() >= 80) {
                HushAdvancements.grant(serverPlayer, "first_encounter");
                firstEncounterGranted = true;
            }
        }

        stateMachine.tickForgetActor(nearest, dist);

        // Record movement-pattern features into the learning model.
        if (entity.f_19797_ % 5 == 0 && nearest != null) {
            // Every fifth tick this samples crouching, a look-up flag from a rotation value below
            // -30, a jump flag (vertical velocity above 0.15 plus two more checks) and a look-back
            // flag.
            HushPathfindingLearningModel.recordCrouchTick(nearest.m_20148_(), nearest.m_6047_());
            HushPathfindingLearningModel.recordLookUp(nearest.m_20148_(), nearest.m_146909_() < -30.0f);
            boolean isJumpingNow = nearest.m_20184_().f_82480_ > 0.15 && !nearest.m_20096_() && !nearest.m_20069_();
            HushPathfindingLearningModel.recordJump(nearest.m_20148_(), isJumpingNow);
            Vec3 look = nearest.m_20154_();
            Vec3 prevMove = HushPathfindingLearningModel.getLastMoveDirection(nearest.m_20148_());
            // Look-back counts when the look vector and the previous move direction have a dot
            // product under 0.5, which for unit vectors means more than 60 degrees apart.
            if (prevMove != null && look.m_82526_(prevMove) < 0.5) {
                HushPathfindingLearningModel.recordLookBack(nearest.m_20148_(), true);
            } else {
                HushPathfindingLearningModel.recordLookBack(nearest.m_20148_(), false);
            }
        }

        // State machine
        Player target = entity.m_5448_() instanceof Player p ? p : null;
        // The state machine may hand back a different player. Distance is recomputed only then,
        // and vertDiff keeps the old player's value for the rest of the tick.
        Player prevNearest = nearest;
        nearest = stateMachine.tickStateMachine(nearest, target, dist, vertDiff);
        if (nearest != prevNearest) {
            dist = entity.m_20270_(nearest);
        }
        // During the pre-hunt screech the entity is frozen and the tick ends, so combat, ambient
        // effects, nav escalation, sprint sync and the invisibility refresh are all skipped.
        if (entity.isPreHuntScreechActive()) {
            freezeForPreHuntScreech();
            return;
        }

        // Combat
        stateMachine.tickCombat(nearest, dist);

        // Vertical chase
        stateMachine.tickVerticalChase(target);

        // Ambient effects
        environmentTracker.tickAmbient(nearest);
        gazeGlitchEvaluator.tickWrongLook(nearest);
        tickShadowFootprints(nearest);

        // ── Nav escalation ──────────────────────────────────────────
        // If HushNavigation reports repeated path failures, escalate to HUNTING,
        // or re-plan a surface path to the target when already aggressive.
        if (!entity.m_9236_().f_46443_) {
            // Snapshot taken before escalation. Sprint sync uses it, so an entity escalated to
            // HUNTING on this tick starts sprinting on the next one.
            HushEntity.HushState curState = entity.getHushState();
            boolean dormantOrDespawning = curState == HushEntity.HushState.DESPAWNING
                || curState == HushEntity.HushState.DORMANT;
            if (!dormantOrDespawning
                    && entity.m_21573_() instanceof HushNavigation hushNav
                    && hushNav.needsEscalation()) {
                // If already HUNTING or ENRAGED, it re-targets the player and plans an ANY_SURFACE
                // path; from any other state, escalation only switches to HUNTING.
                if (curState == HushEntity.HushState.HUNTING
                        || curState == HushEntity.HushState.ENRAGED) {
                    // Already aggressive — plan a fresh surface path to the current target.
                    if (nearest != null && entity.m_21573_() instanceof HushNavigation nav) {
                        entity.m_6710_(nearest);
                        nav.planSurfacePath(nearest, HushSurfacePathPlanner.GoalMode.ANY_SURFACE);
                    }
                } else {
                    entity.setHushState(HushEntity.HushState.HUNTING);
                }
            }

            // Sprint sync (based on the state read before escalation)
            boolean shouldSprint = curState == HushEntity.HushState.HUNTING
                || curState == HushEntity.HushState.ENRAGED;
            // The sprint flag is written only when it differs from the wanted value.
            if (entity.m_20142_() != shouldSprint) {
                entity.m_6858_(shouldSprint);
            }
        }

        // Reposition invisibility
        if (entity.isRepositioning()) {
            // Renewed every tick for 10 ticks while repositioning, so the effect runs out within
            // about 10 ticks after repositioning ends.
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 10, 0, false, false));
        }

        // ── Path trace debug ────────────────────────────────
        // Sampled every 10 ticks to reduce spam. Only fires for traced players.
        if (!entity.m_9236_().f_46443_ && nearest instanceof ServerPlayer sp) {
            if (entity.f_19797_ % 10 == 0 &&
                    HushPathTraceDebug.isTraced(sp.m_20148_())) {
                tracePathState(sp);
            }
        }
    }

    /**
     * Emits the current climb/path/state diagnostics to the traced player's actionbar.
     *
     * @param viewer the traced player
     */
    private void tracePathState(ServerPlayer viewer) {
        // The path label is "active" or "invalid" only for a HushNavigation that holds a surface
        // path; every other case reports "none".
        PathNavigation nav = entity.m_21573_();
        String pathState;
        if (nav instanceof HushNavigation hushNav) {
            if (hushNav.getActiveSurfacePath() != null) {
                pathState = hushNav.getActiveSurfacePath().isValid() ? "active" : "invalid";
            } else {
                pathState = "none";
            }
        } else {
            pathState = "none";
        }
        Component msg = Component.m_237113_(String.format(
            "[Hush] climb=%s surface=%s navInProgress=%b state=%s",
            entity.getClimbState(),
            pathState,
            nav.m_26572_(),
            entity.getHushState()
        ));
        viewer.m_5661_(msg, true);
    }

    // ── Timed attention machine ─────────────────────────────────

    /**
     * Attention is set to 100 while Hush has a valid player target. Outside stalk
     * range it slowly decays (after any grudge runs out). Inside stalk range,
     * positive signals are applied every 30 ticks; with no signals it may decay.
     *
     * Positive signals:
     *   +1 if player is moving or sprinting
     *   +1 if player is swinging
     *   +1 if player is looking at Hush (or roughly toward it with line of sight)
     */
    private void updateAttention(double dist, Player nearest) {
        // Returns with no change on the client, while DESPAWNING and while repositioning. current
        // is read first but only used after these checks.
        if (entity.m_9236_().f_46443_) return;
        int current = entity.getAttentionLevel();
        if (entity.getHushState() == HushEntity.HushState.DESPAWNING) return;

        // During reposition do not change attention
        if (entity.isRepositioning()) return;

        // stalkRange is read from config on every call, so config changes take effect on the next
        // tick.
        double stalkRange = HushConfig.stalkRange();
        boolean nearEnough = dist <= stalkRange;

        // A valid player target pins attention at 100 and returns before any learning-model
        // sampling, so the samples below are taken only while stalking without a target.
        if (entity.m_5448_() instanceof Player tp && HushGoalUtils.isValidVictim(tp, entity.m_9236_())) {
            entity.setAttentionLevel(100);
            return;
        }

        // Out of stalk range → slow decay
        if (!nearEnough) {
            // Out of range, the grudge drains by 1 per call first. Only with no grudge left does
            // attention drop, by 1 every fourth tick; for example, 40 falls to 0 in about 160
            // ticks.
            if (entity.getAttentionGrudgeTicks() > 0) {
                entity.setAttentionGrudgeTicks(entity.getAttentionGrudgeTicks() - 1);
            } else if (entity.f_19797_ % 4 == 0) {
                entity.setAttentionLevel(Math.max(0, current - 1));
            }
            return;
        }

        // Accumulate positive signals, applied on a 30-tick heartbeat
        int add = 0;
        // Signals are summed on every tick but applied only on the 30-tick heartbeat, so add is 0
        // to 3. With all three signals present, attention rises from 0 to 80 in 27 heartbeats,
        // about 810 ticks.
        if (nearest.m_20142_() || nearest.m_20184_().m_82556_() > 0.005) add++;
        if (nearest.f_20911_) add++;

        // Record movement-pattern features for the learning profile.
        HushPathfindingLearningModel.recordMovementTick(
                nearest.m_20148_(), nearest.m_20184_(), false);
        // Approximate chase-run detection: sprinting while moving along the Hush-to-player direction.
        if (nearest.m_20142_() && nearest.m_20184_().m_82556_() > 0.005) {
            Vec3 toHush = nearest.m_20182_().m_82546_(entity.m_20182_());
            // Both vectors are normalized, so a dot product above 0.3 means less than about 72.5
            // degrees between them, in the chase direction the comment above describes.
            double chasedot = toHush.m_82541_().m_82526_(nearest.m_20184_().m_82541_());
            if (chasedot > 0.3) {
                HushPathfindingLearningModel.recordMovementTick(
                        nearest.m_20148_(), nearest.m_20184_(), true);
            }
        }

        // Record velocity sample.
        HushPathfindingLearningModel.recordVelocitySample(
                nearest.m_20148_(), nearest.m_20184_().m_82553_());

        // Extended movement-pattern tracking for feature extraction.
        HushPathfindingLearningModel.recordSprintTick(
                nearest.m_20148_(), nearest.m_20142_());
        HushPathfindingLearningModel.recordCrouchTick(
                nearest.m_20148_(), nearest.m_6047_());
        // Look direction is sampled for direction changes only every 10 ticks, not on every tick.
        if (entity.f_19797_ % 10 == 0) {
            HushPathfindingLearningModel.recordDirectionChange(
                    nearest.m_20148_(), nearest.m_20154_());
        }

        // Third signal: a direct look, or else a dot product above 0.6 with the unit vector toward
        // Hush (about 53 degrees for a unit look vector) together with the second check in the
        // condition.
        if (entity.isPlayerLookingAtMe(nearest)) {
            add++;
        } else {
            double dx = entity.m_20185_() - nearest.m_20185_();
            double dy = entity.m_20186_() - nearest.m_20186_();
            double dz = entity.m_20189_() - nearest.m_20189_();
            double distSqToHush = dx * dx + dy * dy + dz * dz;
            Vec3 look = nearest.m_20154_();
            // The guard avoids dividing by a near-zero distance; a player standing inside Hush
            // gets a dot of 0 and no signal.
            double dot = distSqToHush > 0.0001
                ? (look.f_82479_ * dx + look.f_82480_ * dy + look.f_82481_ * dz) / Math.sqrt(distSqToHush)
                : 0.0;
            if (dot > 0.6 && entity.m_142582_(nearest)) {
                add++;
            }
        }

        // At the heartbeat, any signal adds add (capped at 100); with no signals there is a 0.25
        // draw to lose 1. On the next tick, an idle player faces a further 0.30 draw to lose 1.
        if (entity.f_19797_ % 30 == 0) {
            if (add > 0) {
                entity.setAttentionLevel(Math.min(100, current + add));
            } else {
                if (entity.m_217043_().m_188501_() < 0.25f) {
                    entity.setAttentionLevel(Math.max(0, current - 1));
                }
            }
        } else if (entity.f_19797_ % 30 == 1) {
            // Tick immediately after the heartbeat: extra comedown chance when idle
            if (add == 0 && entity.m_217043_().m_188501_() < 0.30f) {
                entity.setAttentionLevel(Math.max(0, current - 1));
            }
        }
    }

    // ── Shadow Footprints ────────────────────────────────────────────────────────

    /**
     * Samples Hush's ground positions every 8 ticks while walking unobserved
     * near the player, stores them in a short trail, and sends darkness
     * particles to the stalked player for each footprint within 32 blocks.
     * <p>
     *   - Only generates new footprints when Hush is on the ground, is not an
     *     illusion, is not being looked at, and is within 24 blocks of the player.
     *   - Maximum 40 trailing positions; each lives 300 ticks (15 seconds).
     *   - Particle count scales with remaining age so they fade naturally.
     */
    private void tickShadowFootprints(Player nearest) {
        // Only runs on a server level for a ServerPlayer. Illusions and a disabled config return
        // before aging, so an existing trail freezes instead of fading while disabled.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        if (!(nearest instanceof ServerPlayer sp)) return;
        if (entity.isIllusion() || !HushConfig.shadowFootprintsEnabled()) return;

        // ── Sampling cooldown ──
        if (footprintSampleCooldown > 0) {
            footprintSampleCooldown--;
        } else {
            // ── Sample new footprint (only when on the ground, unobserved, and close) ──
            if (entity.m_20096_() && !entity.isPlayerLookingAtMe(sp)
                    && !entity.isAnyPlayerLooking(20.0, sp)
                    && entity.m_20280_(sp) <= 24.0 * 24.0) {
                // The cooldown restarts only when all conditions pass, so a failed tick retries on
                // the next one.
                footprintSampleCooldown = 8;
                BlockPos foot = entity.m_20183_();
                // Skip if already the most recent tracked position (Hush is standing still)
                if (footprintTrail.isEmpty() || !footprintTrail.peekLast().pos.equals(foot)) {
                    // Cap trail size
                    if (footprintTrail.size() >= FOOTPRINT_MAX_TRAIL) {
                        // At 40 entries the oldest is dropped before the new one is added, so the
                        // trail never holds more than 40.
                        footprintTrail.pollFirst();
                    }
                    footprintTrail.addLast(new FootprintEntry(foot));
                }
            }
        }

        // ── Age and display existing footprints ──
        Iterator<FootprintEntry> it = footprintTrail.iterator();
        // Aging covers every entry on every processed tick, including one added this tick, which
        // leaves the loop at age 1.
        while (it.hasNext()) {
            FootprintEntry fp = it.next();
            fp.ageTicks++;
            // Removal at 300 means only ages 1 to 299 are ever displayed.
            if (fp.ageTicks >= FOOTPRINT_MAX_AGE_TICKS) {
                it.remove();
                continue;
            }
            // Particle burst every 10 ticks per active footprint, fading with age
            if (fp.ageTicks % 10 == 0 && sp.m_20275_(
                    fp.pos.m_123341_() + 0.5, fp.pos.m_123342_(), fp.pos.m_123343_() + 0.5) <= 32.0 * 32.0) {
                // Example: age 10 gives alpha about 0.967 and round(2.9) = 3 particles; age 150
                // gives round(1.5) = 2; age 290 gives round(0.1) = 0, raised to 1.
                float alpha = 1.0f - (float) fp.ageTicks / FOOTPRINT_MAX_AGE_TICKS;
                int count = Math.max(1, Math.round(3.0f * alpha));
                HushPlayerCues.sendLocalParticles(level, sp,
                    (SimpleParticleType) ModParticles.HUSH_DARKNESS.get(),
                    fp.pos.m_123341_() + 0.5,
                    fp.pos.m_123342_() + 0.05,
                    fp.pos.m_123343_() + 0.5,
                    count, 0.15, 0.02, 0.15, 0.001);
            }
        }
    }

    // ── Despawn / vanish ────────────────────────────────────────────────

    public void trueDespawn() {
        // Releases the reposition lock and search before marking DESPAWNING and making the final
        // entity call. Unlike vanishAndDespawn, it plays no sound, grants nothing and starts no
        // vanish timer.
        clearReposition();
        entity.setVanishing(false);
        entity.setHushState(HushEntity.HushState.DESPAWNING);
        entity.m_146870_();
    }

    public void triggerEmerge(int ticks) {
        emergeTimer = ticks;
        // The attack cooldown is only lengthened: an existing 50 with ticks of 30 stays at 50.
        entity.setAttackCooldown(Math.max(entity.getAttackCooldown(), ticks));
        entity.triggerHushAnimation("emerge");
    }

    /**
     * Starts the vanish timer and sends dissolve particles to players within 32 blocks.
     * A non-positive tick count cancels vanishing; otherwise only applies while despawning.
     */
    public void triggerVanish(int ticks) {
        // Illusions ignore both start and cancel requests.
        if (entity.isIllusion()) return;
        if (ticks <= 0) {
            entity.setVanishing(false);
            vanishTimer = 0;
            return;
        }
        // Positive counts start vanishing only once DESPAWNING is already set, which is why
        // vanishAndDespawn sets that state before calling this.
        if (entity.getHushState() != HushEntity.HushState.DESPAWNING) return;

        entity.setVanishing(true);
        vanishTimer = ticks;
        // For each player within 32 blocks, 10 wisps, 8 pairs of two vanilla particle types and 5
        // more are sent to that player alone, each at a random offset from the entity.
        if (entity.m_9236_() instanceof ServerLevel serverLevel) {
            for (ServerPlayer player : serverLevel.m_6907_()) {
                if (entity.m_20280_(player) > 32.0 * 32.0) {
                    continue;
                }
                // Shadow wisps
                for (int i = 0; i < 10; i++) {
                    double dx = (entity.m_217043_().m_188500_() - 0.5) * 0.8;
                    double dy = entity.m_217043_().m_188500_() * 2.0;
                    double dz = (entity.m_217043_().m_188500_() - 0.5) * 0.8;
                    serverLevel.m_8624_(player, (SimpleParticleType) ModParticles.SHADOW_WISP.get(), true,
                        entity.m_20185_() + dx, entity.m_20186_() + dy, entity.m_20189_() + dz, 1,
                        (entity.m_217043_().m_188500_() - 0.5) * 0.02,
                        entity.m_217043_().m_188500_() * 0.03 + 0.01,
                        (entity.m_217043_().m_188500_() - 0.5) * 0.02,
                        0.02);
                }
                for (int i = 0; i < 8; i++) {
                    double dx = (entity.m_217043_().m_188500_() - 0.5) * 1.2;
                    double dy = entity.m_217043_().m_188500_() * 2.5;
                    double dz = (entity.m_217043_().m_188500_() - 0.5) * 1.2;
                    serverLevel.m_8624_(player, ParticleTypes.f_123755_, true,
                        entity.m_20185_() + dx, entity.m_20186_() + dy, entity.m_20189_() + dz, 1,
                        (entity.m_217043_().m_188500_() - 0.5) * 0.01,
                        0.02 + entity.m_217043_().m_188500_() * 0.03,
                        (entity.m_217043_().m_188500_() - 0.5) * 0.01,
                        0.015);
                    serverLevel.m_8624_(player, ParticleTypes.f_123746_, true,
                        entity.m_20185_() + dx, entity.m_20186_() + dy + 0.5, entity.m_20189_() + dz, 1,
                        (entity.m_217043_().m_188500_() - 0.5) * 0.03,
                        entity.m_217043_().m_188500_() * 0.06 + 0.02,
                        (entity.m_217043_().m_188500_() - 0.5) * 0.03,
                        0.025);
                }
                for (int i = 0; i < 5; i++) {
                    double dx = (entity.m_217043_().m_188500_() - 0.5) * 0.5;
                    double dy = entity.m_217043_().m_188500_() * 1.0;
                    double dz = (entity.m_217043_().m_188500_() - 0.5) * 0.5;
                    serverLevel.m_8624_(player, ParticleTypes.f_123762_, true,
                        entity.m_20185_() + dx, entity.m_20186_() + dy + 0.3, entity.m_20189_() + dz, 1,
                        0.0,
                        0.01 + entity.m_217043_().m_188500_() * 0.02,
                        0.0,
                        0.01);
                }
            }
        }
    }

    public void vanishAndDespawn() {
        // Returns at once if already DESPAWNING, so sound, advancements and aftermath happen once
        // per despawn.
        if (entity.getHushState() == HushEntity.HushState.DESPAWNING) return;

        SoundEvent vanishSound = entity.isIllusion()
            ? (SoundEvent) ModSounds.HUSH_SHADOW_DISSOLVE.get()
            : (SoundEvent) ModSounds.HUSH_VANISH.get();

        Player nearest = entity.getPreferredStalkTarget();
        // If the target is looking and a forced reposition starts, you_looked_twice is granted
        // once per player through a persistent flag. The despawn steps that follow match the other
        // path.
        if (nearest != null && entity.isPlayerLookingAtMe(nearest) && startRepositionRunForced(nearest)) {
            if (nearest instanceof ServerPlayer sp
                    && !sp.getPersistentData().m_128471_("thehush:granted_you_looked_twice")) {
                sp.getPersistentData().m_128379_("thehush:granted_you_looked_twice", true);
                HushAdvancements.grant(sp, "you_looked_twice");
            }
            // The state must be set before triggerVanish, which only starts the 28-tick vanish in
            // DESPAWNING.
            entity.setHushState(HushEntity.HushState.DESPAWNING);
            grantSurvivalAdvancements();
            leaveRetreatAftermath();
            entity.m_9236_().m_5594_(null, entity.m_20183_(), vanishSound, SoundSource.HOSTILE,
                0.9F, 0.85F + entity.m_217043_().m_188501_() * 0.2F);
            triggerVanish(28);
            return;
        }

        // Path taken when the target is absent, not looking, or no forced reposition could start.
        entity.setHushState(HushEntity.HushState.DESPAWNING);
        grantSurvivalAdvancements();
        leaveRetreatAftermath();
        entity.m_9236_().m_5594_(null, entity.m_20183_(), vanishSound, SoundSource.HOSTILE,
            0.9F, 0.85F + entity.m_217043_().m_188501_() * 0.2F);
        triggerVanish(28);
    }

    /**
     * Leaves traces after retreating: a possible cursed page drop, a distant
     * footstep for each nearby player, and possibly an illusion block near them.
     */
    void leaveRetreatAftermath() {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;

        // With corruption enabled, a draw below 0.15 drops one random cursed page per retreat, not
        // per player.
        if (HushConfig.corruptionEnabled() && level.f_46441_.m_188501_() < 0.15F) {
            entity.m_19983_(ModItems.createRandomCursedPage(level.f_46441_));
        }
        for (ServerPlayer player : level.m_6907_()) {
            // Players failing either of the two leading checks are skipped, and so are those
            // beyond stalk range (both sides squared).
            if (player.m_7500_() || player.m_5833_()) continue;
            double stalkSq = HushConfig.stalkRange() * HushConfig.stalkRange();
            if (entity.m_20280_(player) > stalkSq) continue;

            HushMemory.markRetreat(player);

            // Footstep 6 blocks from the player in the direction Hush left
            Vec3 away = entity.m_20182_().m_82546_(player.m_20182_());
            // If Hush and the player coincide, the reversed look vector stands in so normalizing
            // never divides by zero.
            if (away.m_82556_() < 0.0001) {
                away = player.m_20154_().m_82490_(-1.0);
            }
            away = away.m_82541_();
            // The normalized direction includes the vertical part, so a height gap shortens the
            // horizontal offset; for example, away (0, 0.8, 0.6) puts the step 3.6 blocks along z
            // only, at the player's height.
            double sx = player.m_20185_() + away.f_82479_ * 6.0;
            double sz = player.m_20189_() + away.f_82481_ * 6.0;
            HushPlayerCues.playLocalSound(player, (SoundEvent) ModSounds.HUSH_STEP.get(), SoundSource.HOSTILE,
                sx, player.m_20186_(), sz, 0.24F, 0.7F + level.f_46441_.m_188501_() * 0.15F, level.f_46441_);

            // Each player in range gets an independent draw below 0.45 for an illusion attempt.
            if (HushConfig.canPlaceIllusions() && level.f_46441_.m_188501_() < 0.45F) {
                tryPlaceRetreatIllusion(level, player);
            }
        }
    }

    /** Tries up to 24 random spots 5-14 blocks around the player for a hidden illusion block. */
    void tryPlaceRetreatIllusion(ServerLevel level, ServerPlayer player) {
        // Each try picks a random angle, a distance of 5 to 14 blocks and a height offset of the
        // drawn integer minus 2 around the player.
        for (int i = 0; i < 24; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double distance = 5.0 + level.f_46441_.m_188500_() * 9.0;
            BlockPos pos = BlockPos.m_274561_(
                player.m_20185_() + Math.cos(angle) * distance,
                player.m_20186_() + level.f_46441_.m_188503_(5) - 2.0,
                player.m_20189_() + Math.sin(angle) * distance);
            // Spots failing config, base or hidden-from-player checks are skipped. The first spot
            // that passes gets the block and the method returns, so there is at most one placement
            // per call.
            if (!HushConfig.canPlaceIllusionAt(level, pos) || !HushGoalUtils.isIllusionBase(level, pos)) continue;

            BlockState state = level.m_8055_(pos);
            boolean isNetherBase = level.m_46472_().equals(Level.f_46429_) && state.m_204336_(BlockTags.f_13062_);
            if (!entity.isSpotHiddenFrom(player, pos)) continue;

            // isNetherBase forces the non-deepslate variant. Otherwise deepslate is chosen when
            // the block check matches or y is below 0, and iron is an independent coin flip.
            boolean deepslate = !isNetherBase && (state.m_60713_(Blocks.f_152550_) || pos.m_123342_() < 0);
            boolean iron = level.f_46441_.m_188499_();
            IllusionVariant variant = IllusionVariant.get(deepslate, iron);
            // HushWorldSafety decides whether the block is actually set; the method returns after
            // the first passing spot whether or not it was.
            HushWorldSafety.setBlockIfSafe(level, pos,
                (BlockState) ((Block) ModBlocks.ILLUSION_BLOCK.get()).m_49966_()
                    .m_61124_(IllusionBlock.VARIANT, variant), 3);
            return;
        }
    }

    /** Grants "survived_the_dark" once to living, non-creative, non-spectator players within stalk range. */
    void grantSurvivalAdvancements() {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;

        for (ServerPlayer player : level.m_6907_()) {
            // Skips players failing two mode checks, players that are not alive, and players this
            // Hush killed; with a stalk target UUID set, only that player can qualify.
            if (player.m_7500_() || player.m_5833_() || !player.m_6084_() || entity.isKilledPlayer(player)) continue;
            if (entity.getStalkTargetUuid() != null && !player.m_20148_().equals(entity.getStalkTargetUuid())) continue;
            double stalkSq = HushConfig.stalkRange() * HushConfig.stalkRange();
            // The flag lives in the player's persistent data, so the grant happens once per player
            // no matter which Hush entity triggers it.
            if (entity.m_20280_(player) <= stalkSq
                    && !player.getPersistentData().m_128471_("thehush:granted_survived_the_dark")) {
                player.getPersistentData().m_128379_("thehush:granted_survived_the_dark", true);
                HushAdvancements.grant(player, "survived_the_dark");
            }
        }
    }

    // ── Reposition ──

    public boolean startRepositionRun(Player player) {
        return startRepositionRunThrottled(player, false);
    }

    public boolean startRepositionRunForced(Player player) {
        return startRepositionRunThrottled(player, true);
    }

    private boolean startRepositionRunThrottled(Player player, boolean ignoreThrottle) {
        if (entity.isIllusion()) return false;
        // ignoreThrottle does two things: it allows starting while off the ground, and it switches
        // to the forced spot finder.
        if (entity.getClimbState() != HushEntity.ClimbState.GROUND && !ignoreThrottle) return false;

        BlockPos target = ignoreThrottle
            ? entity.findRepositionSpotNearForced(player)
            : entity.findRepositionSpotNear(player);

        if (target != null) {
            return startRepositionRunAt(target);
        }

        // Fallback while a multi-tick search is still running: take a directional escape
        if (HushRepositionFinder.hasActiveSearch(entity)) {
            BlockPos emergencyTarget = calculateDirectionalEscape(player);
            if (emergencyTarget != null) {
                return startRepositionRunAt(emergencyTarget);
            }
            // Report success while a search is still running
            return true; 
        }
        
        return false;
    }

    /**
     * Calculates a fallback escape position when the multi-tick search fails.
     *
     * @param player The player Hush is escaping from.
     * @return A reachable BlockPos 8-16 blocks away in the direction of escape, or null.
     */
    @Nullable
    private BlockPos calculateDirectionalEscape(Player player) {
        // awayDir points from the player to Hush. When the two are nearly at the same place, a
        // random direction with zero y replaces it before normalizing.
        if (player == null || entity.m_9236_() == null) return null;

        Vec3 awayDir = entity.m_20182_().m_82546_(player.m_20182_());
        if (awayDir.m_165925_() < 0.001) {
            awayDir = new Vec3(entity.m_217043_().m_188500_() - 0.5, 0, entity.m_217043_().m_188500_() - 0.5);
        }
        awayDir = awayDir.m_82541_();

        BlockPos start = entity.m_20183_();
        BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos();
        
        // Iterate by distances: 16, 14, 12, 10, 8
        for (double dist = 16.0; dist >= 8.0; dist -= 2.0) {
            int tx = Mth.m_14107_(entity.m_20185_() + awayDir.f_82479_ * dist);
            int tz = Mth.m_14107_(entity.m_20189_() + awayDir.f_82481_ * dist);
            
            // Find a reachable spot near this XZ coordinate
            for (int yOff = 2; yOff >= -2; yOff--) {
                checkPos.m_122178_(tx, start.m_123342_() + yOff, tz);
                if (entity.m_9236_().m_46749_(checkPos) 
                        && entity.m_21573_().m_6342_(checkPos)) {
                    return checkPos.m_7949_();
                }
            }
        }

        return null;
    }

    public boolean startRepositionRunTo(BlockPos target) {
        if (entity.isIllusion()) return false;
        // Unlike the forced path, this refuses any climb state other than GROUND.
        if (entity.getClimbState() != HushEntity.ClimbState.GROUND) return false;
        return startRepositionRunAt(target);
    }

    private boolean startRepositionRunAt(BlockPos target) {
        BlockPos oldTarget = entity.getRepositionTarget();
        // The new lock is taken before the old one is released. A failed acquire keeps the current
        // run and its lock, and re-targeting the same spot releases nothing.
        if (!HushRepositionFinder.acquireLock(entity, target)) {
            return false;
        }
        if (oldTarget != null && !oldTarget.equals(target)) {
            HushRepositionFinder.releaseLock(entity, oldTarget);
        }

        entity.setRepositionTarget(target);
        // Each new run restarts at 160 move ticks, even if it replaces a run still in progress.
        entity.setRepositionMoveTicks(REPOSITION_MOVE_TICKS_DEFAULT);
        entity.m_21573_().m_26573_();

        // Navigation is ordered only when HushNavigation grants ambient control. Otherwise the
        // target and ticks are still set and true is returned.
        if (requestAmbientNavControl()) {
            entity.m_21573_().m_26519_(
                target.m_123341_() + 0.5,
                target.m_123342_(),
                target.m_123343_() + 0.5,
                1.0
            );
        }

        return true;
    }

    public boolean canDoSmartAttack(Player target) {
        return stateMachine.canDoSmartAttack(target);
    }

    public boolean shouldUseVerticalClimb(@Nullable Player target) {
        return stateMachine.shouldUseVerticalClimb(target);
    }

    public void markVerticalClimbAssist(@Nullable BlockPos approachTarget) {
        // A null position clears both the ticks and the target; otherwise it opens a 25-tick
        // assist toward the given position.
        if (approachTarget == null) {
            entity.setVerticalClimbAssistTicks(0);
            entity.setVerticalClimbAssistTarget(null);
            return;
        }
        entity.setVerticalClimbAssistTicks(25);
        entity.setVerticalClimbAssistTarget(approachTarget);
    }

    public void applyFearEffects(Player player) {
        if (player == null) return;

        // A draw below FEAR_WEAKNESS_CHANCE adds a 40-tick effect. Server players also lose 15
        // sanity when the world events instance exists, whatever the draw.
        if (entity.m_217043_().m_188501_() < FEAR_WEAKNESS_CHANCE) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, false, true));
        }
        if (player instanceof ServerPlayer sp) {
            HushWorldEvents events = HushWorldEvents.getInstance();
            if (events != null) {
                events.getSanityManager().deductSanity(sp, 15.0F);
            }
        }
    }

    public boolean canInterruptReposition(Player player, double dangerDistSq) {
        // Needs an active reposition, a player and a target. Within the caller's squared
        // threshold, it makes the same switch as the danger check in tick(), except that panic
        // ticks are not raised.
        if (!entity.isRepositioning()) return false;
        if (player == null) return false;
        BlockPos target = entity.getRepositionTarget();
        if (target == null) return false;
        double distToPlayerSq = entity.m_20280_(player);
        if (distToPlayerSq <= dangerDistSq) {
            clearReposition();
            entity.setHushState(HushEntity.HushState.HUNTING);
            entity.setAttentionLevel(100);
            installPursuitIntent(player);
            return true;
        }
        return false;
    }

    public void clearReposition() {
        // Can be called with no run active: the lock is released only when a target exists, while
        // cancelling the search, halting navigation and clearing the surface path happen on every
        // call.
        if (entity.getRepositionTarget() != null) {
            HushRepositionFinder.releaseLock(entity, entity.getRepositionTarget());
            entity.setRepositionTarget(null);
            entity.setRepositionMoveTicks(0);
        }
        HushRepositionFinder.cancelSearch(entity);
        entity.m_21573_().m_26573_();
        if (entity.m_21573_() instanceof HushNavigation hushNav) {
            hushNav.clearSurfacePath();
        }
    }

    private void freezeForPreHuntScreech() {
        entity.m_21573_().m_26573_();
        if (entity.m_21573_() instanceof HushNavigation hushNav) {
            hushNav.clearSurfacePath();
        }
        // A zero velocity is submitted at STALL priority on every screech tick, with this handler
        // as the source, and sprinting is turned off.
        entity.getVelocityPipeline().submit(Vec3.f_82478_, VelocityPipeline.Priority.STALL, this);
        entity.m_6858_(false);
    }

    private void installPursuitIntent(Player player) {
        // During the screech no target or pursuit path is installed.
        if (entity.isPreHuntScreechActive()) {
            return;
        }
        entity.m_6710_(player);
        if (requestAmbientNavControl()) {
            entity.m_21573_().m_5624_(player, 1.0);
        }
    }

    private boolean requestAmbientNavControl() {
        // Navigators other than HushNavigation never get ambient control, so callers skip their
        // move order.
        return entity.m_21573_() instanceof HushNavigation hushNav
            && hushNav.requestAmbientControl(this);
    }

    // ── NBT persistence (timers) ────────────────────────────────────────

    void saveAdditionalSaveData(CompoundTag tag) {
        // The blackboard writes into the same tag, so its keys share space with these.
        // waterLastPos, the footprint trail and its cooldown, the nav-failure throttles and
        // cachedPlayerScan are not saved and start fresh after a load.
        blackboard.writeNbt(tag);
        tag.m_128405_("VanishTimer", vanishTimer);
        tag.m_128405_("EmergeTimer", emergeTimer);
        tag.m_128405_("RepositionCooldown", repositionCooldown);
        tag.m_128405_("FakeRetreatCooldown", fakeRetreatCooldown);
        tag.m_128405_("StarePunishTicks", starePunishTicks);
        tag.m_128405_("TorchAuraCooldown", torchAuraCooldown);
        tag.m_128405_("DaylightDespawnTicks", daylightDespawnTicks);
        tag.m_128405_("ShadowFlickerCooldown", shadowFlickerCooldown);
        tag.m_128379_("FirstEncounterGranted", firstEncounterGranted);
        tag.m_128379_("HuntScreeched", huntScreeched);
        tag.m_128405_("AtmosphericSoundCooldown", atmosphericSoundCooldown);
        tag.m_128405_("VerticalChaseCooldown", verticalChaseCooldown);
        tag.m_128405_("SearchTicks", searchTicks);
        tag.m_128405_("WaterStuckTicks", waterStuckTicks);
        tag.m_128405_("BoatSearchCooldown", boatSearchCooldown);
        tag.m_128405_("PlayerScanCooldown", playerScanCooldown);
        tag.m_128405_("DarkSpotSearchThrottle", darkSpotSearchThrottle);
        tag.m_128379_("LastDarkSpotSearchFailed", lastDarkSpotSearchFailed);
        tag.m_128405_("SurfacePresenceTicks", surfacePresenceTicks);
        // The position is written only when known, so an absent position round-trips as null.
        if (lastKnownPlayerPos != null) {
            tag.m_128405_("LastKnownX", lastKnownPlayerPos.m_123341_());
            tag.m_128405_("LastKnownY", lastKnownPlayerPos.m_123342_());
            tag.m_128405_("LastKnownZ", lastKnownPlayerPos.m_123343_());
        }
    }

    void readAdditionalSaveData(CompoundTag tag) {
        blackboard.readNbt(tag);
        vanishTimer = tag.m_128451_("VanishTimer");
        emergeTimer = tag.m_128451_("EmergeTimer");
        repositionCooldown = tag.m_128451_("RepositionCooldown");
        fakeRetreatCooldown = tag.m_128451_("FakeRetreatCooldown");
        starePunishTicks = tag.m_128451_("StarePunishTicks");
        torchAuraCooldown = tag.m_128451_("TorchAuraCooldown");
        daylightDespawnTicks = tag.m_128451_("DaylightDespawnTicks");
        shadowFlickerCooldown = tag.m_128451_("ShadowFlickerCooldown");
        firstEncounterGranted = tag.m_128471_("FirstEncounterGranted");
        huntScreeched = tag.m_128471_("HuntScreeched");
        atmosphericSoundCooldown = tag.m_128451_("AtmosphericSoundCooldown");
        verticalChaseCooldown = tag.m_128451_("VerticalChaseCooldown");
        searchTicks = tag.m_128451_("SearchTicks");
        waterStuckTicks = tag.m_128451_("WaterStuckTicks");
        boatSearchCooldown = tag.m_128451_("BoatSearchCooldown");
        playerScanCooldown = tag.m_128451_("PlayerScanCooldown");
        darkSpotSearchThrottle = tag.m_128451_("DarkSpotSearchThrottle");
        lastDarkSpotSearchFailed = tag.m_128471_("LastDarkSpotSearchFailed");
        surfacePresenceTicks = tag.m_128451_("SurfacePresenceTicks");
        // Only LastKnownX decides presence; Y and Z are read together with it.
        if (tag.m_128441_("LastKnownX")) {
            lastKnownPlayerPos = new BlockPos(tag.m_128451_("LastKnownX"),
                tag.m_128451_("LastKnownY"), tag.m_128451_("LastKnownZ"));
        } else {
            lastKnownPlayerPos = null;
        }
    }
}
