package com.selranor.thehush.entity.ai.memory;

import com.selranor.thehush.entity.HushPerception;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Lightweight perception memory.
 * Tracks player behavior patterns, domain sub-managers, and coordination flags.
 *
 * Multi-Player Profiling:
 *   - UUID-keyed PlayerProfile map: each player gets independent fearIndex/behavior tracking.
 *   - getProfile(UUID) for specific player, getOrCreateProfile for new encounters.
 *   - The "main" profile (legacy) is kept as the default profile.
 *
 * LKP Uncertainty Radius:
 *   getLkpSearchRadius(long currentGameTime) scales with log1p(ticks_since_seen).
 *
 * Sub-Manager Delegation:
 *   Exposes {@link HushAcousticMemory} and {@link HushSpatialMemory} as named sub-components.
 */
public class HushBlackboard {
    // ── Player profiling (UUID-keyed multi-player tracking) ───────────────────

    public static class PlayerProfile {
        /**
         * Updates clamp each ratio to [0, 1], and fearIndex is capped at 1.
         */
        private float staringFrequency = 0.0f;
        private float sprintRatio = 0.0f;
        private float lightDependency = 0.0f;
        private float hidingPreference = 0.0f;
        private float fearIndex = 0.0f;
        /**
         * Only the staring recorders increment this; it is persisted per profile.
         */
        private int sampleCount = 0;

        public float getStaringFrequency() { return staringFrequency; }
        public float getSprintRatio() { return sprintRatio; }
        public float getLightDependency() { return lightDependency; }
        public float getHidingPreference() { return hidingPreference; }
        public float getFearIndex() { return fearIndex; }
        public void readNbt(CompoundTag tag) {
            this.staringFrequency = tag.m_128457_("StaringFrequency");
            this.sprintRatio = tag.m_128457_("SprintRatio");
            this.lightDependency = tag.m_128457_("LightDependency");
            this.hidingPreference = tag.m_128457_("HidingPreference");
            this.fearIndex = tag.m_128457_("FearIndex");
            this.sampleCount = tag.m_128451_("SampleCount");
        }
        public void writeNbt(CompoundTag tag) {
            tag.m_128350_("StaringFrequency", staringFrequency);
            tag.m_128350_("SprintRatio", sprintRatio);
            tag.m_128350_("LightDependency", lightDependency);
            tag.m_128350_("HidingPreference", hidingPreference);
            tag.m_128350_("FearIndex", fearIndex);
            tag.m_128405_("SampleCount", sampleCount);
        }
    }

    /** UUID-keyed profiles for tracked players. */
    private final Map<UUID, PlayerProfile> playerProfiles = new HashMap<>();
    /**
     * Used for null UUIDs and the single-argument staring overload. It is saved as flat keys
     * rather than in the Profiles list, and clearPlayer and retainPlayers never touch it.
     */
    private final PlayerProfile defaultProfile = new PlayerProfile();
    /**
     * A non-null UUID always yields a profile, created and stored on first lookup.
     */
    public PlayerProfile getProfile(@Nullable UUID uuid) {
        if (uuid == null) return defaultProfile;
        return getOrCreateProfile(uuid);
    }
    // ── Uncertainty-radius search memory ────────────────────────────────────────
    @Nullable
    private Vec3 lastKnownPos = null;
    @Nullable
    private Vec3 lastSeenHeading = null;
    private long lastSeenTick = 0L;
    private boolean lkpSearched = false;

    // ── Sub-component memory modules ──
    private final HushAcousticMemory acousticMemory = new HushAcousticMemory();
    private final HushSpatialMemory spatialMemory = new HushSpatialMemory();

    // Most recent noise ping
    @Nullable
    private BlockPos lastAcousticPos = null;
    private float lastAcousticIntensity = 0f;
    private long lastAcousticTick = 0L;

    // ── Update tick ───────────────────────────────────────────────────────────

