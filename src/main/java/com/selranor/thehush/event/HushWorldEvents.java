/*
 * Routes Forge server events into the Hush subsystems. The most recently constructed instance is
 * published through a static reference and owns every manager. It forwards sleep, wake, item use,
 * death, respawn cloning, login, logout, dimension, block, chunk and server lifecycle events to
 * those managers. Per-tick work goes to the world orchestrator, while the hushManagers list is the
 * shared fan-out for join, leave, world load and unload, per-player clearing and shutdown. Death
 * handling is the longest path: it resolves the responsible Hush, then chooses ritual consumption,
 * abduction into a carved room, or a normal death followed by a state reset.
 */
package com.selranor.thehush.event;

import com.mojang.logging.LogUtils;
import com.selranor.thehush.block.HushShadowTripwireBlock;
import com.selranor.thehush.block.HushSilenceAltarBlock;
import com.selranor.thehush.block.HushWardCandleBlock;
import com.selranor.thehush.block.IllusionBlock;
import com.selranor.thehush.block.entity.HushWardCandleBlockEntity;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushEnvironmentTracker;
import com.selranor.thehush.entity.HushPerception;
import com.selranor.thehush.entity.HushRepositionFinder;
import com.selranor.thehush.entity.HushSpawnRules;
import com.selranor.thehush.entity.HushStateMachine;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.item.SpiritLensItem;
import com.selranor.thehush.system.HushAbductionManager;
import com.selranor.thehush.system.HushAcousticMirrorManager;
import com.selranor.thehush.system.HushAudioDirector;
import com.selranor.thehush.system.HushBaseSabotageManager;
import com.selranor.thehush.system.HushBlockRestoreManager;
import com.selranor.thehush.system.HushCorruptionManager;
import com.selranor.thehush.system.HushDimensionTravelHandler;
import com.selranor.thehush.system.HushEclipseTracker;
import com.selranor.thehush.system.HushHallucinationManager;
import com.selranor.thehush.system.HushHorrorDirector;
import com.selranor.thehush.system.HushIllusionTelegraphManager;
import com.selranor.thehush.system.HushInteractionEvents;
import com.selranor.thehush.system.HushManager;
import com.selranor.thehush.system.HushMobMadnessManager;
import com.selranor.thehush.system.HushParanoiaDirector;
import com.selranor.thehush.system.HushPetReactionManager;
import com.selranor.thehush.system.HushProximityEvent;
import com.selranor.thehush.system.HushSanityManager;
import com.selranor.thehush.system.HushSleepHandler;
import com.selranor.thehush.system.HushTextureGlitchManager;
import com.selranor.thehush.system.HushWardRegistry;
import com.selranor.thehush.system.HushWorldOrchestrator;
import com.selranor.thehush.system.ritual.HushConsumptionManager;
import com.selranor.thehush.system.ritual.HushRitualInstance;
import com.selranor.thehush.system.ritual.HushRitualManager;
import com.selranor.thehush.util.AttentionTracker;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushDamageSource;
import com.selranor.thehush.util.HushDormancy;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushMemoryData;
import com.selranor.thehush.util.HushPathfindingLearningModel;
import com.selranor.thehush.util.HushPlayerCues;
import com.selranor.thehush.util.HushSpawnLimiter;
import com.selranor.thehush.util.HushVulnerabilityTracker;
import com.selranor.thehush.util.HushWeatherGate;
import com.selranor.thehush.worldgen.HushDeathData;
import com.selranor.thehush.worldgen.HushVictimData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

/**
 * Central event router for the Hush behavior loop and world hooks.
 *
 * Subsystems are owned by dedicated manager fields and iterated through the
 * managers list for lifecycle and disconnect handling.
 */
public class HushWorldEvents {

    /**
     * Used in this class only for the warning logged when a second instance replaces the static
     * reference.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    // === Cache ===
    /**
     * Cache of Hushes per dimension for faster tick lookups.
     * Rebuilt on demand when a dimension has no entry.
     */
    private final Map<ResourceKey<Level>, List<HushEntity>> hushEntityCache = new HashMap<>();

    // Final instance handles for subsystems
    private final HushHallucinationManager hallucinationManager = new HushHallucinationManager();
    /**
     * Besides its place in the manager list, setDebugSanity also uses this director to compute the
     * heartbeat interval sent to the client.
     */
    private final HushAudioDirector     audioDirector    = new HushAudioDirector();
    private final HushBaseSabotageManager sabotageManager = new HushBaseSabotageManager();
    private final HushPetReactionManager  petReactionManager = new HushPetReactionManager();

    /**
     * The same object is passed to interactionEvents below, so block interaction handling and the
     * manager lifecycle loop work on one shared mirror state.
     */
    private final HushAcousticMirrorManager  acousticMirrorManager  = new HushAcousticMirrorManager();
    private final HushTextureGlitchManager   textureGlitchManager   = new HushTextureGlitchManager();

    /**
     * Declared before consumptionManager because that manager receives this instance in its
     * constructor. The death handler also calls it directly to find, carve and clean up abduction
     * rooms.
     */
    private final HushAbductionManager  abductionManager  = new HushAbductionManager();
    /**
     * Not part of hushManagers, so it gets no join, leave, load or unload calls. It is restored
     * from saved data when the server starts and is queried on death for ritual participation.
     */
    private final HushRitualManager     ritualManager     = new HushRitualManager();
    private final HushConsumptionManager consumptionManager =
            new HushConsumptionManager(abductionManager);

    /**
     * Field initialisers run in declaration order, so acousticMirrorManager is already set when it
     * is handed over here. This object receives the right-click, place and break block events.
     */
    private final HushInteractionEvents interactionEvents = new HushInteractionEvents(acousticMirrorManager);
    /**
     * Absent from hushManagers, so it is cleared by explicit calls: removePlayer on death, and
     * retainPlayers with an empty set on server stop.
     */
    private final HushDimensionTravelHandler dimensionTravelHandler = new HushDimensionTravelHandler();

    // Central sanity authority.
    private final HushSanityManager sanityManager = new HushSanityManager();
    private final HushCorruptionManager corruptionManager = new HushCorruptionManager();

    private final HushProximityEvent       proximityEvent        = new HushProximityEvent();
    private final HushIllusionTelegraphManager   illusionTelegraphManager = new HushIllusionTelegraphManager();
    private final HushEclipseTracker       eclipseTracker        = new HushEclipseTracker();
    private final HushMobMadnessManager    mobMadnessManager     = new HushMobMadnessManager();
    // Block-restore manager takes part in the lifecycle and disconnect list.
    private final HushBlockRestoreManager  blockRestoreManager   = HushBlockRestoreManager.getInstance();
    /**
     * The constructor body has not run yet when this initialiser passes this, so during that
     * construction getInstance() still returns null or an earlier instance, not this one.
     */
    private final HushParanoiaDirector paranoiaDirector = new HushParanoiaDirector(this);

