/*
 * Runs every altar ritual on the server side. Each ritual is one instance in a map keyed by the
 * altar's GlobalPos. tick advances each loaded instance once per 20 game ticks. The instance first
 * moves through a seal phase, where sneaking players fill five seal timers while tagged ritual
 * Hush entities try to snuff them. It then enters a binding phase, where a player channels at the
 * altar and must parry gaze strikes, and it ends in completeRitual or applyRitualFailure. Skill
 * checks open from seal focus, are graded when handleSkillCheckResult receives the client's press,
 * or expire each tick. Start, cancel, removal, forced outcomes and any tick that processes an
 * instance rewrite the saved copy through persistState, and restoreFromSavedData rebuilds
 * instances from that copy.
 */
package com.selranor.thehush.system.ritual;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.block.HushSilenceAltarBlock;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.data.HushRitualInstanceData;
import com.selranor.thehush.data.HushRitualWorldData;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.network.HushRitualStatePacket;
import com.selranor.thehush.system.HushManager;
import com.selranor.thehush.util.HushDormancy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class HushRitualManager implements HushManager {

    /**
     * outOfBoundsTicks grows by 20 per processed pass while nobody is in the nearby box, so the
     * stored value goes 20, 40, 60, 80 and the fifth consecutive empty pass reaches 100 and fails
     * the ritual.
     */
    private static final int MAX_OUT_OF_BOUNDS_TICKS = 100;
    /**
     * Sent in full when a ritual starts or is cancelled; the binding transition and completion
     * send half of it (30 ticks).
     */
    private static final int ACOUSTIC_VACUUM_TICKS = 60;
    /**
     * Set at start and lowered by 20 on each processed pass that has players nearby, so it reaches
     * zero after five such passes.
     */
    private static final int CANCEL_COOLDOWN_TICKS = 100;

    /**
     * Sizes the seal timer, snuff and marker arrays, sets how many seal positions are generated,
     * and is the lit count that ends the seal phase.
     */
    private static final int SEAL_COUNT = 5;

    /**
     * 2.5 blocks squared; every seal check compares it with the squared distance to the seal
     * block's centre.
     */
    private static final double SEAL_INTERACT_RADIUS_SQ = 6.25;

    /**
     * Channeling adds 2 per pass, so channeling alone needs 60 passes; gaze parry bonuses, decay,
     * damage and strike penalties move it faster or back.
     */
    private static final int BINDING_REQUIRED_TICKS = 120;
    private static final double BINDING_RADIUS_SQ = 6.25;

    /**
     * Measured as totalTicks minus remainingTicks, the ritual fails once that elapsed count
     * reaches this value.
     */
    private static final int FAILSAFE_MAX_TICKS = 12000;

    /**
     * Indexed by the number of lit seals, clamped to 0..5, and applied as the navigation speed
     * multiplier of ritual hushes; for example, 3 lit seals give 1.05.
     */
    private static final double[] TERROR_SPEED_BY_LIT_SEALS = {0.9, 0.95, 1.0, 1.05, 1.1, 1.2};

    /**
     * A hush must stand on a partly lit seal for two consecutive passes (20 + 20) before that seal
     * loses SEAL_SNUFF_REGRESSION_PERCENT of the focus time.
     */
    private static final int SEAL_SNUFF_TICKS_REQUIRED = 40;
    private static final int SEAL_SNUFF_REGRESSION_PERCENT = 25;

    /**
     * Largest allowed gap between the client's reported press tick and the server's current game
     * time before a skill check press is rejected as a miss.
     */
    private static final int LATENCY_TOLERANCE_TICKS = 10;

    /**
     * Holds rituals from all dimensions; tick and the lookups filter by the level's dimension key.
     */
    private final Map<GlobalPos, HushRitualInstance> instances = new HashMap<>();
    /**
     * Stores the game time of each player's last sanctuary heal, so the heal is given at most once
     * per 40 ticks per player.
     */
    private final java.util.Map<java.util.UUID, Long> sanctuaryHealCooldowns = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * 3.5 blocks squared (12.25), compared with a hush's squared distance to the binding anchor.
     */
    private static final double GAZE_STRIKE_RANGE_SQ = 3.5 * 3.5;
    private static final float GAZE_STRIKE_DAMAGE = 6.0f;
    /**
     * Added per looking hush each binding pass; doubled when only a player other than the anchor
     * is the one looking.
     */
    private static final int GAZE_PARRY_PROGRESS_BONUS = 20;
    /**
     * Taken off binding progress when an unparried hush strikes the anchor; progress is floored at
     * zero.
     */
    private static final int GAZE_PARRY_PROGRESS_PENALTY = 100;

    @Nullable
    public HushRitualInstance getInstance(GlobalPos gpos) {
        return instances.get(gpos);
    }

    @Nullable
    public HushRitualInstance findParticipating(ServerPlayer player) {
        double radiusSq = 48.0 * 48.0;
        for (HushRitualInstance instance : instances.values()) {
            if (!instance.altarPos.m_122640_().equals(player.m_9236_().m_46472_())) continue;
            BlockPos altar = instance.altarPos.m_122646_();
            if (player.m_20275_(altar.m_123341_() + 0.5, altar.m_123342_() + 0.5, altar.m_123343_() + 0.5) <= radiusSq) {
                return instance;
            }
        }
        return null;
    }

    public void startRitual(BlockState state, ServerLevel level, BlockPos pos, ServerPlayer initiator, ItemStack relicStack) {
        // Checked before any world change, so a player who fails the gate leaves the altar
        // untouched and keeps the relic.
        if (!meetsCampaignGate(initiator)) return;

        // Flag 3 is passed with the ACTIVE state; restoreFromSavedData later reads this same
        // ACTIVE property to decide whether a saved ritual is still running.
        level.m_7731_(pos, state.m_61124_(HushSilenceAltarBlock.ACTIVE, true), 3);
        GlobalPos gpos = GlobalPos.m_122643_(level.m_46472_(), pos);

        int duration = HushConfig.ritualDurationTicks();
        HushRitualInstance instance = new HushRitualInstance(gpos);

        if (HushConfig.ritualForceNightEnabled()) {
            // The night is forced before the phase fields are filled; the instance is passed in,
            // and finish later receives that same instance.
            HushRitualEnvironment.forceNight(level, instance);
        }

        instance.phase           = HushRitualPhase.SEALS;
        instance.remainingTicks  = duration;
        instance.totalTicks      = duration;
        // The first full ritual pass runs 20 ticks after the start.
        instance.ticksUntilUpdate = 20;
        // Only counted down in this class.
        instance.cancelCooldownTicks = CANCEL_COOLDOWN_TICKS;

        List<BlockPos> seals = generateSealPositions(level, pos);
        instance.sealPositions      = seals;
        spawnSealMarkers(level, seals);
        // All three arrays are sized SEAL_COUNT so that index i lines up with seal position i.
        instance.sealTimers         = new int[SEAL_COUNT];
        instance.sealSnuffTicks     = new int[SEAL_COUNT];
        instance.sealMarkerCleared  = new boolean[SEAL_COUNT];
        instance.bindingProgress    = 0;
        instance.bindingChanneling  = false;
        // No skill check can open until 40 ticks plus a random offset bounded by 81 have passed
        // from the start.
        instance.nextCheckAtTick   = level.m_46467_() + 40L + level.f_46441_.m_188503_(81);

        instance.bossBar = new ServerBossEvent(
                Component.m_237115_("block.thehush.silence_altar.boss_phase_1"),
                BossEvent.BossBarColor.PURPLE,
                BossEvent.BossBarOverlay.PROGRESS);
        // The bar starts empty and at first shows only to the initiator; the first processed pass
        // syncs it to every nearby player.
        instance.bossBar.m_142711_(0.0f);
        instance.bossBar.m_6543_(initiator);

        // Registered before the start packets are sent, so persistState at the end of the method
        // saves this instance.
        instances.put(gpos, instance);

        sendAcousticVacuumToNearby(level, pos, ACOUSTIC_VACUUM_TICKS);

        initiator.m_5661_(
                Component.m_237115_("block.thehush.silence_altar.start")
                        .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD),
                false);
        // The initiator regains 25 sanity on starting.
        com.selranor.thehush.system.HushSanityManager.restoreSanity(initiator, 25.0);

        // Counts the players in a 32-block box around the altar and passes that count to the hush
        // director together with phase 1.
        int startingPlayerCount = level.m_45976_(ServerPlayer.class, new AABB(pos).m_82400_(32.0)).size();
        HushRitualHushDirector.findOrSpawnRitualHush(level, pos, initiator, 1, startingPlayerCount);
        sendRitualAmbientPacket(level, pos, true, 1);
        // State code 1 marks a running ritual; cancel sends 3, completion 2 and failure 4, each
        // with no instance.
        sendRitualStateToNearby(level, pos, 1, instance);

        // The relic is consumed unless the initiator's ability flag f_35937_ is set.
        if (!initiator.m_150110_().f_35937_) {
            relicStack.m_41774_(1);
        }

        // generateSealPositions always returns SEAL_COUNT entries, so the hint is sent with a
        // count of 5.
        if (!seals.isEmpty()) {
            initiator.m_5661_(
                    Component.m_237110_("block.thehush.silence_altar.seal_hint", seals.size())
                            .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC),
                    false);
        }

        persistState(level);
    }

    /**
     * Reads the played-cassettes int from the player's persistent data and counts its set bits
     * among the low seven; three or more, plus all three named advancements, are needed.
     */
    public boolean meetsCampaignGate(ServerPlayer player) {
        // The 0x7F mask drops higher bits; for example, a stored 0x87 becomes 0x07, which counts
        // as three cassettes.
        int heardCassettes = Integer.bitCount(player.getPersistentData().m_128451_(
                "thehush:played_cassettes") & 0x7F);
        return heardCassettes >= 3
                && com.selranor.thehush.util.HushAdvancements.isGranted(player, "first_encounter")
                && com.selranor.thehush.util.HushAdvancements.isGranted(player, "still_listening")
                && com.selranor.thehush.util.HushAdvancements.isGranted(player, "nest_discovered");
    }

    /**
     * The map entry is removed first; the altar, hush release and sound steps below still run when
     * no instance existed at this position.
     */
    public void cancelRitual(ServerLevel level, BlockPos pos, ServerPlayer canceller, GlobalPos gpos) {
        HushRitualInstance instance = instances.remove(gpos);

        Block block = ModBlocks.SILENCE_ALTAR.get();
        // The inactive state is built from the block's default state rather than the current one,
        // so any other properties go back to their defaults.
        level.m_7731_(pos, block.m_49966_().m_61124_(HushSilenceAltarBlock.ACTIVE, false), 3);

        AABB area = new AABB(pos).m_82400_(32.0);
        HushRitualHushDirector.releaseRitualHushes(level, area);

        // A cancellation counts as a failure; recordFailureConsequence's consequenceApplied flag
        // keeps the failure from being recorded twice.
        if (instance != null) recordFailureConsequence(level, instance, level.m_45976_(ServerPlayer.class, area));

        sendAcousticVacuumToNearby(level, pos, ACOUSTIC_VACUUM_TICKS);
        if (instance != null) {
            HushRitualEnvironment.finish(level, instance);
            if (instance.bossBar != null) instance.bossBar.m_7706_();
        }
        level.m_5594_(null, pos, ModSounds.HUSH_SNUFF_LIGHT.get(), SoundSource.BLOCKS, 1.0f, 0.5f);

        canceller.m_5661_(
                Component.m_237115_("block.thehush.silence_altar.cancelled")
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                false);
        sendRitualAmbientPacket(level, pos, false, 1);
        sendRitualStateToNearby(level, pos, 3, null);

        persistState(level);
    }

    /**
     * Called when the altar block goes away, so no altar state is written. It releases hushes,
     * ends the environment and bar, stops the ambient sound and records a failure, but sends no
     * state packet.
     */
    public void onAltarRemoved(ServerLevel level, BlockPos pos, GlobalPos gpos) {
        HushRitualInstance instance = instances.remove(gpos);
        AABB area = new AABB(pos).m_82400_(32.0);
        HushRitualHushDirector.releaseRitualHushes(level, area);
        if (instance != null) {
            HushRitualEnvironment.finish(level, instance);
            if (instance.bossBar != null) instance.bossBar.m_7706_();
        }
        sendRitualAmbientPacket(level, pos, false, 1);

        if (instance != null) recordFailureConsequence(level, instance, level.m_45976_(ServerPlayer.class, area));
        persistState(level);
    }

    @Override
    public void tick(ServerLevel level) {
        if (instances.isEmpty()) return;

        boolean anyProcessed = false;

        Iterator<Map.Entry<GlobalPos, HushRitualInstance>> it = instances.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<GlobalPos, HushRitualInstance> entry = it.next();
            GlobalPos gpos = entry.getKey();

            if (!gpos.m_122640_().equals(level.m_46472_())) continue;
            BlockPos pos = gpos.m_122646_();

            if (!level.m_46749_(pos)) continue;

            HushRitualInstance instance = entry.getValue();

            // Runs before the 20-tick gate, so a timed-out skill check is settled within a tick of
            // its deadline rather than up to 20 ticks late.
            expireSkillCheckIfNeeded(level, instance);

            instance.ticksUntilUpdate--;
            if (instance.ticksUntilUpdate > 0) continue;
            instance.ticksUntilUpdate = 20;
            anyProcessed = true;

            // True means the ritual completed or failed this pass and its entry must go.
            boolean remove = tickRitualInstance(level, pos, gpos, instance);
            if (remove) {
                it.remove();
            }
        }

        if (anyProcessed) {
            // Saved only when at least one instance ran a full pass, so the idle ticks between
            // passes write nothing.
            persistState(level);
        }
    }

    /**
     * The nearby box is the larger of 32 and the seal radius plus 8; for example, a seal radius of
     * 30 gives 38. With nobody inside, the pass handles absence and timeout. Otherwise it advances
     * the countdown and dispatches to the binding or seal logic, and it returns true when the
     * ritual has ended.
     */
    private boolean tickRitualInstance(ServerLevel level, BlockPos pos, GlobalPos gpos,
                                       HushRitualInstance instance) {
        double nearbyRadius = Math.max(32.0, HushConfig.ritualSealRadius() + 8.0);
        AABB area = new AABB(pos).m_82400_(nearbyRadius);
        List<ServerPlayer> nearbyPlayers = level.m_45976_(ServerPlayer.class, area);
        RandomSource random = level.f_46441_;

        boolean participantInConsumption = false;
        // Consumed participants are in their pocket, outside the nearby box.
        for (UUID id : instance.consumptionCounts.keySet()) {
            Player p = level.m_46003_(id);
            if (p != null && p.getPersistentData().m_128441_("thehush:consumption_room")) {
                participantInConsumption = true;
                break;
            }
        }

        // An empty box fails the ritual at once if nobody is in the box widened by 16 blocks;
        // players in that outer ring get warnings until the out-of-bounds limit is hit.
        if (nearbyPlayers.isEmpty()) {
            // A participant sitting in the consumption room keeps the ritual alive, so the absence
            // counter is reset and the countdown is not advanced.
            if (participantInConsumption) {
                instance.outOfBoundsTicks = 0;
                sendRitualStateToNearby(level, pos, 1, instance);
                updateBossBar(instance, nearbyPlayers);
                return false;
            }
            AABB extendedArea = new AABB(pos).m_82400_(nearbyRadius + 16.0);
            List<ServerPlayer> extendedPlayers = level.m_45976_(ServerPlayer.class, extendedArea);
            int oobTicks = instance.outOfBoundsTicks + 20;
            if (extendedPlayers.isEmpty() || oobTicks >= MAX_OUT_OF_BOUNDS_TICKS) {
                applyRitualFailure(level, pos, instance, area);
                return true;
            }
            instance.outOfBoundsTicks = oobTicks;
            // The stored counter only takes 20, 40, 60 or 80 before the limit, and only 20 leaves
            // 20 mod 80, so the snuff sound plays once, on the first pass of each absence.
            if (oobTicks % 80 == 20) {
                level.m_5594_(null, pos, ModSounds.HUSH_SNUFF_LIGHT.get(), SoundSource.BLOCKS, 0.9f, 0.6f);
            }
            for (ServerPlayer p : extendedPlayers) {
                p.m_5661_(
                        Component.m_237115_("block.thehush.silence_altar.warning_boundary")
                                .m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC),
                        true);
            }
            return false;
        }
        // Any nearby player clears the absence count, so the five-pass limit needs consecutive
        // empty passes.
        instance.outOfBoundsTicks = 0;
        HushRitualHushDirector.enforceLeash(level, pos);

        if (instance.cancelCooldownTicks > 0) {
            instance.cancelCooldownTicks -= 20;
        }

        // The countdown drops 20 per pass and never goes below zero. After that, the remaining % N
        // checks in the phase ticks all pass on every pass, because 0 mod N is 0.
        int remaining = Math.max(0, instance.remainingTicks - 20);
        instance.remainingTicks = remaining;

        int elapsed = instance.totalTicks - remaining;
        // Checked before the phase logic, so a ritual that hits the failsafe on this pass gets no
        // seal or binding progress.
        if (elapsed >= FAILSAFE_MAX_TICKS) {
            applyRitualFailure(level, pos, instance, area);
            return true;
        }

        // Kept so that a seal-to-binding switch during this pass re-sends the ambient start with
        // phase 3.
        HushRitualPhase phaseBefore = instance.phase;
        if (instance.phase == HushRitualPhase.BINDING) {
            boolean advancing = tickBinding(level, pos, instance, random, nearbyPlayers, remaining);
            if (advancing) {
                // Completion returns before the state packet below, so clients get
                // completeRitual's state 2 instead of a running state.
                completeRitual(level, pos, instance, random, nearbyPlayers, area);
                return true;
            }
        } else {
            boolean advancing = tickSeals(level, pos, instance, random, nearbyPlayers, remaining);
            if (advancing) {
                transitionToBinding(level, pos, instance, nearbyPlayers);
            }
        }
        if (instance.phase != phaseBefore) {
            sendRitualAmbientPacket(level, pos, true,
                    instance.phase == HushRitualPhase.BINDING ? 3 : 1);
        }

        // Sent every processed pass so clients see the seal timers and countdown move.
        sendRitualStateToNearby(level, pos, 1, instance);

        updateBossBar(instance, nearbyPlayers);

        return false;
    }

    /**
     * Binding shows bindingProgress over 120 (60 gives 0.5) in red; seals show lit seals over 5 (2
     * lit gives 0.4) in purple. The title and colour are set again each pass.
     */
    private void updateBossBar(HushRitualInstance instance, List<ServerPlayer> nearbyPlayers) {
        ServerBossEvent bar = instance.bossBar;
        if (bar == null) return;
        syncBossBarPlayers(bar, nearbyPlayers);

        float progress;
        String titleKey;
        if (instance.phase == HushRitualPhase.BINDING) {
            progress = Math.min(1.0f,
                    instance.bindingProgress / (float) BINDING_REQUIRED_TICKS);
            titleKey = "block.thehush.silence_altar.boss_phase_3";
            bar.m_6451_(BossEvent.BossBarColor.RED);
        } else {
            int lit = 0;
            int focusTime = HushConfig.ritualSealFocusTimeTicks();
            for (int t : instance.sealTimers) {
                if (t >= focusTime) lit++;
            }
            progress = lit / (float) SEAL_COUNT;
            titleKey = "block.thehush.silence_altar.boss_phase_1";
            bar.m_6451_(BossEvent.BossBarColor.PURPLE);
        }

        bar.m_6456_(Component.m_237115_(titleKey));
        bar.m_142711_(Math.max(0.0f, progress));
    }

    private void syncBossBarPlayers(ServerBossEvent bar, List<ServerPlayer> nearbyPlayers) {
        // The bar's current players are copied before any removal, so players can be dropped while
        // iterating, and everyone who left the nearby box stops seeing the bar.
        java.util.Set<ServerPlayer> wanted = new HashSet<>(nearbyPlayers);
        for (ServerPlayer p : new ArrayList<>(bar.m_8324_())) {
            if (!wanted.contains(p)) bar.m_6539_(p);
        }
        for (ServerPlayer p : nearbyPlayers) {
            bar.m_6543_(p);        }
    }

    /**
     * The caller only reaches this with a non-empty player list, which the random target draw
     * needs. Each seal can gain focus from a sneaking player, show a one-time hint, or lose
     * progress to a hush standing on it. After the loop, terror speed, skill checks, fake UI,
     * snuff targeting, reminders and hush spawns run. It returns true once all five seals are lit.
     */
    private boolean tickSeals(ServerLevel level, BlockPos pos, HushRitualInstance instance,
                              RandomSource random, List<ServerPlayer> nearbyPlayers, int remaining) {
        List<BlockPos> seals = instance.sealPositions;
        int[] progress = instance.sealTimers;
        // A null seal list, for example from saved data without positions, leaves the ritual stuck
        // in this phase with no progress.
        if (seals == null) return false;

        int focusTime = HushConfig.ritualSealFocusTimeTicks();

        // Only used at the end, as the player passed to the hush director every third pass.
        ServerPlayer target = nearbyPlayers.get(random.m_188503_(nearbyPlayers.size()));

        if (remaining % 20 == 0) {
            sendSealBeacons(level, seals, progress, focusTime);
        }

        // The sanctuary runs only during the seal phase; tickBinding does not call it.
        applySanctuary(level, pos, nearbyPlayers);

        AABB hushArea = new AABB(pos).m_82400_(48.0);
        List<HushEntity> ritualHushes = level.m_6443_(HushEntity.class, hushArea,
                h -> h.m_6084_() && !h.isIllusion() && h.getPersistentData().m_128471_("thehush:ritual_hush"));

        boolean anyProgress = false;
        int litCount = 0;
        List<FocusCandidate> focusCandidates = new ArrayList<>();
        for (int i = 0; i < seals.size(); i++) {
            BlockPos sealPos = seals.get(i);

            // Only the first sneaking player within 2.5 blocks counts, so several players on one
            // seal still add just 20 per pass.
            ServerPlayer focusingPlayer = null;
            for (ServerPlayer p : nearbyPlayers) {
                if (p.m_6144_() && p.m_20275_(sealPos.m_123341_() + 0.5, sealPos.m_123342_() + 0.5, sealPos.m_123343_() + 0.5) <= SEAL_INTERACT_RADIUS_SQ) {
                    focusingPlayer = p;
                    break;                }
            }

            // Adds 20 per pass, capped at the focus time; for example, a focus time of 100 lights
            // the seal after five passes. The focusing player gets a 30-tick effect at amplifier
            // 6, renewed each pass.
            if (focusingPlayer != null && progress[i] < focusTime) {
                progress[i] = Math.min(focusTime, progress[i] + 20);
                anyProgress = true;
                focusCandidates.add(new FocusCandidate(focusingPlayer, i));
                focusingPlayer.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 6, false, false, false));
                level.m_8767_(ParticleTypes.f_123745_,
                        sealPos.m_123341_() + 0.5, sealPos.m_123342_() + 0.3, sealPos.m_123343_() + 0.5,
                        3, 0.15, 0.25, 0.15, 0.02);

                // Exact equality holds only on the pass this branch fills the timer, so the lit
                // announcement and the seal memory play once. A seal filled by a skill check bonus
                // does not trigger them.
                if (progress[i] == focusTime) {
                    int currentLitCount = 0;
                    for (int pVal : progress) if (pVal >= focusTime) currentLitCount++;
                    level.m_5594_(null, sealPos, ModSounds.HUSH_SHADOW_DISSOLVE.get(),
                            SoundSource.BLOCKS, 0.6f, 1.2f);
                    for (ServerPlayer p : nearbyPlayers) {
                        p.m_5661_(
                                Component.m_237110_("block.thehush.silence_altar.seal_lit", currentLitCount, seals.size())
                                        .m_130944_(ChatFormatting.GREEN, ChatFormatting.ITALIC),
                                true);
                    }
                    playSealMemory(level, focusingPlayer, sealPos, i);
                }
            } else if (progress[i] < focusTime && !playerIsSneakingNear(nearbyPlayers, sealPos)
                    && playerIsNear(nearbyPlayers, sealPos)) {
                sendSealInteractionHint(level, instance, sealPos, i, nearbyPlayers);
            }

            boolean hushOnSeal = false;
            for (HushEntity hush : ritualHushes) {
                if (hush.m_20275_(sealPos.m_123341_() + 0.5, sealPos.m_123342_() + 0.5, sealPos.m_123343_() + 0.5) <= SEAL_INTERACT_RADIUS_SQ) {
                    hushOnSeal = true;
                    break;
                }
            }
            // Only partly lit seals can be snuffed; empty and fully lit seals are immune. The loss
            // is focusTime * 25 / 100 in integer math; for example, a focus time of 100 loses 25,
            // and 70 loses 17.
            if (hushOnSeal && progress[i] > 0 && progress[i] < focusTime) {
                instance.sealSnuffTicks[i] += 20;
                if (instance.sealSnuffTicks[i] >= SEAL_SNUFF_TICKS_REQUIRED) {
                    progress[i] = Math.max(0, progress[i] - (focusTime * SEAL_SNUFF_REGRESSION_PERCENT / 100));
                    instance.sealSnuffTicks[i] = 0;
                    level.m_5594_(null, sealPos, ModSounds.HUSH_SCREECH.get(), SoundSource.BLOCKS, 0.6f, 0.4f);
                    for (ServerPlayer p : nearbyPlayers) {
                        p.m_5661_(
                                Component.m_237110_("block.thehush.silence_altar.seal_flicker", i + 1)
                                        .m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC),
                                true);
                    }
                }
            } else {
                // Resetting here means the two snuff passes must come back to back on the same
                // seal.
                instance.sealSnuffTicks[i] = 0;
            }

            if (progress[i] >= focusTime) {
                litCount++;
                // The marker flag keeps discardSealMarker to one search per seal, including seals
                // already marked as cleared on restore.
                if (!instance.sealMarkerCleared[i]) {
                    instance.sealMarkerCleared[i] = true;
                    discardSealMarker(level, sealPos);
                }
            }
        }

        tuneTerror(level, pos, litCount);
        // Only players who advanced a seal on this pass can be chosen for a skill check, and the
        // seal they focused becomes the check's target.
        maybeOpenSkillCheck(level, instance, focusCandidates, random);

        applyParanoiaLadder(instance, nearbyPlayers, litCount, random);

        // Every third pass, while ritual hushes exist, a random one runs toward the partly lit
        // seal with the most progress, if there is one.
        if (remaining % 60 == 0 && !ritualHushes.isEmpty()) {
            BlockPos snuffTarget = pickSnuffTarget(seals, progress, focusTime, random);
            if (snuffTarget != null) {
                ritualHushes.get(random.m_188503_(ritualHushes.size()))
                        .startRepositionRunTo(snuffTarget);
            }
        }

        // Returns before the darkness, reminder and spawn steps, so the pass that lights the last
        // seal skips them.
        if (litCount >= SEAL_COUNT) {
            return true;
        }

        // Every second pass, each nearby player gets a 35-tick effect at amplifier 0.
        if (remaining % 40 == 0) {
            for (ServerPlayer p : nearbyPlayers) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 35, 0, false, false, false));
            }
        }

        if (litCount > 0 && remaining % 140 == 0) {
            level.m_5594_(null, pos, ModSounds.HUSH_CAVE_BREATH.get(), SoundSource.BLOCKS, 0.5f, 0.6f);
        }

        // Every fifth pass with no seal progress, players are told how many seals remain unlit.
        if (remaining % 100 == 0 && !anyProgress) {
            int unlit = SEAL_COUNT - litCount;
            if (unlit > 0) {
                for (ServerPlayer p : nearbyPlayers) {
                    p.m_5661_(
                            Component.m_237110_("block.thehush.silence_altar.seal_reminder", unlit)
                                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                            true);
                }
            }
        }

        if (remaining % 60 == 0) {
            // Every third pass the director finds or spawns a phase-1 ritual hush aimed at the
            // random target, scaled by the nearby player count.
            HushRitualHushDirector.findOrSpawnRitualHush(level, pos, target, 1, nearbyPlayers.size());
        }

        return false;
    }

    /**
     * Players within the configured radius of the altar centre heal 2 and regain 5 sanity. The
     * heal is capped at once per 40 game ticks, which with 20-tick passes means every other pass.
     * Ritual hushes inside the radius are moved out to radius + 1 on their current bearing; for
     * example, with radius 8, a hush 3 blocks east ends up 9 blocks east.
     */
    private void applySanctuary(ServerLevel level, BlockPos pos, List<ServerPlayer> nearbyPlayers) {
        double safeRadius = HushConfig.ritualSafeZoneRadius();
        double safeRadiusSq = safeRadius * safeRadius;
        double cx = pos.m_123341_() + 0.5;
        double cy = pos.m_123342_() + 0.5;
        double cz = pos.m_123343_() + 0.5;

        long now = level.m_46467_();
        for (ServerPlayer p : nearbyPlayers) {
            if (p.m_20275_(cx, cy, cz) <= safeRadiusSq) {
                java.util.UUID pid = p.m_20148_();
                Long lastHeal = sanctuaryHealCooldowns.get(pid);
                if (lastHeal == null || now - lastHeal >= 40L) {
                    p.m_5634_(2.0f);
                    com.selranor.thehush.system.HushSanityManager.restoreSanity(p, 5.0);
                    sanctuaryHealCooldowns.put(pid, now);
                }
            }
        }

        // The entity search box is 6 blocks wider than the radius, but only hushes inside the
        // radius, measured as a sphere from the altar centre, are moved.
        AABB safeArea = new AABB(pos).m_82400_(safeRadius + 6.0);
        List<HushEntity> nearHushes = level.m_6443_(HushEntity.class, safeArea,
                h -> h.m_6084_() && !h.isIllusion()
                        && h.getPersistentData().m_128471_("thehush:ritual_hush"));
        for (HushEntity hush : nearHushes) {
            double distSq = hush.m_20275_(cx, cy, cz);
            if (distSq < safeRadiusSq) {
                // The bearing is atan2 of the z and x offsets, so cos gives the x offset and sin
                // gives the z offset below.
                double angle = Math.atan2(hush.m_20189_() - cz, hush.m_20185_() - cx);
                double edgeDist = safeRadius + 1.0;
                double nx = cx + Math.cos(angle) * edgeDist;
                double nz = cz + Math.sin(angle) * edgeDist;
                BlockPos dest = BlockPos.m_274561_(nx, hush.m_20186_(), nz);
                // The hush keeps its height when the edge spot is standable; otherwise the spots 3
                // below to 1 above are tried from lowest up, and the hush stays put if none is
                // standable.
                if (com.selranor.thehush.entity.ai.HushGoalUtils.isStandable(level, dest)) {
                    hush.m_6021_(nx, hush.m_20186_(), nz);
                } else {
                    for (int dy = -3; dy <= 1; dy++) {
                        BlockPos probe = dest.m_7918_(0, dy, 0);
                        if (com.selranor.thehush.entity.ai.HushGoalUtils.isStandable(level, probe)) {
                            hush.m_6021_(nx, probe.m_123342_(), nz);
                            break;
                        }
                    }
                }
            }
        }
    }

    private void tuneTerror(ServerLevel level, BlockPos pos, int litCount) {
        // The lit count is clamped into the table's bounds, so no count can index past it.
        double speedMult = TERROR_SPEED_BY_LIT_SEALS[Math.max(0, Math.min(TERROR_SPEED_BY_LIT_SEALS.length - 1, litCount))];
        AABB area = new AABB(pos).m_82400_(48.0);
        List<HushEntity> tagged = level.m_6443_(HushEntity.class, area,
                h -> h.m_6084_() && !h.isIllusion()
                        && h.getPersistentData().m_128471_("thehush:ritual_hush"));
        for (HushEntity hush : tagged) {
            hush.setNavSpeedMultiplier(speedMult);
        }
    }

    @Nullable
    private BlockPos pickSnuffTarget(List<BlockPos> seals, int[] progress, int focusTime, RandomSource random) {
        int bestIndex = -1;
        int bestProgress = 0;
        for (int i = 0; i < seals.size(); i++) {
            if (progress[i] > 0 && progress[i] < focusTime && progress[i] > bestProgress) {
                bestProgress = progress[i];
                bestIndex = i;
            }
        }
        return bestIndex >= 0 ? seals.get(bestIndex) : null;
    }

    /**
     * 2400 ticks. The next fake UI event comes at least this long after the last one, plus a
     * random extra of up to the same amount.
     */
    private static final long RITUAL_UI_MIN_GAP_TICKS = 20L * 60L * 2L;

    /**
     * At most two fake UI events are sent per ritual instance.
     */
    private static final int RITUAL_UI_MAX_USES_PER_RITUAL = 2;

    /**
     * Runs only when no skill check is open, fewer than two uses have been made and the cooldown
     * has passed. With 4 or more lit seals, a fake player entry has a 4% chance; if that roll
     * fails, or with 2 or 3 lit, a fake error has a 3% chance. Only a sent event uses up a use and
     * sets the next allowed time.
     */
    private void applyParanoiaLadder(HushRitualInstance instance, List<ServerPlayer> nearbyPlayers,
                                     int litCount, RandomSource random) {
        if (nearbyPlayers.isEmpty()) return;
        if (instance.activeCheck != null) return;
        if (instance.ritualUiUses >= RITUAL_UI_MAX_USES_PER_RITUAL) return;
        // Game time is read through the first nearby player's level, which is the ritual's level,
        // since nearby players were found there.
        long now = nearbyPlayers.get(0).m_284548_().m_46467_();
        if (now < instance.nextRitualUiAt) return;

        ServerPlayer target = nearbyPlayers.get(random.m_188503_(nearbyPlayers.size()));
        if (litCount >= 4 && random.m_188501_() < 0.04f) {
            com.selranor.thehush.system.HushFakeUiManager.sendFakePlayerEntry(
                    target.m_284548_(), target);
        } else if (litCount >= 2 && random.m_188501_() < 0.03f) {
            com.selranor.thehush.system.HushFakeUiManager.sendFakeError(target);
        } else {
            return;
        }

        instance.ritualUiUses++;
        instance.nextRitualUiAt = now + RITUAL_UI_MIN_GAP_TICKS
                + random.m_188503_((int) (RITUAL_UI_MIN_GAP_TICKS + 1));
    }

    /**
     * Pairs a player with the seal index that player advanced on this pass, for skill check
     * selection.
     */
    private record FocusCandidate(ServerPlayer player, int sealIndex) {}

    /**
     * Only one check can be open per instance. Duration is 20 to 40 ticks and zone width 18 to 25
     * percent. The zone start is 15 plus a draw bounded by 86 - width - 15, so the zone always
     * ends by 85; for example, width 18 gives starts 15 to 67. The great band is a third of the
     * width but at least 3, giving 6 to 8. The next check waits for this one's duration plus 40
     * and a random extra.
     */
    private void maybeOpenSkillCheck(ServerLevel level, HushRitualInstance instance,
                                     List<FocusCandidate> candidates, RandomSource random) {
        if (instance.activeCheck != null) return;
        if (candidates.isEmpty()) return;
        long gameTime = level.m_46467_();
        if (gameTime < instance.nextCheckAtTick) return;

        FocusCandidate chosen = candidates.get(random.m_188503_(candidates.size()));
        int durationTicks = 20 + random.m_188503_(21);
        int zoneWidth     = 18 + random.m_188503_(8);
        int zoneStart     = 15 + random.m_188503_(Math.max(1, 86 - zoneWidth - 15));
        int greatWidth    = Math.max(3, zoneWidth / 3);
        int visualSeed    = random.m_188502_();

        HushRitualInstance.ActiveSkillCheck check = new HushRitualInstance.ActiveSkillCheck();
        // Ids come from this instance's own counter, which is why handleSkillCheckResult also
        // matches the target player.
        check.checkId           = instance.nextCheckId++;
        check.targetPlayer      = chosen.player().m_20148_();
        check.sealIndex         = chosen.sealIndex();
        check.serverStartTick   = gameTime;
        check.durationTicks     = durationTicks;
        check.zoneStartPercent  = zoneStart;
        check.zoneWidthPercent  = zoneWidth;
        check.greatWidthPercent = greatWidth;
        instance.activeCheck = check;
        instance.nextCheckAtTick = gameTime + durationTicks + 40L + random.m_188503_(81);

        // Sent only to the chosen player; every value fits its cast, since percents stay under 128
        // and the duration stays under 41.
        TheHushMod.NETWORK.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(chosen::player),
                new com.selranor.thehush.network.HushSkillCheckPacket(
                        check.checkId, (byte) check.sealIndex, check.serverStartTick,
                        (short) durationTicks,
                        (byte) zoneStart, (byte) zoneWidth, (byte) greatWidth, visualSeed));
    }

    /**
     * Runs every tick. Past start plus duration, the check is consumed and cleared, and the target
     * gets a miss if they are online; an offline target just loses the check. The comparison is
     * strict, so a press on the last tick can still be graded.
     */
    private void expireSkillCheckIfNeeded(ServerLevel level, HushRitualInstance instance) {
        HushRitualInstance.ActiveSkillCheck check = instance.activeCheck;
        if (check == null) return;
        if (check.consumed) return;
        if (level.m_46467_() > check.serverStartTick + check.durationTicks) {
            check.consumed = true;
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(check.targetPlayer);
            if (player != null) applyMiss(instance, player, level, check.sealIndex);
            instance.activeCheck = null;
        }
    }

    /**
     * Scans every instance for an open, unconsumed check with this id whose target is this player.
     * Marking it consumed before grading stops a repeat packet from being graded twice.
     */
    public void handleSkillCheckResult(ServerPlayer player, int checkId, int clientPressTick) {
        for (HushRitualInstance instance : instances.values()) {
            HushRitualInstance.ActiveSkillCheck check = instance.activeCheck;
            if (check == null || check.checkId != checkId || check.consumed) continue;
            if (!player.m_20148_().equals(check.targetPlayer)) continue;
            check.consumed = true;
            gradeSkillCheck(instance, check, player, clientPressTick);
            instance.activeCheck = null;
            return;
        }
        // no match: stale packet, ignore
    }

    /**
     * A press before the start, after the end, or more than 10 ticks from the server clock is a
     * miss. Otherwise the press becomes a percent of the window. Example: start 1000, duration 30,
     * press 1012 gives 40 percent; a zone at 30 with width 21 and great width 7 puts the great
     * band at 37..44, so that press is great. All bounds are inclusive.
     */
    private void gradeSkillCheck(HushRitualInstance instance,
                                  HushRitualInstance.ActiveSkillCheck check,
                                  ServerPlayer player, int clientPressTick) {
        ServerLevel level = player.m_284548_();
        long serverNow = level.m_46467_();
        boolean reject = clientPressTick < check.serverStartTick
                || clientPressTick > check.serverStartTick + check.durationTicks
                || Math.abs(serverNow - clientPressTick) > LATENCY_TOLERANCE_TICKS;
        if (reject) {
            applyMiss(instance, player, level, check.sealIndex);
            return;
        }
        int elapsed = (int) (clientPressTick - check.serverStartTick);
        // Guards against dividing by zero, though maybeOpenSkillCheck never makes a duration below
        // 20.
        int percent = check.durationTicks <= 0 ? 0
                : (elapsed * 100) / check.durationTicks;
        int zoneStart = check.zoneStartPercent;
        int zoneEnd   = zoneStart + check.zoneWidthPercent;
        int greatStart = zoneStart + Math.max(0, (check.zoneWidthPercent - check.greatWidthPercent) / 2);
        int greatEnd = greatStart + check.greatWidthPercent;

        if (percent >= greatStart && percent <= greatEnd) {
            applySkillCheckSuccess(instance, player, level, check.sealIndex, true);
        } else if (percent >= zoneStart && percent <= zoneEnd) {
            applySkillCheckSuccess(instance, player, level, check.sealIndex, false);
        } else {
            applyMiss(instance, player, level, check.sealIndex);
        }
    }

    /**
     * The bonus is focusTime / 4 for a great hit and focusTime / 8 otherwise; for example, a focus
     * time of 100 gives 25 or 12, capped at the focus time. The seal index is range-checked, since
     * the timer array may be missing or resized.
     */
    private void applySkillCheckSuccess(HushRitualInstance instance, ServerPlayer player,
                                        ServerLevel level, int sealIndex, boolean great) {
        int focusTime = HushConfig.ritualSealFocusTimeTicks();
        if (sealIndex >= 0 && instance.sealTimers != null && sealIndex < instance.sealTimers.length) {
            int bonus = great ? focusTime / 4 : focusTime / 8;
            instance.sealTimers[sealIndex] = Math.min(focusTime, instance.sealTimers[sealIndex] + bonus);
        }
        // A great hit gives twice the normal seal progress bonus.
        if (great) {
            level.m_5594_(null, player.m_20183_(),
                    ModSounds.HUSH_SHADOW_DISSOLVE.get(), net.minecraft.sounds.SoundSource.PLAYERS,
                    0.6f, 1.5f);
            // The persistent flag limits the advancement grant to the first great hit for each
            // player.
            if (!player.getPersistentData().m_128471_("thehush:granted_perfect_skill_check")) {
                player.getPersistentData().m_128379_("thehush:granted_perfect_skill_check", true);
                com.selranor.thehush.util.HushAdvancements.grant(player, "perfect_skill_check");
            }
        }
    }

    /**
     * Takes 40 ticks of focus from the seal, floored at zero, plays a screech and sends the player
     * a miss message. The camera shake goes only with the first miss of the whole ritual,
     * whichever player it comes from.
     */
    private void applyMiss(HushRitualInstance instance, ServerPlayer player,
                           ServerLevel level, int sealIndex) {
        if (sealIndex >= 0 && instance.sealTimers != null && sealIndex < instance.sealTimers.length) {
            instance.sealTimers[sealIndex] = Math.max(0, instance.sealTimers[sealIndex] - 40);
        }
        level.m_5594_(null, player.m_20183_(),
                ModSounds.HUSH_SCREECH.get(), net.minecraft.sounds.SoundSource.PLAYERS,
                0.7f, 1.4f);
        if (!instance.firstMissDelivered) {
            instance.firstMissDelivered = true;
            TheHushMod.NETWORK.send(
                    net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                    new com.selranor.thehush.network.HushCameraShakePacket(20));
        }
        player.m_5661_(
                Component.m_237115_("message.thehush.ritual_miss")
                        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC),
                true);
    }

    /**
     * True when any player is within 2.5 blocks of the seal centre, sneaking or not.
     */
    private boolean playerIsNear(List<ServerPlayer> players, BlockPos sealPos) {
        return players.stream().anyMatch(player -> player.m_20275_(
                sealPos.m_123341_() + 0.5,
                sealPos.m_123342_() + 0.5,
                sealPos.m_123343_() + 0.5) <= SEAL_INTERACT_RADIUS_SQ);
    }

    /**
     * Same range test as playerIsNear, but only sneaking players count.
     */
    private boolean playerIsSneakingNear(List<ServerPlayer> players, BlockPos sealPos) {
        return players.stream().anyMatch(player -> player.m_6144_() && player.m_20275_(
                sealPos.m_123341_() + 0.5,
                sealPos.m_123342_() + 0.5,
                sealPos.m_123343_() + 0.5) <= SEAL_INTERACT_RADIUS_SQ);
    }

    /**
     * The flag array is rebuilt if its length is not SEAL_COUNT, so index access is in range. Each
     * seal is hinted at most once per instance, and the message goes only to players within 2.5
     * blocks.
     */
    private void sendSealInteractionHint(ServerLevel level, HushRitualInstance instance, BlockPos sealPos,
                                         int sealIndex, List<ServerPlayer> players) {
        if (instance.sealInteractionHinted.length != SEAL_COUNT) instance.sealInteractionHinted = new boolean[SEAL_COUNT];
        if (instance.sealInteractionHinted[sealIndex]) return;
        instance.sealInteractionHinted[sealIndex] = true;
        level.m_8767_(ParticleTypes.f_123789_,
                sealPos.m_123341_() + 0.5, sealPos.m_123342_() + 0.15, sealPos.m_123343_() + 0.5,
                10, 0.25, 0.08, 0.25, 0.01);
        for (ServerPlayer player : players) {
            if (player.m_20275_(sealPos.m_123341_() + 0.5,
                    sealPos.m_123342_() + 0.5, sealPos.m_123343_() + 0.5) <= SEAL_INTERACT_RADIUS_SQ) {
                player.m_5661_(
                        Component.m_237115_("message.thehush.seal_kneel_hint")
                                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                        true);
            }
        }
    }

    /**
     * Seals 0 to 3 have their own memory keys, and any higher index uses the light key. The
     * whisper pitch rises 0.08 per index, from 0.75 at seal 0 to 1.07 at seal 4.
     */
    private void playSealMemory(ServerLevel level, ServerPlayer player, BlockPos sealPos, int sealIndex) {
        String key = switch (sealIndex) {
            case 0 -> "message.thehush.seal_memory.home";
            case 1 -> "message.thehush.seal_memory.route";
            case 2 -> "message.thehush.seal_memory.voice";
            case 3 -> "message.thehush.seal_memory.companion";
            default -> "message.thehush.seal_memory.light";
        };
        player.m_5661_(Component.m_237115_(key)
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
        level.m_8767_(ParticleTypes.f_123746_,
                sealPos.m_123341_() + 0.5, sealPos.m_123342_() + 0.5, sealPos.m_123343_() + 0.5,
                16, 0.35, 0.5, 0.35, 0.02);
        level.m_5594_(null, sealPos, ModSounds.HUSH_WHISPER.get(), SoundSource.BLOCKS,
                0.28f, 0.75f + sealIndex * 0.08f);
    }

    /**
     * The first player within 2.5 blocks of the altar starts channeling by sneaking, and once
     * channeling is set, anyone standing there keeps it going. Either way, at most 2 is added per
     * pass. An empty altar interrupts channeling and decays progress by 3, and damage to any
     * nearby player costs 15. Gaze parry then adjusts the result, and the total is capped at 120.
     */
    private boolean tickBinding(ServerLevel level, BlockPos pos, HushRitualInstance instance,
                                RandomSource random, List<ServerPlayer> nearbyPlayers, int remaining) {
        boolean isChanneling = instance.bindingChanneling;
        int progress         = instance.bindingProgress;

        ServerPlayer target = nearbyPlayers.get(random.m_188503_(nearbyPlayers.size()));

        boolean playerAtAltar = false;
        ServerPlayer anchor   = null;
        for (ServerPlayer p : nearbyPlayers) {
            if (p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= BINDING_RADIUS_SQ) {
                playerAtAltar = true;
                // The break only happens here, so a non-sneaking player at the altar before
                // channeling has started sets playerAtAltar but adds nothing, and the loop goes on
                // to check the others.
                if (isChanneling || p.m_6144_()) {
                    instance.bindingChanneling = true;
                    anchor = p;
                    progress += 2;
                    // The sound and particles play when progress lands on a multiple of 20, which
                    // is every tenth pass while only the +2 steps move it.
                    if (progress % 20 == 0) {
                        level.m_5594_(null, pos, ModSounds.HUSH_SHADOW_DISSOLVE.get(), SoundSource.BLOCKS, 0.5f, 1.3f);
                        level.m_8767_(ParticleTypes.f_123789_,
                                pos.m_123341_() + 0.5, pos.m_123342_() + 1.2, pos.m_123343_() + 0.5,
                                4, 0.2, 0.1, 0.2, 0.02);
                    }
                    break;                }
            }
        }
        // Without a channeler, the random target becomes the anchor, so gaze strikes still aim at
        // someone every pass.
        if (anchor == null) anchor = target;

        if (!playerAtAltar) {
            if (isChanneling) {
                instance.bindingChanneling = false;
                for (ServerPlayer p : nearbyPlayers) {
                    p.m_5661_(
                            Component.m_237115_("block.thehush.silence_altar.binding_interrupted")
                                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                            true);
                }
            }
            if (progress > 0) {
                progress -= 3;
                if (progress < 0) progress = 0;
            }
        }

        boolean tookDamage = false;
        for (ServerPlayer p : nearbyPlayers) {
            // Any nearby player with a non-zero hurt timer counts, so damage to one player costs
            // the whole group 15 progress.
            if (p.f_20916_ > 0) {
                tookDamage = true;
                break;
            }
        }
        if (tookDamage && progress > 0) {
            progress = Math.max(0, progress - 15);
            for (ServerPlayer p : nearbyPlayers) {
                p.m_5661_(
                        Component.m_237115_("block.thehush.silence_altar.binding_damage")
                                .m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC),
                        true);
            }
        }

        progress = tickGazeParry(level, pos, instance, anchor, nearbyPlayers, progress);

        instance.bindingProgress = Math.min(BINDING_REQUIRED_TICKS, progress);

        for (ServerPlayer p : nearbyPlayers) {
            p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 40, 0, false, false, false));
        }

        // Every third pass, a phase-3 hush is found or spawned, made ENRAGED if it is not already,
        // and pointed at the random target.
        if (remaining % 60 == 0) {
            HushEntity hush = HushRitualHushDirector.findOrSpawnRitualHush(
                    level, pos, target, 3, nearbyPlayers.size());
            if (hush != null) {
                if (hush.getHushState() != HushEntity.HushState.ENRAGED) {
                    hush.setHushState(HushEntity.HushState.ENRAGED);
                }
                hush.forceAggroAt(target);
            }
        }

        // Integer percent, so progress 30 and 31 both give 25, 60 and 61 give 50, and 90 and 91
        // give 75. The message repeats on every pass that lands in one of those bands.
        int percent = (instance.bindingProgress * 100) / BINDING_REQUIRED_TICKS;
        if (percent > 0 && percent % 25 == 0 && percent != 100) {
            for (ServerPlayer p : nearbyPlayers) {
                p.m_5661_(
                        Component.m_237110_("block.thehush.silence_altar.binding_progress", percent)
                                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC),
                        true);
            }
        }

        return instance.bindingProgress >= BINDING_REQUIRED_TICKS;
    }

    /**
     * Looks at each ritual hush within 3.5 blocks of the anchor. One looked at by the anchor, or
     * failing that by another nearby player, freezes and adds 20 (or 40 for a watcher). One nobody
     * looks at speeds up, and hushes out of range also get speed 1.2. A strike lands only if no
     * hush in range was looked at: the anchor takes 6 damage from the first striking hush, is
     * knocked back and loses 100 progress.
     */
    private int tickGazeParry(ServerLevel level, BlockPos pos, HushRitualInstance instance,
                              @Nullable ServerPlayer anchor, List<ServerPlayer> nearbyPlayers, int progress) {
        if (anchor == null) return progress;

        AABB area = new AABB(pos).m_82400_(48.0);
        List<HushEntity> tagged = level.m_6443_(HushEntity.class, area,
                h -> h.m_6084_() && !h.isIllusion()
                        && h.getPersistentData().m_128471_("thehush:ritual_hush"));

        boolean anyLooking = false;
        boolean anyStriking = false;
        HushEntity strikingHush = null;
        for (HushEntity hush : tagged) {
            if (hush.m_20280_(anchor) > GAZE_STRIKE_RANGE_SQ) { // 3.5 * 3.5
                hush.setNavSpeedMultiplier(1.2);
                continue;
            }
            boolean anchorLooking = hush.sightHelper.isPlayerLookingAtMe(anchor);
            boolean watcherLooking = false;
            // Watchers are checked only when the anchor isn't looking, so the doubled bonus
            // applies only when someone else made the parry.
            if (!anchorLooking) {
                for (ServerPlayer watcher : nearbyPlayers) {
                    if (watcher == anchor) continue;
                    if (hush.sightHelper.isPlayerLookingAtMe(watcher)) {
                        watcherLooking = true;
                        break;
                    }
                }
            }
            if (anchorLooking || watcherLooking) {
                anyLooking = true;
                // The persistent flag limits this advancement to the anchor's first parry.
                if (!anchor.getPersistentData().m_128471_("thehush:granted_gaze_parry")) {
                    anchor.getPersistentData().m_128379_("thehush:granted_gaze_parry", true);
                    com.selranor.thehush.util.HushAdvancements.grant(anchor, "gaze_parry_held");
                }
                hush.setNavSpeedMultiplier(0.0);
                level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123789_,
                        hush.m_20185_(), hush.m_20186_() + hush.m_20192_(), hush.m_20189_(),
                        10, 0.3, 0.4, 0.3, 0.05);
                level.m_5594_(null, hush.m_20183_(),
                        com.selranor.thehush.init.ModSounds.HUSH_SHADOW_DISSOLVE.get(),
                        net.minecraft.sounds.SoundSource.HOSTILE, 0.7f, 0.8f);
                progress = Math.min(BINDING_REQUIRED_TICKS,
                        progress + (watcherLooking ? GAZE_PARRY_PROGRESS_BONUS * 2 : GAZE_PARRY_PROGRESS_BONUS));
            } else {
                anyStriking = true;
                hush.setNavSpeedMultiplier(1.2);
                if (strikingHush == null) strikingHush = hush;
            }
        }
        // One parried hush is enough to block every strike this pass; for example, with two hushes
        // in range and one of them looked at, no damage lands.
        if (anyStriking && !anyLooking && strikingHush != null) {
            anchor.m_6469_(level.m_269111_().m_269333_(strikingHush), GAZE_STRIKE_DAMAGE);
            anchor.m_147240_(1.2,
                    strikingHush.m_20185_() - anchor.m_20185_(),
                    strikingHush.m_20189_() - anchor.m_20189_());
            progress = Math.max(0, progress - GAZE_PARRY_PROGRESS_PENALTY);
        }
        return progress;
    }

    /**
     * Plays the shift from seals to binding: a 30-tick acoustic vacuum, screech and heartbeat,
     * four particle rings of 10 each at radii 1.0, 2.2, 3.4 and 4.6, and 12 scattered bursts at 2
     * to 5 blocks. It then swaps the environment to phase 3 and resets the binding fields.
     */
    private void transitionToBinding(ServerLevel level, BlockPos pos, HushRitualInstance instance,
                                     List<ServerPlayer> nearbyPlayers) {
        RandomSource random = level.f_46441_;

        sendAcousticVacuumToNearby(level, pos, ACOUSTIC_VACUUM_TICKS / 2);

        level.m_5594_(null, pos, ModSounds.HUSH_SCREECH.get(), SoundSource.BLOCKS, 1.3f, 0.5f);

        level.m_5594_(null, pos, ModSounds.HUSH_HEARTBEAT.get(), SoundSource.BLOCKS, 1.0f, 0.8f);

        for (int ring = 0; ring < 4; ring++) {                            double radius = 1.0 + ring * 1.2;
            for (int i = 0; i < 10; i++) {
                double angle = (i / 10.0) * Math.PI * 2.0 + random.m_188500_() * 0.5;
                double px = pos.m_123341_() + 0.5 + Math.cos(angle) * radius;
                double pz = pos.m_123343_() + 0.5 + Math.sin(angle) * radius;
                level.m_8767_(ParticleTypes.f_123746_,
                        px, pos.m_123342_() + 0.3 + random.m_188500_() * 1.5, pz,
                        1, 0.0, 0.2, 0.0, 0.06);
                level.m_8767_(ParticleTypes.f_123789_,
                        px, pos.m_123342_() + 0.8 + random.m_188500_(), pz,
                        1, 0.0, 0.1, 0.0, 0.04);
            }
        }

        for (int i = 0; i < 12; i++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            double dist  = 2.0 + random.m_188500_() * 3.0;
            double px = pos.m_123341_() + 0.5 + Math.cos(angle) * dist;
            double pz = pos.m_123343_() + 0.5 + Math.sin(angle) * dist;
            level.m_8767_(ParticleTypes.f_123762_,
                    px, pos.m_123342_() + 0.5, pz,
                    3, 0.1, 0.3, 0.1, 0.01);
        }
        // The environment is restored before phase 3 is applied, so the binding changes start from
        // the restored blocks.
        HushRitualEnvironment.restore(level, instance);
        HushRitualEnvironment.applyPhase(level, pos, instance, 3);
        instance.phase          = HushRitualPhase.BINDING;
        instance.bindingProgress = 0;
        instance.bindingChanneling = false;
        sendRitualAmbientPacket(level, pos, true, 3);
        for (ServerPlayer p : nearbyPlayers) {
            // The existing effect is removed before the 60-tick, amplifier-1 one is added.
            p.m_21195_(MobEffects.f_216964_);            p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 1, false, false, false));
            p.m_5661_(
                    Component.m_237115_("block.thehush.silence_altar.phase_3")
                            .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD),
                    false);
            p.m_5661_(
                    Component.m_237115_("block.thehush.silence_altar.binding_hint")
                            .m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC),
                    true);
        }
    }

    /**
     * Clears ACTIVE only if the block has that property, since forceFinishRitual may pass a
     * position with no altar. consequenceApplied limits the success record, messages, advancements
     * and reward or banishment to one run per instance, but the bar, ambient and state-2 packets
     * are sent every time. Banishment needs the config switch on and the level not already
     * dormant; otherwise a random cursed page drops at the altar.
     */
    private void completeRitual(ServerLevel level, BlockPos pos, HushRitualInstance instance,
                                RandomSource random, List<ServerPlayer> nearbyPlayers, AABB area) {
        BlockState current = level.m_8055_(pos);
        if (current.m_61138_(HushSilenceAltarBlock.ACTIVE)) {
            level.m_7731_(pos, current.m_61124_(HushSilenceAltarBlock.ACTIVE, false), 3);
        }

        sendAcousticVacuumToNearby(level, pos, ACOUSTIC_VACUUM_TICKS / 2);

        for (int wave = 0; wave < 3; wave++) {
            double baseRadius = 1.0 + wave * 1.5;
            for (int i = 0; i < 20; i++) {
                double angle  = (i / 20.0) * Math.PI * 2.0 + random.m_188500_() * 0.3;
                double radius = baseRadius + random.m_188500_() * 0.8;
                double px = pos.m_123341_() + 0.5 + Math.cos(angle) * radius;
                double py = pos.m_123342_() + 1.0 + random.m_188500_() * 2.5;
                double pz = pos.m_123343_() + 0.5 + Math.sin(angle) * radius;
                level.m_8767_(ParticleTypes.f_123745_, px, py, pz, 1, 0.0, 0.1, 0.0, 0.06);
                level.m_8767_(ParticleTypes.f_123789_, px, py, pz, 1, 0.0, 0.1, 0.0, 0.06);
            }
        }
        for (int i = 0; i < 30; i++) {
            double py = pos.m_123342_() + 0.5 + random.m_188500_() * 4.0;
            level.m_8767_(ParticleTypes.f_123789_,
                    pos.m_123341_() + 0.5, py, pos.m_123343_() + 0.5,
                    2, 0.15, 0.15, 0.15, 0.03);
        }

        level.m_5594_(null, pos, ModSounds.HUSH_ENTER_STRUCTURE.get(), SoundSource.BLOCKS, 1.5f, 0.5f);
        HushRitualHushDirector.releaseRitualHushes(level, area);
        HushRitualEnvironment.finish(level, instance);

        if (!instance.consequenceApplied) {
            instance.consequenceApplied = true;

            HushRitualWorldData ritualData = HushRitualWorldData.get(level);
            ritualData.recordRitualSuccess();
            // Read after the success is recorded, so the consecrated message is tied to the count
            // being exactly 1 at that point.
            int count = ritualData.getConsecrationCount();
            boolean banishes = HushConfig.ritualDeactivationEnabled()
                    && !HushDormancy.isDormant(level);
            if (banishes) {
                level.m_5594_(null, pos, ModSounds.HUSH_BANISH.get(), SoundSource.BLOCKS, 1.5f, 0.6f);
                applyBanishmentCinematic(level, pos, area);
            }
            for (ServerPlayer p : nearbyPlayers) {
                p.m_21195_(MobEffects.f_216964_);
                p.m_5661_(
                        Component.m_237115_("block.thehush.silence_altar.complete")
                                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                        false);
                if (banishes) {
                    p.m_5661_(
                            Component.m_237115_("block.thehush.silence_altar.banished")
                                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC),
                            false);
                    if (!p.getPersistentData().m_128471_("thehush:granted_hush_banished")) {
                        p.getPersistentData().m_128379_("thehush:granted_hush_banished", true);
                        com.selranor.thehush.util.HushAdvancements.grant(p, "hush_banished");
                    }
                } else if (count == 1) {
                    p.m_5661_(
                            Component.m_237115_("block.thehush.silence_altar.consecrated")
                                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC),
                            false);
                }
                if (!p.getPersistentData().m_128471_("thehush:granted_survived_the_dark")) {
                    p.getPersistentData().m_128379_("thehush:granted_survived_the_dark", true);
                    com.selranor.thehush.util.HushAdvancements.grant(p, "survived_the_dark");
                }
            }
            if (banishes) {
                // Dormancy is set after the player loop, so the banish check made above is not
                // affected by it.
                HushDormancy.setDormant(level, true, HushDormancy.Cause.RITUAL_COMPLETE);
            } else {
                // The reward spawns 2 blocks above the altar centre with a small upward push and a
                // 30-tick value passed to m_32010_.
                ItemStack reward = ModItems.createRandomCursedPage(random);
                ItemEntity rewardEntity = new ItemEntity(level,
                        pos.m_123341_() + 0.5, pos.m_123342_() + 2.0, pos.m_123343_() + 0.5,
                        reward);
                rewardEntity.m_20334_(0.0, 0.2, 0.0);
                rewardEntity.m_146915_(true);
                rewardEntity.m_32010_(30);
                level.m_7967_(rewardEntity);
            }
        }
        if (instance.bossBar != null) instance.bossBar.m_7706_();
        sendRitualAmbientPacket(level, pos, false, 1);
        sendRitualStateToNearby(level, pos, 2, null);
    }

    /**
     * Queues five stages through scheduleBanishStage with delays of 10, 22, 34, 46 and 60 ticks.
     * Each stage looks its level up again by dimension key when it runs, so nothing holds on to
     * the level. The first stage targets every living HushEntity in the ritual box widened by 16,
     * not only ritual-tagged ones.
     */
    private void applyBanishmentCinematic(ServerLevel level, BlockPos pos, AABB area) {
        MinecraftServer server = level.m_7654_();
        ResourceKey<Level> dim = level.m_46472_();
        AABB banishArea = area.m_82400_(16.0);

        level.m_8767_(ParticleTypes.f_123810_,
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                24, 0.3, 2.2, 0.3, 0.06);

        scheduleBanishStage(server, dim, pos, 10, (lvl, p) -> {
            lvl.m_8767_(ParticleTypes.f_123789_,
                    p.m_123341_() + 0.5, p.m_123342_() + 1.5, p.m_123343_() + 0.5,
                    30, 0.5, 1.0, 0.5, 0.08);
            for (HushEntity hush : lvl.m_6443_(HushEntity.class, banishArea, LivingEntity::m_6084_)) {
                hush.triggerHushAnimation("banish");
            }
        });

        scheduleBanishStage(server, dim, pos, 22, (lvl, p) -> {
            for (int i = 0; i < 40; i++) {
                double angle = lvl.f_46441_.m_188500_() * Math.PI * 2.0;
                double radius = lvl.f_46441_.m_188500_() * 2.5;
                lvl.m_8767_(ParticleTypes.f_123783_,
                        p.m_123341_() + 0.5 + Math.cos(angle) * radius,
                        p.m_123342_() + 0.5 + lvl.f_46441_.m_188500_() * 2.0,
                        p.m_123343_() + 0.5 + Math.sin(angle) * radius,
                        1, 0.0, 0.02, 0.0, 0.01);
            }
            lvl.m_5594_(null, p, ModSounds.HUSH_SCREECH.get(), SoundSource.HOSTILE, 0.8f, 0.3f);
        });

        scheduleBanishStage(server, dim, pos, 34, (lvl, p) ->
                lvl.m_5594_(null, p, ModSounds.HUSH_RITUAL_COMPLETE.get(),
                        SoundSource.BLOCKS, 1.0f, 1.0f));

        scheduleBanishStage(server, dim, pos, 46, (lvl, p) -> {
            for (int i = 0; i < 20; i++) {
                lvl.m_8767_(ParticleTypes.f_123796_,
                        p.m_123341_() + 0.5, p.m_123342_() + 1.0, p.m_123343_() + 0.5,
                        1, lvl.f_46441_.m_188500_() * 1.5 - 0.75, 0.1,
                        lvl.f_46441_.m_188500_() * 1.5 - 0.75, 0.02);
                    }
        });

        scheduleBanishStage(server, dim, pos, 60, this::placeAshScar);
    }

    private void scheduleBanishStage(MinecraftServer server, ResourceKey<Level> dim, BlockPos pos,
                                     int delayTicks, java.util.function.BiConsumer<ServerLevel, BlockPos> stage) {
        // The task is tagged with the server's current tick count plus the delay.
        int fireAt = server.m_129921_() + delayTicks;
        server.m_6937_(new TickTask(fireAt, () -> {
            ServerLevel lvl = server.m_129880_(dim);
            // A level that can't be found when the task runs makes the stage do nothing.
            if (lvl != null) stage.accept(lvl, pos);
        }));
    }

    /**
     * Covers the layer just below the altar in a disc where dx^2 + dz^2 <= 5, which is 21
     * positions: the 5 by 5 square without its four corners. Air and blocks that fail the m_60804_
     * test are skipped, and every other position is passed to HushWorldSafety.setBlockIfSafe with
     * flag 2.
     */
    private void placeAshScar(ServerLevel level, BlockPos pos) {
        BlockPos ground = pos.m_7495_();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx * dx + dz * dz > 5) continue;
                BlockPos p = ground.m_7918_(dx, 0, dz);
                BlockState existing = level.m_8055_(p);
                if (existing.m_60795_() || !existing.m_60804_(level, p)) continue;
                com.selranor.thehush.util.HushWorldSafety
                        .setBlockIfSafe(level, p, Blocks.f_50505_.m_49966_(), 2);
            }
        }
    }

    /**
     * Does not remove the instance from the map; tick removes it through its iterator, and
     * forceFailRitual removes it before calling.
     */
    private void applyRitualFailure(ServerLevel level, BlockPos pos, HushRitualInstance instance, AABB area) {
        BlockState current = level.m_8055_(pos);
        if (current.m_61138_(HushSilenceAltarBlock.ACTIVE)) {
            level.m_7731_(pos, current.m_61124_(HushSilenceAltarBlock.ACTIVE, false), 3);
        }
        level.m_5594_(null, pos, ModSounds.HUSH_SCREECH.get(), SoundSource.BLOCKS, 1.5f, 0.5f);
        HushRitualHushDirector.releaseRitualHushes(level, area);
        HushRitualEnvironment.finish(level, instance);
        recordFailureConsequence(level, instance, level.m_45976_(ServerPlayer.class, area));
        if (instance.bossBar != null) instance.bossBar.m_7706_();
        sendRitualAmbientPacket(level, pos, false, 1);
        sendRitualStateToNearby(level, pos, 4, null);
    }

    private void recordFailureConsequence(ServerLevel level, HushRitualInstance instance,
                                          List<ServerPlayer> nearbyPlayers) {
        // A ritual that has already had an outcome records no second failure; completion also sets
        // this flag.
        if (instance.consequenceApplied) return;
        instance.consequenceApplied = true;

        HushRitualWorldData ritualData = HushRitualWorldData.get(level);
        ritualData.recordRitualFailure();

        for (ServerPlayer p : nearbyPlayers) {
            p.m_5661_(
                    Component.m_237115_("block.thehush.silence_altar.failure")
                            .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                    false);
        }

        // A failed ritual only wakes the level when it is dormant and the config allows
        // reawakening.
        if (HushConfig.ritualReawakenOnFailureEnabled() && HushDormancy.isDormant(level)) {
            HushDormancy.setDormant(level, false, HushDormancy.Cause.RITUAL_FAILED);
        }
    }

    /**
     * Picks the nearest running ritual in this level. Failing that, it uses the first altar block
     * found within 16 blocks across and 6 up or down, and failing that, the player's own position,
     * with a fresh instance that has no boss bar or seals. If nobody is in the box, the caller
     * stands in as the only player. It always returns true.
     */
    public boolean forceFinishRitual(ServerLevel level, ServerPlayer player) {
        BlockPos playerPos = player.m_20183_();
        GlobalPos targetKey = findNearestActiveRitualKey(level, playerPos);

        HushRitualInstance instance = targetKey != null ? instances.remove(targetKey) : null;
        BlockPos pos;
        if (instance != null) {
            pos = targetKey.m_122646_();
        } else {
            // The scan covers 33 x 13 x 33 = 14,157 positions and stops at the first altar block
            // found.
            pos = findNearbyAltar(level, playerPos, 16);
            if (pos == null) pos = playerPos;
            GlobalPos gpos = GlobalPos.m_122643_(level.m_46472_(), pos);
            instance = new HushRitualInstance(gpos);
        }

        double nearbyRadius = Math.max(32.0, HushConfig.ritualSealRadius() + 8.0);
        AABB area = new AABB(pos).m_82400_(nearbyRadius);
        List<ServerPlayer> nearbyPlayers = level.m_45976_(ServerPlayer.class, area);
        if (nearbyPlayers.isEmpty()) nearbyPlayers = List.of(player);

        completeRitual(level, pos, instance, level.f_46441_, nearbyPlayers, area);
        persistState(level);
        return true;
    }

    /**
     * Returns false when there is no running ritual in this level; otherwise it fails the nearest
     * one and saves.
     */
    public boolean forceFailRitual(ServerLevel level, ServerPlayer player) {
        BlockPos playerPos = player.m_20183_();
        GlobalPos targetKey = findNearestActiveRitualKey(level, playerPos);
        if (targetKey == null) return false;

        HushRitualInstance instance = instances.remove(targetKey);
        if (instance == null) return false;

        BlockPos pos = targetKey.m_122646_();
        double nearbyRadius = Math.max(32.0, HushConfig.ritualSealRadius() + 8.0);
        AABB area = new AABB(pos).m_82400_(nearbyRadius);

        applyRitualFailure(level, pos, instance, area);
        persistState(level);
        return true;
    }

    @Nullable
    private GlobalPos findNearestActiveRitualKey(ServerLevel level, @Nullable BlockPos origin) {
        GlobalPos bestKey = null;
        double bestDistSq = Double.MAX_VALUE;
        for (Map.Entry<GlobalPos, HushRitualInstance> entry : instances.entrySet()) {
            GlobalPos gpos = entry.getKey();
            if (!gpos.m_122640_().equals(level.m_46472_())) continue;
            if (origin == null) return gpos;
            double distSq = gpos.m_122646_().m_123331_(origin);
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                bestKey = gpos;
            }
        }
        return bestKey;
    }

    @Nullable
    private BlockPos findNearbyAltar(ServerLevel level, BlockPos center, int radius) {
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -6; y <= 6; y++) {
                for (int z = -radius; z <= radius; z++) {
                    mut.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);
                    if (level.m_8055_(mut).m_60713_(ModBlocks.SILENCE_ALTAR.get())) {
                        return mut.m_7949_();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Spaces the seals 72 degrees apart, starting due +x. For example, with radius 10, seal 0 is
     * at (+10, 0) and seal 1 at round(3.09), round(9.51) = (+3, +10). Each spot is then moved up
     * or down to standable ground.
     */
    private List<BlockPos> generateSealPositions(ServerLevel level, BlockPos altarPos) {
        List<BlockPos> seals = new ArrayList<>();
        for (int i = 0; i < SEAL_COUNT; i++) {
            double angle  = (i / (double) SEAL_COUNT) * Math.PI * 2.0;
            double radius = HushConfig.ritualSealRadius();
            int sx = altarPos.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
            int sz = altarPos.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
            seals.add(findStandableSealSpot(level, sx, sz, altarPos.m_123342_()));
        }
        return seals;
    }

    private BlockPos findStandableSealSpot(ServerLevel level, int x, int z, int altarY) {
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy <= 4; dy++) {
            // Checks the altar's height first, then 1 to 4 blocks away, trying below before above
            // at each step, and keeps the first air block that sits on a non-air block.
            for (int sign : dy == 0 ? new int[]{0} : new int[]{-1, 1}) {
                int y = altarY + sign * dy;
                probe.m_122178_(x, y, z);
                if (!level.m_46739_(probe)) continue;
                boolean open = level.m_8055_(probe).m_60795_();
                boolean supported = !level.m_8055_(new BlockPos(x, y - 1, z)).m_60795_();
                if (open && supported) return probe.m_7949_();
            }
        }
        // When no spot near the altar's height works, positions within 2 of the heightmap surface
        // are tried. If those fail too, the raw surface position is returned.
        BlockPos surface = level.m_5452_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
        for (int dy = -2; dy <= 2; dy++) {
            int y = surface.m_123342_() + dy;
            probe.m_122178_(x, y, z);
            if (!level.m_46739_(probe)) continue;
            boolean open = level.m_8055_(probe).m_60795_();
            boolean supported = !level.m_8055_(new BlockPos(x, y - 1, z)).m_60795_();
            if (open && supported) return probe.m_7949_();
        }
        return surface;
    }

    /**
     * Places one armor stand per seal at the block centre. Its Marker flag is set through a
     * save-and-load round trip of its NBT, and it gets several flag setters and a head item. The
     * persistent tag lets discardSealMarker find it again.
     */
    private void spawnSealMarkers(ServerLevel level, List<BlockPos> seals) {
        for (BlockPos sealPos : seals) {
            net.minecraft.world.entity.decoration.ArmorStand marker =
                    new net.minecraft.world.entity.decoration.ArmorStand(
                            level, sealPos.m_123341_() + 0.5, sealPos.m_123342_(), sealPos.m_123343_() + 0.5);
            net.minecraft.nbt.CompoundTag markerTag = marker.m_20240_(new net.minecraft.nbt.CompoundTag());
            markerTag.m_128379_("Marker", true);
            marker.m_20258_(markerTag);
            marker.m_6842_(true);
            marker.m_20331_(true);
            marker.m_20225_(true);
            marker.m_20242_(true);
            marker.m_146915_(true);
            marker.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD,
                    new ItemStack(Items.f_42683_));
            marker.getPersistentData().m_128379_("thehush:seal_marker", true);
            level.m_7967_(marker);
        }
    }

    /**
     * Removes only stands that carry the seal tag within 0.6 blocks of the seal block, leaving
     * other armor stands alone, and then shows a particle burst.
     */
    private void discardSealMarker(ServerLevel level, BlockPos sealPos) {
        List<net.minecraft.world.entity.decoration.ArmorStand> markers = level.m_6443_(
                net.minecraft.world.entity.decoration.ArmorStand.class,
                new AABB(sealPos).m_82400_(0.6),
                e -> e.getPersistentData().m_128471_("thehush:seal_marker"));
        for (net.minecraft.world.entity.decoration.ArmorStand marker : markers) marker.m_146870_();
        level.m_8767_(ParticleTypes.f_123745_,
                sealPos.m_123341_() + 0.5, sealPos.m_123342_() + 1.0, sealPos.m_123343_() + 0.5,
                12, 0.2, 0.3, 0.2, 0.04);
    }

    /**
     * Two particles per seal, at 0.2 and 1.4 blocks up; their type shows whether that seal's timer
     * has reached the focus time.
     */
    private void sendSealBeacons(ServerLevel level, List<BlockPos> seals, int[] progress, int focusTime) {
        for (int i = 0; i < seals.size(); i++) {
            BlockPos sealPos = seals.get(i);
            boolean lit = progress[i] >= focusTime;
            double bx = sealPos.m_123341_() + 0.5;
            double bz = sealPos.m_123343_() + 0.5;
            level.m_8767_(lit ? ParticleTypes.f_123745_ : ParticleTypes.f_123746_,
                    bx, sealPos.m_123342_() + 0.2, bz, 1, 0.0, 0.0, 0.0, 0.0);
            level.m_8767_(lit ? ParticleTypes.f_123745_ : ParticleTypes.f_123746_,
                    bx, sealPos.m_123342_() + 1.4, bz, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Hides every bar and clears the map, without restoring environments, releasing hushes or
     * saving.
     */
    public void cleanupAllRituals() {
        for (HushRitualInstance instance : instances.values()) {
            if (instance.bossBar != null) instance.bossBar.m_7706_();
        }
        instances.clear();
    }

    /**
     * Same as cleanupAllRituals, but only for rituals in the given dimension.
     */
    public void cleanupForDimension(ResourceKey<Level> dimension) {
        instances.entrySet().removeIf(e -> {
            if (e.getKey().m_122640_().equals(dimension)) {
                if (e.getValue().bossBar != null) e.getValue().bossBar.m_7706_();
                return true;
            }
            return false;
        });
    }

    /**
     * Overwrites the saved entries with the current map values, so ended rituals drop out of the
     * save on the next write.
     */
    private void persistState(ServerLevel level) {
        HushRitualInstanceData.get(level).replaceAll(instances.values());
    }

    /**
     * Reads the entries from the overworld's data and resolves each entry's own level. Where the
     * altar is no longer active, it writes the saved transformed blocks back with UPDATE_CLIENTS,
     * releases hushes, clears ACTIVE if present, and drops the entry. Otherwise it rebuilds the
     * instance from the saved phase, timers, seals, progress and blocks.
     */
    public void restoreFromSavedData(ServerLevel overworld) {
        HushRitualInstanceData data = HushRitualInstanceData.get(overworld);
        for (HushRitualInstanceData.PersistedRitual p : data.getEntries()) {
            ServerLevel level = overworld.m_7654_().m_129880_(p.dimension());
            AABB area = (level == null) ? null : new AABB(p.pos()).m_82400_(32.0);
            if (level == null) continue;
            BlockState state = level.m_8055_(p.pos());
            boolean stillActiveAltar = state.m_60734_() instanceof HushSilenceAltarBlock
                    && state.m_61138_(HushSilenceAltarBlock.ACTIVE)
                    && state.m_61143_(HushSilenceAltarBlock.ACTIVE);
            if (!stillActiveAltar) {
                for (Map.Entry<BlockPos, BlockState> e : p.transformedBlocks().entrySet()) {
                    level.m_7731_(e.getKey(), e.getValue(), Block.UPDATE_CLIENTS);
                }
                HushRitualHushDirector.releaseRitualHushes(level, area);
                if (state.m_60734_() instanceof HushSilenceAltarBlock
                        && state.m_61138_(HushSilenceAltarBlock.ACTIVE)) {
                    level.m_7731_(p.pos(), state.m_61124_(HushSilenceAltarBlock.ACTIVE, false), 3);
                }
                continue;
            }
            GlobalPos gpos = GlobalPos.m_122643_(p.dimension(), p.pos());
            HushRitualInstance instance = new HushRitualInstance(gpos);
            instance.phase             = p.phase();
            instance.remainingTicks    = p.remainingTicks();
            instance.totalTicks        = p.totalTicks();
            instance.sealPositions     = p.sealPositions();
            instance.sealTimers        = p.sealTimers();
            // A missing or wrong-sized timer array is replaced with SEAL_COUNT zeros, so seal
            // indexing stays in bounds.
            if (instance.sealTimers == null || instance.sealTimers.length != SEAL_COUNT) {
                instance.sealTimers = new int[SEAL_COUNT];
            }
            instance.sealSnuffTicks    = new int[instance.sealTimers.length];
            instance.sealMarkerCleared = new boolean[instance.sealTimers.length];
            for (int i = 0; i < instance.sealTimers.length; i++) {
                // Seals already full are marked cleared so that tickSeals does not search again
                // for their markers.
                if (instance.sealTimers[i] >= HushConfig.ritualSealFocusTimeTicks()) {
                    instance.sealMarkerCleared[i] = true;                }
            }
            instance.bindingProgress   = p.bindingProgress();
            instance.consequenceApplied = p.consequenceApplied();
            instance.transformedBlocks.putAll(p.transformedBlocks());
            instance.ticksUntilUpdate  = 20;
            // Snuff counts, channeling and skill check state are not copied from the saved data;
            // the first skill check waits 40 ticks plus a random extra.
            instance.nextCheckAtTick   = level.m_46467_() + 40L + level.f_46441_.m_188503_(81);
            // The new bar has no players; the first processed pass adds everyone nearby.
            instance.bossBar = new ServerBossEvent(
                    net.minecraft.network.chat.Component.m_237115_("block.thehush.silence_altar.boss_phase_1"),
                    net.minecraft.world.BossEvent.BossBarColor.PURPLE,
                    net.minecraft.world.BossEvent.BossBarOverlay.PROGRESS);
            instances.put(gpos, instance);
        }
    }

    /**
     * Sends to players in this level whose block position is within 48 blocks (2,304 squared) of
     * the altar.
     */
    private static void sendAcousticVacuumToNearby(ServerLevel level, BlockPos pos, int durationTicks) {
        double radiusSq = 48.0 * 48.0;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20183_().m_123331_(pos) <= radiusSq) {
                TheHushMod.NETWORK.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new com.selranor.thehush.network.HushAcousticVacuumPacket(durationTicks));
            }
        }
    }

    private static void sendRitualStateToNearby(
            ServerLevel level, BlockPos pos, int state, @Nullable HushRitualInstance instance) {
        double radiusSq = 48.0 * 48.0;
        // Phase number 0 means no instance, 3 means binding and 1 means seals. With no instance,
        // the remaining time is 0 and the seal array is empty.
        int phaseNum      = (instance == null) ? 0 : (instance.phase == HushRitualPhase.BINDING ? 3 : 1);
        int remainingTicks = (instance == null) ? 0 : instance.remainingTicks;
        int[] sealProgress = (instance != null && instance.sealTimers != null)
                ? instance.sealTimers
                : new int[0];
        int focusTime = HushConfig.ritualSealFocusTimeTicks();
        // One packet is built and sent to each player within 48 blocks; it carries the instance's
        // own timer array and the current focus time.
        HushRitualStatePacket packet = new HushRitualStatePacket(
                state, phaseNum, remainingTicks, pos, sealProgress, focusTime, 0);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20183_().m_123331_(pos) <= radiusSq) {
                TheHushMod.NETWORK.send(
                        PacketDistributor.PLAYER.with(() -> player), packet);
            }
        }
    }

    /**
     * Sends a start or stop ambient action with the phase number to players within 48 blocks of
     * the altar.
     */
    private static void sendRitualAmbientPacket(ServerLevel level, BlockPos pos, boolean start, int phase) {
        com.selranor.thehush.network.HushRitualSoundPacket.Action action = start
                ? com.selranor.thehush.network.HushRitualSoundPacket.Action.START_AMBIENT
                : com.selranor.thehush.network.HushRitualSoundPacket.Action.STOP_AMBIENT;
        com.selranor.thehush.network.HushRitualSoundPacket packet =
                new com.selranor.thehush.network.HushRitualSoundPacket(pos, action, phase);
        double radiusSq = 48.0 * 48.0;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20183_().m_123331_(pos) <= radiusSq) {
                TheHushMod.NETWORK.send(
                        PacketDistributor.PLAYER.with(() -> player), packet);
            }
        }
    }
}
