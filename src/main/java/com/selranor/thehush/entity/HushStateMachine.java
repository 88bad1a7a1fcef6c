/*
 * Runs the Hush's per-tick behaviour for one HushEntity by reading and writing timers and flags
 * held on that entity and on its HushTickHandler. tickStateMachine widens the choice of player
 * from a cached scan, derives flags such as autoAggro and enraged, updates the stare counter in
 * handleSeenFreezeAndClimax and then stores a HushState in determineNextState. tickCombat,
 * canDoSmartAttack and tickForgetActor then branch on that stored state. Most countdowns set here
 * are decremented by tickCooldowns, one step per call, so they only expire while that method keeps
 * being called. Separate methods handle dormancy, vanishing, reposition runs, vertical chase and
 * the despawn cleanup that drops stolen items, and a static map shares the pressured rumble
 * throttle between all instances in a dimension.
 */
package com.selranor.thehush.entity;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.ai.HushGoalUtils;
import com.selranor.thehush.entity.ai.movement.HushNavigation;
import com.selranor.thehush.entity.ai.movement.HushSurfacePath;
import com.selranor.thehush.entity.ai.movement.HushSurfacePathPlanner;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.network.HushCameraShakePacket;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushPathfindingLearningModel;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class HushStateMachine {

    /**
     * Minimum attention before tickCombat runs tickShadowFlicker; the check uses >=, so exactly 40
     * qualifies.
     */
    private static final int ATTENTION_SHADOW_FLICKER_MIN   = 40;
    /**
     * Duration carried in the HushCameraShakePacket sent to nearby players when the pre-hunt
     * screech fires.
     */
    private static final int SCREECH_SHAKE_TICKS             = 69;
    /**
     * Length of the pre-hunt screech freeze. While it counts down, determineNextState pins the
     * state to STALKING, submits a zero STALL velocity and returns early, and tickCombat and
     * tickVerticalChase do nothing.
     */
    private static final int PRE_HUNT_SCREECH_FREEZE_TICKS   = 30;
    /**
     * Floor for panic move ticks when a bait boat is punished; it is applied with Math.max, so a
     * longer panic already running is kept.
     */
    private static final int REPOSITION_BAIT_PANIC_BOOST     = 40;
    private static final int HUNT_MUSIC_BAIT_COOLDOWN        = 120;  
    /**
     * Ticks between the light-destroying aura pulses started from tickCombat.
     */
    private static final int TORCH_AURA_COOLDOWN_TICKS       = 30;
    /**
     * Ticks between shadow flicker passes.
     */
    private static final int SHADOW_FLICKER_COOLDOWN_TICKS   = 18;
    private static final int REPOSITION_AFTER_ATTACK_TICKS   = 35;
    /**
     * Attack cooldown used instead of HushConfig.attackCooldownTicks() while pressure combo ticks
     * remain, so a follow-up strike can come after 20 ticks.
     */
    private static final int ATTACK_COOLDOWN_COMBO           = 20; 
    /**
     * Set after a successful feint; every feint trigger in tickCombat waits for it to reach zero.
     */
    private static final int FAKE_RETREAT_COOLDOWN_TICKS     = 12000; // 10 min
    /**
     * Consecutive ticks of sight on the nearest player needed before a feint starts; any tick
     * without sight resets the streak.
     */
    private static final int FEINT_LOS_TRIGGER_TICKS         = 40;
    private static final float FEINT_LOW_HEALTH_FRACTION = 0.30f;
    /**
     * Combo window set after a feint, or after an attack that is not followed by a reposition;
     * while it runs, the shorter combo attack cooldown applies.
     */
    private static final int PRESSURE_COMBO_TICKS            = 60;
    /**
     * Reposition cooldowns by cause, written to handler.repositionCooldown when each kind of run
     * starts: shadow retreat 120, climax advance 60, stare threshold 100, random 140 and
     * post-attack 35.
     */
    private static final int REPOSITION_SHADOW_COOLDOWN      = 120;
    private static final int REPOSITION_CLIMAX_COOLDOWN      = 60;
    private static final int REPOSITION_STARE_THRESHOLD_COOLDOWN = 100;
    private static final int REPOSITION_RANDOM_COOLDOWN      = 140;
    private static final int REPOSITION_AFTER_ATTACK_COOLDOWN = 35;
    private static final int REPOSITION_FAKE_COOLDOWN        = 80;

    /**
     * Search reach handed to climbHelper.findBaitBoatBetweenMeAnd.
     */
    private static final double BAIT_BOAT_MAX_DISTANCE       = 4.0;
    /**
     * Aggro radii are kept squared for comparison with squared distances: 4.5 gives 20.25 and 12.0
     * gives 144.0. The far radius also needs a vertical gap of at most 10 and no ceiling between
     * the Hush and the player.
     */
    private static final double AUTO_AGGRO_DISTANCE          = 4.5;
    private static final double AUTO_AGGRO_DISTANCE_SQ       = AUTO_AGGRO_DISTANCE * AUTO_AGGRO_DISTANCE;
    private static final double AUTO_AGGRO_FAR_DISTANCE      = 12.0;
    private static final double AUTO_AGGRO_FAR_DISTANCE_SQ   = AUTO_AGGRO_FAR_DISTANCE * AUTO_AGGRO_FAR_DISTANCE;
    private static final double AUTO_AGGRO_FAR_VERT          = 10.0;
    /**
     * Enrage triggers within 5 blocks outright, or within 9 blocks when the vertical gap is at
     * most 8.
     */
    private static final double ENRAGE_DISTANCE              = 5.0;
    private static final double ENRAGE_FAR_DISTANCE          = 9.0;
    private static final double ENRAGE_FAR_VERT              = 8.0;
    /**
     * Close danger applies within 3.5 in straight distance, or within 3.5 horizontally with at
     * most 4.5 vertically.
     */
    private static final double CLOSE_DANGER_DIST            = 3.5;
    private static final double CLOSE_DANGER_VERT            = 4.5;
    /**
     * Smart attack reach: 2.0 squared is 4.0 and is always allowed. canDoSmartAttack extends the
     * reach to 3.1 (9.61 squared), but only with line of sight.
     */
    private static final double SMART_ATTACK_CLOSE_RANGE     = 2.0;
    private static final double SMART_ATTACK_CLOSE_RANGE_SQ  = SMART_ATTACK_CLOSE_RANGE * SMART_ATTACK_CLOSE_RANGE;
    /**
     * A Hush holding a forced target switches to another player who comes within 3 blocks (9.0
     * squared).
     */
    private static final double FORCED_SWITCH_RANGE          = 3.0;
    private static final double FORCED_SWITCH_RANGE_SQ       = FORCED_SWITCH_RANGE * FORCED_SWITCH_RANGE;
    /**
     * Minimum ticks between surface path replans in tickVerticalChase.
     */
    private static final int VERTICAL_CHASE_COOLDOWN_TICKS   = 20;
    private static final int VERTICAL_CLIMB_ASSIST_TICKS     = 25;
    private static final int TOP_OUT_LOCK_TICKS              = 30;

    /**
     * Corners of the shadow flicker scan box around the Hush: 11 by 5 by 11, so at most 605
     * positions are visited.
     */
    private static final BlockPos SHADOW_FLICKER_MIN_OFFSET = new BlockPos(-5, -2, -5);
    private static final BlockPos SHADOW_FLICKER_MAX_OFFSET = new BlockPos(5, 2, 5);
    /**
     * Per-tick probabilities. At 0.006, a random reposition passes its roll about once every 167
     * eligible ticks on average; the 0.004 feint roll passes about once every 250.
     */
    private static final float REPOSITION_RANDOM_CHANCE         = 0.006f; 
    private static final float FAKE_RETREAT_RANDOM_CHANCE       = 0.004f; 
    /**
     * Chance that a smart attack made on the ground is followed by a reposition run; otherwise the
     * pressure combo starts.
     */
    private static final float REPOSITION_AFTER_ATTACK_CHANCE   = 0.65f;   

    /**
     * Stare counter rules: the STARING violation is reported when the counter reaches exactly 40,
     * and tickCombat starts a reposition once it is above 50. The counter stops at 200, so a full
     * counter takes 200 non-staring calls to fall back to zero.
     */
    private static final int STARE_PUNISH_REPOSITION_THRESHOLD = 50;
    private static final int STARE_PUNISH_VIOLATION_THRESHOLD = 40;
    private static final int STARE_PUNISH_MAX_TICKS = 200; // cap for starePunishTicks
    /**
     * Pressured rumble plays while attention is at least 60 outside the hunt. Its loudness ramps
     * over 60 ticks, and each instance plays it at most once per 75-tick interval.
     */
    private static final int PRESSURED_ATTENTION_MIN = 60;
    private static final int PRESSURED_RUMBLE_RAMP_TICKS = 60; 
    private static final int PRESSURED_RUMBLE_INTERVAL = 75;  
    /**
     * Shared across every HushStateMachine. It maps a dimension to the game time before which no
     * instance in that dimension may play the pressured rumble, so several Hush in one dimension
     * do not stack the sound.
     */
    private static final Map<ResourceKey<Level>, Long> DIM_RUMBLE_COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * Empties the shared per-dimension rumble map, letting the next pressured Hush in any
     * dimension rumble at once.
     */
    public static void clearSharedCooldowns() {
        DIM_RUMBLE_COOLDOWNS.clear();
    }

    /**
     * pressuredRumbleTicks drives the volume ramp, pressuredRumbleIntervalTicks counts toward the
     * next allowed rumble, and pressuredRumbleCooldown blocks this instance until that count
     * reaches 75.
     */
    private int pressuredRumbleTicks = 0;
    private int pressuredRumbleIntervalTicks = 0;
    private boolean pressuredRumbleCooldown = false;

    /**
     * Added to 10 to give the 13-tick scale used for the vanish smoke fraction in tickVanish.
     */
    private static final int VANISH_TWITCH_TICKS = 3;

    /**
     * Most timers and flags read here live on the entity or on the handler; this class keeps only
     * the rumble state and the feint sight streak.
     */
    private final HushEntity entity;
    private final HushTickHandler handler;
    /**
     * Created once for this entity in the constructor; unlike the other fields, it is left
     * package-visible.
     */
    final HushClimbHelper climbHelper;
    /**
     * Consecutive ticks with sight of the nearest player while feinting is enabled and ready; it
     * resets whenever either condition fails.
     */
    private int feintLosStreak = 0;

    public HushStateMachine(HushEntity entity, HushTickHandler handler) {
        this.entity = entity;
        this.handler = handler;
        this.climbHelper = new HushClimbHelper(entity);
    }

    /**
     * Navigation calls are made only after this returns true. It returns false when the navigation
     * is not a HushNavigation or when requestAmbientControl refuses this caller, and the && then
     * short-circuits the move request.
     */
    private boolean requestAmbientNavControl() {
        return entity.m_21573_() instanceof HushNavigation navigation && navigation.requestAmbientControl(this);
    }

    // --- Target / perception ---

    public void tickForgetActor(@Nullable Player nearest, double dist) {
        // Tracks where the nearest player was last seen and walks there after sight is lost. With
        // no nearest player nothing changes, so the last known position and the search count stay
        // as they were.
        if (nearest == null) {
            return;
        }

        HushEntity.HushState state = this.entity.getHushState();
        boolean isHunting = state == HushEntity.HushState.HUNTING || state == HushEntity.HushState.ENRAGED;
        boolean canSee = this.entity.m_142582_(nearest);

        // Seeing the player refreshes the last known position and restarts the search count, so
        // the give-up limit below only counts unbroken ticks without sight.
        if (canSee) {
            this.handler.lastKnownPlayerPos = nearest.m_20183_();
            this.handler.searchTicks = 0;
        } else if (this.handler.lastKnownPlayerPos != null) {
            double distToLastKnown = this.entity.m_20275_((double)this.handler.lastKnownPlayerPos.m_123341_(), (double)this.handler.lastKnownPlayerPos.m_123342_(), (double)this.handler.lastKnownPlayerPos.m_123343_());
            // The Hush moves only when the m_20275_ value to the last known spot exceeds 4.0 and
            // m_26572_ on the navigation is false, so an active path is not replaced every tick.
            if (distToLastKnown > 4.0 && !this.entity.m_21573_().m_26572_()) {
                long now = this.entity.m_9236_().m_46467_();
                // A failed move request blocks retries for 30 game ticks. A successful one leaves
                // lastForgetActorNavFailTick unchanged, so the next idle tick may request again.
                if (now - this.handler.lastForgetActorNavFailTick >= 30L) {
                    double speed = isHunting ? 1.0 : 0.4;
                    boolean success = requestAmbientNavControl() && this.entity.m_21573_().m_26519_(
                            (double)this.handler.lastKnownPlayerPos.m_123341_(),
                            (double)this.handler.lastKnownPlayerPos.m_123342_(),
                            (double)this.handler.lastKnownPlayerPos.m_123343_(), speed);
                    if (!success) {
                        this.handler.lastForgetActorNavFailTick = now;
                    }
                }
            }

            // searchTicks counts ticks without sight only while a last known position exists.
            this.handler.searchTicks++;

            // Give-up limit: a hunting or enraged Hush gives up on the 161st tick without sight,
            // any other state on the 101st. Either way the position is dropped and the navigation
            // is stopped.
            int maxSearchTicks = isHunting ? 160 : 100;
            if (this.handler.searchTicks > maxSearchTicks) {
                this.handler.lastKnownPlayerPos = null;
                this.handler.searchTicks = 0;
                this.entity.m_21573_().m_26573_();

                // Only a hunting Hush also forgets its target and resets attention, grudge, enrage
                // boost, panic and stalk target; a calmer one keeps its attention level.
                if (isHunting) {
                    this.entity.m_6710_(null);
                    this.entity.setAttentionLevel(0);
                    this.entity.setAttentionGrudgeTicks(0);
                    this.entity.setEnrageBoostTicks(0);
                    this.entity.setPanicMoveTicks(0);
                    this.entity.setStalkTargetUuid(null);
                }
            }
        } else if (this.entity.m_21573_().m_26572_() && dist > 24.0d && !isHunting) {
            // Guarded: don't stop navigation while hunting — that would pause pathfinding mid-chase
            this.entity.m_21573_().m_26573_();
        }
    }

    // --- Dormant: wait, then try to reappear near the return target ---
    public void tickDormant() {
        // Dormant tick, skipped when f_46443_ is set. Each tick it stops navigation, clears the
        // target, submits a STALL velocity and calls m_21153_ with m_21233_, then counts the
        // dormant timer down by one.
        if (this.entity.m_9236_().f_46443_) return;
        this.entity.m_21573_().m_26573_();
        this.entity.m_6710_(null);
        // VelocityPipeline: stall movement while dormant
        this.entity.getVelocityPipeline().submit(
                Vec3.f_82478_,
                VelocityPipeline.Priority.STALL,
                this);
        this.entity.m_21153_(entity.m_21233_());

        int dt = this.entity.getDormantTicks() - 1;
        this.entity.setDormantTicks(dt);
        // Nothing else happens until the timer reaches zero. For example, a timer of 600 returns
        // here on 599 calls and acts on the 600th.
        if (dt > 0) return;

        // Timer expired: try to reappear near the return target
        UUID returnTarget = this.entity.getDormantReturnTarget();
        // Reappearing needs a stored return target and a ServerLevel; otherwise control falls
        // through to finishDespawn.
        if (returnTarget != null && this.entity.m_9236_() instanceof ServerLevel serverLevel) {
            Player player = serverLevel.m_46003_(returnTarget);
            // The player must be found in this level and pass the same m_6084_, m_7500_ and
            // m_5833_ checks that the player scan in tickStateMachine uses.
            if (player != null && player.m_6084_() && !player.m_7500_() && !player.m_5833_()) {
                double distToPlayer = this.entity.m_20270_(player);
                // The distance limit scales with the config: if stalkRange() were 32, the player
                // would have to be within 48.
                if (distToPlayer <= HushConfig.stalkRange() * 1.5) {
                    BlockPos spot = this.entity.findRepositionSpotNearForced(player);
                    if (spot != null) {
                        int light = this.entity.m_9236_().m_46803_(spot);
                        // The spot's light level must be 3 or less and the Hush must not have
                        // sight of the player; a brighter or visible spot counts as a failed
                        // attempt.
                        if (light <= 3 && !this.entity.m_142582_(player)) {
                            // Dark and out of the player's line of sight: reappear
                            this.entity.m_6021_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
                            this.entity.wakeFromDormant();
                            this.entity.m_9236_().m_5594_(null, entity.m_20183_(), ModSounds.HUSH_VANISH.get(),
                                    SoundSource.HOSTILE, 0.6f, 0.65f + this.entity.m_217043_().m_188501_() * 0.15f);
                            return;
                        }
                        // On a failed attempt, a stored count of 3 or more despawns. A lower count
                        // re-enters dormancy for 600 ticks plus a random amount and adds one, so
                        // starting from 0 there are three re-entries and the fourth failure
                        // despawns.
                        int retries = this.entity.getDormantRetries();
                        if (retries >= 3) {
                            finishDespawn();
                            return;
                        }
                        this.entity.enterDormant(600 + this.entity.m_217043_().m_188503_(600), returnTarget);
                        this.entity.setDormantRetries(retries + 1);
                        return;
                    }
                    // Finding no reposition spot near the player is handled the same way as a
                    // rejected spot.
                    int retries = this.entity.getDormantRetries();
                    if (retries >= 3) {
                        finishDespawn();
                        return;
                    }
                    this.entity.enterDormant(600 + this.entity.m_217043_().m_188503_(600), returnTarget);
                    this.entity.setDormantRetries(retries + 1);
                    return;
                }
            }
        }
        // Player gone, unavailable or too far away: despawn
        finishDespawn();
    }

    /**
     * Chooses the player to react to and updates attention, target and HushState. The returned
     * player may differ from nearest when the scan finds another player in aggro range. Returns
     * null when nearest is null, and returns nearest without any changes while DESPAWNING.
     */
    public Player tickStateMachine(Player nearest, Player target, double dist, double vertDiff) {
        if (nearest == null) {
            return null;
        }
        if (this.entity.getHushState() == HushEntity.HushState.DESPAWNING) {
            return nearest;
        }
        // The level's player list is refreshed at most every 5 ticks; tickCooldowns counts
        // playerScanCooldown down between refreshes, and forced target switching below reuses the
        // same cached list.
        if (this.handler.playerScanCooldown <= 0) {
            this.handler.cachedPlayerScan = entity.m_9236_().m_6907_();
            this.handler.playerScanCooldown = 5;
        }
        // The first other player in scan order that is inside the near radius, or inside the far
        // radius with a small vertical gap and no ceiling between, becomes nearest. dist and
        // vertDiff are replaced with that player's values, so every later check measures them.
        for (Player p : this.handler.cachedPlayerScan) {
            if (p == nearest || !p.m_6084_() || p.m_7500_() || p.m_5833_()) {
                continue;
            }
            double pdSq = this.entity.m_20280_(p);
            double pvd = Math.abs(p.m_20186_() - this.entity.m_20186_());
            boolean nearHit = pdSq <= AUTO_AGGRO_DISTANCE_SQ;
            boolean farHit = pdSq <= AUTO_AGGRO_FAR_DISTANCE_SQ
                    && pvd <= AUTO_AGGRO_FAR_VERT
                    && !this.entity.sightHelper.isSeparatedByCeiling(p);
            if (nearHit || farHit) {
                this.entity.forceAggroAt(p);
                nearest = p;
                dist = Math.sqrt(pdSq);
                vertDiff = pvd;
                break;
            }
        }

        boolean observed = this.entity.isPlayerLookingAtMe(nearest);
        double dx = nearest.m_20185_() - this.entity.m_20185_();
        double dz = nearest.m_20189_() - this.entity.m_20189_();
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);
        // closeDanger and recentlyDamagedByPlayer both need f_20916_ above zero together with
        // player damage ticks. closeDanger only stops stare punishment and sets panic; it never
        // enrages on its own.
        boolean closeDanger = dist <= CLOSE_DANGER_DIST
                || (horizontalDist <= CLOSE_DANGER_DIST && vertDiff <= CLOSE_DANGER_VERT)
                || (this.entity.f_20916_ > 0 && this.entity.getPlayerDamageTicks() > 0);
        boolean autoAggro = dist <= AUTO_AGGRO_DISTANCE
                || (dist <= AUTO_AGGRO_FAR_DISTANCE
                && vertDiff <= AUTO_AGGRO_FAR_VERT
                && !this.entity.sightHelper.isSeparatedByCeiling(nearest));
        boolean recentlyDamagedByPlayer = this.entity.f_20916_ > 0 && this.entity.getPlayerDamageTicks() > 0;
        // enraged comes from recent player damage, the enrage radii or a running enrage boost.
        boolean enraged = recentlyDamagedByPlayer
                || dist <= ENRAGE_DISTANCE
                || (dist <= ENRAGE_FAR_DISTANCE && vertDiff <= ENRAGE_FAR_VERT)
                || this.entity.getEnrageBoostTicks() > 0;
        // A player whose learned crouch persistence exceeds 0.6 cancels enrage unless they have
        // just damaged the Hush. For example, 0.7 at 4 blocks leaves enraged false, yet autoAggro
        // within 4.5 still makes the Hush hunt.
        if (enraged && !recentlyDamagedByPlayer && nearest != null) {
            float crouchPersist = HushPathfindingLearningModel.getCrouchPersistence(nearest.m_20148_());
            if (crouchPersist > 0.6f) {
                enraged = false;
            }
        }

        // While a forced target is held, the first other eligible player within 3 blocks becomes
        // the stalk target, with a fresh 60-tick force and no switch cooldown. Only the stalk
        // target UUID changes here, not nearest.
        if (this.entity.getForcedTargetTicks() > 0 && this.entity.getStalkTargetUuid() != null) {
            for (Player p : this.handler.cachedPlayerScan) {
                if (p.m_6084_() && !p.m_7500_() && !p.m_5833_()
                        && !p.m_20148_().equals(this.entity.getStalkTargetUuid())
                        && this.entity.m_20280_(p) <= FORCED_SWITCH_RANGE_SQ) {
                    this.entity.setStalkTargetUuid(p.m_20148_());
                    this.entity.setForcedTargetTicks(60);
                    this.entity.setStalkSwitchCooldown(0);
                    break;
                }
            }
        }

        int attentionLevel = this.entity.getAttentionLevel();
        // hunting holds if the current target is already this player, attention is 80 or more,
        // panic or grudge ticks remain, or enraged is set.
        boolean hunting = target == nearest
                || attentionLevel >= 80
                || this.entity.getPanicMoveTicks() > 0
                || enraged
                || this.entity.getAttentionGrudgeTicks() > 0;

        // Aggro pins attention to 100 and passes this player to m_6710_. An active reposition is
        // dropped only when the player is within the 5-block enrage radius, so a run away from a
        // farther player continues.
        if (autoAggro || enraged) {
            this.entity.m_6710_(nearest);
            this.entity.setAttentionLevel(100);
            attentionLevel = 100;
            // Only set a floor here; never lower existing panic ticks.
            this.entity.setPanicMoveTicks(Math.max(this.entity.getPanicMoveTicks(), 30));
            if (this.entity.getRepositionTarget() != null && dist <= ENRAGE_DISTANCE) {
                this.handler.clearReposition();
            }
            hunting = true;
        }

        // The stare handler can change attention (its climax fallback sets 100), so attention is
        // read again and hunting recomputed before the state is chosen.
        handleSeenFreezeAndClimax(nearest, enraged, observed, closeDanger, autoAggro, hunting);
        attentionLevel = this.entity.getAttentionLevel();
        hunting = hunting || attentionLevel >= 80;
        determineNextState(nearest, attentionLevel, enraged, autoAggro, hunting);
        return nearest;
    }

    /**
     * Counts stare time while the player watches a calm Hush and reacts to it: a normal Hush slips
     * to a shadow spot, while a climax rule break advances toward the player instead. Every listed
     * condition must hold for the tick to count; if any fails, the counter decays by one.
     */
    private void handleSeenFreezeAndClimax(Player nearest, boolean enraged, boolean observed,
                                                    boolean closeDanger, boolean autoAggro, boolean hunting) {
        if (!enraged && observed && !closeDanger && !autoAggro
                && this.entity.getPanicMoveTicks() <= 0 && !hunting) {
            // The counter rises by one per staring tick up to the cap. From zero, 40 staring ticks
            // reach the report point and 51 pass the reposition threshold checked in tickCombat.
            if (this.handler.starePunishTicks < STARE_PUNISH_MAX_TICKS) this.handler.starePunishTicks++;
            // Report the staring violation once the stare has built up to the threshold.
            if (this.handler.starePunishTicks == STARE_PUNISH_VIOLATION_THRESHOLD && nearest instanceof ServerPlayer sp
                    && !HushMemory.hasBrokenRule(sp, HushMemory.RuleViolation.STARING)) {
                HushMemory.reportViolation(sp, HushMemory.RuleViolation.STARING);
            }
            // climax needs a ServerPlayer, climax rule breaking enabled in the config and a
            // reputation score of 60 or more.
            boolean climax = nearest instanceof ServerPlayer sp2 && isClimaxRuleBreak(sp2);
            // Both branches need no run in progress and a ready reposition cooldown. When no
            // shadow spot is found nothing changes, and the search runs again on the next staring
            // tick.
            if (!climax && !this.entity.isRepositioning() && this.handler.repositionCooldown <= 0) {
                BlockPos shadowSpot = climbHelper.findShadowRetreatSpot(nearest);
                if (shadowSpot != null) {
                    this.handler.startRepositionRunTo(shadowSpot);
                    this.handler.repositionCooldown = REPOSITION_SHADOW_COOLDOWN;
                }
            }
            if (climax && !this.entity.isRepositioning() && this.handler.repositionCooldown <= 0) {
                BlockPos advanceSpot = climbHelper.findClimaxAdvanceSpot(nearest);
                if (advanceSpot != null) {
                    this.handler.startRepositionRunTo(advanceSpot);
                    this.handler.repositionCooldown = REPOSITION_CLIMAX_COOLDOWN;
                } else {
                    // With no advance spot, the climax goes straight to HUNTING at attention 100;
                    // determineNextState runs afterwards in the same call and stores the state it
                    // chooses.
                    this.entity.setHushState(HushEntity.HushState.HUNTING);
                    this.entity.setAttentionLevel(100);
                }
            }
        } else {
            // Decrement only when not incrementing.
            if (this.handler.starePunishTicks > 0) this.handler.starePunishTicks--;
            // A near or aggro player keeps panic ticks at a minimum of 30.
            if (closeDanger || autoAggro) {
                // Panic ticks are a floor, never overwritten with a lower value.
                this.entity.setPanicMoveTicks(Math.max(this.entity.getPanicMoveTicks(), 30));
            }
        }
    }

    /**
     * Decides the stored HushState, plays the pre-hunt screech and the pressured rumble, and
     * steers the enraged chase. Branch order matters: the screech freeze beats everything, then
     * come enraged, an active reposition and hunting, then attention of 40 or more for STALKING,
     * and otherwise WATCHING.
     */
    private void determineNextState(Player nearest, int attentionLevel, boolean enraged,
                                             boolean autoAggro, boolean hunting) {
        HushEntity.HushState currentState = this.entity.getHushState();
        if (currentState == HushEntity.HushState.DESPAWNING || this.entity.isVanishing()) {
            return;
        }

        // True while climbing, under climb assist or finishing a top-out; the enraged chase leaves
        // the navigation alone in that case.
        boolean climbMovementActive = this.entity.getClimbState() != HushEntity.ClimbState.GROUND
                || this.entity.hasVerticalClimbAssist()
                || this.entity.isTopOutInProgress();

        // Pre-hunt screech when crossing into the hunt.
        boolean enteringHuntState = (attentionLevel >= 80 || enraged || autoAggro)
                && !this.entity.isVanishing()
                && !this.entity.isRepositioning()
                && currentState != HushEntity.HushState.HUNTING
                && currentState != HushEntity.HushState.ENRAGED
                && currentState != HushEntity.HushState.DESPAWNING
                && !this.entity.isPreHuntScreechActive()
                && !this.handler.huntScreeched;

        // The screech runs once per entry into the hunt. huntScreeched stays true until a branch
        // below resets it (retreating while not hunting, STALKING or WATCHING), so staying in the
        // hunt never screeches again.
        if (enteringHuntState) {
            this.entity.setHuntScreechTicks(40);
            this.entity.setPreHuntScreechTicks(PRE_HUNT_SCREECH_FREEZE_TICKS);
            this.handler.huntScreeched = true;
            this.handler.atmosphericSoundCooldown = 0;
            this.entity.triggerHushAnimation("screech");
            // Sound, particles and camera shake are produced only when f_46443_ is false; the
            // timers and the animation trigger above are set regardless.
            if (!this.entity.m_9236_().f_46443_) {
                this.entity.m_9236_().m_6263_(null, this.entity.m_20185_(), this.entity.m_20186_(), this.entity.m_20189_(),
                        ModSounds.HUSH_SCREECH.get(), SoundSource.HOSTILE, 1.5f,
                        0.95f + this.entity.m_217043_().m_188501_() * 0.1f);
                // Screech shockwave particles and camera shake
                if (this.entity.m_9236_() instanceof ServerLevel serverLevel) {
                    serverLevel.m_8767_(ModParticles.HUSH_SCREECH_WAVE.get(),
                            this.entity.m_20185_(), this.entity.m_20186_() + 1.2, this.entity.m_20189_(),
                            4, 0.5, 0.2, 0.5, 0.05);
                    TheHushMod.sendToNearby(serverLevel, this.entity.m_20183_(),
                            HushConfig.screechRange(),
                            new HushCameraShakePacket(SCREECH_SHAKE_TICKS));
                }
            }
            // Resets the rumble ramp so that it restarts quietly if the Hush later falls back to
            // pressured attention.
            this.pressuredRumbleTicks = 0;
        }

        // The pressured rumble runs on ticks with attention of at least 60 that do not enter the
        // hunt, outside HUNTING, ENRAGED and DESPAWNING, and with no vanish or reposition in
        // progress.
        if (!enteringHuntState && attentionLevel >= PRESSURED_ATTENTION_MIN
                && currentState != HushEntity.HushState.HUNTING
                && currentState != HushEntity.HushState.ENRAGED
                && currentState != HushEntity.HushState.DESPAWNING
                && !this.entity.isVanishing()
                && !this.entity.isRepositioning()) {
            // The ramp saturates at 60 ticks, while the interval counter grows on every pressured
            // tick.
            this.pressuredRumbleTicks = Math.min(this.pressuredRumbleTicks + 1, PRESSURED_RUMBLE_RAMP_TICKS);
            this.pressuredRumbleIntervalTicks++;
            // The local cooldown is set even when the dimension map blocks the sound, so this
            // instance waits its own 75 ticks before checking again.
            if (!this.entity.m_9236_().f_46443_ && !pressuredRumbleCooldown) {
                long now = this.entity.m_9236_().m_46467_();
                ResourceKey<Level> dim = this.entity.m_9236_().m_46472_();
                // A missing dimension key reads as 0, so the first pressured Hush in a dimension
                // rumbles at once.
                long dimCd = DIM_RUMBLE_COOLDOWNS.getOrDefault(dim, 0L);
                if (now >= dimCd) {
                    // Worked numbers: at ramp 1 the fraction is about 0.017, giving a volume of
                    // about 0.097 and a pitch of about 0.61. At 30 it is 0.5, giving volume 0.58
                    // and pitch 0.85. At 60 the volume of 1.08 is clamped to 1.0 and the pitch is
                    // 1.1.
                    float rumbleFrac = (float) this.pressuredRumbleTicks / PRESSURED_RUMBLE_RAMP_TICKS;
                    float vol = 0.08f + rumbleFrac * 1.00f;
                    this.entity.m_9236_().m_6263_(null, this.entity.m_20185_(), this.entity.m_20186_(), this.entity.m_20189_(),
                            ModSounds.HUSH_PRESSURED_RUMBLE.get(),
                            SoundSource.HOSTILE, Math.min(1f, vol), 0.6f + rumbleFrac * 0.5f);
                    DIM_RUMBLE_COOLDOWNS.put(dim, now + PRESSURED_RUMBLE_INTERVAL);
                }
                pressuredRumbleCooldown = true;
            }
            // After 75 pressured ticks, the local block lifts and the interval count restarts.
            if (this.pressuredRumbleIntervalTicks >= PRESSURED_RUMBLE_INTERVAL) {
                pressuredRumbleCooldown = false;
                this.pressuredRumbleIntervalTicks = 0;
            }
        } else {
            // Leaving pressure only because of the state, a vanish or a reposition keeps the ramp;
            // dropping below 60 attention or entering the hunt resets all three values.
            if (attentionLevel < PRESSURED_ATTENTION_MIN || enteringHuntState) {
                this.pressuredRumbleTicks = 0;
                this.pressuredRumbleIntervalTicks = 0;
                this.pressuredRumbleCooldown = false;
            }
        }

        // While the freeze lasts, the stored state is forced to STALKING, the surface path is
        // cleared and m_6858_(false) is called. Returning here skips the enraged and hunting
        // branches until the freeze ticks run out.
        if (this.entity.isPreHuntScreechActive()) {
            this.entity.m_21573_().m_26573_();
            if (this.entity.m_21573_() instanceof HushNavigation navigation) {
                navigation.clearSurfacePath();
            }
            // VelocityPipeline: zero movement during pre-hunt screech
            this.entity.getVelocityPipeline().submit(
                    Vec3.f_82478_,
                    VelocityPipeline.Priority.STALL,
                    this);
            this.entity.m_6858_(false);
            this.entity.setHushState(HushEntity.HushState.STALKING);
            return;
        }
        // Enraged beats an active reposition and is re-applied on every call while the flag holds;
        // ember particles appear every 5 entity ticks.
        if (enraged) {
            this.entity.setHushState(HushEntity.HushState.ENRAGED);
            if (this.entity.m_9236_() instanceof ServerLevel serverLevel && this.entity.f_19797_ % 5 == 0) {
                serverLevel.m_8767_(ModParticles.HUSH_BLOOD_EMBER.get(),
                        this.entity.m_20185_(), this.entity.m_20186_() + 1.2, this.entity.m_20189_(),
                        2, 0.3, 0.5, 0.3, 0.02);
            }
            // The chase path is requested every 10 ticks, or whenever m_26572_ on the navigation
            // is false, but only with sight and at most once per 30 game ticks after a failure.
            if (!climbMovementActive && (this.entity.f_19797_ % 10 == 0 || !this.entity.m_21573_().m_26572_())) {
                boolean canSee = this.entity.m_142582_(nearest);
                if (canSee) {
                    long now = this.entity.m_9236_().m_46467_();
                    if (now - this.handler.lastEnragedNavFailTick >= 30L) {
                        boolean success = requestAmbientNavControl()
                                && this.entity.m_21573_().m_5624_(nearest, 1.0);
                        if (!success) {
                            this.handler.lastEnragedNavFailTick = now;
                        }
                    }
                }
            }
        } else if (this.entity.isRepositioning()) {
            // A retreat taken outside a hunt re-arms the pre-hunt screech.
            if (!hunting) this.handler.huntScreeched = false;
            // Play the retreat cue once on entering the retreat state.
            if (currentState != HushEntity.HushState.RETREATING) {
                enterRetreatState(nearest);
            }
            this.entity.setHushState(HushEntity.HushState.RETREATING);
        } else if (hunting) {
            if (this.entity.isVanishing()) {
                this.handler.triggerVanish(0);
            }
            this.entity.setHushState(HushEntity.HushState.HUNTING);
        } else if (attentionLevel >= 40) {
            this.handler.huntScreeched = false;
            this.entity.setHushState(HushEntity.HushState.STALKING);
        } else {
            this.handler.huntScreeched = false;
            this.entity.setHushState(HushEntity.HushState.WATCHING);
        }
    }

    /**
     * Retreat cue that determineNextState plays only on the tick the state changes to RETREATING.
     * Outside a ServerLevel nothing is done here, including the pathfinding and perception
     * updates.
     */
    private void enterRetreatState(Player nearest) {
        if (!(this.entity.m_9236_() instanceof ServerLevel serverLevel)) return;
        serverLevel.m_5594_(null, this.entity.m_20183_(), ModSounds.HUSH_RETREAT.get(),
                SoundSource.HOSTILE, 0.7f, 0.85f + this.entity.m_217043_().m_188501_() * 0.15f);
        this.entity.triggerHushAnimation("retreat_panic");
        serverLevel.m_8767_(ParticleTypes.f_123746_,
                this.entity.m_20185_(), this.entity.m_20186_() + this.entity.m_20192_() * 0.8,
                this.entity.m_20189_(), 10, 0.3, 0.4, 0.3, 0.015);
        // Make the Hush avoid DANGER_OTHER nodes while retreating.
        this.entity.m_21441_(BlockPathTypes.DANGER_OTHER, 16.0f);
        // Invalidate the perception cache.
        this.entity.perceptionComponent.clearCache();
    }

    // --- Combat pressure layer (bait, lights, resets, ambush) ---

    public void tickCombat(Player nearest, double dist) {
        // Combat pressure pass driven by the stored state, in this order: bait boats, light
        // destruction, shadow flicker, stare and random repositions, feints and the smart attack.
        // Nothing runs during the screech freeze. Several triggers can start a reposition, but
        // later ones check isRepositioning or a reposition cooldown set by earlier ones.
        if (this.entity.isPreHuntScreechActive()) {
            return;
        }
        HushEntity.HushState state = this.entity.getHushState();
        int attentionLevel = this.entity.getAttentionLevel();
        // The state is read back rather than recomputed, so this pass sees what determineNextState
        // stored.
        boolean enraged = state == HushEntity.HushState.ENRAGED;
        boolean hunting = state == HushEntity.HushState.HUNTING || enraged;

        // The bait boat search runs every 20 ticks, whether or not a boat is found.
        if (this.handler.boatSearchCooldown <= 0) {
            Entity bait = climbHelper.findBaitBoatBetweenMeAnd(nearest, BAIT_BOAT_MAX_DISTANCE);
            if (bait != null) {
                // Punishing a boat maxes attention; the local copy is updated as well, so the
                // light aura check below sees 100 in the same call.
                this.entity.setAttentionLevel(100);
                attentionLevel = 100;
                this.entity.setPanicMoveTicks(Math.max(this.entity.getPanicMoveTicks(), REPOSITION_BAIT_PANIC_BOOST));
                // If the Hush is among the boat's m_20197_ entries, m_8127_ is called before the
                // boat is damaged.
                if (bait.m_20197_().contains(this.entity)) {
                    this.entity.m_8127_();
                }
                if (!this.entity.m_9236_().f_46443_) {
                    // Deals 100 damage from a source built for this entity, only when f_46443_ is
                    // false.
                    bait.m_6469_(this.entity.m_269291_().m_269333_(this.entity), 100.0f);
                }
                // Horizontal direction to the player, ignoring height. It is normalised and scaled
                // to 0.2 before being added, and the push is skipped when the length is nearly
                // zero, so a zero vector is never normalised.
                Vec3 dir = new Vec3(nearest.m_20185_() - this.entity.m_20185_(), 0.0, nearest.m_20189_() - this.entity.m_20189_());
                if (dir.m_82556_() > 1.0E-4d) {
                    // VelocityPipeline: submit additive push via pipeline
                    this.entity.getVelocityPipeline().submitAdditive(dir.m_82541_().m_82490_(0.2));
                }
                // The screech shares atmosphericSoundCooldown, so it sounds at most once per 120
                // ticks even if a boat is found every 20.
                if (this.handler.atmosphericSoundCooldown <= 0 && !this.entity.isVanishing()) {
                    // Audible screech when punishing bait boats
                    this.entity.m_9236_().m_5594_(null, this.entity.m_20183_(),
                            ModSounds.HUSH_SCREECH.get(),
                            SoundSource.HOSTILE, 1.0f,
                            0.85f + this.entity.m_217043_().m_188501_() * 0.10f);
                    this.handler.atmosphericSoundCooldown = 120;
                }
            }
            this.handler.boatSearchCooldown = 20;
        }

        boolean stalkingOrHunting = hunting || state == HushEntity.HushState.STALKING;
        // Lights are destroyed every 30 ticks while STALKING, HUNTING or ENRAGED, at attention 60
        // or more and not vanishing.
        if (stalkingOrHunting && attentionLevel >= 60
                && this.handler.torchAuraCooldown <= 0 && !this.entity.isVanishing()) {
            this.handler.environmentTracker.destroyNearbyLightsAura();
            this.handler.torchAuraCooldown = TORCH_AURA_COOLDOWN_TICKS;
        }

        if (this.handler.shadowFlickerCooldown <= 0
                && attentionLevel >= ATTENTION_SHADOW_FLICKER_MIN
                && !this.entity.isVanishing()
                && this.entity.m_9236_() instanceof ServerLevel) {
            tickShadowFlicker();
            this.handler.shadowFlickerCooldown = SHADOW_FLICKER_COOLDOWN_TICKS;
        }

        // Stare punishment: once the counter passes 50 and the Hush is calm, a successful run
        // grants the advancement once per player through a persistent data flag and resets the
        // counter. A failed run retries after 20 ticks.
        if (this.handler.starePunishTicks > STARE_PUNISH_REPOSITION_THRESHOLD && this.handler.repositionCooldown <= 0
                && !this.entity.isVanishing() && !enraged && !hunting && !this.entity.isRepositioning()) {
            if (this.handler.startRepositionRun(nearest)) {
                if (nearest instanceof ServerPlayer sp && !sp.getPersistentData().m_128471_("thehush:granted_you_looked_twice")) {
                    sp.getPersistentData().m_128379_("thehush:granted_you_looked_twice", true);
                    HushAdvancements.grant(sp, "you_looked_twice");
                }
                this.handler.starePunishTicks = 0;
                this.handler.repositionCooldown = REPOSITION_STARE_THRESHOLD_COOLDOWN;
            } else {
                this.handler.repositionCooldown = 20;
            }
        }

        // Random reposition for an attentive but not hunting Hush. It needs the player not
        // looking, panic ticks or the player within 4.5, a ready cooldown and the 0.006 roll. A
        // failed run sets no cooldown, so the roll may be tried again on the next tick.
        if (!enraged && !hunting && attentionLevel >= 40 && !this.entity.isRepositioning()
                && (!this.entity.isPlayerLookingAtMe(nearest) || this.entity.getPanicMoveTicks() > 0 || dist <= AUTO_AGGRO_DISTANCE)
                && this.handler.repositionCooldown <= 0 && this.entity.m_217043_().m_188501_() < REPOSITION_RANDOM_CHANCE) {
            if (this.handler.startRepositionRun(nearest)) {
                this.handler.repositionCooldown = REPOSITION_RANDOM_COOLDOWN;
            }
        }

        // The sight streak counts only while feinting is enabled, the feint cooldown is ready and
        // the Hush sees the player; any other tick resets it, so 39 seen ticks followed by one
        // unseen tick start over at zero.
        if (HushConfig.feintingEnabled() && nearest != null && this.handler.fakeRetreatCooldown <= 0 && this.entity.m_142582_(nearest)) {
            this.feintLosStreak++;
        } else {
            this.feintLosStreak = 0;
        }

        if (HushConfig.feintingEnabled() && !enraged && !this.entity.isRepositioning() && this.handler.fakeRetreatCooldown <= 0) {
            boolean losTrigger = this.feintLosStreak >= FEINT_LOS_TRIGGER_TICKS;
            // Low-health trigger: accumulated effective damage above 70% of m_21233_; if that
            // returned 40, more than 28 would be needed.
            boolean lowHealthTrigger = this.entity.getEffectiveDamageAccumulated() > this.entity.m_21233_() * 0.7f;
            boolean deterrentTrigger = nearest != null && holdsKnownDeterrent(nearest);
            // The attention trigger needs attention of 82 or more, the player not looking and the
            // 0.004 roll.
            boolean attentionTrigger = attentionLevel >= 82 && !this.entity.isPlayerLookingAtMe(nearest)
                    && this.entity.m_217043_().m_188501_() < FAKE_RETREAT_RANDOM_CHANCE;

            // Any one trigger is enough, and only enraged blocks a feint, not hunting. A
            // successful run brings the 12000-tick cooldown, the combo window and the first-feint
            // advancement; a failed run leaves the cooldown at zero, so a trigger can fire again
            // on the next tick.
            if (losTrigger || lowHealthTrigger || deterrentTrigger || attentionTrigger) {
                if (this.handler.startRepositionRun(nearest)) {
                    playFeintCue();
                    this.handler.fakeRetreatCooldown = FAKE_RETREAT_COOLDOWN_TICKS;
                    this.entity.setPressureComboTicks(PRESSURE_COMBO_TICKS);
                    this.feintLosStreak = 0;
                    if (nearest instanceof ServerPlayer sp
                            && !sp.getPersistentData().m_128471_("thehush:granted_feint_experienced")) {
                        sp.getPersistentData().m_128379_("thehush:granted_feint_experienced", true);
                        HushAdvancements.grant(sp, "feint_experienced");
                    }
                }
            }
        }

        // Shield breaking happens only when canDoSmartAttack allows a strike; the fear effects and
        // the first-encounter advancement also need m_7327_ to return true.
        if (canDoSmartAttack(nearest)) {
            HushGoalUtils.breakShieldBlock(nearest);
            if (this.entity.m_7327_(nearest)) {
                this.handler.applyFearEffects(nearest);
                if (nearest instanceof ServerPlayer sp
                        && !sp.getPersistentData().m_128471_("thehush:granted_first_encounter")) {
                    sp.getPersistentData().m_128379_("thehush:granted_first_encounter", true);
                    HushAdvancements.grant(sp, "first_encounter");
                }
            }
            // The attack cooldown and the post-attack reposition cooldown are set even when
            // m_7327_ returned false.
            this.entity.setAttackCooldown(this.entity.getPressureComboTicks() > 0
                    ? ATTACK_COOLDOWN_COMBO
                    : HushConfig.attackCooldownTicks());
            this.handler.repositionCooldown = REPOSITION_AFTER_ATTACK_COOLDOWN;
            // 65% of grounded, non-enraged attacks try a reposition. The rest, including every
            // enraged or climbing attack, open the 60-tick combo window, so an attack within it
            // gets the 20-tick cooldown.
            if (!enraged && this.entity.getClimbState() == HushEntity.ClimbState.GROUND
                    && this.entity.m_217043_().m_188501_() < REPOSITION_AFTER_ATTACK_CHANCE) {
                this.handler.startRepositionRun(nearest);
            } else {
                this.entity.setPressureComboTicks(PRESSURE_COMBO_TICKS);
            }
        }
    }

    /**
     * Emits small particle puffs above at most two matching blocks inside the box around the Hush,
     * stopping after the second match. Positions for which m_46749_ is false are skipped before
     * their block state is read.
     */
    public void tickShadowFlicker() {
        if (!(this.entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        BlockPos center = this.entity.m_20183_();
        int found = 0;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_121955_(SHADOW_FLICKER_MIN_OFFSET),
                center.m_121955_(SHADOW_FLICKER_MAX_OFFSET))) {
            if (found >= 2) {
                break;
            }
            if (!this.entity.m_9236_().m_46749_(pos)) {
                continue;
            }
            BlockState state = this.entity.m_9236_().m_8055_(pos);
            Block block = state.m_60734_();
            // Only six specific Blocks constants count; any other block is skipped.
            if (block != Blocks.f_50081_ && block != Blocks.f_50082_ && block != Blocks.f_50139_
                    && block != Blocks.f_50140_ && block != Blocks.f_50681_
                    && block != Blocks.f_50682_) {
                continue;
            }
            serverLevel.m_8767_(ParticleTypes.f_123762_,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.85, pos.m_123343_() + 0.5,
                    3, 0.05, 0.10, 0.05, 0.005);
            found++;
        }
    }

    /**
     * Checks the two stacks from m_21205_ and m_21206_; a match in either one counts as a
     * deterrent for the feint trigger.
     */
    private boolean holdsKnownDeterrent(Player player) {
        return isDeterrentItem(player.m_21205_()) || isDeterrentItem(player.m_21206_());
    }

    /**
     * An empty stack never counts. Otherwise the stack's item is matched by identity against four
     * vanilla Items constants and the ward candle's item.
     */
    private boolean isDeterrentItem(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        return item == Items.f_42000_
                || item == Items.f_42053_
                || item == Items.f_42778_
                || item == Items.f_42779_
                || item == ModBlocks.HUSH_WARD_CANDLE.get().m_5456_();
    }

    /**
     * Feint cue, only in a ServerLevel: a dissolve sound plus wisp and glow particles placed at
     * 0.8 and 0.6 of m_20192_ above the entity's Y.
     */
    private void playFeintCue() {
        if (!(this.entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        serverLevel.m_5594_(null, this.entity.m_20183_(), ModSounds.HUSH_SHADOW_DISSOLVE.get(),
                SoundSource.HOSTILE, 1.0f, 0.7f + this.entity.m_217043_().m_188501_() * 0.15f);
        serverLevel.m_8767_(ModParticles.SHADOW_WISP.get(),
                this.entity.m_20185_(), this.entity.m_20186_() + this.entity.m_20192_() * 0.8,
                this.entity.m_20189_(), 14, 0.3, 0.4, 0.3, 0.015);
        serverLevel.m_8767_(ModParticles.HUSH_GLOW.get(),
                this.entity.m_20185_(), this.entity.m_20186_() + this.entity.m_20192_() * 0.6,
                this.entity.m_20189_(), 10, 0.3, 0.3, 0.3, 0.01);
    }

    // --- Cooldowns & global timers ---

    private static int dec(int val) {
        // Counts down by one and clamps at zero, so a negative value becomes 0 instead of falling
        // further.
        return val > 0 ? val - 1 : 0;
    }

    /**
     * Advances every countdown by one tick, writing each value back through the entity setters or
     * the handler fields. Climb assist and the top-out lock also clear their targets when they
     * expire.
     */
    public void tickCooldowns() {
        this.handler.repositionCooldown = dec(this.handler.repositionCooldown);
        entity.setAttackCooldown(dec(this.entity.getAttackCooldown()));
        this.entity.setSpiritLensCooldown(dec(this.entity.getSpiritLensCooldown()));
        this.entity.setStaggerTicks(dec(this.entity.getStaggerTicks()));
        this.handler.fakeRetreatCooldown = dec(this.handler.fakeRetreatCooldown);
        this.entity.setPressureComboTicks(dec(this.entity.getPressureComboTicks()));
        this.entity.setPanicMoveTicks(dec(this.entity.getPanicMoveTicks()));
        this.handler.torchAuraCooldown = dec(this.handler.torchAuraCooldown);
        this.handler.atmosphericSoundCooldown = dec(this.handler.atmosphericSoundCooldown);
        this.entity.setStalkSwitchCooldown(dec(this.entity.getStalkSwitchCooldown()));
        this.entity.setForcedTargetTicks(dec(this.entity.getForcedTargetTicks()));
        this.handler.shadowFlickerCooldown = dec(this.handler.shadowFlickerCooldown);
        this.entity.setEnrageBoostTicks(dec(this.entity.getEnrageBoostTicks()));
        this.entity.setHuntScreechTicks(dec(this.entity.getHuntScreechTicks()));
        this.entity.setPreHuntScreechTicks(dec(this.entity.getPreHuntScreechTicks()));
        this.handler.verticalChaseCooldown = dec(this.handler.verticalChaseCooldown);
        this.handler.playerScanCooldown = dec(this.handler.playerScanCooldown);
        // When climb assist reaches zero on this call, its target is cleared in the same call; for
        // example, 1 becomes 0 and the target becomes null.
        if (this.entity.getVerticalClimbAssistTicks() > 0) {
            this.entity.setVerticalClimbAssistTicks(this.entity.getVerticalClimbAssistTicks() - 1);
            if (this.entity.getVerticalClimbAssistTicks() <= 0) {
                this.entity.setVerticalClimbAssistTarget(null);
            }
        }
        if (this.entity.getTopOutLockTicks() > 0) {
            this.entity.setTopOutLockTicks(this.entity.getTopOutLockTicks() - 1);
            // Once m_20096_ is true and the Hush is within 0.35 of the top-out Y, or no target Y
            // is set (NaN), the lock is cut to at most 8 remaining ticks; for example, a lock at
            // 20 drops to 8.
            if (this.entity.m_20096_() && (Double.isNaN(this.entity.getTopOutTargetY())
                    || this.entity.m_20186_() >= this.entity.getTopOutTargetY() - 0.35)) {
                if (this.entity.getTopOutLockTicks() > 8) {
                    this.entity.setTopOutLockTicks(8);
                }
            }
            // NaN marks that no top-out target is set, and it is restored when the lock expires.
            if (this.entity.getTopOutLockTicks() <= 0) {
                this.entity.setTopOutTargetY(Double.NaN);
            }
        }
        this.entity.setRepositionSearchThrottle(dec(this.entity.getRepositionSearchThrottle()));
        this.entity.setSoundInvestigationCooldown(dec(this.entity.getSoundInvestigationCooldown()));
        this.entity.setPlayerDamageTicks(dec(this.entity.getPlayerDamageTicks()));
        this.handler.boatSearchCooldown = dec(this.handler.boatSearchCooldown);
        this.handler.darkSpotSearchThrottle = dec(this.handler.darkSpotSearchThrottle);
    }

    /**
     * Counts the vanish timer down and, once it reaches zero or less, removes the entity through
     * m_146870_; before that, smoke is emitted on every fourth tick.
     */
    public void tickVanish() {
        if (!this.entity.isVanishing()) {
            return;
        }
        this.handler.vanishTimer--;

        // Dissolve smoke every few ticks, growing as the vanish progresses
        if (this.handler.vanishTimer > 0 && this.handler.vanishTimer % 4 == 0) {
            if (this.entity.m_9236_() instanceof ServerLevel serverLevel) {
                // lifeFrac grows as the timer falls on the 13-tick scale. At 12 it is about 0.077,
                // giving the minimum of 3 particles; at 8 it is about 0.385, giving 4; at 4 it is
                // about 0.692, giving 7 plus a second burst of 3. A timer above 13 makes lifeFrac
                // negative, and the minimum of 3 still applies.
                float lifeFrac = 1.0f - ((float) this.handler.vanishTimer / (VANISH_TWITCH_TICKS + 10));
                int count = Math.max(3, Math.round(10 * lifeFrac));
                serverLevel.m_8767_(ParticleTypes.f_123762_,
                        this.entity.m_20185_(), this.entity.m_20186_() + 1.0, this.entity.m_20189_(),
                        count, 0.25 + lifeFrac * 0.15, 0.35 + lifeFrac * 0.20, 0.25 + lifeFrac * 0.15,
                        0.005 + lifeFrac * 0.01);
                if (count > 5) {
                    serverLevel.m_8767_(ParticleTypes.f_123746_,
                            this.entity.m_20185_(), this.entity.m_20186_() + 1.0, this.entity.m_20189_(),
                            count / 2, 0.15, 0.25, 0.15, 0.003);
                }
            }
        }

        // setVanishing(false) comes before removal, so isVanishing no longer holds once the entity
        // is removed.
        if (this.handler.vanishTimer <= 0) {
            this.entity.setVanishing(false);
            this.entity.m_146870_();
        }
    }

    // --- Reposition runs & vertical chase ---

    public void tickRepositionMovement() {
        // The run timer counts down even when no target is set; a run ends on arrival or when the
        // timer reaches zero.
        if (this.entity.getRepositionMoveTicks() > 0) {
            this.entity.setRepositionMoveTicks(this.entity.getRepositionMoveTicks() - 1);
        }
        if (this.entity.getRepositionTarget() == null) {
            return;
        }
        double tx = this.entity.getRepositionTarget().m_123341_() + 0.5d;
        double ty = this.entity.getRepositionTarget().m_123342_();
        double tz = this.entity.getRepositionTarget().m_123343_() + 0.5d;
        double distSq = this.entity.m_20275_(tx, ty, tz);
        // Arrival means the m_20275_ value to the target block's centre is at most 4.0.
        if (distSq <= 4.0d || this.entity.getRepositionMoveTicks() <= 0) {
            // Arrived: check whether the destination is a stable spot
            if (distSq <= 4.0d) {
                // An arrival is kept only if m_6342_ accepts the target block or m_26572_ on the
                // navigation is still true.
                BlockPos targetPos = BlockPos.m_274561_(tx, ty, tz);
                if (!this.entity.m_21573_().m_6342_(targetPos) && !this.entity.m_21573_().m_26572_()) {
                    // Unstable destination and no path in progress: drop the run and cool down
                    this.handler.clearReposition();
                    this.handler.repositionCooldown = 60;
                    return;
                }
            }
            // DESPAWNING is read before clearReposition, so a despawn run ends with finishDespawn
            // at its end point; a run that times out ends the same way.
            boolean shouldDespawn = this.entity.getHushState() == HushEntity.HushState.DESPAWNING;
            this.handler.clearReposition();
            if (shouldDespawn) {
                finishDespawn();
                return;
            }
        } else if (this.entity.f_19797_ % 10 == 0 && requestAmbientNavControl()) {
            this.entity.m_21573_().m_26519_(tx, ty, tz, 1.0);
        }
    }

    /**
     * Server-side pursuit by surface path when climbHelper says to climb. It sets the target,
     * replans only if the current route is missing, invalid, finished or stale by the tolerance 2,
     * and then waits 20 ticks. If any gate fails the cooldown is left untouched, so the checks run
     * again on the next tick.
     */
    public void tickVerticalChase(Player target) {
        if (this.entity.m_9236_().f_46443_ || this.handler.verticalChaseCooldown > 0) {
            return;
        }
        if (this.entity.isPreHuntScreechActive()) {
            return;
        }
        if (!climbHelper.shouldUseVerticalClimb(target)) {
            return;
        }
        if (this.entity.getClimbState() != HushEntity.ClimbState.GROUND
                || this.entity.isVanishing()
                || this.entity.isRepositioning()
                || this.entity.isInFluid()) {
            return;
        }
        this.entity.m_6710_(target);
        if (this.entity.m_21573_() instanceof HushNavigation navigation) {
            HushSurfacePath route = navigation.getActiveSurfacePath();
            if (route == null || !route.isValid() || navigation.isSurfacePathDone()
                    || navigation.isSurfaceTargetStale(target, 2)) {
                navigation.planSurfacePath(target, HushSurfacePathPlanner.GoalMode.PURSUIT);
            }
        }
        this.handler.verticalChaseCooldown = VERTICAL_CHASE_COOLDOWN_TICKS;
    }

    /**
     * Delegates to climbHelper, so callers get the same decision that gates tickVerticalChase.
     */
    public boolean shouldUseVerticalClimb(@Nullable Player target) {
        return climbHelper.shouldUseVerticalClimb(target);
    }

    // --- Smart attack & rule-breaking ---

    private boolean isClimaxRuleBreak(ServerPlayer player) {
        // A climax needs the config flag and a reputation of at least 60; a score of 59 does not
        // qualify.
        if (!HushConfig.climaxRuleBreakingEnabled()) return false;
        int rep = HushMemory.getReputationScore(player);
        return rep >= 60;
    }

    /**
     * Only a HUNTING or ENRAGED Hush may attack, and only with no attack cooldown, screech freeze,
     * vanish, reposition or strike in progress.
     */
    boolean canDoSmartAttack(@Nullable Player nearest) {
        if (nearest == null || this.entity.isPreHuntScreechActive() || this.entity.getAttackCooldown() > 0
                || this.entity.isVanishing() || this.entity.isRepositioning() || this.entity.isStriking()) {
            return false;
        }

        HushEntity.HushState state = this.entity.getHushState();
        if (state != HushEntity.HushState.HUNTING && state != HushEntity.HushState.ENRAGED) {
            return false;
        }

        double distSq = this.entity.m_20280_(nearest);
        // Up to a squared distance of 4.0 no sight is needed; from there up to 9.61 sight is
        // required. For example, 2.5 blocks (6.25) needs sight, while 1.9 blocks (3.61) does not.
        if (distSq <= SMART_ATTACK_CLOSE_RANGE_SQ) {
            return true;
        }

        // Extended reach of 3.1 blocks while the Hush has line of sight to the player
        if (distSq <= 3.1 * 3.1 && this.entity.m_142582_(nearest)) {
            return true;
        }

        return false;
    }

    // --- Despawn cleanup ---

    private void finishDespawn() {
        // Removes the entity in every case. Only in a ServerLevel does it also play the vanish
        // sound (the dissolve sound for an illusion), spawn wisp and darkness particles and place
        // the retreat cobweb, which is also where stolen items are dropped.
        if (this.entity.m_9236_() instanceof ServerLevel serverLevel) {
            SoundEvent vanishSound = this.entity.isIllusion() ? ModSounds.HUSH_SHADOW_DISSOLVE.get() : ModSounds.HUSH_VANISH.get();
            serverLevel.m_5594_(null, this.entity.m_20183_(), vanishSound,
                    SoundSource.HOSTILE, 1.0f, 0.75f + this.entity.m_217043_().m_188501_() * 0.15f);
            serverLevel.m_8767_(ModParticles.SHADOW_WISP.get(),
                    this.entity.m_20185_(), this.entity.m_20186_() + 1.0, this.entity.m_20189_(),
                    20, 0.4, 0.6, 0.4, 0.02);
            serverLevel.m_8767_(ModParticles.HUSH_DARKNESS.get(),
                    this.entity.m_20185_(), this.entity.m_20186_() + 1.0, this.entity.m_20189_(),
                    15, 0.3, 0.4, 0.3, 0.01);

            // Retreat cobweb at the escape point
            placeRetreatCobweb(serverLevel);
            this.entity.m_146870_();
            return;
        }
        this.entity.m_146870_();
    }

    /**
     * Returns before any drop when corruption is disabled, so stolen items are dropped here only
     * when corruption is enabled.
     */
    private void placeRetreatCobweb(ServerLevel serverLevel) {
        if (!HushConfig.corruptionEnabled()) return;
        BlockPos.MutableBlockPos probe = this.entity.m_20183_().m_122032_();
        boolean cobwebPlaced = false;
        // Probes the entity's block and up to five blocks above it. The first position that passes
        // m_60795_ or m_247087_ and where setBlockIfSafe succeeds with flag 3 gets the cobweb and
        // the items.
        for (int i = 0; i < 6; i++) {
            BlockState probeState = serverLevel.m_8055_(probe);
            if ((probeState.m_60795_() || probeState.m_247087_())
                    && HushWorldSafety.setBlockIfSafe(serverLevel, probe, Blocks.f_50033_.m_49966_(), 3)) {
                // Drop all stolen items at the cobweb
                dropStolenItemsAt(serverLevel, probe);
                cobwebPlaced = true;
                break;
            }
            probe.m_122184_(0, 1, 0);
        }
        // If no cobweb was placed (solid terrain), still drop items at the escape point
        if (!cobwebPlaced && this.entity.hasStolenItems()) {
            dropStolenItemsAt(serverLevel, this.entity.m_20183_());
        }
    }

    /**
     * Spawns one item entity per stolen stack at the block centre, 0.15 above its base, and calls
     * m_32060_ on each before adding it to the level.
     */
    private void dropStolenItemsAt(ServerLevel serverLevel, BlockPos pos) {
        if (!this.entity.hasStolenItems()) return;
        // Read before takeStolenItems, which clears the owner.
        UUID owner = this.entity.getStolenItemsOwner();
        for (ItemStack stack : this.entity.takeStolenItems()) {
            ItemEntity itemEntity = new ItemEntity(serverLevel,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.15, pos.m_123343_() + 0.5, stack);
            itemEntity.m_32060_();
            serverLevel.m_7967_(itemEntity);
        }
        // Notify the victim
        // The owner is notified only if the lookup in this level finds them as a ServerPlayer.
        if (owner != null) {
            Player owningPlayer = serverLevel.m_46003_(owner);
            if (owningPlayer instanceof ServerPlayer sp) {
                sp.m_5661_(
                        Component.m_237115_("message.thehush.stolen_items_found"),
                        true);
            }
        }
    }
}