    public void tick(Player target, long gameTime) {
        // When either check fails, predictions, profiles and the acoustic cache are left unchanged
        // for this tick.
        if (target == null || !target.m_6084_()) return;
        PlayerProfile profile = getOrCreateProfile(target.m_20148_());

        // ── Predictive Kinematics ──
        // Extrapolate the position along the horizontal velocity (speed * 40, at most 12 blocks),
        // and cache the horizontal velocity vector
        Vec3 vel = target.m_20184_();
        Vec3 currentPos = target.m_20182_();
        // Vertical velocity is dropped so the prediction stays on the horizontal plane.
        predictedPlayerVector = new Vec3(vel.f_82479_, 0, vel.f_82481_);
        
        double speed = predictedPlayerVector.m_82553_();
        // The 0.05 floor keeps the normalize away from near-zero vectors. Example: speed 0.2 gives
        // an 8-block lead, and 0.3 or more hits the 12-block cap.
        if (speed > 0.05) {
            Vec3 targetExtrapolation = currentPos.m_82549_(predictedPlayerVector.m_82541_().m_82490_(Math.min(speed * 40.0, 12.0)));
            // Wall Sliding: Validate prediction against the physical geometry of the map
            predictedPlayerPos = predictWallAwarePos(target.m_9236_(), currentPos, targetExtrapolation);
        } else {
            predictedPlayerPos = currentPos;
        }

        // Update profile KPIs smoothly
        boolean sprinting = target.m_20142_();
        // Rates are asymmetric: 50 sprinting ticks saturate sprintRatio from 0, while 100
        // non-sprinting ticks drain it.
        float sprintDelta = sprinting ? 0.02f : -0.01f;
        profile.sprintRatio = Mth.m_14036_(profile.sprintRatio + sprintDelta, 0.0f, 1.0f);

        // Check if player holds a light source
        boolean hasLight = isHoldingLight(target);
        // About 67 ticks holding light saturate lightDependency; 100 ticks without light drain it.
        float lightDelta = hasLight ? 0.015f : -0.01f;
        profile.lightDependency = Mth.m_14036_(profile.lightDependency + lightDelta, 0.0f, 1.0f);

        // Detect hiding/sneaking
        boolean isSneakingInDark = target.m_6047_() && target.m_9236_().m_46803_(target.m_20183_()) < 6;
        // About 34 ticks raise hidingPreference to 1, but draining takes 200, so it lingers
        // longest.
        float hidingDelta = isSneakingInDark ? 0.03f : -0.005f;
        profile.hidingPreference = Mth.m_14036_(profile.hidingPreference + hidingDelta, 0.0f, 1.0f);

        // Auto-register potential hiding spots in shadows with lighting < 6
        if (isSneakingInDark) {
            // This runs every tick while the condition holds. Calls within 4 blocks merge in
            // HushSpatialMemory, raising that spot's count and adding 1.5 to its score, capped at
            // 10.
            spatialMemory.recordPotentialHidingSpot(target.m_20183_(), gameTime, 1.5f);
        }

        // Compute fear index as a weighted sum of other KPIs
        profile.fearIndex = Math.min(1.0f,
            profile.staringFrequency * FEAR_WEIGHT_STARING +
            profile.sprintRatio * FEAR_WEIGHT_SPRINT +
            profile.lightDependency * FEAR_WEIGHT_LIGHT
        );

        // Sync primary sound source with acousticMemory
        HushAcousticMemory.AcousticEvent primarySound = acousticMemory.getPrimaryAcousticTarget(gameTime);
        // The cache follows the highest-weight event, not the latest sound. A value set by
        // recordAcousticDisturbance can be replaced here on the next tick.
        if (primarySound != null) {
            lastAcousticPos = primarySound.getPos();
            lastAcousticIntensity = primarySound.getIntensity();
            lastAcousticTick = primarySound.getTick();
        } else if (gameTime - lastAcousticTick > 300) {
            // Clear the cached sound if nothing has been heard for 300 ticks
            lastAcousticPos = null;
            // lastAcousticTick is left as is, so once 300 ticks pass this branch runs every tick
            // until a primary sound appears again.
            lastAcousticIntensity = 0f;
        }
    }