    /**
     * Immutable list that drives every fan-out loop, and its order is the order in which managers
     * see each call. List.of rejects null elements, so HushBlockRestoreManager.getInstance() must
     * be non-null when this object is built. hallucinationManager, ritualManager,
     * consumptionManager, interactionEvents and dimensionTravelHandler are not listed and get
     * direct calls where needed. textureGlitchManager is listed but also gets direct clearPlayer
     * calls that take a level.
     */
    private final List<HushManager> hushManagers = List.of(
            audioDirector,
            proximityEvent,
            sanityManager,
            paranoiaDirector,
            textureGlitchManager,
            acousticMirrorManager,
            petReactionManager,
            corruptionManager,
            abductionManager,
            eclipseTracker,
            illusionTelegraphManager,
            sabotageManager,
            mobMadnessManager,
            blockRestoreManager
    );

    /**
     * Written by the constructor and read by the static helpers notifyHushOfSound and
     * setDebugSanity. Those helpers fall back to an empty list or do nothing while it is null, and
     * volatile makes the write visible to other threads.
     */
    private static volatile HushWorldEvents instance = null;

    /**
     * Returns null until the first instance has been constructed.
     */
    public static HushWorldEvents getInstance() {
        return instance;
    }

    /**
     * A second construction only logs a warning and then takes over the reference, so from then on
     * the static helpers use the newer instance's managers and cache.
     */
    public HushWorldEvents() {
        if (instance != null) {
            LOGGER.warn("[TheHush] HushWorldEvents instance constructed when an instance already exists! Overwriting static reference.");
        }
        instance = this;
    }

    // ── Accessors ────────────────────────────────────────────────────────────

    public HushSanityManager getSanityManager()               { return sanityManager; }
    public HushAbductionManager getAbductionManager()         { return abductionManager; }
    public HushRitualManager getRitualManager()               { return ritualManager; }
    public HushConsumptionManager getConsumptionManager()     { return consumptionManager; }
    public HushHallucinationManager getHallucinationManager() { return hallucinationManager; }
    public HushAudioDirector getAudioDirector()               { return audioDirector; }
    public HushBaseSabotageManager getSabotageManager()       { return sabotageManager; }
    public HushCorruptionManager getCorruptionManager()       { return corruptionManager; }
    public HushAcousticMirrorManager getAcousticMirrorManager()  { return acousticMirrorManager; }
    public HushPetReactionManager getPetReactionManager()        { return petReactionManager; }
    public HushTextureGlitchManager getTextureGlitchManager()    { return textureGlitchManager; }
    public HushProximityEvent getProximityEvent()              { return proximityEvent; }
    public HushEclipseTracker getEclipseTracker()             { return eclipseTracker; }
    public HushMobMadnessManager getMobMadnessManager()       { return mobMadnessManager; }
    public HushBlockRestoreManager getBlockRestoreManager()   { return blockRestoreManager; }
    public HushIllusionTelegraphManager getIllusionTelegraphManager() { return illusionTelegraphManager; }
    /**
     * Returns the live HashMap rather than a copy, so callers can remove or replace dimension
     * entries. Any entry removed there is rebuilt on the next getHushesInDimension call.
     */
    public Map<ResourceKey<Level>, List<HushEntity>> getHushEntityCache() { return hushEntityCache; }

    public HushDimensionTravelHandler getDimensionTravelHandler() { return dimensionTravelHandler; }
    /**
     * The returned list is the immutable List.of instance, so callers can iterate it but cannot
     * add or remove managers.
     */
    public List<HushManager> getHushManagers() { return hushManagers; }
    public HushParanoiaDirector getParanoiaDirector() { return paranoiaDirector; }

    /**
     * Returns all active, non-illusion Hush entities in the given dimension.
     * Cached results are rebuilt on demand.
     */
    public List<HushEntity> getHushesInDimension(ResourceKey<Level> dim) {
        // On a hit the cached list is returned as is, even if its Hushes have since died, become
        // illusions or changed level. This is why notifyHushOfSound and the death fallback
        // re-check each entry. The list returned is the shared mutable ArrayList itself.
        List<HushEntity> list = hushEntityCache.get(dim);
        if (list == null) {
            list = new ArrayList<>();
            for (HushEntity hush : HushEntity.getActiveHushes()) {
                // A Hush is kept only if m_6084_() is true, it is not an illusion, and it has a
                // non-null level whose dimension key equals dim. The null test comes first so the
                // key lookup cannot throw.
                if (hush.m_6084_() && !hush.isIllusion()
                        && hush.m_9236_() != null
                        && hush.m_9236_().m_46472_().equals(dim)) {
                    list.add(hush);
                }
            }
            // An empty result is cached too, so a dimension with no Hushes is not rescanned until
            // its entry is removed from the map.
            hushEntityCache.put(dim, list);
        }
        return list;
    }

