/*
 * Tracks per-player timers so that The Hush can react when a watched player changes dimension. A
 * changed-dimension event may record a pending breach and may spawn a hostile follower near the
 * player's arrival point, using attention and routine scores as the gates. Pending breaches are
 * resolved later by tickPendingBreach, which clears portal blocks, drops items on frame blocks and
 * grants an advancement. The cooldown and breach maps are keyed by player UUID and are kept small
 * by removePlayer and retainPlayers. A separate pre-travel event only shows particles and a short
 * effect.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushPerception;
import com.selranor.thehush.init.ModEntities;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.AttentionTracker;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushPlayerCues;
import com.selranor.thehush.util.HushSpawnLimiter;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Inter-dimension presence: The Hush following players through portals,
 * breaching the exit portal on arrival in the Nether, and the effects shown
 * when a watched player travels. None of this triggers for creative/spectator players.
 */
public final class HushDimensionTravelHandler {

    /**
     * A successful follow blocks further follows for 900 calls of tickCooldown.
     */
    private static final int PORTAL_FOLLOW_COOLDOWN_TICKS = 900;
    private static final int BREACH_DELAY_MAX_TICKS = 160;
    private static final double BREACH_TRIGGER_DIST_SQ = 16.0; // 4 blocks away

    /**
     * Stores the block position the player arrived at and the game time after which the breach
     * fires anyway.
     */
    private record PendingBreach(BlockPos portalCenter, long deadlineGameTime) {}

    private final Map<UUID, Integer> portalFollowCooldowns = new HashMap<>();
    private final Map<UUID, PendingBreach> pendingBreaches = new HashMap<>();

    /**
     * Counts down by one per call and stops at zero. Players without an entry are left out of the
     * map rather than stored as zero.
     */
    public void tickCooldown(UUID uuid) {
        int cd = portalFollowCooldowns.getOrDefault(uuid, 0);
        if (cd > 0) portalFollowCooldowns.put(uuid, cd - 1);
    }

    public void removePlayer(UUID uuid) {
        portalFollowCooldowns.remove(uuid);
        pendingBreaches.remove(uuid);
    }

    /**
     * Drops state for any UUID not in the given set, so players who left without a removal call do
     * not linger.
     */
    public void retainPlayers(Set<UUID> onlinePlayers) {
        portalFollowCooldowns.keySet().retainAll(onlinePlayers);
        pendingBreaches.keySet().retainAll(onlinePlayers);
    }

    /** Tick a pending portal breach; fires once the player moves away or times out. */
    public void tickPendingBreach(ServerPlayer player) {
        PendingBreach pending = pendingBreaches.get(player.m_20148_());
        if (pending == null) return;

        ServerLevel level = player.m_284548_();
        // Leaving the dimension the breach was recorded for cancels it with no effects.
        if (!level.m_46472_().equals(Level.f_46429_)) {
            pendingBreaches.remove(player.m_20148_());
            return;
        }

        double dx = player.m_20185_() - (pending.portalCenter().m_123341_() + 0.5);
        double dz = player.m_20189_() - (pending.portalCenter().m_123343_() + 0.5);
        // Only horizontal distance counts. For example, dx 3 and dz 3 give 18, which is above 16
        // and so triggers, while dx 2 and dz 3 give 13, which waits.
        boolean movedAway = dx * dx + dz * dz > BREACH_TRIGGER_DIST_SQ;
        boolean timedOut = level.m_46467_() >= pending.deadlineGameTime();

        if (movedAway || timedOut) {
            // The entry is removed before the effects so the breach fires exactly once.
            pendingBreaches.remove(player.m_20148_());
            extinguishExitPortal(level, pending.portalCenter());
            spawnSootOnPortalFrame(level, pending.portalCenter());
            level.m_5594_(null, pending.portalCenter(), ModSounds.HUSH_SCREECH.get(), SoundSource.HOSTILE,
                    0.5F, 0.4F + level.f_46441_.m_188501_() * 0.1F);

            // Granted once, on reaching the breach state.
            if (!player.getPersistentData().m_128471_("thehush:granted_portal_breach")) {
                player.getPersistentData().m_128379_("thehush:granted_portal_breach", true);
                HushAdvancements.grant(player, "portal_breach");
            }
        }
    }