    // ── Wall Sliding Predictor ────────────────────
    private Vec3 predictWallAwarePos(Level level, Vec3 start, Vec3 targetExtrapolation) {
        // Without a level, the extrapolation is used unchecked.
        if (level == null) return targetExtrapolation;
        // A clear straight line accepts the full extrapolation with a single check.
        if (HushPerception.hasClearSight(level, start, targetExtrapolation)) return targetExtrapolation;

        // Slide against walls: Find the maximum continuous valid linear trajectory check
        Vec3 dir = targetExtrapolation.m_82546_(start).m_82541_();
        // Walks outward in 1-block steps, each tested from start, and stops at the last clear
        // point. Example: maxDist 8.5 tests d = 1 to 8. If d = 1 is already blocked, start itself
        // is returned.
        double maxDist = start.m_82554_(targetExtrapolation);
        double step = 1.0;
        Vec3 current = start;
        
        for (double d = step; d < maxDist; d += step) {
            Vec3 next = start.m_82549_(dir.m_82490_(d));
            if (!HushPerception.hasClearSight(level, start, next)) {
                // If sight is blocked by walls, return the point right before the wall
                return current;
            }
            current = next;
        }
        // If every step is clear but the full segment is blocked, the result is the last whole
        // step short of the target.
        return current;
    }

    public PlayerProfile getOrCreateProfile(UUID uuid) {
        // Profiles accumulate per UUID until clearPlayer or retainPlayers removes them.
        return playerProfiles.computeIfAbsent(uuid, k -> new PlayerProfile());
    }

    private boolean isHoldingLight(Player player) {
        return HushPerception.isHoldingLightItem(player);
    }

    // ── Observation recording ─────────────────────────────────────────────────

    /**
     * Records position, heading, timestamp, and resets the LKP search flag.
     */
    public void recordVisualObservation(Vec3 pos, Vec3 heading, long gameTime) {
        this.lastKnownPos = pos;
        this.lastSeenHeading = heading;
        this.lastSeenTick = gameTime;
        // A fresh sighting makes the LKP searchable again even if it was already marked searched.
        this.lkpSearched = false;
    }

    /**
     * Returns the uncertainty-scaled search radius for the current LKP.
     * Grows logarithmically from 2 blocks at t=0, capped at 18.
     */
    public double getLkpSearchRadius(long currentGameTime) {
        if (lastKnownPos == null) return 0.0;
        long elapsed = Math.max(0, currentGameTime - lastSeenTick);
        // Example: 0 ticks gives 2 blocks, and 100 ticks gives 2 + ln(11) * 3.5 ≈ 10.4. The 18 cap
        // is reached after about 957 ticks.
        return Math.min(18.0, 2.0 + Math.log1p(elapsed * 0.1) * 3.5);
    }

    /** True if the entity has a LKP it hasn't checked yet. */
    public boolean hasUnsearchedLKP() { return lastKnownPos != null && !lkpSearched; }

    /** Marks the current LKP as searched. */
    public void markLKPSearched() { this.lkpSearched = true; }

    /**
     * Records player look direction relative to the entity.
     * Increases staringFrequency if they were looking at the entity.
     *
     * NOTE: For multi-player awareness, call {@link #recordStaringObservation(UUID, boolean)}.
     * This overload records to the default (legacy) profile.
     */
    public void recordStaringObservation(boolean observed) {
        PlayerProfile profile = defaultProfile;
        profile.sampleCount++;
        float delta = observed ? 0.05f : -0.02f;
        // +0.05 per observed sample and −0.02 otherwise, so 20 straight observations saturate from
        // 0.
        profile.staringFrequency = Mth.m_14036_(profile.staringFrequency + delta, 0.0f, 1.0f);
    }