    @SubscribeEvent
    public void onPlayerSleep(PlayerSleepInBedEvent event) {
        Player player = event.getEntity();
        // Client-side levels (f_46443_ true) and players for which m_7500_() or m_5833_() is true
        // are ignored before the config is read, so the sleep handler only ever sees server
        // players in normal play.
        if (player.m_9236_().f_46443_ || player.m_7500_() || player.m_5833_()) return;
        if (!HushConfig.sleepBlockingEnabled()) return;

        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_284548_();

            // Falls back to the player's own block position when the event carries no bed
            // position, so handleSleepAttempt always receives a non-null position.
            BlockPos bedPos = event.getPos() != null ? event.getPos() : serverPlayer.m_20183_();
            // When the handler reports that sleep is blocked, the event result is set to
            // OTHER_PROBLEM so the bed attempt fails. Otherwise the event result is left
            // untouched.
            if (HushSleepHandler.handleSleepAttempt(serverPlayer, bedPos, sanityManager)) {
                event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
            }
        }
    }

    @SubscribeEvent
    public void onPlayerWakeUp(PlayerWakeUpEvent event) {
        // Only server players are handled, and players for which m_7500_() or m_5833_() is true
        // receive no sanity or health bonus.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_7500_() || player.m_5833_()) return;
        // Only a wake-up at the end of a slept-through night counts; leaving the bed does not.
        if (event.updateLevel()) return;

        // Waking up restores sanity in full.
        HushSanityManager.restoreSanity(player, 100.0);

        // Heal 15% of max health for players below maximum
        if (player.m_21223_() < player.m_21233_()) {
            // Example: with a maximum of 20.0, m_5634_ receives 3.0, whatever the current health,
            // as long as that health is below the maximum.
            player.m_5634_(player.m_21233_() * 0.15f);
        }
    }

    @SubscribeEvent
    public void onItemUseFinish(LivingEntityUseItemEvent.Finish event) {
        // Server players only, with m_7500_() and m_5833_() false, and only while the sanity
        // system is enabled in config. The finished item is then classified by identity against
        // fixed Items constants.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_7500_() || player.m_5833_()) return;
        if (!HushConfig.sanitySystemEnabled()) return;

        ItemStack stack = event.getItem();
        Item item = stack.m_41720_();

        // Consuming specific items restores a fixed amount of sanity.
        float sanityRestore = 0.0F;
        // The groups are tested in order and only one branch runs. An item in an earlier group
        // never also receives the generic 5.0 food amount, so a golden apple gives exactly 35.0.
        if (item == Items.f_42436_ || item == Items.f_42437_) {
            sanityRestore = 35.0F; // Golden apples
        } else if (item == Items.f_42787_ || item == Items.f_42455_) {
            sanityRestore = 15.0F;
        } else if (item == Items.f_42400_ || item == Items.f_42699_ ||
                   item == Items.f_42734_ || item == Items.f_42718_) {
            sanityRestore = 20.0F;
        } else if (item == Items.f_42583_ || item == Items.f_42591_ || item == Items.f_42675_) {
            // These items cost sanity instead of restoring it
            sanityManager.deductSanity(player, 10.0F);
            // Returning here skips both the restore and the confirmation sound, so items in this
            // group always cost 10.0 and never restore anything, even if they also count as food.
            return;
        } else if (stack.m_41614_()) {
            // m_41614_() catches any remaining stack. A stack that fails it leaves sanityRestore
            // at 0.0F, and the method then ends without effect.
            sanityRestore = 5.0F; // Any other food
        }

        // Zero means the item matched no group, so nothing is restored and no sound plays.
        if (sanityRestore > 0) {
            // The sanity restore itself is a static call, while the threshold check below reads
            // the instance manager's value for the player UUID.
            HushSanityManager.restoreSanity(player, sanityRestore);

            // Play a brief confirmation sound while sanity is still low
            if (sanityManager.getSanity(player.m_20148_()) < 70.0F) {
                // The sanity is read after the restore, so the sound reflects the value left after
                // this item. A reading of 65.0 plays it, and 70.0 or above stays silent. A null
                // first argument to m_6263_ is passed with the player's x, y and z.
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        net.minecraft.sounds.SoundEvents.f_12320_, net.minecraft.sounds.SoundSource.PLAYERS, 0.40f, 1.1f);
            }
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase passes, so orchestration runs once per server tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        // The orchestrator is handed this instance, which gives it access to the managers and the
        // per-dimension Hush cache.
        HushWorldOrchestrator.getInstance().tick(server, this);
    }

    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent event) {
        // Runs only for server players. Each outcome in the Hush branch (ritual consumption,
        // abduction, normal death) is tried in that order, and the first two cancel the event and
        // return.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel playerLevel = player.m_284548_();
        // Without a level none of the cleanup calls below can run, so the method gives up at once.
        if (playerLevel == null) return;

        // Players for which m_7500_() or m_5833_() is true get a full per-player wipe but no Hush
        // death handling. HushMemory.clearSession is used here instead of saveAndClear, and no
        // sanity value is written to persistent data.
        if (player.m_7500_() || player.m_5833_()) {
            AttentionTracker.clear(player);
            HushMemory.clearSession(player);
            hallucinationManager.clearPlayer(playerLevel, player);
            textureGlitchManager.clearPlayer(playerLevel, player);
            dimensionTravelHandler.removePlayer(player.m_20148_());
            for (HushManager mgr : hushManagers) {
                mgr.clearPlayer(player.m_20148_());
            }
            return;
        }

        HushEntity hush = null;
        // The killer is resolved in priority order. First the damage source's m_7639_() entity,
        // then its m_7640_() entity, then the player's m_21188_() entity, each checked with
        // instanceof HushEntity.
        if (event.getSource().m_7639_() instanceof HushEntity h) hush = h;
        else if (event.getSource().m_7640_() instanceof HushEntity hd) hush = hd;
        else if (player.m_21188_() instanceof HushEntity owner) hush = owner;
        else {
            // Fall back to a nearby Hush that was stalking or targeting this player
            for (HushEntity h : getHushesInDimension(playerLevel.m_46472_())) {
                // Fallback: the first live, non-illusion Hush in the cached dimension list that
                // has this player as stalk target or as m_5448_(), and whose m_20280_(player) is
                // below 256.0. The list order decides which Hush is chosen when several qualify.
                if (h.m_6084_() && !h.isIllusion()) {
                    if (player.m_20148_().equals(h.getStalkTargetUuid()) ||
                        h.m_5448_() == player) {
                        if (h.m_20280_(player) < 256.0) {
                            hush = h;
                            break;
                        }
                    }
                }
            }
        }

        // Set once and never reassigned, so it stays equal to hush != null. Every later test of
        // either expression gives the same answer.
        boolean isHushRelated = (hush != null);

        if (isHushRelated) {
            // Both records are made before the ritual, abduction and normal-death branches, so
            // they count even when the death is later cancelled.
            HushWorldOrchestrator.recordDeathByHush(player);
            // A Hush kill counts as a major encounter for the horror director.
            // playerLevel is passed explicitly rather than read from the dead player.
            HushHorrorDirector.recordMajorEncounter(playerLevel, player);
        }

        // Store victim data for Hush kills.
        if (isHushRelated && HushConfig.victimRemnantsEnabled()) {
            // Only reads the death cause and equipment names; the inventory is left to
            // the normal death handling.
            net.minecraft.network.chat.Component deathCauseComponent = player.m_21231_().m_19293_();
            // The text comes from the m_19293_() component of m_21231_(). When that component is
            // null, the fixed fallback phrase is stored instead.
            String deathCause = (deathCauseComponent != null)
                ? deathCauseComponent.getString()
                : "an unknown fate";
            // The victim entry goes into per-level saved data. It holds the profile name, the
            // m_21205_() stack name, four names from f_35975_ read in index order 3, 2, 1, 0, the
            // cause text and the level's m_46467_() time.
            HushVictimData victimManager = HushVictimData.get(playerLevel);
            victimManager.addVictim(new HushVictimData.Victim(
                    player.m_36316_().getName(),
                    player.m_21205_().m_41786_().getString(),
                    player.m_150109_().f_35975_.get(3).m_41786_().getString(),
                    player.m_150109_().f_35975_.get(2).m_41786_().getString(),
                    player.m_150109_().f_35975_.get(1).m_41786_().getString(),
                    player.m_150109_().f_35975_.get(0).m_41786_().getString(),
                    deathCause,
                    playerLevel.m_46467_()
            ));
        }

        // Register the player as killed by this Hush, and vanish it unless other
        // living players are still nearby.
        if (hush != null) {
            // The kill is recorded before the nearby scan, so isKilledPlayer already excludes this
            // player there. Attention drops to 0 and m_6710_ receives null whether or not the Hush
            // vanishes.
            hush.recordKilledPlayer(player);
            hush.setAttentionLevel(0);
            hush.m_6710_(null);

            // Only trigger the vanish and wipe-zone path if there are no other living
            // players, not yet killed by this Hush, within 32 blocks of the death.
            ServerLevel deathLevel = playerLevel;
            BlockPos deathPos = player.m_20183_();
            HushEntity finalHush = hush;
            // Stop at the first qualifying nearby player.
            boolean otherPlayersNearby = false;
            // 32 squared is 1024.0, compared against the squared value from m_20275_ so no square
            // root is needed.
            double nearbyRangeSq = 32.0 * 32.0;
            for (Player op : deathLevel.m_6907_()) {
                // Candidates skip the dead player, anyone for whom m_7500_() or m_5833_() is true,
                // and anyone this Hush has already killed. Distance is measured to the death
                // block's integer corner coordinates, not to its centre.
                if (op != player && !op.m_7500_() && !op.m_5833_() && !finalHush.isKilledPlayer(op)) {
                    if (op.m_20275_(deathPos.m_123341_(), deathPos.m_123342_(), deathPos.m_123343_()) < nearbyRangeSq) {
                        otherPlayersNearby = true;
                        break;
                    }
                }
            }

            // Only register a wipe zone and vanish if no other players are nearby.
            // If others are nearby the Hush stays and continues hunting them.
            if (!otherPlayersNearby) {
                // The wipe zone is recorded at the death block position before the Hush is removed
                // with vanishAndDespawn.
                HushSpawnRules.recordWipeZone(deathLevel, deathPos);
                hush.vanishAndDespawn();
            }

        }

        // Everything from here on runs only for deaths tied to a Hush. Deaths without one end
        // after the victim-data step.
        if (isHushRelated) {
            // ── RITUAL CONSUMPTION CHECK ────────────────────────────────────────────────
            // If the player takes part in an active ritual, the ritual may consume them
            // instead of a normal death.
            HushRitualInstance ritualInstance = ritualManager.findParticipating(player);
            // A null result means the player is in no active ritual, and the abduction roll
            // follows.
            if (ritualInstance != null) {
                // A successful consume cancels the death and returns, so neither abduction nor the
                // state reset below runs. A false result falls through to the abduction roll.
                if (consumptionManager.tryConsume(playerLevel, player, ritualInstance)) {
                    event.setCanceled(true);
                    return; // Consumption replaces both abduction and the normal death
                }
            }

            // ── ROOM ABDUCTION CHECK ─────────────────────────────────────────────────────
            // Roll a 30% chance to abduct the player into a carved room instead of dying.
            if (isHushRelated) {
                // Because && short-circuits, the random draw happens only when abduction is
                // enabled in config. A value below 0.30f from m_188501_() gives the abduction
                // chance.
                boolean rollAbduction = HushConfig.canAbductPlayers() &&
                                        playerLevel.f_46441_.m_188501_() < 0.30f;

                if (rollAbduction) {
                    ServerLevel level = playerLevel;
                    // A null position means no suitable room location was found, and the method
                    // falls through to the normal death handling.
                    BlockPos targetPos = abductionManager.findSafeAbductionRoomPos(level, player);

                    if (targetPos != null) {
                        // Fall through to the normal death path if the room could not be carved.
                        boolean carved = abductionManager.carveAbductionRoom(level, targetPos);
                        if (carved) {
                            // Cancel the real death for the abduction
                            event.setCanceled(true);

                            // Play the grab animation on the Hush
                            if (hush != null) {
                                hush.triggerHushAnimation("abduct_grab");
                            }

                            // Clear the mark on the player
                            player.getPersistentData().m_128379_("thehush:marked", false);
                            // The mark is cleared as a pair: the boolean is set to false and the
                            // timestamp key is removed. The normal death path below clears the
                            // same two keys.
                            player.getPersistentData().m_128473_("thehush:marked_time");
                            
                            // Clear attention, memory session and hallucinations
                            AttentionTracker.clear(player);
                            HushMemory.clearSession(player);
                            hallucinationManager.clearPlayer(level, player);

                            // ── Abduction payoff ──────────────────────────────────────
                            HushPlayerCues.playHeadSound(player,
                                    ModSounds.HUSH_JUMPSCARE.get(),
                                    net.minecraft.sounds.SoundSource.HOSTILE,
                                    0.9f, 0.85f, level.f_46441_);
                            // The pitch is 0.65 plus a tenth of a level random float, so each
                            // capture plays the vanish sound at a slightly different pitch near
                            // 0.65 to 0.75.
                            level.m_5594_(null, player.m_20183_(),
                                    com.selranor.thehush.init.ModSounds.HUSH_VANISH.get(),
                                    net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 0.65f + level.f_46441_.m_188501_() * 0.1f);
                            player.m_20095_(); // Extinguish fire on capture
                            // Strip lingering harmful effects
                            player.m_21195_(net.minecraft.world.effect.MobEffects.f_19614_);
                            player.m_21195_(net.minecraft.world.effect.MobEffects.f_19615_);
                            player.m_21195_(net.minecraft.world.effect.MobEffects.f_19594_);
                            player.m_21153_(4.0f); // Leave them at 2 hearts


                            // Each advancement has its own persistent guard flag, which is set
                            // before grant is called. onPlayerClone does not carry these flags
                            // across a death, so the guards start empty again after respawn.
                            if (!player.getPersistentData().m_128471_("thehush:granted_first_encounter")) {
                                player.getPersistentData().m_128379_("thehush:granted_first_encounter", true);
                                HushAdvancements.grant(player, "first_encounter");
                            }
                            if (!player.getPersistentData().m_128471_("thehush:granted_missing_something")) {
                                player.getPersistentData().m_128379_("thehush:granted_missing_something", true);
                                HushAdvancements.grant(player, "missing_something");
                            }
                            // Taken and still alive.
                            if (!player.getPersistentData().m_128471_("thehush:granted_taken_alive")) {
                                player.getPersistentData().m_128379_("thehush:granted_taken_alive", true);
                                HushAdvancements.grant(player, "taken_alive");
                            }

                            // Disorient them on arrival
                            player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19610_, 200, 0, false, false)); // 10s Blindness
                            player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19597_, 200, 4, false, false)); // 10s Slowness V
                            player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19604_, 300, 0, false, false)); // 15s Nausea

                            // ── TELEPORT ──
                            var originalAabb = player.m_20191_();
                            // Relocate player directly
                            player.m_6021_(targetPos.m_123341_() + 0.5, targetPos.m_123342_(), targetPos.m_123343_() + 0.5);
                            
                            // Force sync so client/effects align correctly
                            player.f_8906_.m_9774_(targetPos.m_123341_() + 0.5, targetPos.m_123342_(), targetPos.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
                            player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                            player.f_19789_ = 0;

                            // The room is recorded twice. It is stored as an x, y, z int array
                            // under HushAbductionRoom in the player's persistent data, and in the
                            // level's abduction room saved data with dimension, position, player
                            // UUID and m_46467_() time.
                            player.getPersistentData().m_128385_("HushAbductionRoom", new int[]{targetPos.m_123341_(), targetPos.m_123342_(), targetPos.m_123343_()});
                            com.selranor.thehush.worldgen.HushAbductionRoomData data =
                                    com.selranor.thehush.worldgen.HushAbductionRoomData.get(level);
                            data.addRoom(level.m_46472_(), targetPos, player.m_20148_(), level.m_46467_());

                            // ── HUSH CLEANUP ──
                            abductionManager.discardAbductionHush(level, originalAabb, hush);
                            
                            // Returning here skips the spooky death entry and the whole state
                            // reset below. An abducted player keeps sanity, dossier and manager
                            // state, apart from the attention, session and hallucination clears
                            // done above.
                            return;
                        }
                    }
                }

                // Reached when abduction is disabled, the roll fails, no position is found or
                // carving fails. In each case the death proceeds normally.
                player.getPersistentData().m_128379_("thehush:marked", false);
                player.getPersistentData().m_128473_("thehush:marked_time");

                // Record a spooky damage entry so the death message comes from the Hush
                if (HushConfig.spookyDeathMessagesEnabled()) {
                    // The substitute source copies the original's m_269150_() value and both
                    // entities, and is recorded on m_21231_() with an amount of 1.0F.
                    DamageSource origSource = event.getSource();
                    HushDamageSource spookySource = new HushDamageSource(origSource.m_269150_(),
                            origSource.m_7640_(), origSource.m_7639_());
                    player.m_21231_().m_289194_(spookySource, 1.0F);
                }
            }

            // Reset player state
            AttentionTracker.clear(player);
            // Sanity is set to 100.0 and the strain and ritual debt keys are removed.
            // onPlayerClone therefore carries 100.0 to the respawned player and finds no debt to
            // copy.
            player.getPersistentData().m_128350_("thehush:sanity", 100.0F);
            player.getPersistentData().m_128473_("thehush:sanity_strain");
            player.getPersistentData().m_128473_("thehush:ritual_sanity_debt");

            // Save and clear the memory dossier
            HushMemory.saveAndClear(player);
            // These holders, apart from textureGlitchManager, are outside hushManagers, so they
            // need explicit per-player calls here. The texture glitch clear takes the level, while
            // the loop below uses the UUID form.
            hallucinationManager.clearPlayer(playerLevel, player);
            textureGlitchManager.clearPlayer(playerLevel, player);
            HushWorldOrchestrator.getInstance().getEnvironmentalReactionManager().clearPlayer(player.m_20148_());
            dimensionTravelHandler.removePlayer(player.m_20148_());

            // Uniform per-player cleanup across all registered managers.
            for (HushManager mgr : hushManagers) {
                // Runs after saveAndClear, so managers clear their own state only once the dossier
                // has been saved.
                mgr.clearPlayer(player.m_20148_());
            }

            // Runs after the clearPlayer loop has already wiped the eclipse tracker's per-player
            // state for this UUID.
            eclipseTracker.onPlayerDeath(player.m_20148_());
            // After the clearPlayer loop, which would wipe it: the death site haunts the respawn.
            paranoiaDirector.recordDeathSite(player.m_20148_(), player.m_20183_(), playerLevel);
        }
    }

    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Player dimension changes are handled entirely by the travel handler.
        dimensionTravelHandler.onPlayerChangedDimension(event);
    }

    @SubscribeEvent
    public void onEntityTravelDimension(net.minecraftforge.event.entity.EntityTravelToDimensionEvent event) {
        // Any entity's travel to another dimension is passed on unchanged to the same handler.
        dimensionTravelHandler.onEntityTravelDimension(event);
    }

    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        // Both the new and the original entity must be server players, otherwise nothing is
        // transferred.
        if (!(event.getEntity() instanceof ServerPlayer newPlayer)) return;
        if (!(event.getOriginal() instanceof ServerPlayer oldPlayer)) return;

        CompoundTag oldNbt = oldPlayer.getPersistentData();
        CompoundTag newNbt = newPlayer.getPersistentData();

        // On a death clone only the listed keys survive. All other persistent keys are dropped,
        // including the mark, abduction room and advancement guard flags.
        if (event.isWasDeath()) {
            // Transferring sanity from old persistent data to the new entity instance
            if (oldNbt.m_128441_("thehush:sanity")) {
                float savedSanity = oldNbt.m_128457_("thehush:sanity");
                newNbt.m_128350_("thehush:sanity", savedSanity);
                // The value goes into the tag, the live sanity manager and the memory store, so
                // all three agree right after respawn. A Hush death has already set it to 100.0.
                sanityManager.setSanity(newPlayer.m_20148_(), savedSanity);
                HushMemory.setStoredSanity(newPlayer, savedSanity);
            }

            // Carry the ritual sanity debt over to the respawned player.
            if (oldNbt.m_128441_("thehush:ritual_sanity_debt")) {
                // Copied only if the key is still present. A Hush death removes it during the
                // reset step, so in practice this carries debt after other kinds of death.
                newNbt.m_128350_("thehush:ritual_sanity_debt",
                        oldNbt.m_128457_("thehush:ritual_sanity_debt"));
            }

            // Persist onboarding flags across death.
            if (oldNbt.m_128441_("thehush:welcomed")) {
                // Carrying welcomed, given_codex and given_spirit_lens stops onPlayerLogin from
                // repeating the first-join message or handing out the codex and lens again after a
                // death.
                newNbt.m_128379_("thehush:welcomed", oldNbt.m_128471_("thehush:welcomed"));
            }
            if (oldNbt.m_128441_("thehush:given_codex")) {
                newNbt.m_128379_("thehush:given_codex", oldNbt.m_128471_("thehush:given_codex"));
            }
            if (oldNbt.m_128441_("thehush:given_spirit_lens")) {
                newNbt.m_128379_("thehush:given_spirit_lens", oldNbt.m_128471_("thehush:given_spirit_lens"));
            }
        } else {
            // Not a death: copy all persistent data
            newNbt.m_128391_(oldNbt);
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Order on logout: direct clears, onPlayerLeave for every manager, saving of sanity and
        // the dossier, then clearPlayer for every manager. Managers therefore still hold their
        // per-player state during onPlayerLeave.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        java.util.UUID uuid = player.m_20148_();

        // Clear base sabotage dimmed-light tracking for this player on disconnect.
        sabotageManager.clearDimmedLightsForPlayer(player.f_8924_, uuid);
        hallucinationManager.clearPlayer(uuid);
        textureGlitchManager.clearPlayer(uuid);

        AttentionTracker.clear(player);
        HushVulnerabilityTracker.clearPlayer(uuid);
        SpiritLensItem.clearPlayerCooldown(uuid);

        // Clear runtime advancement state for this player on disconnect.
        HushAdvancements.clearPlayerRuntimeState(uuid);

        // Centralized disconnect dispatch to every manager.
        for (HushManager mgr : hushManagers) {
            mgr.onPlayerLeave(player);
        }

        // Save sanity
        float currentSanity = HushSanityManager.getSanityForPlayer(player);
        // Written to persistent data so onPlayerLogin can read it back. When the key is missing,
        // login falls back to 100.0.
        player.getPersistentData().m_128350_("thehush:sanity", currentSanity);

        // Save and clear the runtime memory dossier
        HushMemory.saveAndClear(player);

        // ── Clean up all remaining manager state for this player on disconnect ──
        for (HushManager mgr : hushManagers) {
            // Second pass over the same list: each manager sees onPlayerLeave first and
            // clearPlayer last, after the sanity and dossier saves.
            mgr.clearPlayer(uuid);
        }
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Each starter item is given once per persistent flag, and the flag is set before the item
        // is created. When m_36054_ returns false the stack is passed to m_36176_ instead.
        if (!player.getPersistentData().m_128471_("thehush:given_codex")) {
            player.getPersistentData().m_128379_("thehush:given_codex", true);
            ItemStack codexStack = new ItemStack(ModItems.EXPLORERS_CODEX.get());
            if (!player.m_150109_().m_36054_(codexStack)) {
                player.m_36176_(codexStack, false);
            }
        }

        if (!player.getPersistentData().m_128471_("thehush:given_spirit_lens")) {
            player.getPersistentData().m_128379_("thehush:given_spirit_lens", true);
            ItemStack lensStack = new ItemStack(ModItems.SPIRIT_LENS.get());
            if (!player.m_150109_().m_36054_(lensStack)) {
                player.m_36176_(lensStack, false);
            }
            // Granted together with the lens on first join.
            HushAdvancements.grant(player, "spirit_lens_acquired");
        }

        // Runs on every login, not only the first, so the codex recipe key is resent each time.
        player.m_7902_(new net.minecraft.resources.ResourceLocation[]{
                com.selranor.thehush.TheHushMod.loc("explorers_codex")
        });

        // Keep joining players aligned with the current codex progress state.
        com.selranor.thehush.util.HushCodexProgress.syncPlayerCodex(player);

        // Players for which m_7500_() or m_5833_() is true stop here. They get the starter items,
        // recipe and codex sync, but no sanity restore, welcome message, pending advancement flush
        // or manager onPlayerJoin calls.
        if (player.m_7500_() || player.m_5833_()) return;

        // Restore sanity state
        float sanity = 100.0f;
        // A player without a stored value, such as one joining for the first time, starts at
        // 100.0.
        if (player.getPersistentData().m_128441_("thehush:sanity")) {
            sanity = player.getPersistentData().m_128457_("thehush:sanity");
        }
        sanityManager.setSanity(player.m_20148_(), sanity);
        HushMemory.setStoredSanity(player, sanity);

        // Stored debt is applied only when effectiveMaxSanity is at least 100.0 and the value is
        // above zero. A stored debt of 0.0 is ignored.
        if (player.getPersistentData().m_128441_("thehush:ritual_sanity_debt")
                && HushSanityManager.effectiveMaxSanity(player.m_20148_()) >= 100.0f) {
            float debt = player.getPersistentData().m_128457_("thehush:ritual_sanity_debt");
            if (debt > 0.0f) {
                HushSanityManager.applyRitualSanityDebt(player, debt);
            }
        }

        // The message appears on the first join, or on every join when the reminder config is on.
        // The welcomed flag is set either way and survives death through onPlayerClone.
        boolean firstJoin = !player.getPersistentData().m_128471_("thehush:welcomed");
        if (firstJoin || HushConfig.loginReminderEnabled()) {
            player.m_213846_(net.minecraft.network.chat.Component.m_237115_("message.thehush.login")
                    .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.ITALIC));
            player.getPersistentData().m_128379_("thehush:welcomed", true);
        }

        // Flush any advancements still pending for this player.
        HushAdvancements.flushPending(player);

        // Fire onPlayerJoin for every registered manager
        for (HushManager mgr : hushManagers) {
            // Managers join after sanity has been set in the sanity manager and after the pending
            // advancements are flushed.
            mgr.onPlayerJoin(player);
        }
    }

    /**
     * Every key is formatted with a single argument, the player name, by getSpookyDeathMessage.
     */
    private static final String[] DEATH_MESSAGE_KEYS = {
        "death.thehush.silenced",
        "death.thehush.memory",
        "death.thehush.heart_stopped",
        "death.thehush.stopped_checking",
        "death.thehush.claimed",
        "death.thehush.taken_somewhere"
    };

    public static Component getSpookyDeathMessage(String playerName, RandomSource random) {
        // The array length is passed as the random bound, so any key added to the array can be
        // chosen without further changes.
        String key = DEATH_MESSAGE_KEYS[random.m_188503_(DEATH_MESSAGE_KEYS.length)];
        return Component.m_237110_(key, new Object[]{playerName})
                .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY);
    }

    @SubscribeEvent
    public void onBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        // Delegates right-click handling as is; this class adds no filtering of its own.
        interactionEvents.onBlockInteract(event);
    }

    /**
     * This subscriber and onTorchPlaced both listen to EntityPlaceEvent, so every placement
     * reaches both.
     */
    @SubscribeEvent public void onBlockPlaced(BlockEvent.EntityPlaceEvent event) { interactionEvents.onBlockPlace(event); }

    @SubscribeEvent public void onBlockBreak(BlockEvent.BreakEvent event) { interactionEvents.onBlockBreak(event); }

    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        // Levels for which m_5776_() is true, and any level that is not a ServerLevel, are skipped
        // before the managers are notified.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getLevel() instanceof ServerLevel loadedLevel)) return;
        for (HushManager mgr : hushManagers) {
            mgr.onWorldLoad(loadedLevel);
        }
    }

    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        // Same filter as on load, so manager unload calls pair with load calls for server levels
        // only.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getLevel() instanceof ServerLevel unloadedLevel)) return;
        ResourceKey<Level> dim = unloadedLevel.m_46472_();

        // The static collections keyed by global position are filtered by dimension. Entries from
        // the unloaded level are dropped while those of other dimensions are kept.
        HushRepositionFinder.ACTIVE_REPOSITION_LOCKS.keySet().removeIf(gp -> gp.m_122640_().equals(dim));
        IllusionBlock.GASLIGHT_WALLS.removeIf(gp -> gp.m_122640_().equals(dim));
        HushWardRegistry.removeIf(gp -> gp.m_122640_().equals(dim));
        HushSilenceAltarBlock.cleanupForDimension(dim);

        HushWardCandleBlock.clearSavedRemainingTicksForDimension(dim);

        // Notify every registered manager so each can clean up its own dimension-scoped
        // state without HushWorldEvents needing to know about them individually.
        for (HushManager mgr : hushManagers) {
            mgr.onWorldUnload(unloadedLevel);
        }
    }

    /**
     * Any entity can fire this event, so non-player placements are dropped first, along with
     * client-side levels.
     */
    @SubscribeEvent
    public void onTorchPlaced(BlockEvent.EntityPlaceEvent event) {
        // Learn torch placement; TorchBlock also covers its subclasses.
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;

        Block block = event.getPlacedBlock().m_60734_();
        // Only blocks whose class is TorchBlock or a subclass of it count. Other light-emitting
        // blocks are not recorded by the learning model.
        boolean isLightSource = block instanceof net.minecraft.world.level.block.TorchBlock;

        if (isLightSource) {
            HushPathfindingLearningModel.recordLightPlacement(
                    player.m_20148_(), event.getPos());
        }
    }

    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        // Client-side levels are skipped. The cleanup below also needs a ServerLevel and a
        // LevelChunk, and other chunk types are left alone.
        if (event.getLevel().m_5776_()) return;

        // Clear dimmed-light tracking and restore scribbled signs for the unloading chunk.
        if (event.getLevel() instanceof ServerLevel serverLevel && event.getChunk() instanceof net.minecraft.world.level.chunk.LevelChunk levelChunk) {
            // Dimmed lights tracked inside the chunk are cleared, and scribbled signs are restored
            // before the chunk leaves memory.
            sabotageManager.clearDimmedLightsInChunk(serverLevel, levelChunk.m_7697_());
            HushWorldOrchestrator.getInstance().getEnvironmentalReactionManager().restoreScribbledSigns(serverLevel, levelChunk);
        }
    }

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        net.minecraft.world.level.chunk.ChunkAccess chunk = event.getChunk();
        // Candles are found by block state rather than by their block entities. A lit candle whose
        // block entity is missing still registers, with the DEFAULT flame type and the current
        // game time.
        net.minecraft.world.level.block.Block wardBlock = ModBlocks.HUSH_WARD_CANDLE.get();

        // Re-register every lit ward candle in the loaded chunk with the ward registry.
        java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> isLitWard =
                state -> state.m_60713_(wardBlock)
                        && state.m_61143_(com.selranor.thehush.block.HushWardCandleBlock.LIT);

        // Sections are walked by index, and m_151568_ turns each index into the section coordinate
        // used for the Y base below.
        net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.m_7103_();
        net.minecraft.world.level.ChunkPos chunkPos = chunk.m_7697_();
        int baseX = chunkPos.m_45604_();
        int baseZ = chunkPos.m_45605_();

        for (int sectionIdx = 0; sectionIdx < sections.length; sectionIdx++) {
            net.minecraft.world.level.chunk.LevelChunkSection section = sections[sectionIdx];
            // Sections that are null or for which m_188008_() is true are skipped without any
            // per-block scan.
            if (section == null || section.m_188008_()) continue;

            // Skip sections whose palette cannot contain a lit ward candle.
            if (!section.m_63002_(isLitWard)) continue;

            // This section has at least one candidate — scan it fully.
            int minY = chunk.m_151568_(sectionIdx) * 16;
            // Example: a local position (3, 7, 9) in a chunk with baseX 32 and baseZ -48 becomes
            // (35, minY + 7, -39), where minY is the section coordinate times 16.
            for (int lx = 0; lx < 16; lx++) {
                for (int ly = 0; ly < 16; ly++) {
                    for (int lz = 0; lz < 16; lz++) {
                        net.minecraft.world.level.block.state.BlockState state = section.m_62982_(lx, ly, lz);
                        if (isLitWard.test(state)) {
                            BlockPos candlePos = new BlockPos(baseX + lx, minY + ly, baseZ + lz);

                            // These defaults apply when the chunk is not a LevelChunk or no candle
                            // block entity sits at the position.
                            com.selranor.thehush.block.entity.HushWardCandleBlockEntity.FlameType type = HushWardCandleBlockEntity.FlameType.DEFAULT;
                            long igniteTime = serverLevel.m_46467_();

                            // Take flame type and ignite time from the block entity when available
                            if (chunk instanceof net.minecraft.world.level.chunk.LevelChunk levelChunk) {
                                var blockEntity = levelChunk.m_7702_(candlePos);
                                if (blockEntity instanceof HushWardCandleBlockEntity wcbe) {
                                    type = wcbe.getFlameType();
                                    // A stored ignite time of zero or less counts as unset and is
                                    // replaced by the current game time.
                                    igniteTime = wcbe.getIgniteTime() > 0 ? wcbe.getIgniteTime() : igniteTime;
                                }
                            }

                            // This runs for every lit candle each time its chunk loads, so the
                            // same position can be activated again on later loads.
                            com.selranor.thehush.system.HushWardRegistry.activate(serverLevel, candlePos, type, igniteTime);
                        }
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // All three steps use the level returned by m_129783_(). A null staged learning model
        // leaves the in-memory model unchanged.
        ritualManager.restoreFromSavedData(event.getServer().m_129783_());
        HushDormancy.refreshCache(event.getServer().m_129783_());
        Map<UUID, CompoundTag> learningModel = HushMemoryData.get(event.getServer().m_129783_()).consumeStagedLearningModel();
        if (learningModel != null) HushPathfindingLearningModel.loadFromNbt(learningModel);
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // Static fields keep their contents from one server session to the next within the same
        // JVM, so every static registry is wiped here.
        HushRepositionFinder.clearAll();
        IllusionBlock.GASLIGHT_WALLS.clear();
        com.selranor.thehush.system.HushWardRegistry.clear();
        HushSilenceAltarBlock.cleanupAllRituals();
        HushEntity.clearActiveHushes();
        // Clear dimmed-light tracking on server stop.
        sabotageManager.clearAllDimmedLights(event.getServer());
        HushDormancy.resetCache();

        // Clear saved ward candle remaining ticks so a restart does not carry stale entries.
        HushWardCandleBlock.clearAllSavedRemainingTicks();

        // A zero-player set empties state for clean shutdown boundaries.
        java.util.Set<java.util.UUID> noPlayers = java.util.Set.of();
        // Each manager gets retainPlayers with the empty set and then clear().
        // hallucinationManager and dimensionTravelHandler are not in the list and get
        // retainPlayers only.
        for (HushManager manager : hushManagers) {
            manager.retainPlayers(noPlayers);
            manager.clear();
        }
        hallucinationManager.retainPlayers(noPlayers);
        dimensionTravelHandler.retainPlayers(noPlayers);

        // Flush the dimension-entity cache so stale HushEntity references do not
        // survive into the next server session.
        hushEntityCache.clear();

        // Final global safety wipe for all per-player coordination maps.
        AttentionTracker.retainOnly(noPlayers);
        // Passing the empty set empties the per-player maps in these static helpers.
        HushMemory.retainOnly(noPlayers);
        HushPathfindingLearningModel.retainPlayers(noPlayers);
        HushVulnerabilityTracker.retainPlayers(noPlayers);
        SpiritLensItem.retainCooldowns(noPlayers);
        HushAdvancements.clearRuntimeState();
        HushSpawnRules.clearRuntimeState();

        // ── Flush global/static state that survives player departure ────
        HushSpawnLimiter.clearCache();
        // Shared cooldowns and runtime caches held in static fields are reset so the next session
        // starts empty.
        HushEnvironmentTracker.clearSharedCooldowns();
        HushStateMachine.clearSharedCooldowns();
        HushWorldOrchestrator.resetRuntimeState();
        HushDeathData.clearRuntimeCache();
        HushShadowTripwireBlock.clearRuntimeState();
    }

    // Sound range model: BASE plus LOUDNESS_SCALE per unit of loudness, clamped to MIN/MAX.
    private static final double SOUND_RANGE_BASE  = 9.0;
    /**
     * Each unit of loudness adds 1.1 blocks of range on top of the 9.0 base.
     */
    private static final double SOUND_RANGE_LOUDNESS_SCALE = 1.1;
    /**
     * Works out to 12.0, the smallest range any sound can have.
     */
    private static final double SOUND_RANGE_MIN   = SOUND_RANGE_BASE + 3.0;
    /**
     * Caps the range at 48.0 however loud the sound.
     */
    private static final double SOUND_RANGE_MAX   = 48.0;

    /**
     * Worked values: loudness 0 gives 9.0, raised to the 12.0 floor. Loudness 10 gives 9.0 + 11.0
     * = 20.0. Loudness 40 gives 53.0, capped at 48.0. Loudness up to about 2.73 hits the floor,
     * from about 35.45 it hits the cap, and negative values also hit the floor.
     */
    public static double getSoundRange(double loudness) {
        return Math.max(SOUND_RANGE_MIN,
                    Math.min(SOUND_RANGE_MAX, SOUND_RANGE_BASE + loudness * SOUND_RANGE_LOUDNESS_SCALE));
    }

    /**
     * Utility hook for events that generate noise near the player.
     * Alerts every Hush in hearing range of the sound.
     */
    public static void notifyHushOfSound(net.minecraft.world.entity.player.Player player,
                                         BlockPos pos, double loudness) {
        // Static entry point. Players for which m_7500_() or m_5833_() is true are ignored, and
        // client levels fail the ServerLevel check, so only server-side sounds reach any Hush.
        if (player.m_7500_() || player.m_5833_()) return;
        if (player.m_9236_() instanceof ServerLevel level) {

            // Thunderstorms mask player noise
            if (HushWeatherGate.isThunderMasking(level)) {
                // Example: loudness 20 becomes 4.0 during thunder, shrinking the range from 31.0
                // to 13.4. The reduced loudness is also what hearSound receives.
                loudness *= 0.20D;
            }

            double range   = getSoundRange(loudness);
            // Range is squared once so every distance check can compare squared values.
            double rangeSq = range * range;

            // Use the instance's dimension-aware cache rather than the global list.
            List<HushEntity> levelHushes = instance != null ? instance.getHushesInDimension(level.m_46472_()) : java.util.Collections.emptyList();

            // Each cached entry is checked again: dead and illusion Hushes are skipped, and the
            // level comparison uses identity, not the dimension key.
            for (HushEntity hush : levelHushes) {
                // Skip dead, illusion or foreign-level Hushes
                if (!hush.m_6084_() || hush.isIllusion() || hush.m_9236_() == null || hush.m_9236_() != level) continue;

                // Distance is measured to the centre of the sound block by adding 0.5 on each
                // axis. Loudness 10 therefore reaches Hushes within 20 blocks of that centre.
                double distSq = hush.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
                // The ceiling check runs only after the distance test passes, so it is paid only
                // for Hushes in range. A Hush separated by a solid ceiling hears nothing.
                if (distSq <= rangeSq && !HushPerception.isSeparatedBySolidCeiling(level, player, hush)) {
                    hush.hearSound(player, pos, loudness);
                }
            }
        }
    }

    /**
     * Unlocks recipes and grants the ward advancement when mod items are picked up.
     */
    @SubscribeEvent
    public void onItemPickup(EntityItemPickupEvent event) {
        // The recipe unlock runs on every pickup of a ward candle or codex. The advancement is
        // guarded by a persistent flag that onPlayerClone does not carry over a death.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = event.getItem().m_32055_();
        // The stack is compared with the item form of the ward candle block.
        if (stack.m_150930_(ModBlocks.HUSH_WARD_CANDLE.get().m_5456_())) {
            player.m_7902_(new net.minecraft.resources.ResourceLocation[]{
                    com.selranor.thehush.TheHushMod.loc("hush_ward_candle")
            });
            // First ward candle in hand.
            if (!player.getPersistentData().m_128471_("thehush:granted_warded_sanctuary")) {
                player.getPersistentData().m_128379_("thehush:granted_warded_sanctuary", true);
                HushAdvancements.grant(player, "warded_sanctuary");
            }
        }
        if (stack.m_150930_(ModItems.EXPLORERS_CODEX.get())) {
            player.m_7902_(new net.minecraft.resources.ResourceLocation[]{
                    com.selranor.thehush.TheHushMod.loc("explorers_codex")
            });
        }
    }

    /**
     * Same recipe unlocks and advancement as pickup, for crafted items.
     */
    @SubscribeEvent
    public void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        // Shares the guard flag with onItemPickup, so whichever of picking up or crafting happens
        // first grants the advancement.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getCrafting().m_150930_(ModBlocks.HUSH_WARD_CANDLE.get().m_5456_())) {
            player.m_7902_(new net.minecraft.resources.ResourceLocation[]{
                    com.selranor.thehush.TheHushMod.loc("hush_ward_candle")
            });
            // First ward candle crafted.
            if (!player.getPersistentData().m_128471_("thehush:granted_warded_sanctuary")) {
                player.getPersistentData().m_128379_("thehush:granted_warded_sanctuary", true);
                HushAdvancements.grant(player, "warded_sanctuary");
            }
        }
        if (event.getCrafting().m_150930_(ModItems.EXPLORERS_CODEX.get())) {
            player.m_7902_(new net.minecraft.resources.ResourceLocation[]{
                    com.selranor.thehush.TheHushMod.loc("explorers_codex")
            });
        }
    }

    /**
     * Directly sets a player's sanity value (e.g. from a command) and sends an updated
     * paranoia packet to the client.
     */
    public static void setDebugSanity(ServerPlayer player, int value) {
        // Does nothing while no instance exists. Otherwise the value is stored in the sanity
        // manager and then reused directly for the heartbeat and the packet.
        if (instance != null) {
            instance.sanityManager.setSanity(player.m_20148_(), value);
            int routineScore = com.selranor.thehush.util.HushMemory.getRoutineScore(player);
            int attention = com.selranor.thehush.util.AttentionTracker.getAttention(player);
            
            // The heartbeat interval is computed from the cached Hush list for the player's
            // current dimension.
            ServerLevel level = player.m_284548_();
            List<HushEntity> levelHushes = instance.getHushesInDimension(level.m_46472_());
            int hbInterval = instance.audioDirector.computeHeartbeatInterval(level, player, attention, value, false, levelHushes);

            // With tooltip glitches disabled in config the routine score is sent as 0.
            int scoreToSend = com.selranor.thehush.config.HushConfig.tooltipGlitchesEnabled() ? routineScore : 0;

            // Sent only to this player. The packet carries the score, the heartbeat interval, the
            // new sanity value and the tension band ordinal cast to a byte.
            com.selranor.thehush.TheHushMod.NETWORK.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new com.selranor.thehush.network.HushParanoiaPacket(scoreToSend, hbInterval, value,
                    (byte) com.selranor.thehush.util.HushMemory.getTensionBand(player).ordinal())
            );
        }
    }
}
