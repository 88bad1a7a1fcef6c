/*
 * A one-pixel-thick floor trap whose rendering is done through its block entity. When a player is
 * inside it, the client plays a one-time burst of sound and particles. The server makes the
 * nearest non-illusion HushEntity hear the player. Per-player sets of occupied positions, kept
 * separately for each side, stop repeats while the player stays put; the player tick handler drops
 * positions the player no longer overlaps, and login, logout and clearRuntimeState empty them.
 * Breaking the block, or losing its support below, also plays the trap sound and alerts a nearby
 * Hush.
 */
package com.selranor.thehush.block;

import com.selranor.thehush.block.entity.HushShadowTripwireBlockEntity;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushClientHooks;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.util.ForgeSoundType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "thehush", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HushShadowTripwireBlock extends Block implements EntityBlock {
    @Override
    public @Nullable BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        // Each placed tripwire gets its own block entity, which the ENTITYBLOCK_ANIMATED render
        // shape relies on to draw the tendrils.
        return new HushShadowTripwireBlockEntity(pos, state);
    }
    /**
     * All five sound slots use the same event at volume and pitch 1.0, so every interaction with
     * the block sounds alike.
     */
    public static final SoundType TENDRIL_SOUND_TYPE = new ForgeSoundType(1.0F, 1.0F, () -> SoundEvents.f_271165_, () -> SoundEvents.f_271165_, () -> SoundEvents.f_271165_, () -> SoundEvents.f_271165_, () -> SoundEvents.f_271165_);

    /**
     * Full 16×16 footprint but only 1 of 16 units tall, so the outline returned by the shape query
     * is a thin sheet on the floor.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);

    /**
     * Per-block tracking on both client and server to avoid spamming tendrils while standing still.
     */
    private static final Map<UUID, Set<BlockPos>> CLIENT_OCCUPIED = new ConcurrentHashMap<>();
    /**
     * Client and server keep separate maps because in single player both sides share one process
     * and the same player UUID. A shared set would let the side that fires first suppress the
     * other side's trigger.
     */
    private static final Map<UUID, Set<BlockPos>> SERVER_OCCUPIED = new ConcurrentHashMap<>();

    public HushShadowTripwireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(@NotNull BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public void m_5707_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state, @NotNull Player player) {
        // nextFloat lies in [0,1), so the pitch falls in [0.9, 1.1); the same jitter is used for
        // stepping and for the support-loss snap.
        float pitch = 0.9f + level.f_46441_.m_188501_() * 0.2f;
        if (level.f_46443_) {
            HushClientHooks.triggerAcousticImpulse(1.0f);

            // Snap tendrils up and disintegrate into Hush dark particles
            for (int i = 0; i < 10; i++) {
                // Spawn points stay within x and z 0.2 to 0.8 of the block and y 0.1 to 0.3, near
                // the thin shape, with a small upward velocity.
                double px = pos.m_123341_() + 0.2 + level.f_46441_.m_188500_() * 0.6;
                double py = pos.m_123342_() + 0.1 + level.f_46441_.m_188500_() * 0.2;
                double pz = pos.m_123343_() + 0.2 + level.f_46441_.m_188500_() * 0.6;
                level.m_7106_(ModParticles.HUSH_DARKNESS.get(), px, py, pz, 0, 0.02, 0);
                level.m_7106_(ParticleTypes.f_123762_, px, py, pz, 0, 0.01, 0);
            }
        } else {
            level.m_5594_(null, pos, ModSounds.HUSH_TENDRIL_TRAP.get(), SoundSource.BLOCKS, 1.0f, pitch);

            // Breaking the tripwire gives Hush a localized sensory signal of the threat
            if (player instanceof ServerPlayer serverPlayer && !player.m_7500_() && !player.m_5833_()) {
                // Only survival-style players alert the Hush, with the same strength of 10.0 that
                // stepping on the trap uses.
                HushWorldEvents.notifyHushOfSound(serverPlayer, pos, 10.0);
            }
        }
        // The parent break handling still runs after the effects, on both sides.
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public @NotNull VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void m_7892_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Entity entity) {
        // Non-player entities pass through with no effect and no tracking entry.
        if (entity instanceof Player player) {
            if (level.f_46443_) {
                triggerClient(level, pos, player);
            } else if (player instanceof ServerPlayer serverPlayer) {
                triggerServer(level, pos, serverPlayer);
            }
        }
        super.m_7892_(state, level, pos, entity);
    }

    private void triggerClient(Level level, BlockPos pos, Player player) {
        Set<BlockPos> set = CLIENT_OCCUPIED.computeIfAbsent(player.m_20148_(), k -> new HashSet<>());
        // add returns false if this player already has this cell recorded, so the burst plays once
        // per entry rather than on every call while the player stands on the block.
        if (set.add(pos.m_7949_())) {
            HushClientHooks.triggerAcousticImpulse(1.0f);

            // Audio shriek
            float pitch = 0.9f + level.f_46441_.m_188501_() * 0.2f;
            // The sound is played locally on the client that detected the step, so the server path
            // does not play it a second time.
            level.m_245747_(pos, ModSounds.HUSH_TENDRIL_TRAP.get(), SoundSource.BLOCKS, 1.0f, pitch, false);

            // Rapid Darkness burst (Shadow Volume Particles)
            for (int i = 0; i < 10; i++) {
                double px = pos.m_123341_() + 0.2 + level.f_46441_.m_188500_() * 0.6;
                double py = pos.m_123342_() + 0.1 + level.f_46441_.m_188500_() * 0.2;
                double pz = pos.m_123343_() + 0.2 + level.f_46441_.m_188500_() * 0.6;
                level.m_7106_(ModParticles.HUSH_DARKNESS.get(), px, py, pz, 0, 0.02, 0);
                level.m_7106_(ParticleTypes.f_123762_, px, py, pz, 0, 0.01, 0);
            }
        }
    }

    private void triggerServer(Level level, BlockPos pos, ServerPlayer player) {
        // Creative/Spectator immunity
        if (player.m_7500_() || player.m_5833_()) return;

        if (level instanceof ServerLevel serverLevel) {
            Set<BlockPos> set = SERVER_OCCUPIED.computeIfAbsent(player.m_20148_(), k -> new HashSet<>());
            if (set.add(pos.m_7949_())) {
                // Let the nearest real (non-illusion) Hush hear the trap
                TargetingConditions conditions = TargetingConditions.m_148352_().m_26888_(e -> e instanceof HushEntity he && !he.isIllusion());
                // The search box is the player's bounding box grown by 48 blocks on each axis, and
                // the match nearest the player's position is chosen; the result is null when there
                // is no real Hush in range.
                HushEntity hush = serverLevel.m_45963_(HushEntity.class, conditions, player, player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_20191_().m_82400_(48.0));

                if (hush != null) {
                    hush.hearSound(player, pos, 10.0);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so cleanup runs once per tick on each side.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        UUID uuid = player.m_20148_();

        // Clean up tracking for blocks the player has physically left (checks both sides)
        Map<UUID, Set<BlockPos>> map = player.m_9236_().f_46443_ ? CLIENT_OCCUPIED : SERVER_OCCUPIED;
        Set<BlockPos> set = map.get(uuid);
        if (set != null && !set.isEmpty()) {
            // The test uses the whole 1×1×1 cell rather than the thin shape, and grows the player
            // box by 0.1. An entry therefore stays until the player is more than 0.1 blocks clear
            // of the cell, after which stepping back in triggers again.
            set.removeIf(bp -> !player.m_20191_().m_82400_(0.1).m_82314_(bp.m_123341_(), bp.m_123342_(), bp.m_123343_(), bp.m_123341_() + 1.0, bp.m_123342_() + 1.0, bp.m_123343_() + 1.0));
            // Empty sets are removed so the map does not keep an entry for every player who ever
            // touched a trap.
            if (set.isEmpty()) map.remove(uuid);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID uuid = event.getEntity().m_20148_();
        // Clearing both maps on logout and again on login means a reconnecting player starts with
        // no stale positions that would mute the next trigger.
        CLIENT_OCCUPIED.remove(uuid);
        SERVER_OCCUPIED.remove(uuid);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        UUID uuid = event.getEntity().m_20148_();
        CLIENT_OCCUPIED.remove(uuid);
        SERVER_OCCUPIED.remove(uuid);
    }

    /**
     * Clears the tracking for every player at once, on both sides.
     */
    public static void clearRuntimeState() {
        CLIENT_OCCUPIED.clear();
        SERVER_OCCUPIED.clear();
    }

    @Override
    public void m_6861_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Block block, @NotNull BlockPos fromPos, boolean isMoving) {
        // Tendrils break once the block below no longer has a sturdy top face
        if (!level.f_46443_ && !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
            // Simulation: The tendrils "snap" and pop out of existence if the surface is broken
            if (level instanceof ServerLevel serverLevel) {
                // Terminal pop sound
                float pitch = 0.9f + level.f_46441_.m_188501_() * 0.2f;
                level.m_5594_(null, pos, ModSounds.HUSH_TENDRIL_TRAP.get(), SoundSource.BLOCKS, 1.0f, pitch);

                // Let a nearby real Hush hear the snap
                Player nearestPlayer = serverLevel.m_45924_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 32.0, false);
                // The nearest player is looked up within 32 blocks of the block centre, and the
                // alert is skipped if that player is creative or a spectator.
                if (nearestPlayer != null && !nearestPlayer.m_7500_() && !nearestPlayer.m_5833_()) {
                    TargetingConditions conditions = TargetingConditions.m_148352_().m_26888_(e -> e instanceof HushEntity he && !he.isIllusion());
                    // Unlike triggerServer, the distance is measured from the trap's own corner,
                    // while the search box is still the nearest player's box grown by 48.
                    HushEntity hush = serverLevel.m_45963_(HushEntity.class, conditions, nearestPlayer, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), nearestPlayer.m_20191_().m_82400_(48.0));

                    if (hush != null) {
                        hush.hearSound(nearestPlayer, pos, 10.0);
                    }
                }
            }

            // Reached only on the server with unsupported ground; the block is removed after the
            // alert, so clients see it vanish through the block update.
            level.m_46961_(pos, false);
        } else {
            // With the support intact, ordinary neighbour handling applies.
            super.m_6861_(state, level, pos, block, fromPos, isMoving);
        }
    }
}
