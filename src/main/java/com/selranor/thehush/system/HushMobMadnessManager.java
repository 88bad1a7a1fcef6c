package com.selranor.thehush.system;

import com.mojang.logging.LogUtils;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushMemory;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.ThreadSafe;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * MOB MADNESS
 *
 * Mobs near a low-sanity player stare, move backwards, and make wrong sounds.
 *
 * Effects are picked at random per mob per trigger, tiered by sanity.
 * Only affects vanilla Minecraft mobs — never Hush entities.
 */
@ThreadSafe
public class HushMobMadnessManager implements HushManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final double SCAN_RANGE = 32.0D;
    // Duration of the passive-animal stare effect.
    private static final int STARE_DURATION_TICKS = 60;
    private static final int BAT_FLIP_DURATION_TICKS = 60;
    // Duration of the movement-inversion effect before the original MoveControl is restored.
    private static final int MOVEMENT_INVERT_DURATION_TICKS = 100;
    @SuppressWarnings("unused")
    private static final int HEAD_INVERT_DURATION_TICKS = 80;
    // Tick delay between each chained creeper ignition.
    @SuppressWarnings("unused")
    private static final int CREEPER_CHAIN_TICKS = 30;

    private final ConcurrentHashMap<UUID, Long> playerCooldowns = new ConcurrentHashMap<>();
    /**
     * Entries leave activeMadness only in sweepDeadMobs, onWorldUnload and clear. A living mob is
     * therefore picked by the scan and wave paths at most once.
     */
    private final ConcurrentHashMap<UUID, String> activeMadness = new ConcurrentHashMap<>();

    // Track last effect type per player
    private final ConcurrentHashMap<UUID, String> lastEffectType = new ConcurrentHashMap<>();

    // Store original move controls for restoration after the effect expires
    private final Map<UUID, MoveControl> originalMoveControls = new ConcurrentHashMap<>();

    // Bats currently flipped by this manager.
    private final Set<UUID> flippingBats = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Float> lastKnownSanity = new ConcurrentHashMap<>();

    // Per-mob queue of delayed actions, ordered by expiry tick
    private static final class PendingRestoration {
        final long expireTick;
        final Runnable action;

        PendingRestoration(long expireTick, Runnable action) {
            this.expireTick = expireTick;
            this.action = action;
        }
    }

    private final ConcurrentHashMap<UUID, Deque<PendingRestoration>> pendingRestorations =
            new ConcurrentHashMap<>();

    /** Cached reflection field for {@link Mob#moveControl} — resolved once at class load. */
    private static final Field MOVEMENT_CONTROL_FIELD;

    static {
        Field f = null;
        try {
            f = ObfuscationReflectionHelper.findField(Mob.class, "f_21342_");
            f.setAccessible(true);
        } catch (Exception e) {
            HushMobMadnessManager.LOGGER.debug("[TheHush] Mob.moveControl reflection unavailable; movement inversion disabled", e);
            // MOVEMENT_CONTROL_FIELD stays null — invertMobMovement will be a no-op
        }
        // Assigned once from a local so the final field is set on both paths. A null value
        // disables inversion and makes every restore site skip the reflective set.
        MOVEMENT_CONTROL_FIELD = f;
    }

    // Per-type wrong sounds; the fallback pool is every sound in the map.
    @SuppressWarnings("unused")
    private static final class SoundData {
        /**
         * As a nested holder class, SoundData is initialized on first use, not when the manager
         * class loads.
         */
        static final Map<EntityType<?>, SoundEvent> WRONG_SOUND_MAP = new HashMap<>();
        static {
            WRONG_SOUND_MAP.put(EntityType.f_20557_, SoundEvents.f_12598_);
            WRONG_SOUND_MAP.put(EntityType.f_20520_, SoundEvents.f_11836_);
            WRONG_SOUND_MAP.put(EntityType.f_20510_, SoundEvents.f_12423_);
            WRONG_SOUND_MAP.put(EntityType.f_20555_, SoundEvents.f_12432_);
            WRONG_SOUND_MAP.put(EntityType.f_20501_, SoundEvents.f_11830_);
            WRONG_SOUND_MAP.put(EntityType.f_20524_, SoundEvents.f_12341_);
            WRONG_SOUND_MAP.put(EntityType.f_20479_, SoundEvents.f_12503_);
            WRONG_SOUND_MAP.put(EntityType.f_20558_, SoundEvents.f_12619_);
            WRONG_SOUND_MAP.put(EntityType.f_20499_, SoundEvents.f_11789_);
            WRONG_SOUND_MAP.put(EntityType.f_20549_, SoundEvents.f_12232_);
            WRONG_SOUND_MAP.put(EntityType.f_20492_, SoundEvents.f_12598_);
            WRONG_SOUND_MAP.put(EntityType.f_20553_, SoundEvents.f_12619_);
            WRONG_SOUND_MAP.put(EntityType.f_20457_, SoundEvents.f_12232_);
            WRONG_SOUND_MAP.put(EntityType.f_20560_, SoundEvents.f_12232_);
            WRONG_SOUND_MAP.put(EntityType.f_20503_, SoundEvents.f_12232_);
        }

        /**
         * Built from the map values, so a sound mapped to several types appears several times and
         * is picked more often. The array order is the HashMap's iteration order, not the order of
         * the puts.
         */
        static final SoundEvent[] WRONG_SOUND_FALLBACK = WRONG_SOUND_MAP.values().toArray(new SoundEvent[0]);

        static final SoundEvent[] HOSTILE_SOUND_FALLBACK = {
            SoundEvents.f_12598_, SoundEvents.f_12423_,
            SoundEvents.f_12432_, SoundEvents.f_11836_,
            SoundEvents.f_12619_
        };
    }

    @Override
    public void tick(ServerLevel level) {
        if (!HushConfig.mobMadnessEnabled()) {
            return;
        }

        long now = level.m_46467_();

        List<ServerPlayer> players = level.m_8795_(p -> !p.m_7500_() && !p.m_5833_());
        if (players.isEmpty()) return;

        // Due actions run only on ticks where the player list is non-empty. Otherwise they wait,
        // and flipped bats are not negated on that tick either.
        processPendingRestorations(level);

        for (ServerPlayer player : players) {
            // The floorMod stagger check below stays in 0..19 even when the hash plus the
            // truncated tick is negative. Each player therefore lands on one fixed phase of every
            // 20 ticks.
            UUID uuid = player.m_20148_();

            // Skip processing if player is within a tension breather window.
            if (HushMemory.isInTensionBreather(player, now)) continue;

            // Stagger work so each player is scanned once every 20 ticks
            if (Math.floorMod(uuid.hashCode() + (int) now, 20) != 0) continue;

            float sanity = HushSanityManager.getSanityForPlayer(player);

            // At or above 70 sanity nothing happens; only the baseline is kept
            if (sanity >= 70.0f) {
                lastKnownSanity.put(uuid, sanity); // Update baseline
                continue;
            }

            // Calculate the previous sanity state for wave triggers
            float prevSanity = lastKnownSanity.getOrDefault(uuid, sanity);
            // On a player's first scan below 70, with no stored baseline, the previous value
            // equals the current one, so no wave fires.
            lastKnownSanity.put(uuid, sanity); // Update after reading previous

            // Bounded scan box around the player
            AABB scanBox = player.m_20191_().m_82400_(SCAN_RANGE);
            List<Mob> nearbyMobs = level.m_6443_(Mob.class, scanBox,
                    m -> m.m_6084_() && !m.m_213877_()
                            && !(m instanceof HushEntity)
                            && isEligibleMobOrigin(m));

            // Wave attacks when sanity crosses 70, 50, 30 or 10.
            // Only the first crossed threshold in the if-else chain fires per scan.
            checkWaveTrigger(level, player, sanity, prevSanity, nearbyMobs);

            // Cooldown is measured in game ticks
            long lastAction = playerCooldowns.getOrDefault(uuid, 0L);
            int cooldown = getCooldownForSanity(sanity);
            // With no stored action the last tick counts as 0, so only the roll gates the first
            // trigger once now reaches the cooldown.
            if (now - lastAction < cooldown) continue;

            // Random roll against the sanity-based chance
            double chance = getChanceForSanity(sanity);
            // With multiplier 1, sanity 20 gives a chance of 0.38.
            if (level.f_46441_.m_188500_() >= chance) continue; // Not triggered

            // Filter to candidates not already under Hush observation
            List<Mob> nearby = nearbyMobs.stream()
                    .filter(m -> !activeMadness.containsKey(m.m_20148_()))
                    .collect(java.util.stream.Collectors.toList());
            if (nearby.isEmpty()) continue;

            // Lower sanity affects more mobs at once
            int batchSize = Math.max(1, (int)((100.0f - sanity) / 10.0f));
            // Examples: sanity 65 gives 3, 45 gives 5, 5 gives 9, 0 gives 10.
            if (batchSize > nearby.size()) batchSize = nearby.size();

            // Randomly pick UP TO batchSize candidates to avoid casting effects on the list 'head' only
            Collections.shuffle(nearby);

            boolean anyApplied = false;
            for (int i = 0; i < batchSize; i++) {
                Mob target = nearby.get(i);
                if (applyEffect(level, player, target, sanity)) {
                    activeMadness.put(target.m_20148_(), getEffectType(sanity, target));
                    anyApplied = true;
                }
            }

            if (anyApplied) {
                playerCooldowns.put(uuid, now);
                // The persistent flag makes the advancement grant happen once per player rather
                // than on every trigger.
                if (!player.getPersistentData().m_128471_("thehush:granted_mob_madness")) {
                    player.getPersistentData().m_128379_("thehush:granted_mob_madness", true);
                    HushAdvancements.grant(player, "mob_madness");
                }
            }
        }

        sweepDeadMobs(level);
        tickBatFlippers(level);
    }

    // Fires a wave when sanity crosses a threshold
    private void checkWaveTrigger(ServerLevel level, ServerPlayer player, float newSanity,
                                  float oldSanity, List<Mob> allMobs) {
        // Waves bypass the cooldown and chance checks in tick() and do not start the cooldown.
        // Example: a drop from 75 to 25 between scans fires only the 70 wave, not 50 or 30.
        if (oldSanity >= 70 && newSanity < 70) {
            triggerWave(level, player, allMobs, 70);

        } else if (oldSanity >= 50 && newSanity < 50) {
            triggerWave(level, player, allMobs, 50);

        } else if (oldSanity >= 30 && newSanity < 30) {
            triggerWave(level, player, allMobs, 30);

        } else if (oldSanity >= 10 && newSanity < 10) {
            triggerWave(level, player, allMobs, 10);
        }
    }

    private void triggerWave(ServerLevel level, ServerPlayer player, List<Mob> allMobs, float threshold) {
        // Re-filter to mobs within SCAN_RANGE
        AABB scanBox = player.m_20191_().m_82400_(SCAN_RANGE);
        // Mobs already marked active are excluded, so a wave never re-targets them.
        List<Mob> nearby = allMobs.stream()
                .filter(m -> scanBox.m_82393_(m.m_20185_(), m.m_20186_(), m.m_20189_()))
                .filter(m -> !activeMadness.containsKey(m.m_20148_()))
                .collect(java.util.stream.Collectors.toList());
        if (nearby.isEmpty()) return;

        // At most 8 mobs per wave
        int waveSize = Math.min(nearby.size(), 8);
        Collections.shuffle(nearby);

        for (int i = 0; i < waveSize; i++) {
            Mob target = nearby.get(i);
            String effectType;

            if (threshold <= 10) {
                applyShatteredEffect(level, player, target);
                effectType = "shattered_wave";
            } else if (threshold <= 30) {
                applyUnravelingEffect(level, player, target);
                effectType = "unraveling_wave";
            } else if (threshold <= 50) {
                applyDisturbedEffect(level, player, target);
                effectType = "disturbed_wave";
            } else {
                applyUnsettledEffect(level, player, target);
                effectType = "unsettled_wave";
            }

            // The effect's return value is not checked, so every wave target is marked active even
            // if nothing happened.
            activeMadness.put(target.m_20148_(), effectType);
        }
    }

    /**
     * Runs every due action for every mob and drops queues that become empty. The
     * ConcurrentHashMap iterator allows removal while iterating.
     */
    private void processPendingRestorations(ServerLevel level) {
        long now = level.m_46467_();
        Iterator<Map.Entry<UUID, Deque<PendingRestoration>>> it =
                pendingRestorations.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Deque<PendingRestoration>> entry = it.next();
            Deque<PendingRestoration> queue = entry.getValue();
            // Only the head is tested, so a mob's actions run in the order they were queued. One
            // queued behind a later-expiring action waits for it. Each action is polled before it
            // runs, so one that throws is logged and not retried.
            while (!queue.isEmpty() && queue.peekFirst().expireTick <= now) {
                PendingRestoration pr = queue.pollFirst();
                try {
                    pr.action.run();
                } catch (Exception e) {
                    LOGGER.warn("[TheHush] Pending restoration failed for mob {}", entry.getKey(), e);
                }
            }
            if (queue.isEmpty()) {
                it.remove();
            }
        }
    }

    private void sweepDeadMobs(ServerLevel level) {
        Iterator<UUID> it = activeMadness.keySet().iterator();
        while (it.hasNext()) {
            UUID uuid = it.next();
            Entity e = level.m_8791_(uuid);
            if (e == null || !e.m_6084_() || e.m_213877_()) {
                // Drops any entry the level cannot resolve or whose mob is no longer alive, and
                // removes the same id from lastEffectType.
                it.remove();
                lastEffectType.remove(uuid);
            }
        }
        // Drop saved move controls of mobs that died or were removed mid-inversion.
        originalMoveControls.keySet().removeIf(id -> {
            if (pendingRestorations.containsKey(id)) return false;
            Entity entity = level.m_8791_(id);
            return entity == null || !entity.m_6084_() || entity.m_213877_();
        });
    }

    /**
     * Negates the pitch of every bat currently flipped by this manager, once per call.
     * Dead or removed bats are pruned from {@link #flippingBats}.
     */
    private void tickBatFlippers(ServerLevel level) {
        Iterator<UUID> it = flippingBats.iterator();
        while (it.hasNext()) {
            UUID uuid = it.next();
            Entity e = level.m_8791_(uuid);
            if (!(e instanceof Bat bat) || !bat.m_6084_() || bat.m_213877_()) {
                it.remove();
                continue;
            }
            // Negated on every pass, so a pitch of 10 alternates 10, -10, 10 between ticks until
            // the restoration sets it to 0.
            bat.m_146926_(-bat.m_146909_());
        }
    }

    /**
     * Iterates over a copy and looks each mob up in every level the server returns, since the map
     * does not record a level. With no running server nothing is restored, but all maps are still
     * cleared.
     */
    @Override
    public void clear() {
        // Restore any mob whose moveControl was replaced before the map is wiped.
        for (Map.Entry<UUID, MoveControl> entry : new ArrayList<>(originalMoveControls.entrySet())) {
            UUID uuid = entry.getKey();
            MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
            if (srv != null) {
                for (ServerLevel lvl : srv.m_129785_()) {
                    Entity e = lvl.m_8791_(uuid);
                    if (e instanceof Mob m && m.m_6084_()) {
                        if (MOVEMENT_CONTROL_FIELD != null) {
                            try { MOVEMENT_CONTROL_FIELD.set(m, entry.getValue()); } catch (IllegalAccessException ignored) {}
                        }
                    }
                }
            }
        }
        originalMoveControls.clear();
        flippingBats.clear();
        activeMadness.clear();
        lastEffectType.clear();
        pendingRestorations.clear();
        playerCooldowns.clear();
        lastKnownSanity.clear();
    }

    /**
     * Saved move controllers are put back before the level's entities go away. Player-keyed maps
     * are left untouched.
     */
    @Override
    public void onWorldUnload(ServerLevel level) {
        // Only state for mobs in the unloading level is dropped.
        for (Entity entity : level.m_142646_().m_142273_()) {
            if (entity instanceof Mob mob) {
                UUID uuid = mob.m_20148_();

                MoveControl original = originalMoveControls.remove(uuid);
                if (original != null && MOVEMENT_CONTROL_FIELD != null) {
                    try { MOVEMENT_CONTROL_FIELD.set(mob, original); } catch (IllegalAccessException ignored) {}
                }

                flippingBats.remove(uuid);
                activeMadness.remove(uuid);
                lastEffectType.remove(uuid);
                pendingRestorations.remove(uuid);
            }
        }
    }

    @Override
    public void clearPlayer(UUID uuid) {
        playerCooldowns.remove(uuid);
        lastKnownSanity.remove(uuid);
    }

    @Override
    public void retainPlayers(Set<UUID> onlinePlayers) {
        playerCooldowns.keySet().retainAll(onlinePlayers);
        lastKnownSanity.keySet().retainAll(onlinePlayers);
        // lastEffectType is keyed by player in applyEffect, so it is pruned together with the
        // player maps.
        lastEffectType.keySet().retainAll(onlinePlayers);
    }

    private boolean applyEffect(ServerLevel level, ServerPlayer player, Mob target, float sanity) {
        boolean result;
        if (sanity < 10) {
            result = applyShatteredEffect(level, player, target);
        } else if (sanity < 30) {
            result = applyUnravelingEffect(level, player, target);
        } else if (sanity < 50) {
            result = applyDisturbedEffect(level, player, target);
        } else {
            result = applyUnsettledEffect(level, player, target);
        }
        // Recorded per player, and only when the effect reported success.
        if (result) lastEffectType.put(player.m_20148_(), getEffectType(sanity, target));
        return result;
    }

    // Sanity 50–70: subtle wrongness.
    private boolean applyUnsettledEffect(ServerLevel level, ServerPlayer player, Mob target) {
        // Net odds: a cow, sheep, pig or chicken stares on 0–44, plays a wrong sound on 45–74, and
        // otherwise does nothing. A bat flips on 0–84 and otherwise does nothing. Any other mob
        // plays a wrong sound on 0–74.
        int roll = level.f_46441_.m_188503_(100);

        // roll < 45 - passive animal stops and stares at the player
        if (isPassiveAnimal(target) && roll < 45) {
            target.m_21573_().m_26573_(); // Stop pathfinding
            target.m_21563_().m_24950_( // Look at player
                player.m_20185_(), player.m_20188_(), player.m_20189_(), 30, 30);
            int mobId = target.m_19879_();
            // Looks the mob up by entity id when the action runs; if it is gone or dead, nothing
            // happens.
            scheduleRestoration(level, target.m_20148_(), STARE_DURATION_TICKS, () -> {
                Entity e = level.m_6815_(mobId);
                if (e instanceof Mob m && m.m_6084_()) {
                    m.m_21573_().m_26569_();
                }
            });
            return true;
        }

        // roll < 85 - bat flip: pitch is negated every tick by tickBatFlippers(),
        // then reset to 0 after 60 ticks.
        if (target instanceof Bat && roll < 85) {
            flippingBats.add(target.m_20148_());
            scheduleRestoration(level, target.m_20148_(), 60, () -> {
                // Removed from the set first so tickBatFlippers stops negating before the pitch is
                // reset.
                flippingBats.remove(target.m_20148_());
                Entity e = level.m_8791_(target.m_20148_());
                if (e instanceof Bat bat && bat.m_6084_()) {
                    bat.m_146926_(0f); // restore normal orientation
                }
            });
            return true;
        }

        // roll < 75 - wrong sound only; otherwise no effect this time.
        if (roll < 75) {
            return playWrongSound(level, target);
        }
        return false;
    }

    // Sanity 30–50: attention grab.
    private boolean applyDisturbedEffect(ServerLevel level, ServerPlayer player, Mob target) {
        // Net odds: wolves, cats and tamables passing the check react on 0–79. Zombies, skeletons
        // and creepers try a peer attack on 0–34 and target the player on 35–74. Spiders instead
        // skitter on 35–54 and target the player on 55–74. A failed peer search returns false
        // without trying later branches.
        int roll = level.f_46441_.m_188503_(100);

        // 35% - hostile mob attacks a nearby mob of its own kind
        if (roll < 35 && isHostileMob(target)) {
            return makeMobAttackPeer(level, target);
        }

        // 20% - spider ceiling skitter
        if (roll < 55 && target instanceof Spider spider) {
            return applySpiderCeilingSkitter(level, spider, player);
        }

        // 25% - tamed mob distress
        if (isTamedOrTameable(target) && roll < 80) {
            target.m_5496_(SoundEvents.f_12625_, 0.6f, 0.8f + level.f_46441_.m_188501_() * 0.4f);
            target.m_21563_().m_24950_( // Cat/Dog looks at player in fear
                player.m_20185_(), player.m_20188_(), player.m_20189_(), 30, 30);
            // Move slightly away as if spooked
            Vec3 away = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(2.0);
            target.m_21573_().m_26519_(
                    target.m_20185_() + away.f_82479_,
                    target.m_20186_(),
                    target.m_20189_() + away.f_82481_,
                    1.0
            );
            return true;
        }

        // Hostile mob targets the player; the target is cleared after 40 ticks
        // if it is still the player.
        if (isHostileMob(target) && roll < 75) {
            target.m_6710_(player);
            int mobId = target.m_19879_();
            scheduleRestoration(level, target.m_20148_(), 40, () -> {
                Entity e = level.m_6815_(mobId);
                // Cleared only if the target is still this player, so a target the mob picked in
                // the meantime is kept.
                if (e instanceof Mob m && m.m_5448_() == player) {
                    m.m_6710_(null);
                }
            });
            return true;
        }

        // Otherwise nothing
        return false;
    }

    // Sanity 10–30: unraveling.
    private boolean applyUnravelingEffect(ServerLevel level, ServerPlayer player, Mob target) {
        // Net odds: every mob plays a wrong sound on 0–34. Zombies shake on 35–59. Cows, sheep,
        // pigs and chickens make a hostile sound on 35–79. Any remaining roll below 90 takes the
        // glitch.
        int roll = level.f_46441_.m_188503_(100);

        // 35% - wrong sound
        if (roll < 35) {
            return playWrongSound(level, target);
        }

        // 25% - zombie shakes its head and body
        if (roll < 60 && target instanceof Zombie zombie) {
            return applyZombieShake(level, zombie);
        }

        // 20% - passive animal makes a hostile sound and stops
        if (roll < 80 && isPassiveAnimal(target)) {
            SoundEvent sound = SoundData.HOSTILE_SOUND_FALLBACK[level.f_46441_.m_188503_(SoundData.HOSTILE_SOUND_FALLBACK.length)];
            level.m_5594_(null, target.m_20183_(), sound,
                    SoundSource.AMBIENT, 0.5f, 0.5f + level.f_46441_.m_188501_() * 0.5f);
            target.m_21573_().m_26573_(); // Stop current pathfinding
            return true;
        }

        // 10% - one-tick glitch: sets the mob's f_19864_ flag and zeroes f_19802_.
        if (roll < 90) {
            target.f_19864_ = true;
            target.f_19802_ = 0;
            return true;
        }

        return false;
    }

    // Sanity 0–10: shattered: maximum wrongness.
    // Behaviors are distinct, not combined. Each affects ONE thing.
    private boolean applyShatteredEffect(ServerLevel level, ServerPlayer player, Mob target) {
        // Net odds: villagers scream on 0–24 and invert on 25–49; other mobs invert on 0–49.
        // Creepers take 50–74 for the false ignition and 75–89 for a wrong sound, while the rest
        // play a wrong sound on 50–89. An inversion that fails does not fall through.
        int roll = level.f_46441_.m_188503_(100);

        // 25% - villager screams and flees in a random direction
        if (roll < 25 && target instanceof Villager villager) {
            return villagerScream(level, villager);
        }

        // 25% - movement reversal.
        // Sets a custom MoveControl that inverts all movement targets,
        // then restores the original controller after the effect duration expires.
        if (roll < 50) {
            return invertMobMovement(level, target, player);
        }

        // 25% - creeper false ignition: sound and particles only, no explosion
        if (roll < 75 && target instanceof Creeper creeper) {
            return falseCreeperIgnitionChain(level, creeper, player);
        }

        // 15% - wrong sound
        if (roll < 90) {
            return playWrongSound(level, target);
        }

        return false;
    }

    //  ORIGIN FILTER
    private boolean isEligibleMobOrigin(Mob mob) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        return id != null && id.m_135827_().equals("minecraft");
    }

    private boolean isPassiveAnimal(Mob mob) {
        return mob instanceof Cow || mob instanceof Sheep
                || mob instanceof Pig || mob instanceof Chicken;
    }

    private boolean isHostileMob(Mob mob) {
        return mob instanceof Zombie || mob instanceof Skeleton
                || mob instanceof Spider || mob instanceof Creeper;
    }

    private boolean isTamedOrTameable(Mob mob) {
        return mob instanceof Wolf || mob instanceof Cat
                || (mob instanceof TamableAnimal ta && ta.m_21824_());
    }

    //  EFFECT IMPLEMENTATIONS
    // Mob turns on a random nearby mob of the same class.
    private boolean makeMobAttackPeer(ServerLevel level, Mob aggressor) {
        Class<? extends Mob> type = aggressor.getClass();
        // Peers are searched within 12 of the aggressor's block position, using the aggressor's
        // runtime class.
        AABB searchBox = new AABB(aggressor.m_20183_()).m_82400_(12.0);
        List<? extends Mob> peers = level.m_6443_(
                type, searchBox,
                m -> m != aggressor && m.m_6084_() && !m.m_213877_()
        );
        // With no peer nothing happens, and the effect reports false.
        if (peers.isEmpty()) return false;
        Mob victim = peers.get(level.f_46441_.m_188503_(peers.size()));
        aggressor.m_6710_(victim);
        aggressor.m_5496_(SoundEvents.f_12598_, 0.5f, 0.6f);
        return true;
    }

    // Spider is sent toward a random point above it instead of walking toward the player
    private boolean applySpiderCeilingSkitter(ServerLevel level, Spider spider, Player player) {
        // Random move target around and above the spider
        Vec3 motion = spider.m_20182_();
        spider.m_21566_().m_6849_(
            motion.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 4,
            motion.f_82480_ + 1.5 + level.f_46441_.m_188500_() * 1.5,
            motion.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 4,
                1.8
        );
        // Brief spectral trail for contrast with the otherwise normal-looking spider.
        level.m_8767_((SimpleParticleType) ModParticles.HUSH_GLOW.get(),
                spider.m_20185_(), spider.m_20186_() + 0.2, spider.m_20189_(),
                4, 0.2, 0.1, 0.2, 0.01);
        return true;
    }

    private boolean playWrongSound(ServerLevel level, Mob mob) {
        SoundEvent wrongSound = SoundData.WRONG_SOUND_MAP.get(mob.m_6095_());
        if (wrongSound == null) {
            // Fallback: a random sound from the wrong-sound pool
            wrongSound = SoundData.WRONG_SOUND_FALLBACK[
                    level.f_46441_.m_188503_(SoundData.WRONG_SOUND_FALLBACK.length)];
        }
        level.m_5594_(null, mob.m_20183_(), wrongSound,
                SoundSource.AMBIENT,
                0.4f,
                0.5f + level.f_46441_.m_188501_() * 0.5f // Random low pitch
        );
        return true;
    }

    private boolean applyZombieShake(ServerLevel level, Zombie zombie) {
        // Shake the zombie's head slightly using head rotation
        float shakeAngle = (level.f_46441_.m_188501_() - 0.5f) * 80;
        // A draw of 0.75 gives a pitch of 20. The body rotation below is added to and never reset;
        // only the pitch is restored after 20 ticks.
        zombie.m_146926_(shakeAngle); // Look up/down randomly
        zombie.f_20883_ += (level.f_46441_.m_188501_() - 0.5f) * 40; // Rotate body slightly
        // Reset after short duration
        int mobId = zombie.m_19879_();
        scheduleRestoration(level, zombie.m_20148_(), 20, () -> {
            Entity e = level.m_6815_(mobId);
            if (e instanceof Zombie z && z.m_6084_()) {
                z.m_146926_(0f);
            }
        });
        return true;
    }

    private boolean villagerScream(ServerLevel level, Villager villager) {
        // Play scared sounds
        SoundEvent[] screams = {
            SoundEvents.f_12505_, SoundEvents.f_12506_,
            SoundEvents.f_12507_, SoundEvents.f_12503_
        };
        SoundEvent scream = screams[level.f_46441_.m_188503_(screams.length)];
        level.m_5594_(null, villager.m_20183_(), scream,
                SoundSource.HOSTILE, 1.0f, 0.7f + level.f_46441_.m_188501_() * 0.3f);
        // Send the villager 10 blocks off in a random direction
        double angle = level.f_46441_.m_188500_() * Math.PI * 2;
        // The offset is always 10 blocks horizontally; angle 0 gives dx 10, dz 0. The height is
        // left unchanged.
        double dx = Math.cos(angle) * 10;
        double dz = Math.sin(angle) * 10;
        villager.m_21573_().m_26519_(
                villager.m_20185_() + dx,
                villager.m_20186_(),
                villager.m_20189_() + dz,
                1.3
        );
        return true;
    }

    private boolean invertMobMovement(ServerLevel level, Mob mob, Player player) {
        // A null field means the static lookup failed. The effect then reports false, so the scan
        // path does not count the mob as affected.
        if (MOVEMENT_CONTROL_FIELD == null) return false; // reflection unavailable

        // Save original MoveControl
        MoveControl original;
        try {
            original = (MoveControl) MOVEMENT_CONTROL_FIELD.get(mob);
        } catch (IllegalAccessException e) {
            return false;
        }
        // The original is saved before the swap so the scheduled restore, clear() and
        // onWorldUnload() can put it back. If the reflective set below fails, this entry stays in
        // the map until sweepDeadMobs or clear() handles it.
        originalMoveControls.putIfAbsent(mob.m_20148_(), original);

        // MoveControl that mirrors every wanted position around the mob.
        UUID mobUuid = mob.m_20148_();
        MoveControl inverted = new MoveControl(mob) {
            @Override
            public void m_6849_(double x, double y, double z, double speed) {
                // Reverse the direction to the original destination
                double dx = this.f_24974_.m_20185_() - x;
                double dy = this.f_24974_.m_20186_() - y;
                double dz = this.f_24974_.m_20189_() - z;
                super.m_6849_(
                        this.f_24974_.m_20185_() + dx,
                        this.f_24974_.m_20186_() + dy,
                        this.f_24974_.m_20189_() + dz,
                        speed
                );
            }
        };

        try {
            MOVEMENT_CONTROL_FIELD.set(mob, inverted);
        } catch (IllegalAccessException e) {
            LOGGER.warn("[TheHush] Failed to set inverted moveControl on {}", mob.m_6095_(), e);
            return false;
        }

        // Force re-path toward the player so the mob visibly moves away
        mob.m_21573_().m_5624_(player, 1.0D);

        // Only a living mob gets its controller back. If it died first, sweepDeadMobs drops the
        // saved controller instead.
        scheduleRestoration(level, mob.m_20148_(), MOVEMENT_INVERT_DURATION_TICKS, () -> {
            Entity e = level.m_8791_(mobUuid);
            if (e instanceof Mob m && m.m_6084_()) {
                MoveControl restored = originalMoveControls.remove(mobUuid);
                if (restored != null && MOVEMENT_CONTROL_FIELD != null) {
                    try { MOVEMENT_CONTROL_FIELD.set(m, restored); } catch (IllegalAccessException ignored) {}
                }
            }
        });

        return true;
    }

    /** Visual-only false ignition: sound and particles but no actual explosion. */
    private boolean falseCreeperIgnition(ServerLevel level, Creeper creeper) {
        // Sound only (no explosion): player hears danger, mob does nothing
        level.m_5594_(null, creeper.m_20183_(),
                SoundEvents.f_11837_, SoundSource.NEUTRAL, 1.0f, 1.0f);
        // Hush-style particles around the creeper.
        level.m_8767_((SimpleParticleType) ModParticles.SHADOW_WISP.get(),
                creeper.m_20185_(), creeper.m_20186_() + 0.5, creeper.m_20189_(),
                8, 0.3, 0.3, 0.3, 0.02);
        level.m_8767_((SimpleParticleType) ModParticles.HUSH_DARKNESS.get(),
                creeper.m_20185_(), creeper.m_20186_() + 0.5, creeper.m_20189_(),
                5, 0.2, 0.2, 0.2, 0.01);

        // After 1 second: a second quieter sound and a wider puff of particles.
        scheduleRestoration(level, creeper.m_20148_(), 20, () -> {
            // Checks the captured creeper object rather than doing a fresh lookup, so the
            // follow-up is skipped once that creeper dies or is removed.
            if (creeper.m_6084_() && !creeper.m_213877_()) {
                level.m_5594_(null, creeper.m_20183_(),
                        SoundEvents.f_11836_, SoundSource.NEUTRAL, 0.5f, 1.8f);
                level.m_8767_((SimpleParticleType) ModParticles.SHADOW_WISP.get(),
                        creeper.m_20185_(), creeper.m_20186_() + 0.5, creeper.m_20189_(),
                        5, 0.5, 0.5, 0.5, 0.0);
            }
        });

        return true;
    }

    private boolean falseCreeperIgnitionChain(ServerLevel level, Creeper first, ServerPlayer player) {
        AABB searchBox = first.m_20191_().m_82400_(16.0D);
        List<Creeper> nearbyCreepers = level.m_6443_(
                Creeper.class,
                searchBox,
                c -> c != first
                        && c.m_6084_()
                        && !c.m_213877_()
                        && !activeMadness.containsKey(c.m_20148_())
        );

        // Visual ignition for the primary creeper.
        falseCreeperIgnition(level, first);

        if (!nearbyCreepers.isEmpty()) {
            Collections.shuffle(nearbyCreepers);
            // At most 2 secondary ignitions, staggered CREEPER_CHAIN_TICKS apart.
            int chainSize = Math.min(nearbyCreepers.size(), 2);
            for (int i = 0; i < chainSize; i++) {
                Creeper chained = nearbyCreepers.get(i);
                // Delays are 30 and 60 ticks, and each chained ignition queues its own follow-up
                // 20 ticks later, at 50 and 80. Chained creepers are not added to activeMadness.
                int delay = (i + 1) * CREEPER_CHAIN_TICKS;
                scheduleRestoration(level, chained.m_20148_(), delay, () -> {
                    if (chained.m_6084_() && !chained.m_213877_()) {
                        falseCreeperIgnition(level, chained);
                    }
                });
            }
        }

        return true;
    }

    //  HELPERS
    private void scheduleRestoration(ServerLevel level, UUID mobUuid, long delayTicks, Runnable action) {
        // The expiry is absolute in this level's tick count. The action runs on the first
        // processPendingRestorations call at or after it.
        long expireTick = level.m_46467_() + delayTicks;
        pendingRestorations.computeIfAbsent(mobUuid, k -> new ArrayDeque<>())
                .addLast(new PendingRestoration(expireTick, action));
    }

    private double getChanceForSanity(float sanity) {
        double base;
        if (sanity < 10)      base = 0.55D;
        else if (sanity < 30) base = 0.38D;
        else if (sanity < 50) base = 0.25D;
        else                  base = 0.15D;
        // Example: sanity 20 with multiplier 1.5 gives 0.57.
        return base * HushConfig.mobMadnessProbabilityMultiplier();
    }

    /**
     * Example: sanity 20 with multiplier 2 gives 60 / 2 = 30 ticks. A multiplier of 0 divides to
     * infinity, which the int cast turns into Integer.MAX_VALUE.
     */
    private int getCooldownForSanity(float sanity) {
        int base;
        if (sanity < 10)      base = 40;
        else if (sanity < 30) base = 60;
        else if (sanity < 50) base = 80;
        else                  base = 100;
        // Higher multiplier makes the effect more frequent by shortening the cooldown.
        return (int) (base / HushConfig.mobMadnessDurationMultiplier());
    }

    private String getEffectType(float sanity, Mob mob) {
        if (sanity < 10) return "shattered";
        if (sanity < 30) return "unraveling";
        if (sanity < 50) return "disturbed";
        return "unsettled";
    }

    // ──────────────────────────────────────────────
    // PUBLIC API
    // ──────────────────────────────────────────────

    /**
     * Forces Mob Madness event for testing purposes.
     * Bypasses cooldown from the config.
     *
     * @param level The server level
     * @param player The player to affect
     * @param sanity Sanity level for effect selection
     * @return Actual number of mobs directly affected by this forced call
     */
    public int forceMadness(ServerLevel level, ServerPlayer player, float sanity) {
        // Since we force the event, we grab all mobs in scan range
        // and process them immediately without batch size clamping.
        List<Mob> allMobs = new ArrayList<>();
        // Scans every entity in the level, then narrows to the same box the tick uses. Unlike the
        // tick path, this ignores activeMadness, the cooldown and the chance roll, but it still
        // starts the cooldown.
        for (Entity entity : level.m_142646_().m_142273_()) {
            if (entity instanceof Mob mob
                    && mob.m_6084_()
                    && !mob.m_213877_()
                    && !(mob instanceof HushEntity)
                    && isEligibleMobOrigin(mob)) {
                allMobs.add(mob);
            }
        }

        AABB scanBox = player.m_20191_().m_82400_(SCAN_RANGE);
        List<Mob> nearby = allMobs.stream()
                .filter(m -> scanBox.m_82393_(m.m_20185_(), m.m_20186_(), m.m_20189_()))
                .collect(java.util.stream.Collectors.toList());
        if (nearby.isEmpty()) return 0;

        // Select ALL eligible mobs in batch
        Collections.shuffle(nearby);
        int affected = 0;

        for (Mob target : nearby) {
            // Any sanity of 50 or above, including 70 and over, uses the unsettled tier.
            if (applyEffect(level, player, target, sanity)) {
                activeMadness.put(target.m_20148_(), getEffectType(sanity, target));
                affected++;
            }
        }

        if (affected > 0) {
            playerCooldowns.put(player.m_20148_(), level.m_46467_());
            if (!player.getPersistentData().m_128471_("thehush:granted_mob_madness")) {
                player.getPersistentData().m_128379_("thehush:granted_mob_madness", true);
                HushAdvancements.grant(player, "mob_madness");
            }
        }
        
        return affected;
    }

    /**
     * Gets the count of currently active mob effects.
     */
    public int getActiveMadnessCount() {
        return activeMadness.size();
    }

    /**
     * Gets the last effect type applied for a player.
     */
    public String getLastEffectType(UUID playerUuid) {
        return lastEffectType.getOrDefault(playerUuid, "none");
    }

    /**
     * Checks the remaining global cooldown tick for a player.
     * Note: This HushManager system uses a shared cooldown per player.
     */
    public long getCooldownRemaining(UUID playerUuid, long currentTick) {
        Long last = playerCooldowns.get(playerUuid);
        // Sanity 70 falls in the last tier, 100 ticks at multiplier 1. A last action at 1000
        // checked at 1030 leaves 70.
        if (last == null) return 0;
        // The real cooldown depends on sanity; the mildest tier's cooldown is used here.
        return Math.max(0, (last + getCooldownForSanity(70) - currentTick));
    }

    /**
     * Exposes the wrong-sound fallback array for testing purposes.
     *
     * @param index Index into the fallback array
     * @return SoundEvent at the given index
     */
    public SoundEvent getWrongSoundFallback(int index) {
        // The index wraps modulo the array length: with 15 entries, 17 gives 2 and -3 gives 3.
        return SoundData.WRONG_SOUND_FALLBACK[Math.abs(index) % SoundData.WRONG_SOUND_FALLBACK.length];
    }

}
