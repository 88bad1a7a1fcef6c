/*
 * Reacts to player dimension changes using two scores, AttentionTracker.getAttention and
 * HushMemory.getRoutineScore, gated by HushConfig. Before a player travels toward Level.f_46429_,
 * onEntityTravelDimension may emit particles and a short effect. After a change,
 * onPlayerChangedDimension may alter blocks and drop items around the arrival point, and may spawn
 * a hostile HushEntity out of the player's sight. The only shared state is a per-player cooldown
 * map. The follower spawn sets it, tickCooldown counts it down, and removePlayer and retainPlayers
 * prune it, so the owner must keep calling tickCooldown for followers to recur.
 */
package com.selranor.thehush.event;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushPerception;
import com.selranor.thehush.init.ModEntities;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.AttentionTracker;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushPlayerCues;
import com.selranor.thehush.util.HushSpawnLimiter;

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

public final class HushDimensionTravelHandler {

    /**
     * Number of tickCooldown calls that must pass after a follower spawn before the same player
     * can get another; the follower check passes again once the count has dropped from 900 to 0.
     */
    private static final int PORTAL_FOLLOW_COOLDOWN_TICKS = 900;
    /**
     * Keyed by player UUID; entries stay at 0 rather than being removed when they run out, so only
     * removePlayer and retainPlayers shrink the map.
     */
    private final Map<UUID, Integer> portalFollowCooldowns = new HashMap<>();

    /**
     * Decrements by one per call and stops at 0; a player with no entry gets none, since
     * getOrDefault yields 0 and nothing is stored.
     */
    public void tickCooldown(UUID uuid) {
        int cd = portalFollowCooldowns.getOrDefault(uuid, 0);
        if (cd > 0) portalFollowCooldowns.put(uuid, cd - 1);
    }

    public void removePlayer(UUID uuid) {
        portalFollowCooldowns.remove(uuid);
    }

    /**
     * Drops cooldowns for any UUID not in onlinePlayers, working through the key set view so the
     * map itself changes.
     */
    public void retainPlayers(Set<UUID> onlinePlayers) {
        portalFollowCooldowns.keySet().retainAll(onlinePlayers);
    }

    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Players for whom m_7500_ or m_5833_ holds get neither the breach nor the follower.
        if (player.m_7500_() || player.m_5833_()) return;
        if (!HushConfig.canFollowPortals()) return;

        UUID uuid = player.m_20148_();
        int attention = AttentionTracker.getAttention(player);
        int routine   = HushMemory.getRoutineScore(player);