    /** Possibly spawn The Hush in the destination when a tracked player travels. */
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_7500_() || player.m_5833_()) return;

        String dimId = event.getTo().m_135782_().toString();
        // An empty allow-list admits every dimension. A non-empty one admits only listed ids, and
        // the blacklist is applied after it.
        if (!HushConfig.allowedDimensions().isEmpty() && !HushConfig.allowedDimensions().contains(dimId)) return;
        if (HushConfig.blacklistedDimensions().contains(dimId)) return;

        UUID uuid = player.m_20148_();
        int attention = AttentionTracker.getAttention(player);
        int routine = HushMemory.getRoutineScore(player);

        // Breach needs the overworld-to-Nether pair and lower scores than following. For example,
        // attention 38 with routine 10 records a breach, but the check below then stops the
        // follower spawn.
        if (HushConfig.portalBreachEnabled()
                && event.getTo().equals(Level.f_46429_)
                && event.getFrom().equals(Level.f_46428_)
                && (attention >= 35 || routine >= 45)) {
            ServerLevel nether = player.m_284548_();
            BlockPos exitPos = player.m_20183_();
            // The deadline is arrival time plus 160, so a player who stands still still triggers
            // the breach once that many game ticks have passed.
            pendingBreaches.put(uuid, new PendingBreach(exitPos.m_7949_(),
                    nether.m_46467_() + BREACH_DELAY_MAX_TICKS));

            player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0, false, false));
        }

        // Following needs attention of at least 40 or routine of at least 50, and a cooldown above
        // zero blocks it.
        if (!HushConfig.canFollowPortals() || (attention < 40 && routine < 50)) return;
        if (portalFollowCooldowns.getOrDefault(uuid, 0) > 0) return;

        ServerLevel targetLevel = player.m_284548_();

        // The spawn limit is checked before the position search, so no random tries are spent when
        // the level is full.
        BlockPos spawnPos = canSpawnPortalFollower(targetLevel, player)
                ? findPortalSpawnPos(targetLevel, player.m_20183_(), player) : null;
        if (spawnPos == null) return;

        HushEntity hush = ModEntities.THE_HUSH.get().m_20615_(targetLevel);
        if (hush == null) return;

        // A yaw of the player's yaw plus 180 is set on the spawned entity, with zero pitch.
        hush.m_7678_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5,
                player.m_146908_() + 180.0F, 0.0F);
        hush.forceAggroAt(player);
        hush.applyConfigAttributes();
        // Health is set after applyConfigAttributes so that it matches the configured maximum.
        hush.m_21153_(hush.m_21233_());
        targetLevel.m_7967_(hush);

        // The cooldown starts only after an actual spawn, so a failed search lets the next
        // dimension change try again.
        portalFollowCooldowns.put(uuid, PORTAL_FOLLOW_COOLDOWN_TICKS);

        targetLevel.m_8767_(ParticleTypes.f_123760_,
                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                25, 0.5, 0.5, 0.5, 0.1);
        HushPlayerCues.playLocalSound(player, ModSounds.HUSH_CLICK.get(), SoundSource.HOSTILE,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                1.0F, 0.8F, targetLevel.f_46441_);
    }

    /** Particles and a brief effect when a watched player travels to the Nether. */
    public void onEntityTravelDimension(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_7500_() || player.m_5833_()) return;

        // Only travel toward the Nether dimension key is handled, and the effects run only if at
        // least one portal feature is enabled.
        if (!event.getDimension().equals(Level.f_46429_)) return;
        if (!HushConfig.canFollowPortals() && !HushConfig.portalBreachEnabled()) return;

        int attention = AttentionTracker.getAttention(player);
        int routine = HushMemory.getRoutineScore(player);
        // Uses the same 35 and 45 thresholds as the breach gate.
        if (attention < 35 && routine < 45) return;

        ServerLevel level = player.m_284548_();

        level.m_8767_(ParticleTypes.f_123783_,
                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                30, 0.4, 0.8, 0.4, 0.02);
        level.m_8767_(ParticleTypes.f_123762_,
                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                20, 0.3, 0.5, 0.3, 0.01);

        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 20, 0, false, false));
    }

    // ----- Portal breach helpers ------------------------------------------

    /** Removes the portal blocks around the player's exit point. */
    private void extinguishExitPortal(ServerLevel level, BlockPos center) {
        // Scans an 11 by 7 by 11 box around the arrival point and skips unloaded positions.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-5, -3, -5), center.m_7918_(5, 3, 5))) {
            if (!level.m_46749_(pos)) continue;
            if (!level.m_8055_(pos).m_60713_(Blocks.f_50142_)) continue;
            // Portal blocks cannot be broken, which setBlockIfSafe refuses; only claims are honoured.
            if (!HushWorldSafety.isBlockProtected(level, pos)) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** Drops a couple of item pickups on top of nearby frame blocks. */
    private void spawnSootOnPortalFrame(ServerLevel level, BlockPos center) {
        int spawned = 0;
        // Scans a 9 by 5 by 9 box and uses only frame blocks whose block above passes the m_46859_
        // check. Each drop is a stack of 1 or 2 items.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-4, -2, -4), center.m_7918_(4, 2, 4))) {
            if (!level.m_46749_(pos)) continue;
            if (!level.m_8055_(pos).m_60713_(Blocks.f_50080_)) continue;
            if (!level.m_46859_(pos.m_7494_())) continue;

            ItemEntity ie = new ItemEntity(level,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5,
                    new ItemStack(Items.f_42414_, 1 + level.f_46441_.m_188503_(2)));
            level.m_7967_(ie);

            // At most two stacks are dropped, placed on the first matching blocks in the order
            // BlockPos.m_121940_ yields them.
            if (++spawned >= 2) break;
        }
    }

    // ----- Spawn position search ------------------------------------------

    private boolean canSpawnPortalFollower(ServerLevel level, ServerPlayer player) {
        int maxHush = HushConfig.maxHushPerLevel();
        // A configured maximum of zero or less disables following entirely.
        if (maxHush <= 0) return false;

        return HushSpawnLimiter.canSpawn(level, player.m_20183_(), maxHush);
    }

    private BlockPos findPortalSpawnPos(ServerLevel level, BlockPos center, ServerPlayer player) {
        // Makes up to 24 random tries on a horizontal ring 10 to 18 blocks from the player, with a
        // vertical offset of -2 to 2. For example, angle 0 and distance 12 aim 12 blocks along +x.
        // It returns null if every try fails.
        for (int i = 0; i < 24; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double distance = 10 + level.f_46441_.m_188500_() * 8;

            BlockPos pos = BlockPos.m_274561_(
                    center.m_123341_() + Math.cos(angle) * distance,
                    center.m_123342_() + level.f_46441_.m_188503_(5) - 2,
                    center.m_123343_() + Math.sin(angle) * distance
            );

            if (isValidPortalSpawnPos(level, pos) && isPortalSpawnOutOfSight(level, player, pos)) {
                return pos.m_7949_();
            }
        }

        return null;
    }

    private boolean isValidPortalSpawnPos(ServerLevel level, BlockPos pos) {
        // In the Nether, positions above y 120 are rejected.
        if (level.m_46472_().equals(Level.f_46429_) && pos.m_123342_() > 120) return false;

        BlockPos head = pos.m_7494_();
        BlockPos floor = pos.m_7495_();

        if (!level.m_46739_(pos) || !level.m_46739_(head) || !level.m_46739_(floor)) return false;
        if (!level.m_46749_(pos) || !level.m_46749_(head) || !level.m_46749_(floor)) return false;

        BlockState feetState = level.m_8055_(pos);
        BlockState headState = level.m_8055_(head);
        BlockState floorState = level.m_8055_(floor);

        // Feet and head need collision shapes for which m_83281_ holds, and the floor needs the
        // opposite plus a fluid state that passes m_76178_.
        boolean feetClear = feetState.m_60812_(level, pos).m_83281_();
        boolean headClear = headState.m_60812_(level, head).m_83281_();
        boolean solidFloor = floorState.m_60819_().m_76178_()
                && !floorState.m_60812_(level, floor).m_83281_();

        return feetClear && headClear && solidFloor;
    }

    private boolean isPortalSpawnOutOfSight(ServerLevel level, ServerPlayer player, BlockPos pos) {
        Vec3 from = player.m_146892_();
        Vec3 to = Vec3.m_82512_(pos).m_82520_(0, 0.65, 0);
        Vec3 toSpawn = to.m_82546_(from);
        // A target almost at the eye, with squared length below 1.0E-4, is treated as visible so
        // that it is rejected.
        if (toSpawn.m_82556_() < 1.0E-4) return false;

        double viewDot = player.m_20154_().m_82541_().m_82526_(toSpawn.m_82541_());
        // The dot product of the unit look vector and the unit direction is the cosine of the
        // angle between them. A value of 0.15 or less means about 81 degrees or more off the line
        // of view, which counts as out of sight without a ray test.
        if (viewDot <= 0.15) return true;

        // Inside the view cone, the spot counts as hidden only when HushPerception finds no clear
        // sight from the eye to the raised target.
        return !HushPerception.hasClearSight(level, from, to);
    }
}