    /**
     * Records a look observation for a specific player (multi-player tracking).
     */
    public void recordStaringObservation(@Nullable UUID playerUuid, boolean observed) {
        PlayerProfile profile = playerUuid != null ? getOrCreateProfile(playerUuid) : defaultProfile;
        profile.sampleCount++;
        float delta = observed ? 0.05f : -0.02f;
        profile.staringFrequency = Mth.m_14036_(profile.staringFrequency + delta, 0.0f, 1.0f);
    }

    /** Records approximate acoustic source using generic step sound (legacy wrapper). */
    public void recordAcousticDisturbance(BlockPos pos, float intensity, long gameTime) {
        recordAcousticDisturbance(pos, intensity, HushAcousticMemory.SoundType.FOOTSTEP, gameTime);
    }

    /** Records acoustic source with structured sound type to integrate into priority ranking. */
    public void recordAcousticDisturbance(BlockPos pos, float intensity, HushAcousticMemory.SoundType type, long gameTime) {
        // The cache is set even for a null pos, which recordEvent then ignores. tick may later
        // replace it with the primary event.
        this.lastAcousticPos = pos;
        this.lastAcousticIntensity = intensity;
        this.lastAcousticTick = gameTime;

        // Track in the acoustic memory sub-store with habituation
        acousticMemory.recordEvent(pos, intensity, type, gameTime);
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    public void readNbt(CompoundTag tag) {
        // Reads two layouts: the nested compound written by writeNbt, or sub-memories stored
        // directly in tag. The fallback touches neither profiles nor the LKP.
        if (tag.m_128441_("HushBlackboard")) {
            CompoundTag bb = tag.m_128469_("HushBlackboard");
            // Legacy compat — populate defaultProfile
            defaultProfile.staringFrequency = bb.m_128457_("StaringFrequency");
            defaultProfile.sprintRatio = bb.m_128457_("SprintRatio");
            defaultProfile.lightDependency = bb.m_128457_("LightDependency");
            defaultProfile.hidingPreference = bb.m_128457_("HidingPreference");
            defaultProfile.fearIndex = bb.m_128457_("FearIndex");
            // LKP
            if (bb.m_128441_("LKP_X")) {
                lastKnownPos = new Vec3(
                    bb.m_128459_("LKP_X"), bb.m_128459_("LKP_Y"), bb.m_128459_("LKP_Z"));
                lastSeenTick = bb.m_128454_("LKP_Tick");
                lkpSearched = bb.m_128471_("LKP_Searched");
                if (bb.m_128441_("LKP_HeadingX")) {
                    lastSeenHeading = new Vec3(
                        bb.m_128459_("LKP_HeadingX"), bb.m_128459_("LKP_HeadingY"), bb.m_128459_("LKP_HeadingZ"));
                }
            }
            // Multi-player profiles
            playerProfiles.clear();
            if (bb.m_128425_("Profiles", 9)) {
                net.minecraft.nbt.ListTag profilesList = bb.m_128437_("Profiles", 10);
                for (int i = 0; i < profilesList.size(); i++) {
                    CompoundTag profileTag = profilesList.m_128728_(i);
                    if (profileTag.m_128403_("UUID")) {
                        UUID uuid = profileTag.m_128342_("UUID");
                        PlayerProfile profile = new PlayerProfile();
                        profile.readNbt(profileTag);
                        playerProfiles.put(uuid, profile);
                    }
                }
            }
            // Sub-managers
            acousticMemory.readNbt(bb);
            // Both sub-memories share one compound, so their keys "AcousticEvents" and
            // "HidingSpots" must stay distinct.
            spatialMemory.readNbt(bb);
        } else {
            // Fallback: sub-memories stored directly in the tag
            acousticMemory.readNbt(tag);
            spatialMemory.readNbt(tag);
        }
    }

    public void writeNbt(CompoundTag tag) {
        // Always writes the nested layout, so data loaded through the fallback is converted on the
        // next save.
        CompoundTag bb = new CompoundTag();
        bb.m_128350_("StaringFrequency", defaultProfile.staringFrequency);
        bb.m_128350_("SprintRatio", defaultProfile.sprintRatio);
        bb.m_128350_("LightDependency", defaultProfile.lightDependency);
        bb.m_128350_("HidingPreference", defaultProfile.hidingPreference);
        bb.m_128350_("FearIndex", defaultProfile.fearIndex);
        if (lastKnownPos != null) {
            bb.m_128347_("LKP_X", lastKnownPos.f_82479_);
            bb.m_128347_("LKP_Y", lastKnownPos.f_82480_);
            bb.m_128347_("LKP_Z", lastKnownPos.f_82481_);
            bb.m_128356_("LKP_Tick", lastSeenTick);
            bb.m_128379_("LKP_Searched", lkpSearched);
            if (lastSeenHeading != null) {
                bb.m_128347_("LKP_HeadingX", lastSeenHeading.f_82479_);
                bb.m_128347_("LKP_HeadingY", lastSeenHeading.f_82480_);
                bb.m_128347_("LKP_HeadingZ", lastSeenHeading.f_82481_);
            }
        }
        // Write multi-player profiles
        net.minecraft.nbt.ListTag profilesList = new net.minecraft.nbt.ListTag();
        for (Map.Entry<UUID, PlayerProfile> entry : playerProfiles.entrySet()) {
            CompoundTag profileTag = new CompoundTag();
            // Only UUID-keyed profiles go here; the default profile is stored as the flat keys
            // above.
            profileTag.m_128362_("UUID", entry.getKey());
            entry.getValue().writeNbt(profileTag);
            profilesList.add(profileTag);
        }
        bb.m_128365_("Profiles", profilesList);

        // Write sub memories
        acousticMemory.writeNbt(bb);
        spatialMemory.writeNbt(bb);

        tag.m_128365_("HushBlackboard", bb);
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    @Nullable public Vec3 getLastKnownPos() { return lastKnownPos; }
    @Nullable public Vec3 getLastSeenHeading() { return lastSeenHeading; }
    public long getLastSeenTick() { return lastSeenTick; }
    
    public HushAcousticMemory getAcousticMemory() { return acousticMemory; }
    public HushSpatialMemory getSpatialMemory() { return spatialMemory; }
    @Nullable public BlockPos getLastAcousticPos() { return lastAcousticPos; }
    public float getLastAcousticIntensity() { return lastAcousticIntensity; }
    public long getLastAcousticTick() { return lastAcousticTick; }

    /**
     * Predictions are not persisted and keep this initial value until the next tick after a load.
     */
    private Vec3 predictedPlayerPos = Vec3.f_82478_;
    private Vec3 predictedPlayerVector = Vec3.f_82478_;

    public Vec3 getPredictedPlayerPos() { return predictedPlayerPos; }
    public Vec3 getPredictedPlayerVector() { return predictedPlayerVector; }

    /** Clears stored data for a player. */
    public void clearPlayer(UUID uuid) {
        playerProfiles.remove(uuid);
    }

    /** Prunes profiles for players not in the given set. */
    public void retainPlayers(java.util.Set<UUID> activeUuids) {
        // Removes every profile whose UUID is absent from the set; the default profile is
        // unaffected.
        playerProfiles.keySet().retainAll(activeUuids);
    }

    // Fear weight constants
    public static final float FEAR_WEIGHT_STARING = 0.3f;
    public static final float FEAR_WEIGHT_SPRINT = 0.3f;
    public static final float FEAR_WEIGHT_LIGHT = 0.4f;
}
