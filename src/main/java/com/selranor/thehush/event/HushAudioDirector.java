/*
 * Plays per-player Hush sound cues and computes a heartbeat interval from a player's attention and
 * sanity. tick is called per player and counts down five per-player cooldown maps. A shared global
 * cooldown gates the four cue kinds (presence, ambient, footstep, mimic), and each cue that plays
 * sets both its own cooldown and the global one, which spaces the cues apart. Cue positions are
 * derived from the player's yaw with sin/cos offsets and passed to HushPlayerCues.playLocalSound.
 * clearPlayer and retainPlayers remove the per-player state.
 */
package com.selranor.thehush.event;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushPerception;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushPlayerCues;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public class HushAudioDirector {
    /**
     * At or above this attention, any Hush within HEARTBEAT_TARGET_RANGE counts as dangerous for
     * the heartbeat.
     */
    private static final int HEARTBEAT_DIRE_ATTENTION = 85;
    /**
     * Attention a marked player needs before HEARTBEAT_MARKED_RANGE applies.
     */
    private static final int HEARTBEAT_MARKED_ATTENTION = 55;
    /**
     * Hushes beyond this range are ignored; all ranges are compared squared against squared
     * distances.
     */
    private static final double HEARTBEAT_SCAN_RANGE = 18.0;
    private static final double HEARTBEAT_TARGET_RANGE = 12.0;
    private static final double HEARTBEAT_MARKED_RANGE = 14.0;
    private static final double HEARTBEAT_DIRE_RANGE = 5.0;
    private static final int HEARTBEAT_MIN_INTERVAL = 20;

    /**
     * Countdown maps are decremented once per tick call; a missing entry reads as 0, meaning
     * ready.
     */
    private final Map<UUID, Integer> ambientSoundCooldowns = new HashMap<>();
    private final Map<UUID, Integer> footstepSoundCooldowns = new HashMap<>();
    private final Map<UUID, Integer> mimicSoundCooldowns = new HashMap<>();
    private final Map<UUID, Integer> presenceSoundCooldowns = new HashMap<>();
    /**
     * While positive, tick only decrements the timers and plays nothing.
     */
    private final Map<UUID, Integer> globalSoundCooldowns = new HashMap<>();
    /**
     * Holds a level time from m_46467_ rather than a countdown, so tick never decrements it;
     * tryPlayWhisperBehind compares against it directly.
     */
    private final Map<UUID, Long> whisperBehindExpiry = new HashMap<>();

    public void tick(ServerLevel level, ServerPlayer player, int attention, float sanity, int ambientTick, boolean hushNearby) {
        UUID uuid = player.m_20148_();
        // If either player check holds, all of this player's state is dropped, so every cooldown
        // starts from zero afterwards.
        if (player.m_7500_() || player.m_5833_()) {
            clearPlayer(uuid);
            return;
        }

        // The values read here are from before the decrement, so a cue fires on the call where its
        // stored value was already 0. The own timers also keep counting down while the global
        // timer blocks.
        int presenceCD = presenceSoundCooldowns.getOrDefault(uuid, 0);
        if (presenceCD > 0) presenceSoundCooldowns.put(uuid, presenceCD - 1);
        int ambCD = ambientSoundCooldowns.getOrDefault(uuid, 0);
        if (ambCD > 0) ambientSoundCooldowns.put(uuid, ambCD - 1);
        int stepCD = footstepSoundCooldowns.getOrDefault(uuid, 0);
        if (stepCD > 0) footstepSoundCooldowns.put(uuid, stepCD - 1);
        int mimicCD = mimicSoundCooldowns.getOrDefault(uuid, 0);
        if (mimicCD > 0) mimicSoundCooldowns.put(uuid, mimicCD - 1);
        int globalCD = globalSoundCooldowns.getOrDefault(uuid, 0);
        if (globalCD > 0) {
            globalSoundCooldowns.put(uuid, globalCD - 1);
            return;
        }
        // Half comes from attention and half from lost sanity: attention 60 and sanity 40 give 0.3
        // + 0.3 = 0.6, attention 0 with sanity 100 gives 0.
        float paranoia = (attention / 100.0f * 0.5f) + ((1.0f - sanity / 100.0f) * 0.5f);
        // Computed once and shared by whichever cues fire this call; with paranoia 0.6 the base is
        // 1000 - 420 = 580 before the random factor.
        int globalCDValue = (int)((1000 - (700 * paranoia)) * (0.9f + level.f_46441_.m_188501_() * 0.2f));

        if (presenceCD <= 0) {
            // Presence cues cover only the attention band 30 to 45, below the footstep range.
            if (hushNearby && attention >= 30 && attention < 46) {
                SoundEvent presenceSound = level.f_46441_.m_188499_() ? (SoundEvent)ModSounds.HUSH_CLICK.get() : (SoundEvent)ModSounds.HUSH_CREAK.get();
                // With offset 0 the point lies at (-sin, cos) of the yaw, and adding 180 flips it,
                // so this band around 180 places the sound opposite that direction, 8 plus a
                // random integer (bound 6) blocks away.
                double angle = Math.toRadians(player.m_146908_() + 120.0 + level.f_46441_.m_188500_() * 120.0);
                double dist = 8.0 + level.f_46441_.m_188503_(6);
                double px = player.m_20185_() - Math.sin(angle) * dist;
                double pz = player.m_20189_() + Math.cos(angle) * dist;
                HushPlayerCues.playLocalSound(player, presenceSound, SoundSource.HOSTILE, px, player.m_20186_(), pz, 0.28f + level.f_46441_.m_188501_() * 0.18f, 0.85f + level.f_46441_.m_188501_() * 0.25f, level.f_46441_);
                // Paranoia 0.6 gives 1200 - 420 = 780, plus a random extra drawn with bound 390.
                int base = (int)(1200 - (700 * paranoia));
                globalSoundCooldowns.put(uuid, globalCDValue);
                presenceSoundCooldowns.put(uuid, base + level.f_46441_.m_188503_(base / 2));
            } else {
                // When the gates fail, the retry waits 40 calls instead of rechecking every call.
                presenceSoundCooldowns.put(uuid, 40);
            }
        }

        // Ambient-Sound (nur wenn Hush nah und im Dunkeln)
        if (ambCD <= 0) {
            // Needs a Hush nearby, attention of at least 30, and a BLOCK light level below 4 at
            // the player's position.
            if (hushNearby && attention >= 30) {
                boolean dark = level.m_45517_(LightLayer.BLOCK, player.m_20183_()) < 4;
                if (dark) {
                    // Volume grows with attention: 30 gives 0.14 and 100 gives 0.35.
                    float vol = 0.05f + (attention / 100.0f) * 0.3f;
                    double ambAngle = Math.toRadians(player.m_146908_() + 90.0 + level.f_46441_.m_188500_() * 180.0);
                    double ambDist = 2.0 + level.f_46441_.m_188500_() * 4.0;
                    double ambX = player.m_20185_() - Math.sin(ambAngle) * ambDist;
                    double ambZ = player.m_20189_() + Math.cos(ambAngle) * ambDist;
                    HushPlayerCues.playLocalSound(player, phaseAmbient(attention), SoundSource.HOSTILE, ambX, player.m_20186_(), ambZ, vol, 0.8f + level.f_46441_.m_188501_() * 0.3f, level.f_46441_);
                    // Paranoia 0.6 gives 1800 - 720 = 1080.
                    int base = (int)(1800 - (1200 * paranoia));
                    globalSoundCooldowns.put(uuid, globalCDValue);
                    ambientSoundCooldowns.put(uuid, base + level.f_46441_.m_188503_(base / 2));
                } else {
                    ambientSoundCooldowns.put(uuid, 40);
                }
            } else {
                ambientSoundCooldowns.put(uuid, 40);
            }
        }

        // Footstep-Sound (nur wenn Hush nah und Aufmerksamkeit über 45)
        if (stepCD <= 0) {
            if (hushNearby && attention > 45) {
                // t rises from 0 just above 45 to 1 at 100: attention 72 gives 27 / 55 ≈ 0.49, so
                // the volume is about 0.15 + 0.245 ≈ 0.40.
                float t = Math.min(1.0f, (attention - 45) / 55.0f);
                float vol = 0.15f + t * 0.50f;
                playFootstepBehind(level, player, vol, phaseStep(attention));
                // Both grants run every time a footstep plays, not just the first time.
                HushAdvancements.grant(player, "first_encounter");
                HushAdvancements.grant(player, "footsteps_behind");
                // Paranoia 0.6 gives 1400 - 540 = 860.
                int base = (int)(1400 - (900 * paranoia));
                globalSoundCooldowns.put(uuid, globalCDValue);
                footstepSoundCooldowns.put(uuid, base + level.f_46441_.m_188503_(base / 2));
            } else {
                footstepSoundCooldowns.put(uuid, 40);
            }
        }

        // Mimic-Sound (nur wenn Hush nah und Aufmerksamkeit über 60)
        if (mimicCD <= 0) {
            if (hushNearby && attention > 60) {
                // The yaw offset takes a random share of the full 360 degrees, at 20 plus a random
                // integer (bound 15) blocks, so the mimic can come from any side.
                playOffsetCue(level, player, (SoundEvent)ModSounds.HUSH_MIMIC_BREAK.get(), level.f_46441_.m_188500_() * 360.0, 20.0 + level.f_46441_.m_188503_(15), 0.6f, 1.0f + level.f_46441_.m_188501_() * 0.1f);
                // Paranoia 0.6 gives 1800 - 600 = 1200.
                int base = (int)(1800 - (1000 * paranoia));
                globalSoundCooldowns.put(uuid, globalCDValue);
                mimicSoundCooldowns.put(uuid, base + level.f_46441_.m_188503_(base / 2));
            } else {
                mimicSoundCooldowns.put(uuid, 40);
            }
        }
    }

    /**
     * Returns 0 when there is no heartbeat. Otherwise it returns the smaller positive interval of
     * two sources: a nearby dangerous Hush and low sanity.
     */
    public int computeHeartbeatInterval(ServerLevel level, ServerPlayer player, int attention, float sanity, boolean hushNearby) {
        if (player.m_7500_() || player.m_5833_() || player.m_21224_()) return 0;

        // A HushMarked player gets the proximity check even without hushNearby or attention 10.
        boolean marked = player.getPersistentData().m_128471_("HushMarked");
        int proximityInterval = 0;
        if ((attention >= 10 || marked) && (hushNearby || marked)) {
            double nearestDangerSq = nearestDangerousHushDistanceSq(level, player, attention, marked);
            if (nearestDangerSq != Double.MAX_VALUE) {
                // Integer math clamped to [20, 45]: attention 10 gives 31 + 20 = 51, capped at 45;
                // attention 60 gives 14 + 20 = 34; attention 100 gives 20.
                int baseInterval = Math.max(HEARTBEAT_MIN_INTERVAL, Math.min(45, ((100 - attention) * 35 / 100) + HEARTBEAT_MIN_INTERVAL));
                double dist = Math.sqrt(nearestDangerSq);
                // The interval is 1.5 per block, at least 20, and at most baseInterval: attention
                // 60 at 16 blocks gives min(34, 24) = 24; at 10 blocks 15 is raised to 20.
                proximityInterval = Math.min(baseInterval, Math.max(20, (int)(dist * 1.5)));
            }
        }
        int sanityInterval = 0;
        if (sanity < 30.0f) {
            // Runs from 20 at sanity 0 up toward 45 near 30; sanity 15 gives 20 + 12 = 32.
            sanityInterval = 20 + (int)((sanity / 30.0f) * 25.0f);
        }
        if (proximityInterval > 0 && sanityInterval > 0) {
            return Math.min(proximityInterval, sanityInterval);
        }
        if (proximityInterval > 0) return proximityInterval;
        return sanityInterval;
    }

    /**
     * Returns Double.MAX_VALUE when no Hush qualifies, which the caller treats as no proximity
     * source.
     */
    private double nearestDangerousHushDistanceSq(ServerLevel level, ServerPlayer player, int attention, boolean marked) {
        double nearestDistSq = Double.MAX_VALUE;
        double scanRangeSq = HEARTBEAT_SCAN_RANGE * HEARTBEAT_SCAN_RANGE;
        // Without a HushWorldEvents instance the scan sees no Hushes.
        List<HushEntity> levelHushes = HushWorldEvents.getInstance() != null
                ? HushWorldEvents.getInstance().getHushesInDimension(level.m_46472_())
                : Collections.emptyList();
        for (HushEntity hush : levelHushes) {
            // Skips Hushes failing m_6084_, illusions, Hushes in another level, and any Hush for
            // which isKilledPlayer holds for this player.
            if (!hush.m_6084_() || hush.isIllusion() || hush.m_9236_() != level || hush.isKilledPlayer(player)) continue;
            double distSq = hush.m_20280_(player);
            if (distSq > scanRangeSq) continue;
            if (HushPerception.isSeparatedBySolidCeiling(level, player, hush)) continue;

            boolean veryClose = distSq <= HEARTBEAT_DIRE_RANGE * HEARTBEAT_DIRE_RANGE;
            boolean activeHunt = hush.getHushState() == HushEntity.HushState.HUNTING || hush.getHushState() == HushEntity.HushState.ENRAGED;
            boolean targetingPlayer = hush.m_5448_() == player && distSq <= HEARTBEAT_TARGET_RANGE * HEARTBEAT_TARGET_RANGE;
            boolean direAttention = attention >= HEARTBEAT_DIRE_ATTENTION && distSq <= HEARTBEAT_TARGET_RANGE * HEARTBEAT_TARGET_RANGE;
            boolean markedPressure = marked && attention >= HEARTBEAT_MARKED_ATTENTION && distSq <= HEARTBEAT_MARKED_RANGE * HEARTBEAT_MARKED_RANGE;
            // Any one condition qualifies; a HUNTING or ENRAGED Hush counts anywhere within the
            // scan range.
            if (!veryClose && !activeHunt && !targetingPlayer && !direAttention && !markedPressure) continue;

            nearestDistSq = Math.min(nearestDistSq, distSq);
        }
        return nearestDistSq;
    }

    /**
     * tick calls this only with attention of at least 30; the thresholds 55 and 80 match
     * phaseStep.
     */
    private SoundEvent phaseAmbient(int attention) {
        if (attention >= 80) return (SoundEvent)ModSounds.HUSH_AMBIENT_HUNT.get();
        if (attention >= 55) return (SoundEvent)ModSounds.HUSH_AMBIENT_CLOSE.get();
        return (SoundEvent)ModSounds.HUSH_AMBIENT.get();
    }

    private SoundEvent phaseStep(int attention) {
        if (attention >= 80) return (SoundEvent)ModSounds.HUSH_STEP_HUNT.get();
        if (attention >= 55) return (SoundEvent)ModSounds.HUSH_STEP_STALK.get();
        return (SoundEvent)ModSounds.HUSH_STEP.get();
    }

    /**
     * Uses the plain HUSH_STEP sound regardless of attention.
     */
    public void playFootstepBehind(ServerLevel level, ServerPlayer player, float volume) {
        playFootstepBehind(level, player, volume, (SoundEvent)ModSounds.HUSH_STEP.get());
    }

    public void playFootstepBehind(ServerLevel level, ServerPlayer player, float volume, SoundEvent sound) {
        if (player.m_7500_() || player.m_5833_()) return;
        // The band around 180 is narrower than the presence cue's, and the distance is 4 plus a
        // random integer (bound 6).
        double angle = Math.toRadians(player.m_146908_() + 160.0 + level.f_46441_.m_188501_() * 40.0);
        double dist  = 4.0 + level.f_46441_.m_188503_(6);
        double fx = player.m_20185_() - Math.sin(angle) * dist;
        double fz = player.m_20189_() + Math.cos(angle) * dist;
        HushPlayerCues.playLocalSound(player, sound, SoundSource.HOSTILE, fx, player.m_20186_(), fz, volume, 0.9f + level.f_46441_.m_188501_() * 0.2f, level.f_46441_);
    }

    /**
     * The yaw offset uses the same sin/cos convention as the other cues, so 180 puts the sound
     * opposite offset 0 at the given distance.
     */
    public void playOffsetCue(ServerLevel level, ServerPlayer player, SoundEvent sound, double yawOffsetDegrees, double distance, float volume, float pitch) {
        if (player.m_7500_() || player.m_5833_()) return;
        double angle = Math.toRadians(player.m_146908_() + yawOffsetDegrees);
        double x = player.m_20185_() - Math.sin(angle) * distance;
        double z = player.m_20189_() + Math.cos(angle) * distance;
        HushPlayerCues.playLocalSound(player, sound, SoundSource.HOSTILE, x, player.m_20186_(), z, volume, pitch, level.f_46441_);
    }

    /**
     * Limited by whisperBehindExpiry, and plays only when the Hush is outside the front half of
     * the player's view.
     */
    public void tryPlayWhisperBehind(ServerLevel level, ServerPlayer player, HushEntity hush) {
        if (player.m_7500_() || player.m_5833_()) return;
        UUID uuid = player.m_20148_();
        long now = level.m_46467_();
        if (now < whisperBehindExpiry.getOrDefault(uuid, 0L)) return;

        // Nur wenn Hush wirklich hinter dem Spieler ist (Blickrichtung)
        Vec3 lookVec = player.m_20154_();
        Vec3 toHush = hush.m_20182_().m_82546_(player.m_20182_()).m_82541_();
        // A dot product of 0 or more means the Hush is ahead or exactly sideways, so nothing
        // plays.
        if (lookVec.m_82526_(toHush) >= 0.0) return;

        double dist     = 3.0 + level.f_46441_.m_188500_() * 2.0;
        // Unlike the yaw-based cues, this uses the 3D m_20154_ vector subtracted from the
        // m_146892_ position, so the point also shifts vertically with it.
        Vec3   behindPos = player.m_146892_().m_82546_(player.m_20154_().m_82490_(dist));

        HushPlayerCues.playLocalSound(player, (SoundEvent)ModSounds.HUSH_AMBIENT.get(), SoundSource.HOSTILE, behindPos.f_82479_, behindPos.f_82480_, behindPos.f_82481_, 0.35f + level.f_46441_.m_188501_() * 0.15f, 0.45f + level.f_46441_.m_188501_() * 0.15f, level.f_46441_);
        // The next whisper is allowed only after 400 plus a random amount (bound 400) of level
        // time.
        whisperBehindExpiry.put(uuid, now + 400L + level.f_46441_.m_188503_(400));
    }

    /**
     * Keeps no cooldown, so callers decide how often it plays; the offset around 180, 2 to 4
     * blocks away, uses m_20188_ for height instead of m_20186_.
     */
    public void playWhisperSanity(ServerLevel level, ServerPlayer player) {
        if (player.m_7500_() || player.m_5833_()) return;
        double angle = Math.toRadians(player.m_146908_() + 170.0 + level.f_46441_.m_188501_() * 20.0);
        double dist  = 2.0 + level.f_46441_.m_188500_() * 2.0;
        double wx = player.m_20185_() - Math.sin(angle) * dist;
        double wz = player.m_20189_() + Math.cos(angle) * dist;
        HushPlayerCues.playLocalSound(player, (SoundEvent)ModSounds.HUSH_AMBIENT.get(), SoundSource.HOSTILE, wx, player.m_20188_(), wz, 0.45f, 0.38f + level.f_46441_.m_188501_() * 0.10f, level.f_46441_);
    }

    /**
     * Removes the player from all six maps, so cooldowns and the whisper limit restart from zero.
     */
    public void clearPlayer(UUID uuid) {
        ambientSoundCooldowns.remove(uuid);
        footstepSoundCooldowns.remove(uuid);
        mimicSoundCooldowns.remove(uuid);
        presenceSoundCooldowns.remove(uuid);
        globalSoundCooldowns.remove(uuid);
        whisperBehindExpiry.remove(uuid);
    }

    /**
     * Keeps entries only for the given UUIDs, so an empty set clears every map.
     */
    public void retainPlayers(Set<UUID> onlinePlayers) {
        ambientSoundCooldowns.keySet().retainAll(onlinePlayers);
        footstepSoundCooldowns.keySet().retainAll(onlinePlayers);
        mimicSoundCooldowns.keySet().retainAll(onlinePlayers);
        presenceSoundCooldowns.keySet().retainAll(onlinePlayers);
        globalSoundCooldowns.keySet().retainAll(onlinePlayers);
        whisperBehindExpiry.keySet().retainAll(onlinePlayers);
    }
}
