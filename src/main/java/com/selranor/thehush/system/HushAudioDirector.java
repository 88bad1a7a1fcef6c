/*
 * Generates the server-side horror audio for each player: breathing, presence clicks and creaks,
 * dark ambience, footsteps behind, mimic breaks, whispers, heartbeat timing and the
 * acoustic-vacuum packet. tick is called per player and decrements UUID-keyed cooldown maps, then
 * walks an ordered chain of presence, ambient, footstep and mimic cues, with a shared global
 * cooldown that lets at most one of them fire per call. Positioned cues pass through adjustToAir,
 * occlusionFor and applyEnvironment, whose cached {volume, pitch} multipliers scale the final
 * sound. Nearly every cue first asks HushHorrorDirector.tryReserve for an audio slot. clearPlayer
 * and retainPlayers drop per-player state.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushPerception;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.network.HushAcousticVacuumPacket;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushPlayerCues;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public class HushAudioDirector implements HushManager {
    /**
     * Heartbeat danger thresholds used by nearestDangerousHushDistanceSq; ranges are in blocks and
     * are squared before being compared with squared distances.
     */
    private static final int HEARTBEAT_DIRE_ATTENTION = 85;
    private static final int HEARTBEAT_MARKED_ATTENTION = 55;
    private static final double HEARTBEAT_SCAN_RANGE = 18.0;
    private static final double HEARTBEAT_TARGET_RANGE = 12.0;
    private static final double HEARTBEAT_MARKED_RANGE = 14.0;
    private static final double HEARTBEAT_DIRE_RANGE = 5.0;
    private static final int HEARTBEAT_MIN_INTERVAL = 25;
    /**
     * Each array is a {volume multiplier, pitch multiplier} pair; index 0 scales volume and index
     * 1 scales pitch wherever these are applied.
     */
    private static final float[] OCC_PASSTHROUGH = { 1.0f, 1.0f };
    private static final float[] OCC_MUFFLED = { 0.40f, 0.75f };
    private static final float[] OCC_CLEAR = { 1.05f, 1.0f };
    private static final float[] ENV_TIGHT = { 0.85f, 0.92f };
    private static final float[] ENV_LARGE = { 1.12f, 0.96f };
    private static final float[] ENV_MEDIUM = { 1.0f, 1.0f };

    /**
     * Cooldown maps hold remaining ticks per player and are decremented once per tick call; a
     * missing entry reads as 0, which means ready.
     */
    private final Map<UUID, Integer> ambientSoundCooldowns = new HashMap<>();
    private final Map<UUID, Integer> footstepSoundCooldowns = new HashMap<>();
    private final Map<UUID, Integer> mimicSoundCooldowns = new HashMap<>();
    private final Map<UUID, Integer> presenceSoundCooldowns = new HashMap<>();
    private final Map<UUID, Integer> breathSoundCooldowns = new HashMap<>();
    /**
     * After each breath attempt the breath cooldown is set to this value, so breaths repeat at
     * most once per 338 tick calls while breathing conditions hold.
     */
    private static final int BREATH_SOUND_DURATION_TICKS = 338;
    private final Map<UUID, Integer> globalSoundCooldowns = new HashMap<>();
    /**
     * Holds the absolute game tick before which no behind-whisper may play for that player.
     */
    private final Map<UUID, Long> whisperBehindExpiry = new HashMap<>();
    private final Map<UUID, Boolean> heartbeatActive = new HashMap<>();
    private final Map<UUID, Boolean> breathLoopActive = new HashMap<>();

    private static final int OCCLUSION_CACHE_TICKS = 40;
    private static final int OCCLUSION_SAMPLES = 6;
    private static final int OCCLUSION_MUFFLE_THRESHOLD = 3;
    /**
     * Values are {expiry tick, 1 if muffled else 0}, keyed by a mix of the source block and the
     * coarse listener cell, so the cache is shared across players.
     */
    private final Map<Long, long[]> occlusionCache = new HashMap<>();

    private static final int REVERB_CACHE_TICKS = 60;
    private static final int REVERB_SAMPLE_RADIUS = 6;
    private static final int REVERB_SAMPLE_COUNT = 18;
    /**
     * Values are {expiry tick, environment type 0..2}, one entry per player.
     */
    private final Map<UUID, long[]> reverbCache = new HashMap<>();

    // 0 = tight (mostly solid surroundings), 1 = medium, 2 = large/open
    public int getEnvironmentType(ServerLevel level, ServerPlayer player) {
        UUID uuid = player.m_20148_();
        long now = level.m_46467_();
        // A cached result is reused until its expiry tick, so the random sampling below runs at
        // most once per 60 ticks per player.
        long[] cached = reverbCache.get(uuid);
        if (cached != null && now < cached[0])
            return (int) cached[1];
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        int solidCount = 0;
        for (int i = 0; i < REVERB_SAMPLE_COUNT; i++) {
            // Horizontal offsets range over -6..6 and vertical over -2..2, giving a 13x5x13 box
            // centred on the player's block.
            int dx = level.f_46441_.m_188503_(REVERB_SAMPLE_RADIUS * 2 + 1) - REVERB_SAMPLE_RADIUS;
            int dy = level.f_46441_.m_188503_(5) - 2;
            int dz = level.f_46441_.m_188503_(REVERB_SAMPLE_RADIUS * 2 + 1) - REVERB_SAMPLE_RADIUS;
            mpos.m_122178_(player.m_20183_().m_123341_() + dx, player.m_20183_().m_123342_() + dy,
                    player.m_20183_().m_123343_() + dz);
            // A sampled block counts as solid when its shape test fails; 18 random samples
            // approximate how enclosed the player is.
            if (!level.m_8055_(mpos).m_60812_(level, mpos).m_83281_())
                solidCount++;
        }
        int envType;
        // With 18 samples the cut-offs are 12 and 6: 13–18 solid gives tight, 7–12 medium and 0–6
        // large.
        if (solidCount > REVERB_SAMPLE_COUNT * 2 / 3)
            envType = 0;
        else if (solidCount > REVERB_SAMPLE_COUNT / 3)
            envType = 1;
        else
            envType = 2;
        reverbCache.put(uuid, new long[] { now + REVERB_CACHE_TICKS, envType });
        return envType;
    }

    private float[] occlusionFor(ServerLevel level, SoundEvent sound, double sx, double sy,
            double sz, double lx, double ly, double lz) {
        // Passing through returns {1, 1}, so volume and pitch stay unchanged when occlusion is
        // disabled.
        if (!HushConfig.acousticOcclusionEnabled())
            return OCC_PASSTHROUGH;
        // Only sounds whose namespace is "thehush" are tested; every other sound passes through
        // unchanged.
        if (!"thehush".equals(sound.m_11660_().m_135827_()))
            return OCC_PASSTHROUGH;
        BlockPos originBlock = new BlockPos((int) Math.floor(sx), (int) Math.floor(sy), (int) Math.floor(sz));
        // Listener position is quantised to coarse cells so small movements reuse the cached result
        BlockPos listenerBlock = new BlockPos((int) Math.floor(lx) >> 4, (int) Math.floor(ly) >> 3,
                (int) Math.floor(lz) >> 4);
        // The origin uses exact blocks while the listener uses cells of 16x8x16 blocks, so one
        // source checked from nearby spots shares a cache entry.
        long key = (originBlock.m_121878_() << 16) ^ listenerBlock.m_121878_();
        long now = level.m_46467_();
        long[] cached = occlusionCache.get(key);
        boolean muffled;
        if (cached != null && now < cached[0]) {
            muffled = cached[1] != 0;
        } else {
            int solidCount = 0;
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
            for (int i = 1; i <= OCCLUSION_SAMPLES; i++) {
                // t runs 1/7 .. 6/7, so the six samples lie strictly between source and listener
                // and neither endpoint block is counted.
                double t = i / (double) (OCCLUSION_SAMPLES + 1);
                int sx2 = (int) Math.floor(sx + (lx - sx) * t);
                int sy2 = (int) Math.floor(sy + (ly - sy) * t);
                int sz2 = (int) Math.floor(sz + (lz - sz) * t);
                mpos.m_122178_(sx2, sy2, sz2);
                BlockState mid = level.m_8055_(mpos);
                if (!mid.m_60812_(level, mpos).m_83281_())
                    solidCount++;
            }
            // Three or more solid samples out of six muffle the sound; for example four solid
            // samples give 40% volume and 0.75 pitch.
            muffled = solidCount >= OCCLUSION_MUFFLE_THRESHOLD;
            // Expired entries are only removed here, on a cache miss, so stale entries stay until
            // the next fresh calculation.
            occlusionCache.values().removeIf(e -> now >= e[0]);
            occlusionCache.put(key, new long[] { now + OCCLUSION_CACHE_TICKS, muffled ? 1L : 0L });
        }
        return muffled ? OCC_MUFFLED : OCC_CLEAR;
    }

    public void tick(ServerLevel level, ServerPlayer player, int attention, float sanity, int ambientTick,
            boolean hushNearby, List<HushEntity> levelHushes) {
        // Returning here also skips every cooldown decrement below, so all of this player's timers
        // freeze during the breather.
        if (HushMemory.isInTensionBreather(player, level.m_46467_())) return;
        UUID uuid = player.m_20148_();
        // For players matching either check, all their audio state is dropped and nothing plays.
        if (player.m_7500_() || player.m_5833_()) {
            clearPlayer(uuid);
            return;
        } 
        // Breathing needs a nearby Hush, attention of at least 20 and sanity under 90.
        boolean shouldBreathe = hushNearby && attention >= 20 && sanity < 90.0f;
        boolean wasBreathing = breathLoopActive.getOrDefault(uuid, false);
        // On the transition into breathing the cooldown is zeroed so the first breath can play on
        // this same call.
        if (shouldBreathe && !wasBreathing) {
            breathLoopActive.put(uuid, true);
            breathSoundCooldowns.put(uuid, 0);
        } else if (!shouldBreathe && wasBreathing) {
            breathLoopActive.put(uuid, false);
        }
        // The pre-decrement value is tested below, so a cooldown of 1 is lowered to 0 here but the
        // breath only fires on the next call.
        int breathCD = breathSoundCooldowns.getOrDefault(uuid, 0);
        if (breathCD > 0) breathSoundCooldowns.put(uuid, breathCD - 1);

        if (shouldBreathe && breathCD <= 0) {
            HushEntity nearestBreather = null;
            double nearestDistSq = Double.MAX_VALUE;
            for (HushEntity h : levelHushes) {
                // Only live, non-illusion Hushes that have not killed this player qualify; the
                // closest by squared distance becomes the breath source.
                if (!h.m_6084_() || h.isIllusion() || h.isKilledPlayer(player)) continue;
                double dSq = h.m_20280_(player);
                if (dSq < nearestDistSq) { nearestDistSq = dSq; nearestBreather = h; }
            }
            if (nearestBreather != null) {
                // Volume grows linearly from 0.03 at attention 0 to 0.08 at attention 100; for
                // example attention 50 gives 0.055.
                float breathVol = 0.03f + (attention / 100f) * 0.05f;
                if (HushHorrorDirector.tryReserve(level, player,
                        HushHorrorDirector.EventTier.MINOR, HushHorrorDirector.Modality.AUDIO)) {
                    HushPlayerCues.playLocalSound(player, ModSounds.HUSH_IDLE_BREATH.get(), SoundSource.HOSTILE,
                            nearestBreather.m_20185_(), nearestBreather.m_20186_(), nearestBreather.m_20189_(),
                            breathVol, 1.0f, level.f_46441_); }
            }
            // The cooldown is reset even if no breather was found or the reservation was refused,
            // so the next attempt waits the full duration.
            breathSoundCooldowns.put(uuid, BREATH_SOUND_DURATION_TICKS);
        }
        int presenceCD = presenceSoundCooldowns.getOrDefault(uuid, 0);
        if (presenceCD > 0)
            presenceSoundCooldowns.put(uuid, presenceCD - 1);
        int ambCD = ambientSoundCooldowns.getOrDefault(uuid, 0);
        if (ambCD > 0)
            ambientSoundCooldowns.put(uuid, ambCD - 1);
        int stepCD = footstepSoundCooldowns.getOrDefault(uuid, 0);
        if (stepCD > 0)
            footstepSoundCooldowns.put(uuid, stepCD - 1);
        int mimicCD = mimicSoundCooldowns.getOrDefault(uuid, 0);
        if (mimicCD > 0)
            mimicSoundCooldowns.put(uuid, mimicCD - 1);
        int globalCD = globalSoundCooldowns.getOrDefault(uuid, 0);
        // While the global cooldown runs, the four cue branches below are skipped, but the per-cue
        // cooldowns above keep counting down.
        if (globalCD > 0) {
            globalSoundCooldowns.put(uuid, globalCD - 1);
            return;
        }
        // Paranoia is half the attention fraction plus half the lost sanity fraction, from 0 to 1
        // for inputs within 0..100; for example attention 60 and sanity 40 give 0.3 + 0.3 = 0.6.
        float paranoia = (attention / 100f) * 0.5f + ((1f - sanity / 100f) * 0.5f);
        // The shared gap shrinks with paranoia and is jittered by ±10%; at paranoia 0.6 the base
        // is 580 and the result falls between 522 and 637 ticks.
        int globalCDValue = (int) ((1000f - 700f * paranoia) * (0.9f + level.f_46441_.m_188501_() * 0.2f));
        if (presenceCD <= 0) {
            // Presence cues only fire in the attention band 30–45; higher attention falls through
            // to the ambient and footstep branches.
            if (hushNearby && attention >= 30 && attention < 46) {
                // A refused reservation returns without setting any cooldown, so the same cue is
                // retried on the next call.
                if (!HushHorrorDirector.tryReserve(level, player,
                        HushHorrorDirector.EventTier.MINOR, HushHorrorDirector.Modality.AUDIO))
                    return;
                SoundEvent presenceSound = level.f_46441_.m_188499_()
                        ? ModSounds.HUSH_CLICK.get()
                        : ModSounds.HUSH_CREAK.get();
                // Yaw offsets of 120–240 degrees place the sound in the arc behind the player; x
                // uses -sin and z uses +cos, so an offset of 0 lies straight ahead.
                double angle = Math
                        .toRadians(player.m_146908_() + 120.0 + level.f_46441_.m_188500_() * 120.0);
                // Distance is 8 to 13 blocks, at the player's own height.
                double dist = 8.0 + (double) level.f_46441_.m_188503_(6);
                double px = player.m_20185_() - Math.sin(angle) * dist;
                double pz = player.m_20189_() + Math.cos(angle) * dist;
                HushPlayerCues.playLocalSound(player, presenceSound,
                        SoundSource.HOSTILE, px, player.m_20186_(), pz, 0.28f + level.f_46441_.m_188501_() * 0.18f,
                        0.85f + level.f_46441_.m_188501_() * 0.25f, level.f_46441_);
                // At paranoia 0.6 the base is 780 ticks, and the presence cooldown becomes 780
                // plus up to 389 more.
                int base = (int) (1200f - 700f * paranoia);
                globalSoundCooldowns.put(uuid, globalCDValue);
                presenceSoundCooldowns.put(uuid,
                        base + level.f_46441_.m_188503_(base / 2));
                return;
            }
            // When the conditions fail, the presence check is retried in 40 ticks and control
            // moves on to the next branch.
            presenceSoundCooldowns.put(uuid, 40);
        }
        if (ambCD <= 0) {
            if (hushNearby && attention >= 30) {
                // Ambient cues need block light below 4 at the player's position; in brighter
                // spots the branch only sets a 40-tick recheck.
                boolean dark = level.m_45517_(LightLayer.BLOCK, player.m_20183_()) < 4;
                if (dark) {
                    if (!HushHorrorDirector.tryReserve(level, player,
                            HushHorrorDirector.EventTier.MINOR, HushHorrorDirector.Modality.AUDIO))
                        return;
                    // Volume runs from 0.05 at attention 0 to 0.35 at attention 100; the sound
                    // itself is chosen by attention phase.
                    float vol = 0.05f + (attention / 100f) * 0.3f;
                    // Offsets of 90–270 degrees cover the sides and rear, 2 to 6 blocks away.
                    double ambAngle = Math
                            .toRadians(player.m_146908_() + 90.0 + level.f_46441_.m_188500_() * 180.0);
                    double ambDist = 2.0 + level.f_46441_.m_188500_() * 4.0;
                    double ambX = player.m_20185_() - Math.sin(ambAngle) * ambDist;
                    double ambZ = player.m_20189_() + Math.cos(ambAngle) * ambDist;
                    HushPlayerCues.playLocalSound(player, phaseAmbient(attention),
                            SoundSource.HOSTILE, ambX, player.m_20186_(), ambZ, vol,
                            0.8f + level.f_46441_.m_188501_() * 0.3f, level.f_46441_);
                    // The ambient base falls from 1800 ticks at paranoia 0 to 600 at paranoia 1
                    // before the random extra of up to half the base.
                    int base = (int) (1800f - 1200f * paranoia);
                    globalSoundCooldowns.put(uuid, globalCDValue);
                    ambientSoundCooldowns.put(uuid,
                            base + level.f_46441_.m_188503_(base / 2));
                    return;
                }
                ambientSoundCooldowns.put(uuid, 40);
            } else {
                ambientSoundCooldowns.put(uuid, 40);
            }
        }
        if (stepCD <= 0) {
            // Footsteps need attention above 45, so they take over once the attention band for
            // presence cues ends.
            if (hushNearby && attention > 45) {
                if (!HushHorrorDirector.tryReserve(level, player,
                        HushHorrorDirector.EventTier.MINOR, HushHorrorDirector.Modality.AUDIO))
                    return;
                // t ramps from about 0.018 at attention 46 to 1 at attention 100, so volume grows
                // from roughly 0.16 to 0.65.
                float t = Math.min(1.0f, (attention - 45) / 55.0f);
                float vol = 0.15f + t * 0.50f;
                // playFootstepBehind makes its own tryReserve call before playing, separate from
                // the one above.
                playFootstepBehind(level, player, vol, phaseStep(attention));
                // The persistent flag makes the footsteps_behind advancement grant run once per
                // player data.
                if (!player.getPersistentData().m_128471_(
                        "thehush:granted_footsteps_behind")) {
                    player.getPersistentData().m_128379_(
                            "thehush:granted_footsteps_behind", true);
                    HushAdvancements.grant(player, "footsteps_behind");
                }
                int base = (int) (1400f - 900f * paranoia);
                globalSoundCooldowns.put(uuid, globalCDValue);
                footstepSoundCooldowns.put(uuid,
                        base + level.f_46441_.m_188503_(base / 2));
                return;
            }
            footstepSoundCooldowns.put(uuid, 40);
        }
        if (mimicCD <= 0) {
            // Mimic cues need attention above 60 and reserve at the PERSONALIZED tier instead of
            // MINOR.
            if (hushNearby && attention > 60) {
                if (!HushHorrorDirector.tryReserve(level, player,
                    HushHorrorDirector.EventTier.PERSONALIZED, HushHorrorDirector.Modality.AUDIO))
                    return;
                // The cue comes from any direction, 20 to 34 blocks away, at volume 0.6 and pitch
                // 1.0–1.1.
                playOffsetCue(level, player, ModSounds.HUSH_MIMIC_BREAK.get(),
                        level.f_46441_.m_188500_() * 360.0,
                        20.0 + level.f_46441_.m_188503_(15), 0.6f,
                        1.0f + level.f_46441_.m_188501_() * 0.1f);
                // This branch is last in the chain, so it needs no return after setting the
                // cooldowns.
                int base = (int) (1800f - 1000f * paranoia);
                globalSoundCooldowns.put(uuid, globalCDValue);
                mimicSoundCooldowns.put(uuid,
                        base + level.f_46441_.m_188503_(base / 2));
            } else {
                mimicSoundCooldowns.put(uuid, 40);
            }
        }
    }

    /**
     * Returns the number of ticks between heartbeats, or 0 for none, taking the faster of a
     * proximity rate and a low-sanity rate.
     */
    public int computeHeartbeatInterval(ServerLevel level, ServerPlayer player, int attention,
            float sanity, boolean hushNearby, List<HushEntity> levelHushes) {
        if (player.m_7500_() || player.m_5833_() || player.m_21224_()) {
            heartbeatActive.remove(player.m_20148_());
            return 0;
        }
        boolean marked = player.getPersistentData().m_128471_("thehush:marked");
        int proximityInterval = 0;
        // Proximity only counts with attention of at least 10 and a nearby Hush, or when the
        // marked flag is set, which bypasses both.
        if (attention >= 10 || marked) {
            if (hushNearby || marked) {
                double nearestDangerSq = nearestDangerousHushDistanceSq(level, player, attention, marked, levelHushes);
                if (nearestDangerSq != Double.MAX_VALUE) {
                    // The base interval is clamped to 25..45; for example attention 80 gives 80's
                    // remainder 20 × 35 / 100 = 7, plus 25 = 32, while attention 40 gives 46 and
                    // is capped at 45.
                    int baseInterval = Math.max(HEARTBEAT_MIN_INTERVAL, Math.min(45, (100 - attention) * 35 / 100 + HEARTBEAT_MIN_INTERVAL));
                    double dist = Math.sqrt(nearestDangerSq);
                    // The distance term is clamped to [25, base]; a Hush 10 blocks away gives 15,
                    // raised to 25, and one 18 blocks away gives 27.
                    proximityInterval = Math.min(baseInterval, Math.max(HEARTBEAT_MIN_INTERVAL, (int) (dist * 1.5)));
                }
            }
        }
        int sanityInterval = 0;
        if (sanity < 30.0f)
            sanityInterval = 25 + (int) ((sanity / 30.0f) * 20.0f);
        int result;
        // When both rates apply the shorter interval wins, so the heart beats at the faster of the
        // two.
        if (proximityInterval > 0 && sanityInterval > 0)
            result = Math.min(proximityInterval, sanityInterval);
        else if (proximityInterval > 0)
            result = proximityInterval;
        else
            result = sanityInterval;
        // The flag stored here is what isHeartbeatActive reports until the next computation or
        // until the player's state is cleared.
        heartbeatActive.put(player.m_20148_(), result > 0);
        return result;
    }

    public boolean isHeartbeatActive(UUID uuid) {
        return heartbeatActive.getOrDefault(uuid, false);
    }

    /**
     * Returns the squared distance to the closest qualifying Hush, or Double.MAX_VALUE if none
     * qualifies, which the caller reads as no proximity heartbeat.
     */
    private double nearestDangerousHushDistanceSq(ServerLevel level, ServerPlayer player, int attention, boolean marked,
            List<HushEntity> levelHushes) {
        double nearestDistSq = Double.MAX_VALUE;
        double scanRangeSq = HEARTBEAT_SCAN_RANGE * HEARTBEAT_SCAN_RANGE;
        for (HushEntity hush : levelHushes) {
            if (!hush.m_6084_() || hush.isIllusion() || hush.isKilledPlayer(player))
                continue;
            double distSq = hush.m_20280_(player);
            if (distSq > scanRangeSq)
                continue;
            // A Hush separated by a solid ceiling is ignored even when it is within range.
            if (HushPerception.isSeparatedBySolidCeiling(level, player.m_20182_(), hush.m_20182_()))
                continue;
            boolean veryClose = distSq <= HEARTBEAT_DIRE_RANGE * HEARTBEAT_DIRE_RANGE;
            boolean activeHunt = hush.getHushState() == HushEntity.HushState.HUNTING
                    || hush.getHushState() == HushEntity.HushState.ENRAGED;
            boolean targetingPlayer = hush.m_5448_() == player && distSq <= HEARTBEAT_TARGET_RANGE * HEARTBEAT_TARGET_RANGE;
            boolean direAttention = attention >= HEARTBEAT_DIRE_ATTENTION && distSq <= HEARTBEAT_TARGET_RANGE * HEARTBEAT_TARGET_RANGE;
            boolean markedPressure = marked && attention >= HEARTBEAT_MARKED_ATTENTION
                    && distSq <= HEARTBEAT_MARKED_RANGE * HEARTBEAT_MARKED_RANGE;
            // A Hush counts if any one of five conditions holds: within 5 blocks, hunting or
            // enraged, targeting this player within 12 blocks, attention of 85 or more within 12
            // blocks, or marked with attention of 55 or more within 14 blocks.
            if (!veryClose && !activeHunt && !targetingPlayer && !direAttention && !markedPressure)
                continue;
            nearestDistSq = Math.min(nearestDistSq, distSq);
        }
        return nearestDistSq;
    }

    private SoundEvent phaseAmbient(int attention) {
        // Attention of 80 or more selects the hunt variant and 55 or more the close variant;
        // anything lower gets the base sound.
        if (attention >= 80)
            return ModSounds.HUSH_AMBIENT_HUNT.get();
        if (attention >= 55)
            return ModSounds.HUSH_AMBIENT_CLOSE.get();
        return ModSounds.HUSH_AMBIENT.get();
    }

    /**
     * Uses the same 80 and 55 thresholds as phaseAmbient so the footsteps and the ambience change
     * phase together.
     */
    private SoundEvent phaseStep(int attention) {
        if (attention >= 80)
            return ModSounds.HUSH_STEP_HUNT.get();
        if (attention >= 55)
            return ModSounds.HUSH_STEP_STALK.get();
        return ModSounds.HUSH_STEP.get();
    }

    /**
     * Convenience overload that always plays the base step sound.
     */
    public void playFootstepBehind(ServerLevel level, ServerPlayer player, float volume) {
        playFootstepBehind(level, player, volume, ModSounds.HUSH_STEP.get());
    }

    public void playFootstepBehind(ServerLevel level, ServerPlayer player, float volume,
            SoundEvent sound) {
        if (player.m_7500_() || player.m_5833_())
            return;
        if (!HushHorrorDirector.tryReserve(level, player,
                HushHorrorDirector.EventTier.MINOR, HushHorrorDirector.Modality.AUDIO))
            return;
        // A yaw offset of 160–200 degrees keeps the step within 20 degrees of directly behind, 4
        // to 9 blocks away.
        double angle = Math.toRadians(player.m_146908_() + 160.0 + level.f_46441_.m_188501_() * 40.0);
        double dist = 4.0 + (double) level.f_46441_.m_188503_(6);
        double fx = player.m_20185_() - Math.sin(angle) * dist;
        double fz = player.m_20189_() + Math.cos(angle) * dist;
        Vec3 soundPos = adjustToAir(level, player.m_20182_(), new Vec3(fx, player.m_20186_(), fz));
        // The block half a block below the adjusted position is treated as the ground beneath the
        // step.
        BlockPos groundPos = BlockPos.m_274561_(soundPos.f_82479_, soundPos.f_82480_ - 0.5, soundPos.f_82481_);
        var groundState = level.m_8055_(groundPos);
        SoundEvent surfaceSound = pickSurfaceVariant(sound, groundState);
        float pitch = 0.9f + level.f_46441_.m_188501_() * 0.2f;
        float[] occ = occlusionFor(level, surfaceSound, soundPos.f_82479_, soundPos.f_82480_, soundPos.f_82481_,
                player.m_20185_(), player.m_20186_(), player.m_20189_());
        float[] env = applyEnvironment(level, player);
        // The three factors multiply; for example volume 0.5 muffled in a tight space gives 0.5 ×
        // 0.40 × 0.85 = 0.17, and pitch 1.0 gives 0.75 × 0.92 = 0.69.
        HushPlayerCues.playLocalSound(player, surfaceSound, SoundSource.HOSTILE, soundPos.f_82479_, soundPos.f_82480_,
                soundPos.f_82481_, volume * occ[0] * env[0], pitch * occ[1] * env[1], level.f_46441_);
    }

    private SoundEvent pickSurfaceVariant(
            SoundEvent baseStep, BlockState ground) {
        return baseStep;
    }

    /**
     * Places a sound at a yaw offset from the player's facing and a given distance, at the
     * player's height, then runs it through the same air, occlusion and environment pipeline as
     * footsteps.
     */
    public void playOffsetCue(ServerLevel level, ServerPlayer player,
            SoundEvent sound,
            double yawOffsetDegrees, double distance, float volume, float pitch) {
        if (player.m_7500_() || player.m_5833_())
            return;
        if (!HushHorrorDirector.tryReserve(level, player,
                HushHorrorDirector.EventTier.MINOR, HushHorrorDirector.Modality.AUDIO))
            return;
        double angle = Math.toRadians(player.m_146908_() + yawOffsetDegrees);
        double x = player.m_20185_() - Math.sin(angle) * distance;
        double z = player.m_20189_() + Math.cos(angle) * distance;
        Vec3 soundPos = adjustToAir(level, player.m_20182_(), new Vec3(x, player.m_20186_(), z));
        float[] occ = occlusionFor(level, sound, soundPos.f_82479_, soundPos.f_82480_, soundPos.f_82481_,
                player.m_20185_(), player.m_20186_(), player.m_20189_());
        float[] env = applyEnvironment(level, player);
        HushPlayerCues.playLocalSound(player, sound, SoundSource.HOSTILE, soundPos.f_82479_, soundPos.f_82480_,
                soundPos.f_82481_, volume * occ[0] * env[0], pitch * occ[1] * env[1], level.f_46441_);
    }

    private float[] applyEnvironment(ServerLevel level, ServerPlayer player) {
        int envType = getEnvironmentType(level, player);
        switch (envType) {
            case 0:
                return ENV_TIGHT;
            case 2:
                return ENV_LARGE;
            default:
                return ENV_MEDIUM;
        }
    }

    // Pulls a sound position that ended up inside a solid block back toward the listener until it reaches air
    private Vec3 adjustToAir(Level level, Vec3 from, Vec3 target) {
        BlockPos targetPos = BlockPos.m_274446_(target);
        // A target that is not in a solid block is returned unchanged without any ray walk.
        if (!level.m_8055_(targetPos).m_280555_())
            return target;
        Vec3 dir = target.m_82546_(from);
        double dist = dir.m_82553_();
        // A target on the listener itself has no direction to walk back along, so it is returned
        // as is.
        if (dist <= 0.001)
            return target;
        dir = dir.m_82541_();
        Vec3 current = target;
        // Walks from the target toward the listener in half-block steps, stopping at 0.5 blocks;
        // for distance 5 it tests 5.0, 4.5, ... 0.5 and returns the original target if every point
        // is solid.
        for (double d = dist; d >= 0.5; d -= 0.5) {
            Vec3 candidate = from.m_82549_(dir.m_82490_(d));
            if (!level.m_8055_(BlockPos.m_274446_(candidate)).m_280555_())
                return candidate;
        }
        return target;
    }

    public void tryPlayWhisperBehind(ServerLevel level, ServerPlayer player, HushEntity hush) {
        if (player.m_7500_() || player.m_5833_())
            return;
        UUID uuid = player.m_20148_();
        long now = level.m_46467_();
        // Whispers are rate-limited by an absolute expiry tick rather than a decremented cooldown.
        if (now < whisperBehindExpiry.getOrDefault(uuid, 0L))
            return;
        Vec3 lookVec = player.m_20154_();
        Vec3 toHush = hush.m_20182_().m_82546_(player.m_20182_()).m_82541_();
        // A dot product of 0 or more means the Hush is beside or ahead of the view, so the whisper
        // only plays when the Hush is behind the player.
        if (lookVec.m_82526_(toHush) >= 0.0)
            return;
        if (!HushHorrorDirector.tryReserve(level, player,
                HushHorrorDirector.EventTier.MINOR, HushHorrorDirector.Modality.AUDIO))
            return;
        double dist = 3.0 + level.f_46441_.m_188500_() * 2.0;
        // The whisper is placed 3–5 blocks straight back along the full look vector from the eyes,
        // so looking up puts it below and behind.
        Vec3 behindPos = player.m_146892_().m_82546_(player.m_20154_().m_82490_(dist));
        float whisperVol = 0.45f + level.f_46441_.m_188501_() * 0.15f;
        float whisperPitch = 0.85f + level.f_46441_.m_188501_() * 0.15f;
        // Occlusion is measured to the player's eye height here, unlike the footstep and offset
        // cues, which use the feet position.
        float[] occ = occlusionFor(level, ModSounds.HUSH_WHISPER.get(),
                behindPos.f_82479_, behindPos.f_82480_, behindPos.f_82481_,
                player.m_20185_(), player.m_20188_(), player.m_20189_());
        float[] env = applyEnvironment(level, player);
        HushPlayerCues.playLocalSound(player, ModSounds.HUSH_WHISPER.get(),
                SoundSource.HOSTILE, behindPos.f_82479_, behindPos.f_82480_,
                behindPos.f_82481_, whisperVol * occ[0] * env[0], whisperPitch * occ[1] * env[1], level.f_46441_);
        // The next whisper waits 400–799 ticks; a refused reservation earlier leaves the expiry
        // untouched, so the whisper can be retried right away.
        whisperBehindExpiry.put(uuid, now + 400 + level.f_46441_.m_188503_(400));
    }

    public void playWhisperSanity(ServerLevel level, ServerPlayer player) {
        if (player.m_7500_() || player.m_5833_())
            return;
        if (!HushHorrorDirector.tryReserve(level, player,
                HushHorrorDirector.EventTier.MINOR, HushHorrorDirector.Modality.AUDIO))
            return;
        float pitch = 0.85f + level.f_46441_.m_188501_() * 0.1f;
        // Plays at the player's head with fixed volume 0.45 and no occlusion or environment
        // scaling.
        HushPlayerCues.playHeadSound(player, ModSounds.HUSH_WHISPER_SANITY.get(), SoundSource.HOSTILE, 0.45f, pitch,
                level.f_46441_);
    }

    public void triggerAcousticVacuum(ServerPlayer player, int durationTicks) {
        if (player == null || player.m_7500_() || player.m_5833_())
            return;
        // The packet goes only to this player; the duration is passed through unchanged.
        TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> player),
                new HushAcousticVacuumPacket(durationTicks));
    }

    @Override
    public void clearPlayer(UUID uuid) {
        ambientSoundCooldowns.remove(uuid);
        footstepSoundCooldowns.remove(uuid);
        mimicSoundCooldowns.remove(uuid);
        presenceSoundCooldowns.remove(uuid);
        globalSoundCooldowns.remove(uuid);
        whisperBehindExpiry.remove(uuid);
        heartbeatActive.remove(uuid);
        breathLoopActive.remove(uuid);
        breathSoundCooldowns.remove(uuid);
        reverbCache.remove(uuid);
    }

    @Override
    public void retainPlayers(Set<UUID> onlinePlayers) {
        ambientSoundCooldowns.keySet().retainAll(onlinePlayers);
        footstepSoundCooldowns.keySet().retainAll(onlinePlayers);
        mimicSoundCooldowns.keySet().retainAll(onlinePlayers);
        presenceSoundCooldowns.keySet().retainAll(onlinePlayers);
        globalSoundCooldowns.keySet().retainAll(onlinePlayers);
        whisperBehindExpiry.keySet().retainAll(onlinePlayers);
        heartbeatActive.keySet().retainAll(onlinePlayers);
        breathLoopActive.keySet().retainAll(onlinePlayers);
        breathSoundCooldowns.keySet().retainAll(onlinePlayers);
        reverbCache.keySet().retainAll(onlinePlayers);
    }
}