        // Discreet nether-portal breach: only if already alert in overworld
        if (HushConfig.portalBreachEnabled()
                && event.getTo().equals(Level.f_46429_)
                && event.getFrom().equals(Level.f_46428_)
                && (attention >= 35 || routine >= 45)) {
            // The event fires after the move, so m_284548_ and m_20183_ already refer to the
            // destination. Thresholds here are lower than the follower's: attention 37 with
            // routine 20 enters this block but not the spawn below.
            ServerLevel nether = player.m_284548_();
            BlockPos exitPos   = player.m_20183_();
            extinguishExitPortal(nether, exitPos);
            spawnSootOnPortalFrame(nether, exitPos);
            nether.m_5594_(null, exitPos, ModSounds.HUSH_SCREECH.get(),
                    SoundSource.HOSTILE, 0.50F, 0.45F);
            // An 80-tick effect at amplifier 0 with both boolean flags false.
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19610_, 80, 0, false, false));
        }

        // Either score alone is enough, but the cooldown must have reached 0; a player with no
        // entry counts as 0.
        if ((attention >= 40 || routine >= 50)
                && portalFollowCooldowns.getOrDefault(uuid, 0) <= 0) {
            ServerLevel targetLevel = player.m_284548_();
            // The search runs only if the spawn limiter allows it. A null from either step skips
            // the spawn and leaves the cooldown unset, so the next dimension change tries again.
            BlockPos spawnPos = canSpawnPortalFollower(targetLevel, player)
                    ? findPortalSpawnPos(targetLevel, player.m_20183_(), player) : null;
            if (spawnPos != null) {
                HushEntity hush = ModEntities.THE_HUSH.get().m_20615_(targetLevel);
                // Returning here also skips the cooldown, particles and sound.
                if (hush == null) return;
                // Placed at the block's horizontal center, facing 180 degrees from the player's
                // m_146908_ value.
                hush.m_7678_(
                        spawnPos.m_123341_() + 0.5,
                        spawnPos.m_123342_(),
                        spawnPos.m_123343_() + 0.5,
                        player.m_146908_() + 180.0F,
                        0.0F
                );
                hush.forceAggroAt(player);
                hush.applyConfigAttributes();
                // Comes after applyConfigAttributes so that call's attribute changes are in place
                // before m_21233_ is read.
                hush.m_21153_(hush.m_21233_());
                targetLevel.m_7967_(hush);
                // Set only once the entity has been handed to m_7967_.
                portalFollowCooldowns.put(uuid, PORTAL_FOLLOW_COOLDOWN_TICKS);
                targetLevel.m_8767_(ParticleTypes.f_123760_,
                        player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 25, 0.5, 0.5, 0.5, 0.1);
                HushPlayerCues.playLocalSound(player, ModSounds.HUSH_VANISH.get(), SoundSource.HOSTILE,
                        player.m_20185_(), player.m_20186_(), player.m_20189_(), 1.0F, 0.80F,
                        targetLevel.f_46441_);
            }
        }
    }

    /**
     * Fires before the move, so m_284548_ here is the level being left. Only trips bound for
     * Level.f_46429_ qualify, under the same 35/45 gate as the breach. The event is never
     * cancelled; this adds particles and a 20-tick effect.
     */
    public void onEntityTravelDimension(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_7500_() || player.m_5833_()) return;
        if (!event.getDimension().equals(Level.f_46429_)) return;
        if (!HushConfig.canFollowPortals()) return;

        int attention = AttentionTracker.getAttention(player);
        int routine   = HushMemory.getRoutineScore(player);
        if (attention < 35 && routine < 45) return;

        ServerLevel level = player.m_284548_();
        level.m_8767_(ParticleTypes.f_123783_,
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 0.4, 0.8, 0.4, 0.02);
        level.m_8767_(ParticleTypes.f_123762_,
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 20, 0.3, 0.5, 0.3, 0.01);

        player.m_7292_(new MobEffectInstance(
                MobEffects.f_19610_, 20, 0, false, false));
    }

    /**
     * Scans an 11x7x11 box (847 positions) around center and replaces each f_50142_ block with
     * f_50016_'s default state, using flag 3.
     */
    private void extinguishExitPortal(ServerLevel level, BlockPos center) {
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-5, -3, -5), center.m_7918_(5, 3, 5))) {
            if (level.m_8055_(pos).m_60713_(Blocks.f_50142_))
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /**
     * Over a smaller 9x5x9 box (405 positions), drops one f_42414_ item on top of each f_50080_
     * block whose position above passes m_46859_; several matches give several items.
     */
    private void spawnSootOnPortalFrame(ServerLevel level, BlockPos center) {
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-4, -2, -4), center.m_7918_(4, 2, 4))) {
            if (level.m_8055_(pos).m_60713_(Blocks.f_50080_)
                    && level.m_46859_(pos.m_7494_())) {
                ItemEntity ie = new ItemEntity(level,
                        pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5,
                        new ItemStack(Items.f_42414_));
                level.m_7967_(ie);
            }
        }
    }

    /**
     * A configured limit of zero or less turns portal followers off entirely; otherwise the
     * limiter decides from the player's position.
     */
    private boolean canSpawnPortalFollower(ServerLevel level, ServerPlayer player) {
        int maxHush = HushConfig.maxHushPerLevel();
        if (maxHush <= 0) return false;
        return HushSpawnLimiter.canSpawn(level, player.m_20183_(), maxHush);
    }

    /**
     * Tries 24 random points on a ring 10 to 18 blocks out horizontally, with a height offset of
     * -2 to +2 from center. Returns the first point that is both standable and hidden, or null
     * after 24 failures. Example: angle 0 and distance 12 give center plus 12 on x.
     */
    private BlockPos findPortalSpawnPos(ServerLevel level, BlockPos center, ServerPlayer player) {
        for (int i = 0; i < 24; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double distance = 10.0 + level.f_46441_.m_188500_() * 8.0;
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

    /**
     * All three positions must pass m_46739_ before any state is read. Then the feet and head
     * shapes must satisfy m_83281_, the floor's must not, and the floor's m_60819_ must satisfy
     * m_76178_.
     */
    private boolean isValidPortalSpawnPos(ServerLevel level, BlockPos pos) {
        BlockPos head = pos.m_7494_();
        BlockPos floor = pos.m_7495_();
        if (!level.m_46739_(pos) || !level.m_46739_(head) || !level.m_46739_(floor)) {
            return false;
        }
        BlockState feetState = level.m_8055_(pos);
        BlockState headState = level.m_8055_(head);
        BlockState floorState = level.m_8055_(floor);
        return feetState.m_60812_(level, pos).m_83281_()
                && headState.m_60812_(level, head).m_83281_()
                && floorState.m_60819_().m_76178_()
                && !floorState.m_60812_(level, floor).m_83281_();
    }

    /**
     * A point counts as hidden when it is more than about 81 degrees off m_20154_ (dot product at
     * most 0.15), or when HushPerception.hasClearSight reports no line from the eye position. The
     * target point is raised 0.65 above the block center.
     */
    private boolean isPortalSpawnOutOfSight(ServerLevel level, ServerPlayer player, BlockPos pos) {
        Vec3 from = player.m_146892_();
        Vec3 to = Vec3.m_82512_(pos).m_82520_(0.0, 0.65, 0.0);
        Vec3 toSpawn = to.m_82546_(from);
        // A target practically at the eye cannot be normalized, so it is treated as visible.
        if (toSpawn.m_82556_() < 0.0001D) {
            return false;
        }

        double viewDot = player.m_20154_().m_82541_().m_82526_(toSpawn.m_82541_());
        if (viewDot <= 0.15D) {
            return true;
        }

        return !HushPerception.hasClearSight(level, from, to);
    }
}
