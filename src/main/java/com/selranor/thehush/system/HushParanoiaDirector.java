/*
 * Schedules per-player paranoia effects on the server. tickPlayer is called for each player with
 * attention, routine score and director stage already computed, and fans out on multiples of the
 * player's tick offset and on game time into helpers. Those helpers check config and wards, roll
 * chances, usually claim a slot through HushHorrorDirector.tryReserve, and then delegate to
 * managers reached through HushWorldEvents. Per-player state lives in concurrent maps keyed by
 * UUID, which clearPlayer and retainPlayers prune together. Behaviour sampling feeds a periodic
 * profile that biases cue choice, and each routine probe updates ignore and reaction counts that
 * scale probe thresholds, side-effect cooldowns and raised attention; panic attacks run as a small
 * state machine advanced across successive calls.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.event.HushParanoiaEvent;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.network.HushFakeMessagePacket;
import com.selranor.thehush.network.HushParanoiaPacket;
import com.selranor.thehush.network.HushTinnitusPacket;
import com.selranor.thehush.util.AttentionTracker;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushPlayerCues;
import com.selranor.thehush.util.HushWeatherGate;
import com.selranor.thehush.util.HushWorldSafety;
import com.selranor.thehush.worldgen.HushGaslightData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.PacketDistributor;

public class HushParanoiaDirector implements HushManager {
   private static final int ROUTINE_PROBE_MIN_SCORE = 45;
   private static final int EFFECT_COOLDOWN_TICKS = 40;
   /**
    * A block counts as a chest when it carries any one of these three tags, so chests under either
    * tag convention or the vanilla tag all qualify.
    */
   private static final TagKey<Block> FORGE_CHESTS = TagKey.m_203882_(Registries.f_256747_, ResourceLocation.m_135820_("forge:chests"));
   private static final TagKey<Block> C_CHESTS = TagKey.m_203882_(Registries.f_256747_, ResourceLocation.m_135820_("c:chests"));
   private static final TagKey<Block> MINECRAFT_CHESTS = TagKey.m_203882_(Registries.f_256747_, ResourceLocation.m_135820_("minecraft:chests"));
   private final HushWorldEvents events;
   private final HushAntiCheatMonitor antiCheatMonitor;

   /**
    * Used by checkHomeReturn to act only on recorded positions that still hold a chest when the
    * player gets home.
    */
   private static boolean isChest(BlockState state) {
      return state.m_204336_(FORGE_CHESTS) || state.m_204336_(C_CHESTS) || state.m_204336_(MINECRAFT_CHESTS);
   }
   /**
    * Accumulated qualifying time toward the long-dark advancement, in ticks; grows by 20 per
    * qualifying check and is capped at the configured requirement.
    */
   private final Map<UUID, Integer> longDarkTicks = new ConcurrentHashMap<>();
   /**
    * True when the player was outside home range at the last check, so arriving near home counts
    * as a return only after leaving first.
    */
   private final Map<UUID, Boolean> homeReturnTracker = new ConcurrentHashMap<>();
   /**
    * Countdown for the ambient watching cue in tickSideEffect, decremented once per tickPlayer
    * call rather than on a cadence.
    */
   private final Map<UUID, Integer> sideEffectCooldowns = new ConcurrentHashMap<>();
   /**
    * Game time before which this player cannot hear another contagion echo; set to 300 plus a
    * random extra when an echo plays for them.
    */
   private final Map<UUID, Long> contagionEchoCooldown = new ConcurrentHashMap<>();
   /**
    * Game time of the last UI effect let through canDispatchEffect; a missing entry reads as 0.
    */
   private final Map<UUID, Long> lastParanoiaEffectTick = new ConcurrentHashMap<>();
   /**
    * Last sampled look vector, compared against the next profiling sample to detect sharp turns.
    */
   private final Map<UUID, Vec3> lastLookMap = new ConcurrentHashMap<>();
   /**
    * Sharp turns since the last classification; the footstep probe also spends it, and more than
    * three turns start stare samples.
    */
   private final Map<UUID, Integer> lookBehindCount = new ConcurrentHashMap<>();
   /**
    * Last sampled position, compared against the next sample to decide whether the player stood
    * still.
    */
   private final Map<UUID, Vec3> lastPosMap = new ConcurrentHashMap<>();
   /**
    * Grows by 10 per still sample, so it approximates ticks stood still when samples are 10 ticks
    * apart; reset by any movement and by classification.
    */
   private final Map<UUID, Integer> stationaryTicksMap = new ConcurrentHashMap<>();

   /**
    * Result of classifyBehavior; pickStageCue maps each profile other than UNKNOWN to its own
    * counter cues.
    */
   public static enum PlayerBehaviorProfile {
      UNKNOWN, RUNNER, FIGHTER, BUILDER, HIDER, STARER
   }

   /**
    * Profile from the most recent classification; the five counters below count samples taken
    * since then and are zeroed when it is set.
    */
   private final Map<UUID, PlayerBehaviorProfile> behaviorProfiles = new ConcurrentHashMap<>();
   private final Map<UUID, Integer> sprintEvents = new ConcurrentHashMap<>();
   private final Map<UUID, Integer> fightEvents = new ConcurrentHashMap<>();
   private final Map<UUID, Integer> buildEvents = new ConcurrentHashMap<>();
   private final Map<UUID, Integer> hideEvents = new ConcurrentHashMap<>();
   private final Map<UUID, Integer> stareEvents = new ConcurrentHashMap<>();
   /**
    * Per-cue-family count of probes delivered to the player, incremented in tickDesensitization.
    */
   private final Map<UUID, EnumMap<HushMemory.CueFamily, Integer>> cueExposureCounts = new ConcurrentHashMap<>();
   /**
    * Consecutive probes delivered while attention was under 35; a reaction takes one off, and the
    * value drives getDesensitizationFactor.
    */
   private final Map<UUID, Integer> consecutiveIgnoredCues = new ConcurrentHashMap<>();
   /**
    * A second, shorter gate set together with the echo cooldown (200 plus a random extra); both
    * must have passed before the player can hear contagion again.
    */
   private final Map<UUID, Long> contagionListenerCooldown = new ConcurrentHashMap<>();
   /**
    * Total probes the player reacted to, used to derive the sensitization factor.
    */
   private final Map<UUID, Integer> reactionCount = new ConcurrentHashMap<>();
   /**
    * Multiplier on probe-raised attention derived from reactions, between 1.0 and 2.0; a missing
    * entry reads as 1.0.
    */
   private final Map<UUID, Float> sensitizationFactor = new ConcurrentHashMap<>();
   /**
    * Holds start time plus 6000; it is both the cooldown before a new attack may start and the
    * base from which phase timing is measured.
    */
   private final Map<UUID, Long> panicAttackExpiry = new ConcurrentHashMap<>();
   private final Map<UUID, Boolean> panicAttackActive = new ConcurrentHashMap<>();
   private final Map<UUID, Integer> panicAttackPhase = new ConcurrentHashMap<>();
   private final Map<UUID, Integer> panicAttackTick = new ConcurrentHashMap<>();
   /**
    * One remembered death position per player, paired with the expiry below; a later death
    * replaces both.
    */
   private final Map<UUID, BlockPos> lastDeathSite = new ConcurrentHashMap<>();
   private final Map<UUID, Long> deathSiteExpiry = new ConcurrentHashMap<>();
   /**
    * Game time and dimension the hysterical cache was built for; -1 forces a rebuild on first use.
    */
   private long hystericalCacheFrame = -1L;
   private ResourceKey<Level> hystericalCacheDimension;
   private final Map<UUID, Boolean> hystericalStatusCache = new HashMap<>();

   /**
    * The anti-cheat monitor is built over the same events hub, so both work against the same
    * managers.
    */
   public HushParanoiaDirector(HushWorldEvents events) {
      this.events = events;
      this.antiCheatMonitor = new HushAntiCheatMonitor(events);
   }

   /**
    * Static entry for client-reported status; forwards to the director owned by the current
    * HushWorldEvents instance and does nothing when none exists, so reports arriving without an
    * instance are dropped.
    */
   public static void reportClientStatus(UUID uuid, boolean hitboxesOn, boolean thirdPersonOn, boolean gammaActive, boolean subtitlesActive, boolean debugScreenActive, boolean minimapActive, boolean entityOverlayActive, long gameTime) {
      HushWorldEvents instance = HushWorldEvents.getInstance();
      if (instance != null) {
         instance.getParanoiaDirector().antiCheatMonitor.reportClientStatus(uuid, hitboxesOn, thirdPersonOn, gammaActive, subtitlesActive, debugScreenActive, minimapActive, entityOverlayActive, gameTime);
      }
   }

   /**
    * Drops every per-player entry for one player, including the anti-cheat monitor's; a new
    * per-player map needs a line here and in retainPlayers or its entries outlive the player. The
    * hysterical cache is left alone because it is rebuilt from the level's players.
    */
   @Override
   public void clearPlayer(UUID uuid) {
      this.longDarkTicks.remove(uuid);
      this.sideEffectCooldowns.remove(uuid);
      this.homeReturnTracker.remove(uuid);
      this.contagionEchoCooldown.remove(uuid);
      this.lastParanoiaEffectTick.remove(uuid);
      this.lastLookMap.remove(uuid);
      this.lookBehindCount.remove(uuid);
      this.lastPosMap.remove(uuid);
      this.stationaryTicksMap.remove(uuid);
      this.antiCheatMonitor.clearPlayer(uuid);
      this.cueExposureCounts.remove(uuid);
      this.consecutiveIgnoredCues.remove(uuid);
      this.contagionListenerCooldown.remove(uuid);
      this.reactionCount.remove(uuid);
      this.sensitizationFactor.remove(uuid);
      this.panicAttackExpiry.remove(uuid);
      this.panicAttackActive.remove(uuid);
      this.panicAttackPhase.remove(uuid);
      this.panicAttackTick.remove(uuid);
      this.lastDeathSite.remove(uuid);
      this.deathSiteExpiry.remove(uuid);
      this.behaviorProfiles.remove(uuid);
      this.sprintEvents.remove(uuid);
      this.fightEvents.remove(uuid);
      this.buildEvents.remove(uuid);
      this.hideEvents.remove(uuid);
      this.stareEvents.remove(uuid);
   }

   /**
    * Prunes the same maps as clearPlayer but keeps only the given players, so panic, death-site
    * and profile state of anyone not in the set is lost.
    */
   @Override
   public void retainPlayers(Set<UUID> onlinePlayers) {
      this.longDarkTicks.keySet().retainAll(onlinePlayers);
      this.sideEffectCooldowns.keySet().retainAll(onlinePlayers);
      this.homeReturnTracker.keySet().retainAll(onlinePlayers);
      this.contagionEchoCooldown.keySet().retainAll(onlinePlayers);
      this.lastParanoiaEffectTick.keySet().retainAll(onlinePlayers);
      this.lastLookMap.keySet().retainAll(onlinePlayers);
      this.lookBehindCount.keySet().retainAll(onlinePlayers);
      this.lastPosMap.keySet().retainAll(onlinePlayers);
      this.stationaryTicksMap.keySet().retainAll(onlinePlayers);
      this.antiCheatMonitor.retainPlayers(onlinePlayers);
      this.cueExposureCounts.keySet().retainAll(onlinePlayers);
      this.consecutiveIgnoredCues.keySet().retainAll(onlinePlayers);
      this.contagionListenerCooldown.keySet().retainAll(onlinePlayers);
      this.reactionCount.keySet().retainAll(onlinePlayers);
      this.sensitizationFactor.keySet().retainAll(onlinePlayers);
      this.panicAttackExpiry.keySet().retainAll(onlinePlayers);
      this.panicAttackActive.keySet().retainAll(onlinePlayers);
      this.panicAttackPhase.keySet().retainAll(onlinePlayers);
      this.panicAttackTick.keySet().retainAll(onlinePlayers);
      this.lastDeathSite.keySet().retainAll(onlinePlayers);
      this.deathSiteExpiry.keySet().retainAll(onlinePlayers);
      this.behaviorProfiles.keySet().retainAll(onlinePlayers);
      this.sprintEvents.keySet().retainAll(onlinePlayers);
      this.fightEvents.keySet().retainAll(onlinePlayers);
      this.buildEvents.keySet().retainAll(onlinePlayers);
      this.hideEvents.keySet().retainAll(onlinePlayers);
      this.stareEvents.keySet().retainAll(onlinePlayers);
   }

   /**
    * Takes one behavioural sample; tickPlayer calls it every 10 offset ticks even during
    * aftermath, so counters keep rising then while classification is skipped. Each counter gains
    * at most one per sample.
    */
   private void tickBehaviorProfiling(ServerPlayer player) {
      UUID uuid = player.m_20148_();
      // A dot product below -0.5 between successive look vectors counts as a sharp turn; for unit
      // vectors that is a turn of more than 120 degrees between samples.
      Vec3 currentLook = player.m_20154_().m_82541_();
      Vec3 lastLook = this.lastLookMap.put(uuid, currentLook);
      if (lastLook != null) {
         double dot = currentLook.m_82526_(lastLook);
         if (dot < -0.5) {
            this.lookBehindCount.merge(uuid, 1, Integer::sum);
         }
      }

      // A sample counts as still when the position changed by less than the 0.05 threshold since
      // the last sample; any larger change resets the still count to 0.
      Vec3 currentPos = player.m_20182_();
      Vec3 lastPos = this.lastPosMap.put(uuid, currentPos);
      if (lastPos != null && currentPos.m_82557_(lastPos) < 0.05) {
         this.stationaryTicksMap.merge(uuid, 10, Integer::sum);
      } else {
         this.stationaryTicksMap.put(uuid, 0);
      }

      // Each of these checks adds one sample to its own counter, and a single sample can count
      // toward several profiles at once.
      if (player.m_20142_()) {
         this.sprintEvents.merge(uuid, 1, Integer::sum);
      }

      // Counts a fight sample when the two tick values differ by less than 10.
      if (player.f_19797_ - player.m_21215_() < 10L) {
         this.fightEvents.merge(uuid, 1, Integer::sum);
      }

      if (player.m_21205_().m_41720_() instanceof BlockItem) {
         this.buildEvents.merge(uuid, 1, Integer::sum);
      }

      if (player.m_6047_()) {
         this.hideEvents.merge(uuid, 1, Integer::sum);
      }

      // Once more than three sharp turns have piled up, every later sample adds a stare sample
      // until classification resets the turn count; for example, four turns early in a window
      // followed by 20 samples give 20 stare samples.
      int behind = this.lookBehindCount.getOrDefault(uuid, 0);
      if (behind > 3) {
         this.stareEvents.merge(uuid, 1, Integer::sum);
      }
   }

   /**
    * Turns the window's counters into a profile, then zeros them together with the turn and still
    * counts so the next window starts fresh; runs every 1200 offset ticks.
    */
   private void classifyBehavior(UUID uuid) {
      int sprint = this.sprintEvents.getOrDefault(uuid, 0);
      int fight = this.fightEvents.getOrDefault(uuid, 0);
      int build = this.buildEvents.getOrDefault(uuid, 0);
      int hide = this.hideEvents.getOrDefault(uuid, 0);
      int stare = this.stareEvents.getOrDefault(uuid, 0);
      PlayerBehaviorProfile prof;
      // Checks run in this order and the first match wins: fight and sprint need a strict lead,
      // builder wins ties with fight but not with hide, and hider wins whenever hide is at least
      // sprint. Example: sprint 5, fight 2, build 1, hide 0 gives RUNNER; sprint 3, hide 3 and the
      // rest 0 gives HIDER.
      if (sprint == 0 && fight == 0 && build == 0 && hide == 0 && stare == 0) {
         prof = PlayerBehaviorProfile.UNKNOWN;
      } else if (fight > sprint && fight > build && fight > hide) {
         prof = PlayerBehaviorProfile.FIGHTER;
      } else if (sprint > build && sprint > hide && sprint > fight) {
         prof = PlayerBehaviorProfile.RUNNER;
      } else if (build > hide && build >= fight) {
         prof = PlayerBehaviorProfile.BUILDER;
      } else if (hide >= sprint) {
         prof = PlayerBehaviorProfile.HIDER;
      } else if (stare > 15) {
         prof = PlayerBehaviorProfile.STARER;
      } else {
         prof = PlayerBehaviorProfile.UNKNOWN;
      }

      this.behaviorProfiles.put(uuid, prof);
      this.sprintEvents.put(uuid, 0);
      this.fightEvents.put(uuid, 0);
      this.buildEvents.put(uuid, 0);
      this.hideEvents.put(uuid, 0);
      this.stareEvents.put(uuid, 0);
      this.lookBehindCount.put(uuid, 0);
      this.stationaryTicksMap.put(uuid, 0);
   }

   /**
    * Runs every paranoia behaviour for one player on one call, with cadences picked from
    * playerTickOffset and a few keyed to the level's game time; callers supply the attention,
    * routine score, stage and nearby-hush flag, which are only read here.
    */
   public void tickPlayer(ServerPlayer player, ServerLevel level, List<HushEntity> levelHushes, int attention, int routineScore, HushMemory.DirectorStage stage, int playerTickOffset, boolean hushNearby) {
      UUID uuid = player.m_20148_();
      long ticks = level.m_46467_();
      // Sampling and anti-cheat run before the aftermath check, so they continue during aftermath
      // while every effect below is skipped.
      if (playerTickOffset % 10 == 0) {
         this.tickBehaviorProfiling(player);
         this.antiCheatMonitor.tickAntiCheat(player);
         this.antiCheatMonitor.tickNightVisionRemoval(player, routineScore);
      }

      if (HushHorrorDirector.isInAftermath(level, player)) {
         return;
      }

      // Each cadence uses the player's offset and several can fire in one call; at offset 1200 the
      // 10, 20, 40, 60, 120, 200, 400, 600 and 1200 steps all run, in this order.
      if (playerTickOffset % 10 == 0) {
         this.tickEvery10(level, player, uuid, levelHushes, hushNearby, attention);
      }

      if (playerTickOffset % 20 == 0) {
         this.tickEvery20(level, player, uuid, levelHushes, attention, routineScore, hushNearby);
      }

      if (playerTickOffset % 40 == 0) {
         this.tickEvery40(level, player, uuid, attention, hushNearby, levelHushes, routineScore);
         this.tickDeathSiteHaunting(level, player, uuid);
      }

      if (playerTickOffset % 60 == 0) {
         this.tickEvery60(level, player, routineScore);
      }

      if (playerTickOffset % 120 == 0) {
         this.tickEvery120(level, player, routineScore);
      }

      if (playerTickOffset % 200 == 0) {
         this.tickEvery200(level, player, uuid, attention, routineScore, hushNearby);
      }

      if (playerTickOffset % 400 == 0) {
         this.tickMetaScreenEvents(level, player, uuid, attention);
      }

      if (playerTickOffset % 600 == 0) {
         this.tickEvery600(level, player, routineScore, hushNearby);
      }

      // Classification runs just before tickEvery1200, and later probes read the fresh profile
      // through pickStageCue.
      if (playerTickOffset % 1200 == 0) {
         this.classifyBehavior(uuid);
         this.tickEvery1200(level, player, uuid, attention, hushNearby, routineScore);
      }

      // The side-effect countdown advances on every call past the aftermath check, not on a
      // cadence.
      this.tickSideEffect(level, player, routineScore);
      // These three are keyed to game time rather than the offset, so every player is evaluated on
      // the same ticks; the panic-attack timing assumes this 20-tick spacing.
      if (ticks % 20L == 0L) {
         this.tickExtremeRareEvents(level, player, attention, routineScore);
         this.tickRoutineProbe(level, player, attention, routineScore, stage);
         this.tickPanicAttack(level, player, uuid, attention, hushNearby, ticks);
      }
   }

   /**
    * Outside wards, with a hush reported nearby and attention at least 35, plays a whisper from
    * the first hush within 20 blocks (400 is 20 squared) in list order, not the nearest one.
    */
   private void tickEvery10(ServerLevel level, ServerPlayer player, UUID uuid, List<HushEntity> levelHushes, boolean hushNearby, int attention) {
      if (!HushWardRegistry.isInsideWard(level, player.m_20183_())) {
         if (hushNearby && attention >= 35) {
            double r20sq = 400.0;
            HushEntity firstBehind = null;
            for (HushEntity lh : levelHushes) {
               if (lh.m_20280_(player) <= r20sq) {
                  firstBehind = lh;
                  break;
               }
            }
            if (firstBehind != null) {
               this.events.getAudioDirector().tryPlayWhisperBehind(level, player, firstBehind);
            }
         }
      }
   }

   /**
    * Runs the 20-step work: long-dark tracking, texture-glitch triggers, ward glow, the tooltip
    * advancement, the state packet to the client and contagion.
    */
   private void tickEvery20(ServerLevel level, ServerPlayer player, UUID uuid, List<HushEntity> levelHushes, int attention, int routineScore, boolean hushNearby) {
      this.tickLongDarkAdvancement(level, player);
      this.events.getTextureGlitchManager().tickTrigger(level, player, routineScore, hushNearby);
      boolean nearWard = HushWardRegistry.isInsideWard(level, player.m_20183_());
      // Holding the ward candle in either hand gives the same glow as standing inside a ward.
      boolean holdingWard = player.m_21205_().m_150930_(((Block)ModBlocks.HUSH_WARD_CANDLE.get()).m_5456_()) || player.m_21206_().m_150930_(((Block)ModBlocks.HUSH_WARD_CANDLE.get()).m_5456_());
      if (nearWard || holdingWard) {
         level.m_8767_((SimpleParticleType)ModParticles.HUSH_GLOW.get(), player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(), 2, 0.4, 0.1, 0.4, 0.01);
      }

      // When tooltip glitches are disabled a score of 0 is sent, which also keeps the advancement
      // below from being granted.
      int scoreToSend = HushConfig.tooltipGlitchesEnabled() ? routineScore : 0;
      // The persistent flag makes the grant happen once per player rather than on every 20-step
      // call.
      if (scoreToSend > 0 && !player.getPersistentData().m_128471_("thehush:granted_tooltip_glitch")) {
         player.getPersistentData().m_128379_("thehush:granted_tooltip_glitch", true);
         HushAdvancements.grant(player, "tooltip_glitch");
      }

      // The same sanity value feeds the heartbeat interval, the packet and the contagion check.
      float sanityToSend = this.events.getSanityManager().getSanity(uuid);
      int hbInterval = this.events.getAudioDirector().computeHeartbeatInterval(level, player, attention, sanityToSend, hushNearby, levelHushes);
      byte tensionBandOrdinal = (byte)HushMemory.getTensionBand(player).ordinal();
      // Sends score, heartbeat interval, sanity and tension-band ordinal to this player's client
      // only.
      TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> {
         return player;
      }), new HushParanoiaPacket(scoreToSend, hbInterval, sanityToSend, tensionBandOrdinal));
      this.tickContagiousParanoia(level, player, uuid, sanityToSend);
   }

   /**
    * Rebuilding clears the map, so a player not in this level reads as not hysterical through
    * getOrDefault.
    */
   private void ensureHystericalCache(ServerLevel level) {
      long now = level.m_46467_();
      // Hysterical status is computed once per level and game-time value and reused by every
      // player in that level ticked at that time. This keeps the per-player sanity lookups from
      // repeating for each observer.
      if (this.hystericalCacheFrame == now && level.m_46472_().equals(this.hystericalCacheDimension)) {
         return;
      }
      this.hystericalCacheFrame = now;
      this.hystericalCacheDimension = level.m_46472_();
      this.hystericalStatusCache.clear();
      for (ServerPlayer p : level.m_6907_()) {
         this.hystericalStatusCache.put(p.m_20148_(), HushContagionRules.isHysterical(this.events.getSanityManager().getSanity(p.m_20148_()), p.getPersistentData().m_128471_("thehush:marked")));
      }
   }

   /**
    * Lets a player who is not broken be affected by others in the same level: broken players
    * within the configured radius may trigger a footstep echo, and hysterical players within 8
    * blocks may set off the mass-hysteria whisper and message.
    */
   private void tickContagiousParanoia(ServerLevel level, ServerPlayer player, UUID uuid, float sanity) {
      if (!HushConfig.sharedParanoiaEnabled()) {
         return;
      }
      boolean marked = player.getPersistentData().m_128471_("thehush:marked");
      // Broken players only act as sources here; the whole branch is skipped for them.
      if (!HushContagionRules.isBroken(sanity, marked)) {
         long now = level.m_46467_();
         // Both cooldowns must have passed; either one still running ends the call before the
         // cache is touched.
         if (now < this.contagionEchoCooldown.getOrDefault(uuid, 0L)) {
            return;
         }
         if (now < this.contagionListenerCooldown.getOrDefault(uuid, 0L)) {
            return;
         }
         this.ensureHystericalCache(level);
         double radius = HushConfig.contagionRadius();
         double chance = HushConfig.contagionChance();
         int hystericalCount = 0;
         boolean echoed = false;
         // The hysterical count uses a fixed 8 blocks (64 is 8 squared) and the cached status,
         // while the echo uses the configured radius and chance through shouldEchoTrigger, with a
         // fresh sanity lookup and roll per broken player.
         for (ServerPlayer other : level.m_6907_()) {
            if (other != player) {
               if (this.hystericalStatusCache.getOrDefault(other.m_20148_(), false)) {
                  double distSq = player.m_20280_(other);
                  if (distSq <= 64.0) {
                     hystericalCount++;
                  }
               }
               boolean otherMarked = other.getPersistentData().m_128471_("thehush:marked");
               if (HushContagionRules.isBroken(this.events.getSanityManager().getSanity(other.m_20148_()), otherMarked)) {
                  double distSq = player.m_20280_(other);
                  double roll = level.f_46441_.m_188500_();
                  // At most one echo per call: once echoed is set, later broken players are not
                  // tested, though the loop keeps counting hysterical players.
                  if (!echoed && HushContagionRules.shouldEchoTrigger(distSq, radius, roll, chance)) {
                     this.events.getAudioDirector().playFootstepBehind(level, player, 0.35F);
                     this.contagionEchoCooldown.put(uuid, now + 300L + level.f_46441_.m_188503_(300));
                     this.contagionListenerCooldown.put(uuid, now + 200L + level.f_46441_.m_188503_(200));
                     echoed = true;
                  }
               }
            }
         }
         // Needs at least two hysterical players within 8 blocks and an amplifier above 1; the
         // chance is 0.15 times the excess, so an amplifier of 1.5 gives 7.5%.
         if (hystericalCount >= 2) {
            float amp = HushContagionRules.getMassHysteriaAmplifier(hystericalCount);
            if (amp > 1.0F && level.f_46441_.m_188501_() < 0.15F * (amp - 1.0F)) {
               if (!player.getPersistentData().m_128471_("thehush:granted_mass_hysteria")) {
                  player.getPersistentData().m_128379_("thehush:granted_mass_hysteria", true);
                  HushAdvancements.grant(player, "mass_hysteria");
               }
               this.events.getAudioDirector().playWhisperSanity(level, player);
               player.m_240418_(Component.m_237115_("message.thehush.mass_hysteria"), true);
            }
         }
      }
   }

   /**
    * Runs the 40-step work: sanity update with group context, home-return check, pet reactions,
    * light dimming, environmental sabotage and a thunder-masked silhouette.
    */
   private void tickEvery40(ServerLevel level, ServerPlayer player, UUID uuid, int attention, boolean hushNearby, List<HushEntity> levelHushes, int routineScore) {
      // The cache is refreshed here as well because this step needs hysterical status even when
      // contagion is disabled or returned early.
      this.ensureHystericalCache(level);
      int nearbyTeammates = 0;
      int hystericalCount = 0;
      double groupRangeSq = 64.0;
      // Counts other players within 8 blocks and how many of them are hysterical; both numbers go
      // to the sanity manager.
      for (ServerPlayer other : level.m_6907_()) {
         if (other != player && player.m_20280_(other) <= groupRangeSq) {
            nearbyTeammates++;
            if (this.hystericalStatusCache.getOrDefault(other.m_20148_(), false)) {
               hystericalCount++;
            }
         }
      }
      this.events.getSanityManager().tick(level, player, attention, hushNearby, this.events.getAudioDirector(), this.events.getHallucinationManager(), this.events.getSabotageManager(), levelHushes, nearbyTeammates, hystericalCount);
      this.checkHomeReturn(level, player, routineScore);
      this.events.getPetReactionManager().checkPetsNear(level, player, routineScore, levelHushes);
      // The dimming range scales with scare intensity; intensity 1.5 gives 18 blocks and a squared
      // range of 324.
      double dimmingRange = 12.0 * HushConfig.scareIntensity();
      double dimmingRangeSq = dimmingRange * dimmingRange;
      boolean hushWithinRange = false;
      for (HushEntity lh : levelHushes) {
         if (lh.m_20280_(player) <= dimmingRangeSq) {
            hushWithinRange = true;
            break;
         }
      }
      this.events.getSabotageManager().tickDimmingLights(level, player, hushWithinRange);
      if (HushConfig.environmentalSabotageEnabled() && (attention >= 50 || routineScore >= 60) && !HushWardRegistry.isInsideWard(level, player.m_20183_())) {
         // One roll picks a band: below 0.12 a phantom block sound, up to 0.2 a flicker, up to
         // 0.26 an item frame turn and up to 0.31 a lever flip, about 12%, 8%, 6% and 5%. Each
         // band reserves on its own; if a reservation is refused, the else-if chain tests the next
         // band with the same roll, so a roll of 0.05 can still end in a flicker.
         float sabotageRoll = level.f_46441_.m_188501_();
         if (sabotageRoll < 0.12F && HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.PERSONALIZED, HushHorrorDirector.Modality.ENVIRONMENT)) {
            this.events.getSabotageManager().tryPlayPhantomBlockSound(level, player);
         } else if (sabotageRoll < 0.2F && HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.PERSONALIZED, HushHorrorDirector.Modality.ENVIRONMENT)) {
            this.events.getSabotageManager().tryFlickerRandomBlock(level, player);
         } else if (sabotageRoll < 0.26F && HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.PERSONALIZED, HushHorrorDirector.Modality.ENVIRONMENT)) {
            this.events.getSabotageManager().tryRotateItemFrame(level, player);
         } else if (sabotageRoll < 0.31F && HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.PERSONALIZED, HushHorrorDirector.Modality.ENVIRONMENT)) {
            this.events.getSabotageManager().tryFlipLever(level, player);
         }
      }
      // A 25% silhouette, only when both weather checks pass, reserved as a minor visual event.
      if (level.m_46470_() && HushWeatherGate.isThunderMasking(level) && level.f_46441_.m_188501_() < 0.25F && HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.MINOR, HushHorrorDirector.Modality.VISUAL)) {
         this.events.getHallucinationManager().spawnSilhouetteHallucination(level, player, this.events.getAudioDirector(), this.events.getSabotageManager());
      }
   }

   private void tickEvery60(ServerLevel level, ServerPlayer player, int routineScore) {
      if (player.m_20142_() && player.m_20096_()) {
         this.events.getAcousticMirrorManager().tryQueueSprint(level, player, routineScore);
      }
   }

   private void tickEvery120(ServerLevel level, ServerPlayer player, int routineScore) {
      if (HushConfig.canToggleDoors()) {
         this.events.getSabotageManager().trySabotageDoors(level, player, routineScore);
      }
   }

   /**
    * Outside wards, may send a fake error, schedule block corruption or play a phantom step; the
    * three are tested independently, so more than one can happen in the same call.
    */
   private void tickEvery200(ServerLevel level, ServerPlayer player, UUID uuid, int attention, int routineScore, boolean hushNearby) {
      if (!HushWardRegistry.isInsideWard(level, player.m_20183_())) {
         // canDispatchEffect records the current tick as a side effect. It sits after the cheap
         // config, score and sanity checks and the random roll, but before the reservation, so the
         // 40-tick window is spent even when the reservation fails.
         if (HushConfig.fakeErrorMessagesEnabled() && routineScore >= 80 && attention >= 80 && this.events.getSanityManager().getSanity(uuid) < 40.0F && level.f_46441_.m_188501_() < 0.25F && this.canDispatchEffect(uuid, level.m_46467_()) && HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.PERSONALIZED, HushHorrorDirector.Modality.UI)) {
            HushParanoiaEvent event = new HushParanoiaEvent(player, "fake_error_message");
            if (!MinecraftForge.EVENT_BUS.post(event)) {
               HushFakeUiManager.sendFakeError(player);
            }
         }
         // Corruption needs a nearby hush, attention 30 or more and the configured chance, and is
         // not reserved through the horror director.
         if (hushNearby && attention >= 30 && HushConfig.corruptionEnabled() && level.f_46441_.m_188501_() < (float)HushConfig.corruptionChance()) {
            this.events.getCorruptionManager().scheduleBlockCorruption(level, player);
         }
         // Phantom step: attention 60 or more, a 10% roll and a minor environment reservation.
         if (HushConfig.environmentalSabotageEnabled() && attention >= 60 && level.f_46441_.m_188501_() < 0.1F && HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.MINOR, HushHorrorDirector.Modality.ENVIRONMENT)) {
            this.events.getSabotageManager().tryPlayPhantomStep(level, player);
         }

      }
   }

   /**
    * Every 600 offset ticks outside wards, tries to gaslight the player's home once routine score
    * reaches 65 and remote sabotage is enabled, after a personalized environment reservation.
    */
   private void tickEvery600(ServerLevel level, ServerPlayer player, int routineScore, boolean hushNearby) {
      if (!HushWardRegistry.isInsideWard(level, player.m_20183_())) {
         if (HushConfig.remoteBaseSabotageEnabled() && routineScore >= 65 && HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.PERSONALIZED, HushHorrorDirector.Modality.ENVIRONMENT)) {
            this.events.getSabotageManager().tryGaslightHome(level, player, routineScore);
         }

      }
   }

   /**
    * Every 1200 offset ticks outside wards, may add a fake player entry or send a fake crash
    * through the UI manager.
    */
   private void tickEvery1200(ServerLevel level, ServerPlayer player, UUID uuid, int attention, boolean hushNearby, int routineScore) {
      if (!HushWardRegistry.isInsideWard(level, player.m_20183_())) {
         // The fixed 75 and the configured threshold must both be met, so a configured 60 still
         // needs 75. Whenever canDispatchEffect passes here, the crash check below fails its own
         // canDispatchEffect in the same call, since zero ticks have passed.
         if (HushConfig.fakePlayerEntriesEnabled() && routineScore >= 75 && routineScore >= HushConfig.fakePlayerRoutineThreshold() && level.f_46441_.m_188501_() < (float)HushConfig.fakePlayerChance() && this.canDispatchEffect(uuid, level.m_46467_()) && HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.PERSONALIZED, HushHorrorDirector.Modality.UI)) {
            HushFakeUiManager.sendFakePlayerEntry(level, player);
         }

         // Here the dispatch window is checked before the 15% roll, so a failed roll still uses up
         // the 40-tick window; at offsets that are multiples of 1200, tickEvery200 has already run
         // in the same call and may have taken the window.
         if (HushConfig.fakeErrorMessagesEnabled() && routineScore >= 90 && attention >= 90 && this.events.getSanityManager().getSanity(uuid) < 40.0F && this.canDispatchEffect(uuid, level.m_46467_()) && level.f_46441_.m_188501_() < 0.15F && HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.MAJOR, HushHorrorDirector.Modality.UI)) {
            HushParanoiaEvent crashEvent = new HushParanoiaEvent(player, "fake_crash_message");
            if (!MinecraftForge.EVENT_BUS.post(crashEvent)) {
               HushFakeUiManager.sendFakeCrash(player);
            }
         }

      }
   }

   /**
    * Every 400 offset ticks, a 2% chance of meta screen 0 for 140 ticks when attention is at least
    * 95 and sanity under 15, reserved as a major UI event.
    */
   private void tickMetaScreenEvents(ServerLevel level, ServerPlayer player, UUID uuid, int attention) {
      float sanity = this.events.getSanityManager().getSanity(uuid);
      if (attention >= 95 && sanity < 15.0F && level.f_46441_.m_188501_() < 0.02F && HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.MAJOR, HushHorrorDirector.Modality.UI)) {
         HushFakeUiManager.sendMetaScreen(player, (byte)0, 140);
      }

   }

   /**
    * Every 20 game ticks, the config probability gate is rolled first, then attention 90 or
    * routine 85 is required; the advancement is granted on the first pass, before any effect is
    * chosen.
    */
   private void tickExtremeRareEvents(ServerLevel level, ServerPlayer player, int attention, int routineScore) {
      if (HushConfig.extremeRareEventsEnabled()) {
         // The gate passes when the roll is below the configured probability, so 0.001 lets about
         // one check in a thousand through.
         if (!(level.f_46441_.m_188501_() >= (float)HushConfig.extremeRareEventProbability())) {
            if (attention >= 90 || routineScore >= 85) {
               if (!player.getPersistentData().m_128471_("thehush:granted_extreme_rare_event")) {
                  player.getPersistentData().m_128379_("thehush:granted_extreme_rare_event", true);
                  HushAdvancements.grant(player, "extreme_rare_event");
               }
               // 10% go to meta screen 3 for 80 ticks; otherwise a second roll splits the rest in
               // quarters, giving 22.5% each to the effect pair, the fake consume message, the
               // corruption attempt and a ghost message.
               if (level.f_46441_.m_188501_() < 0.1F) {
                  HushFakeUiManager.sendMetaScreen(player, (byte)3, 80);
               } else {
                  double roll = level.f_46441_.m_188500_();
                  if (roll < 0.25) {
                     player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 40, 0, false, false, false));
                     player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 40, 0, false, false, false));
                  } else {
                     ItemStack held;
                     // The fake consume message formats the held stack's display name into the
                     // resolved text and only goes out on a further 30% roll.
                     if (roll < 0.5) {
                        held = player.m_21205_();
                        if (!held.m_41619_() && level.f_46441_.m_188501_() < 0.3F) {
                           TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> {
                              return player;
                           }), new HushFakeMessagePacket(String.format(HushFakeUiManager.resolveRaw("fake_message.thehush.item_consume"), held.m_41786_().getString()), 40));
                        }
                     } else if (roll < 0.75) {
                        if (HushConfig.corruptionEnabled()) {
                           BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
                           // Tries up to 16 random spots around the player's block, shifted by 4
                           // horizontally and 2 vertically; the loop stops at the first spot that
                           // the world-safety check allows and the corruption manager reports
                           // applied, and ends with no effect if none does.
                           for(int i = 0; i < 16; ++i) {
                              int x = player.m_20183_().m_123341_() + level.f_46441_.m_188503_(9) - 4;
                              int z = player.m_20183_().m_123343_() + level.f_46441_.m_188503_(9) - 4;
                              int y = player.m_20183_().m_123342_() + level.f_46441_.m_188503_(5) - 2;
                              probe.m_122178_(x, y, z);
                              BlockState stateAtProbe = level.m_8055_(probe);
                              if (HushWorldSafety.canBreakBlock(level, probe, stateAtProbe) && this.events.getCorruptionManager().applyInstantCorruption(level, probe)) {
                                 break;
                              }
                           }
                        }
                     } else {
                        // Picks one of eight ghost keys, numbered 0 to 7, resolves it to raw text
                        // and sends it to the player.
                        String ghostKey = "ghost.thehush." + level.f_46441_.m_188503_(8);
                        player.m_240418_(Component.m_237113_(HushFakeUiManager.resolveRaw(ghostKey)), true);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Outside wards and in any stage other than DORMANT or HUNT, plays one stage-appropriate cue
    * once HushMemory allows a probe, then updates the ignore and reaction state and may raise
    * attention.
    */
   private void tickRoutineProbe(ServerLevel level, ServerPlayer player, int attention, int routineScore, HushMemory.DirectorStage stage) {
      if (stage != HushMemory.DirectorStage.DORMANT && stage != HushMemory.DirectorStage.HUNT) {
         if (!HushWardRegistry.isInsideWard(level, player.m_20183_())) {
            // The threshold is 18 in OBSERVE and 45 in other active stages; a desensitization
            // factor above 1 lowers it, so 6 ignored probes give 1.5 and 45/1.5 = 30, and 10 or
            // more give 2.0 and 22, with a floor of 10, so OBSERVE at 2.0 gives 10 rather than 9.
            int minimumScore = stage == HushMemory.DirectorStage.OBSERVE ? 18 : 45;
            UUID uuid = player.m_20148_();
            float desensFactor = this.getDesensitizationFactor(uuid);
            if (desensFactor > 1.0F) {
               minimumScore = Math.max(10, (int)(minimumScore / desensFactor));
            }
            if (!HushMemory.canTriggerProbe(player, minimumScore)) {
               return;
            }
            // A player still for more than 120 sampled ticks, at least 13 still samples in a row,
            // gets a 50% chance of the cue being replaced with a flicker.
            int campingTicks = this.stationaryTicksMap.getOrDefault(uuid, 0);
            int turnsCount = this.lookBehindCount.getOrDefault(uuid, 0);
            HushMemory.CueFamily cue = this.pickStageCue(level, player, stage);
            if (campingTicks > 120 && level.f_46441_.m_188501_() < 0.5F) {
               cue = HushMemory.CueFamily.FLICKER;
            }
            // NONE and any unlisted family fall to AUDIO, so a reservation is still attempted;
            // playback then does nothing for them, but the probe is still marked and counted.
            HushHorrorDirector.Modality modality;
            switch (cue) {
               case FOOTSTEP:
               case BREATH:
               case MIMIC_BREAK:
               case WATCHING:
                  modality = HushHorrorDirector.Modality.AUDIO;
                  break;
               case FLICKER:
                  modality = HushHorrorDirector.Modality.ENVIRONMENT;
                  break;
               case HALLUCINATION:
                  modality = HushHorrorDirector.Modality.VISUAL;
                  break;
               default:
                  modality = HushHorrorDirector.Modality.AUDIO;
            }

            HushHorrorDirector.Modality modality1 = modality;
            if (HushHorrorDirector.tryReserve(level, player, HushHorrorDirector.EventTier.MINOR, modality1)) {
               switch (cue) {
                  case FOOTSTEP:
                     // Three or more sharp turns give a fixed, louder step and spend two turns, so
                     // 5 becomes 3; otherwise the volume falls between 0.28 and 0.40.
                     if (turnsCount >= 3) {
                        this.events.getAudioDirector().playFootstepBehind(level, player, 0.35F);
                        this.lookBehindCount.put(uuid, Math.max(0, turnsCount - 2));
                     } else {
                        this.events.getAudioDirector().playFootstepBehind(level, player, 0.28F + level.f_46441_.m_188501_() * 0.12F);
                     }
                     if (!player.getPersistentData().m_128471_("thehush:granted_footsteps_behind")) {
                        player.getPersistentData().m_128379_("thehush:granted_footsteps_behind", true);
                        HushAdvancements.grant(player, "footsteps_behind");
                     }
                     break;
                  case BREATH:
                     this.events.getAudioDirector().playOffsetCue(level, player, (SoundEvent)ModSounds.HUSH_AMBIENT.get(), 175.0 + level.f_46441_.m_188500_() * 30.0, 1.5, 0.28F, 0.45F + level.f_46441_.m_188501_() * 0.12F);
                     HushPlayerCues.sendLocalParticles(level, player, (SimpleParticleType)ModParticles.HUSH_DARKNESS.get(), player.m_20185_(), player.m_20186_() + 1.15, player.m_20189_(), 3, 0.16, 0.08, 0.16, 0.002);
                     break;
                  case MIMIC_BREAK:
                     this.events.getAudioDirector().playOffsetCue(level, player, (SoundEvent)ModSounds.HUSH_MIMIC_BREAK.get(), level.f_46441_.m_188500_() * 360.0, 10.0 + level.f_46441_.m_188503_(9), 0.45F, 0.85F + level.f_46441_.m_188501_() * 0.15F);
                     break;
                  case WATCHING:
                     this.events.getAudioDirector().playOffsetCue(level, player, (SoundEvent)ModSounds.HUSH_WATCHING.get(), 90.0 + level.f_46441_.m_188500_() * 180.0, 5.0 + level.f_46441_.m_188503_(5), 0.25F, 0.7F + level.f_46441_.m_188501_() * 0.15F);
                     break;
                  case FLICKER:
                     this.events.getSabotageManager().flickerRememberedLight(level, player, this.events.getAudioDirector());
                     break;
                  case HALLUCINATION:
                     float roll = level.f_46441_.m_188501_();
                     if (roll < 0.3F) {
                        this.events.getHallucinationManager().spawnCornerPeek(level, player, this.events.getAudioDirector(), this.events.getSabotageManager());
                     } else if (roll < 0.6F) {
                        this.events.getHallucinationManager().spawnSilhouetteHallucination(level, player, this.events.getAudioDirector(), this.events.getSabotageManager());
                     } else {
                        this.events.getHallucinationManager().performHallucination(level, player, this.events.getAudioDirector(), this.events.getSabotageManager());
                     }
                     break;
                  default:
                     break;
               }
               // The probe is recorded and the ignore and reaction counts update before the
               // factors are read, so this probe already affects the attention raise below.
               HushMemory.markProbe(player, cue, level.f_46441_);
               this.tickDesensitization(uuid, cue, attention);
               float finalDesensFactor = this.getDesensitizationFactor(uuid);
               float sensFactor = this.getSensitizationFactor(uuid);
               float combinedFactor = finalDesensFactor * sensFactor;
               // Raised attention is 12 plus routineScore/3 (integer division) plus twice
               // HushMemory's ignored-cue count, times scare intensity and both factors, rounded
               // and capped at 55; routine 60, 3 ignored, intensity 1 and factors of 1 give 12 +
               // 20 + 6 = 38.
               int probeAttention = Math.min(55, (int)Math.round((12 + routineScore / 3 + HushMemory.getIgnoredCues(player) * 2) * HushConfig.scareIntensity() * combinedFactor));
               // A probe only raises attention; a lower computed value leaves it unchanged.
               if (probeAttention > attention) {
                  AttentionTracker.setAttention(player, probeAttention);
               }

            }
         }
      }
   }

   /**
    * A probe delivered while attention is under 35 counts as ignored; at 35 or more it counts as a
    * reaction, takes one off the ignored streak and raises the sensitization factor by 0.04 per
    * reaction, capped at 2.0 from 25 reactions, so 10 reactions give 1.4.
    */
   private void tickDesensitization(UUID uuid, HushMemory.CueFamily cue, int attention) {
      EnumMap<HushMemory.CueFamily, Integer> counts = this.cueExposureCounts.computeIfAbsent(uuid, k -> new EnumMap<>(HushMemory.CueFamily.class));
      counts.merge(cue, 1, Integer::sum);
      if (attention < 35) {
         this.consecutiveIgnoredCues.merge(uuid, 1, Integer::sum);
      } else {
         this.consecutiveIgnoredCues.put(uuid, Math.max(0, this.consecutiveIgnoredCues.getOrDefault(uuid, 0) - 1));
         int reacted = this.reactionCount.merge(uuid, 1, Integer::sum);
         float sens = 1.0F + Math.min(1.0F, reacted * 0.04F);
         this.sensitizationFactor.put(uuid, sens);
      }

   }

   private float getSensitizationFactor(UUID uuid) {
      return this.sensitizationFactor.getOrDefault(uuid, 1.0F).floatValue();
   }

   /**
    * An ignored streak of 0 to 2 gives 1.0, 3 to 9 gives 1 plus 0.125 per probe beyond 2 (6 gives
    * 1.5, 9 gives 1.875), and 10 or more gives 2.0.
    */
   private float getDesensitizationFactor(UUID uuid) {
      int ignored = this.consecutiveIgnoredCues.getOrDefault(uuid, 0);
      if (ignored <= 2) {
         return 1.0F;
      } else {
         return ignored >= 10 ? 2.0F : 1.0F + (ignored - 2) * 0.125F;
      }
   }

   /**
    * Allows one UI effect per 40 ticks per player and records the tick only when it allows one;
    * with no record the last tick reads as 0, so nothing passes before game time 40.
    */
   private boolean canDispatchEffect(UUID uuid, long gameTime) {
      long last = this.lastParanoiaEffectTick.getOrDefault(uuid, 0L);
      if (gameTime - last >= 40L) {
         this.lastParanoiaEffectTick.put(uuid, gameTime);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Called every 20 game ticks. An attack starts when sanity is under 15, attention 65 or more
    * and a hush is nearby, unless the stored expiry has not passed, so starts are at least 6000
    * ticks apart; once active it runs to the end regardless of those conditions.
    */
   private void tickPanicAttack(ServerLevel level, ServerPlayer player, UUID uuid, int attention, boolean hushNearby, long gameTime) {
      if (HushConfig.panicAttacksEnabled()) {
         float sanity = this.events.getSanityManager().getSanity(uuid);
         boolean shouldTrigger = sanity < 15.0F && attention >= 65 && hushNearby;
         Boolean active = this.panicAttackActive.getOrDefault(uuid, false);
         if (!active && shouldTrigger) {
            long expiry = this.panicAttackExpiry.getOrDefault(uuid, 0L);
            if (gameTime < expiry) {
               return;
            }
            this.panicAttackActive.put(uuid, true);
            this.panicAttackPhase.put(uuid, 0);
            this.panicAttackTick.put(uuid, 0);
            this.panicAttackExpiry.put(uuid, gameTime + 6000L);
         } else if (active) {
            int phase = this.panicAttackPhase.getOrDefault(uuid, 0);
            // The attack started 6000 ticks before its stored expiry.
            long phaseAge = gameTime - (this.panicAttackExpiry.getOrDefault(uuid, 0L) - 6000L);

            // Phase 0 counts calls: a whisper on the first call after the start, a footstep six
            // calls later and tinnitus six after that, about 260 ticks after the start. By then
            // phaseAge already exceeds 30, 70 and 120, so phases 1, 2 and 3 each fire on the next
            // three calls, 20 ticks apart.
            switch (phase) {
               case 0:
                  int tick = this.panicAttackTick.getOrDefault(uuid, 0);
                  if (tick == 0) {
                     this.events.getAudioDirector().playWhisperSanity(level, player);
                  } else if (tick == 6) {
                     this.events.getAudioDirector().playFootstepBehind(level, player, 0.55F);
                  } else if (tick == 12) {
                     TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> {
                        return player;
                     }), new HushTinnitusPacket(200));
                     // Returning here keeps the tick counter at 12, and the next call is handled
                     // by phase 1.
                     this.panicAttackPhase.put(uuid, 1);
                     return;
                  }

                  this.panicAttackTick.put(uuid, tick + 1);
                  break;
               case 1:
                  if (phaseAge >= 30L) {
                     this.events.getAudioDirector().playOffsetCue(level, player, (SoundEvent)ModSounds.HUSH_AMBIENT.get(), 150.0 + level.f_46441_.m_188500_() * 60.0, 3.0 + level.f_46441_.m_188500_() * 4.0, 0.55F, 0.7F + level.f_46441_.m_188501_() * 0.2F);
                     if (HushConfig.fakeErrorMessagesEnabled()) {
                        HushFakeUiManager.sendFakeCrash(player);
                     }
                     this.panicAttackPhase.put(uuid, 2);
                  }
                  break;
               case 2:
                  if (phaseAge >= 70L) {
                     if (HushConfig.hallucinationsEnabled()) {
                        this.events.getHallucinationManager().spawnSilhouetteHallucination(level, player, this.events.getAudioDirector(), this.events.getSabotageManager());
                     }
                     if (!player.m_21023_(MobEffects.f_19604_)) {
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 80, 0, false, false));
                     }
                     String ghostKey = "ghost.thehush." + level.f_46441_.m_188503_(8);
                     player.m_240418_(Component.m_237113_(HushFakeUiManager.resolveRaw(ghostKey)), true);
                     HushFakeUiManager.sendMetaScreen(player, (byte)1, 100);
                     this.panicAttackPhase.put(uuid, 3);
                  }
                  break;
               case 3:
                  // The final phase clears the active flag and drops phase and tick, but keeps the
                  // expiry so the 6000-tick gap before the next start still applies.
                  if (phaseAge >= 120L) {
                     this.events.getAudioDirector().playOffsetCue(level, player, (SoundEvent)ModSounds.HUSH_WATCHING.get(), 170.0 + level.f_46441_.m_188500_() * 20.0, 2.0 + level.f_46441_.m_188500_() * 3.0, 0.65F, 0.8F + level.f_46441_.m_188501_() * 0.2F);
                     this.events.getAudioDirector().playWhisperSanity(level, player);
                     player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 30, 0, false, false, false));
                     this.panicAttackActive.put(uuid, false);
                     this.panicAttackPhase.remove(uuid);
                     this.panicAttackTick.remove(uuid);
                  }
                  break;
               // An unexpected phase value ends the attack the same way, without the final cues.
               default:
                  this.panicAttackActive.put(uuid, false);
                  this.panicAttackPhase.remove(uuid);
                  this.panicAttackTick.remove(uuid);
            }

         }
      }
   }

   /**
    * Picks a cue from the stage's allowed families through HushMemory.chooseCue, adding
    * HALLUCINATION only when hallucinations are enabled; stages not listed give NONE.
    */
   private HushMemory.CueFamily pickStageCue(ServerLevel level, ServerPlayer player, HushMemory.DirectorStage stage) {
      boolean hallucinations = HushConfig.hallucinationsEnabled();
      HushMemory.CueFamily family;
      switch (stage) {
         case OBSERVE:
            family = HushMemory.chooseCue(player, level.f_46441_, HushMemory.CueFamily.WATCHING, HushMemory.CueFamily.BREATH);
            break;
         case PROBE:
            family = HushMemory.chooseCue(player, level.f_46441_, HushMemory.CueFamily.FOOTSTEP, HushMemory.CueFamily.MIMIC_BREAK, HushMemory.CueFamily.BREATH);
            break;
         case MIMIC:
            family = hallucinations ? HushMemory.chooseCue(player, level.f_46441_, HushMemory.CueFamily.FOOTSTEP, HushMemory.CueFamily.WATCHING, HushMemory.CueFamily.FLICKER, HushMemory.CueFamily.HALLUCINATION) : HushMemory.chooseCue(player, level.f_46441_, HushMemory.CueFamily.FOOTSTEP, HushMemory.CueFamily.WATCHING, HushMemory.CueFamily.FLICKER);
            break;
         case ISOLATE:
            family = hallucinations ? HushMemory.chooseCue(player, level.f_46441_, HushMemory.CueFamily.FLICKER, HushMemory.CueFamily.HALLUCINATION, HushMemory.CueFamily.MIMIC_BREAK, HushMemory.CueFamily.BREATH) : HushMemory.chooseCue(player, level.f_46441_, HushMemory.CueFamily.FLICKER, HushMemory.CueFamily.MIMIC_BREAK, HushMemory.CueFamily.BREATH);
            break;
         case RETREAT:
            family = HushMemory.chooseCue(player, level.f_46441_, HushMemory.CueFamily.FOOTSTEP, HushMemory.CueFamily.WATCHING);
            break;
         default:
            family = HushMemory.CueFamily.NONE;
      }

      HushMemory.CueFamily cue = family;
      PlayerBehaviorProfile profile = this.behaviorProfiles.getOrDefault(player.m_20148_(), PlayerBehaviorProfile.UNKNOWN);
      // With a known profile, 30% of picks are swapped for a counter cue: runners get flicker or
      // breath, fighters mimic break or watching, builders footstep or else hallucination (flicker
      // when hallucinations are off), hiders footstep or breath, and starers watching. The swap
      // can yield a family outside the stage's own set.
      if (profile != PlayerBehaviorProfile.UNKNOWN && level.f_46441_.m_188501_() < 0.3F) {
         HushMemory.CueFamily counterFamily;
         switch (profile) {
            case RUNNER:
               counterFamily = level.f_46441_.m_188499_() ? HushMemory.CueFamily.FLICKER : HushMemory.CueFamily.BREATH;
               break;
            case FIGHTER:
               counterFamily = level.f_46441_.m_188499_() ? HushMemory.CueFamily.MIMIC_BREAK : HushMemory.CueFamily.WATCHING;
               break;
            case BUILDER:
               counterFamily = level.f_46441_.m_188499_() ? HushMemory.CueFamily.FOOTSTEP : hallucinations ? HushMemory.CueFamily.HALLUCINATION : HushMemory.CueFamily.FLICKER;
               break;
            case HIDER:
               counterFamily = level.f_46441_.m_188499_() ? HushMemory.CueFamily.FOOTSTEP : HushMemory.CueFamily.BREATH;
               break;
            case STARER:
               counterFamily = HushMemory.CueFamily.WATCHING;
               break;
            default:
               counterFamily = cue;
         }

         HushMemory.CueFamily counter = counterFamily;
         // A NONE counter keeps the stage's pick.
         if (counter != HushMemory.CueFamily.NONE) {
            cue = counter;
         }
      }

      return cue;
   }

   /**
    * Every 40 offset ticks, once routine score reaches the configured threshold, detects the
    * player coming within home range after being away; it then acts on each tampered chest
    * recorded for the player in this dimension, plays one sound at home and clears the record.
    */
   private void checkHomeReturn(ServerLevel level, ServerPlayer player, int routineScore) {
      if (HushConfig.homeReturnChestPopEnabled()) {
         if (routineScore < HushConfig.homeReturnRoutineThreshold()) {
            return;
         }

         UUID uuid = player.m_20148_();
         // -1 marks that no visited cell is recorded yet.
         long cellKey = HushMemory.getHighestVisitedCell(player);
         if (cellKey == -1L) {
            return;
         }

         // Cells are 8x4x8 blocks; aim at the centre of the most visited one.
         BlockPos cellCoords = BlockPos.m_122022_(cellKey);
         // Cell (2, 16, -3) gives home (20, 66, -20).
         BlockPos homePos = new BlockPos(cellCoords.m_123341_() * 8 + 4, cellCoords.m_123342_() * 4 + 2, cellCoords.m_123343_() * 8 + 4);
         double homeRange = HushConfig.homeReturnRange();
         // Distance is measured to the centre of the home block and compared against the
         // configured range squared.
         boolean nearHome = player.m_20275_(homePos.m_123341_() + 0.5, homePos.m_123342_() + 0.5, homePos.m_123343_() + 0.5) < homeRange * homeRange;
         // A player with no entry counts as not away, so being near home at the first check does
         // not count as a return.
         boolean wasAway = this.homeReturnTracker.getOrDefault(uuid, false);
         if (nearHome && wasAway) {
            HushGaslightData gaslightData = HushGaslightData.get(level);
            List<BlockPos> tampered = new ArrayList<>(gaslightData.getTamperedChests(uuid, level.m_46472_()));
            if (!tampered.isEmpty()) {
               for (BlockPos chestPos : tampered) {
                  BlockState state = level.m_8055_(chestPos);
                  // Positions that no longer hold a chest are skipped but are still cleared with
                  // the rest.
                  if (isChest(state)) {
                     level.m_7696_(chestPos, state.m_60734_(), 1, 1);
                  }
               }

               level.m_5594_(null, homePos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.5F, 0.6F + level.f_46441_.m_188501_() * 0.2F);
               gaslightData.clearTamperedChests(uuid, level.m_46472_());
            }
         }

         // Updated on every call past the checks above, including when a return was detected but
         // nothing was tampered.
         this.homeReturnTracker.put(uuid, !nearHome);
      }
   }

   /**
    * Below routine 60 the countdown is held at 40, so after the score rises it takes 40 calls
    * before the first cue; inside a ward the countdown pauses. At zero a quiet watching cue plays
    * and the countdown restarts at 800 plus a random extra up to 400, divided by the
    * desensitization factor, so 1000 at factor 2.0 gives 500.
    */
   private void tickSideEffect(ServerLevel level, ServerPlayer player, int routineScore) {
      if (routineScore < 60) {
         this.sideEffectCooldowns.put(player.m_20148_(), 40);
      } else if (!HushWardRegistry.isInsideWard(level, player.m_20183_())) {
         UUID uuid = player.m_20148_();
         int cd = this.sideEffectCooldowns.getOrDefault(uuid, 0);
         if (cd > 0) {
            this.sideEffectCooldowns.put(uuid, cd - 1);
         } else {
            this.events.getAudioDirector().playOffsetCue(level, player, (SoundEvent)ModSounds.HUSH_WATCHING.get(), 150.0 + level.f_46441_.m_188500_() * 60.0, 7.0, 0.12F, 0.65F + level.f_46441_.m_188501_() * 0.12F);
            float desensFactor = this.getDesensitizationFactor(uuid);
            int baseCooldown = (int)((800 + level.f_46441_.m_188503_(400)) / desensFactor);
            this.sideEffectCooldowns.put(uuid, baseCooldown);
         }
      }
   }

   /**
    * Remembers one death position per player for 36000 ticks; a later death replaces both position
    * and expiry.
    */
   public void recordDeathSite(UUID uuid, BlockPos pos, ServerLevel level) {
      this.lastDeathSite.put(uuid, pos.m_7949_());
      this.deathSiteExpiry.put(uuid, level.m_46467_() + 36000L);
   }

   /**
    * Every 40 offset ticks, while the death site is unexpired and within 16 blocks (256 is 16
    * squared), rolls 12% for a whisper and, if hallucinations are on, 5% for a silhouette; the two
    * rolls are independent. Once expired, both entries are removed at the next check.
    */
   private void tickDeathSiteHaunting(ServerLevel level, ServerPlayer player, UUID uuid) {
      BlockPos deathPos = this.lastDeathSite.get(uuid);
      if (deathPos != null) {
         Long expiry = this.deathSiteExpiry.get(uuid);
         if (expiry != null && level.m_46467_() <= expiry) {
            double distSq = player.m_20275_(deathPos.m_123341_() + 0.5, deathPos.m_123342_() + 0.5, deathPos.m_123343_() + 0.5);
            if (distSq < 256.0) {
               if (level.f_46441_.m_188501_() < 0.12F) {
                  this.events.getAudioDirector().playWhisperSanity(level, player);
               }
               if (level.f_46441_.m_188501_() < 0.05F && HushConfig.hallucinationsEnabled()) {
                  this.events.getHallucinationManager().spawnSilhouetteHallucination(level, player, this.events.getAudioDirector(), this.events.getSabotageManager());
               }
            }
         } else {
            this.lastDeathSite.remove(uuid);
            this.deathSiteExpiry.remove(uuid);
         }
      }
   }

   /**
    * Every 20 offset ticks adds 20 while the player is in one of the three listed dimensions, not
    * above Y 32 in the first, and near a hush; otherwise the value decays by 100 and the entry is
    * removed once it is 20 or less, so 150 falls to 50, then 0, then is removed.
    */
   private void tickLongDarkAdvancement(ServerLevel level, ServerPlayer player) {
      if (HushConfig.longDarkTrackingEnabled()) {
         int requiredTicks = HushConfig.longDarkRequiredTicks();
         boolean eligibleDim = level.m_46472_().equals(Level.f_46428_) || level.m_46472_().equals(Level.f_46429_) || level.m_46472_().equals(Level.f_46430_);
         // The height limit applies only to the first dimension, so the other two count at any
         // height.
         boolean aboveGround = level.m_46472_().equals(Level.f_46428_) && player.m_20186_() > 32.0;
         if (eligibleDim && !aboveGround && this.hasHushNearby(level, player)) {
            // Capped at the requirement, so the stored value never exceeds it; the persistent flag
            // makes the grant happen once.
            int ticks = Math.min(requiredTicks, this.longDarkTicks.getOrDefault(player.m_20148_(), 0) + 20);
            this.longDarkTicks.put(player.m_20148_(), ticks);
            if (ticks >= requiredTicks && !player.getPersistentData().m_128471_("thehush:granted_the_long_dark")) {
               player.getPersistentData().m_128379_("thehush:granted_the_long_dark", true);
               HushAdvancements.grant(player, "the_long_dark");
            }

         } else {
            int current = this.longDarkTicks.getOrDefault(player.m_20148_(), 0);
            if (current <= 20) {
               this.longDarkTicks.remove(player.m_20148_());
            } else {
               this.longDarkTicks.put(player.m_20148_(), Math.max(0, current - 100));
            }

         }
      }
   }

   /**
    * Scans the shared hush cache for the player's dimension, defaulting to an empty list, against
    * the configured long-dark range; a range of 24 compares squared distance against 576.
    */
   private boolean hasHushNearby(ServerLevel level, ServerPlayer player) {
      List<HushEntity> cached = (List)this.events.getHushEntityCache().getOrDefault(level.m_46472_(), List.of());
      double rangeSq = HushConfig.longDarkHushRange() * HushConfig.longDarkHushRange();

      for(HushEntity hush : cached) {
         if (hush.m_20280_(player) <= rangeSq) {
            return true;
         }
      }

      return false;
   }
}
