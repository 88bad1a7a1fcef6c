package com.selranor.thehush.block;

import com.selranor.thehush.block.entity.HushWardCandleBlockEntity;
import com.selranor.thehush.config.ClientConfig;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.system.HushWardRegistry;
import com.selranor.thehush.util.HushAdvancements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HushWardCandleBlock extends Block implements EntityBlock {
    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new HushWardCandleBlockEntity(pos, state);
    }

    private static final VoxelShape SHAPE = Block.m_49796_(4, 0, 4, 12, 14, 12);
    // dim-safe storage for remaining lifetime
    private static final Map<GlobalPos, Integer> SAVED_REMAINING_TICKS = new ConcurrentHashMap<>();

    /** Remove saved remaining-tick entries for a dimension. */
    public static void clearSavedRemainingTicksForDimension(ResourceKey<Level> dim) {
        // Only entries for the given dimension are dropped, and those of other dimensions are
        // kept.
        SAVED_REMAINING_TICKS.keySet().removeIf(gp -> gp.m_122640_().equals(dim));
    }
    /** Clear the entire saved-remaining-ticks map. */
    public static void clearAllSavedRemainingTicks() {
        SAVED_REMAINING_TICKS.clear();
    }

    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    public HushWardCandleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(LIT, false));
    }

    @Override
    public RenderShape m_7514_(@NotNull BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public @NotNull VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected void m_7926_(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(LIT);
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        ItemStack heldItem = player.m_21120_(hand);

        // Unlit candle + igniting tool → light it
        if (!state.m_61143_(LIT) && heldItem.m_41720_() == Items.f_42409_) {
            if (!level.f_46443_) {
                level.m_5594_(null, pos, SoundEvents.f_11942_, SoundSource.BLOCKS, 1.0F, 1.0F);
                // Read here, since onPlace leaves a candle lit by hand to this method.
                Integer remaining = SAVED_REMAINING_TICKS.remove(GlobalPos.m_122643_(level.m_46472_(), pos));
                level.m_7731_(pos, state.m_61124_(LIT, true), 3);

                // Grant warded sanctuary advancement
                if (player instanceof ServerPlayer serverPlayer) {
                    // A persistent player flag means the advancement grant is attempted only once
                    // per player.
                    if (!serverPlayer.getPersistentData().m_128471_("thehush:granted_warded_sanctuary")) {
                        serverPlayer.getPersistentData().m_128379_("thehush:granted_warded_sanctuary", true);
                        HushAdvancements.grant(serverPlayer, "warded_sanctuary");
                    }
                }

                // Determine flame type from block entity (default if not configured yet)
                HushWardCandleBlockEntity.FlameType flameType = HushWardCandleBlockEntity.FlameType.DEFAULT;
                if (level.m_7702_(pos) instanceof HushWardCandleBlockEntity be) {
                    flameType = be.getFlameType();
                }

                // Resume with saved remaining lifetime if present, otherwise use the configured lifetime
                // Saved time, when present, replaces the configured lifetime as the base before
                // the flame multiplier is applied. Removing it ensures it is used only once.
                int baseLifetime = remaining != null ? remaining : HushConfig.wardLifetimeTicks();
                int lifetime = computeLifetime(baseLifetime, flameType);
                // Burnout is judged from the ignite time, so a resumed candle counts as lit earlier
                // by the time it already burned. It is stored on the block entity before the ward is
                // registered and the burnout tick is scheduled.
                long igniteTime = level.m_46467_() - (computeLifetime(HushConfig.wardLifetimeTicks(), flameType) - lifetime);
                if (level.m_7702_(pos) instanceof HushWardCandleBlockEntity be) be.setIgniteTime(igniteTime);

                // Register in ward registry
                HushWardRegistry.activate(level, pos, flameType, igniteTime);

                // Schedule candle burnout after the computed lifetime
                level.m_186460_(pos, this, lifetime);
                if (!player.m_7500_()) {
                    heldItem.m_41622_(1, player, (p) -> p.m_21190_(hand));
                }
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }

        // Lit candle + special items → change flame type
        if (state.m_61143_(LIT)) {
            HushWardCandleBlockEntity.FlameType targetType = null;
            String messageKey = null;

            // The checks run in order, and the first matching item decides the flame. Two items
            // map to SOULFIRE.
            if (heldItem.m_150930_(Items.f_42053_) || heldItem.m_150930_(Items.f_42049_)) {
                targetType = HushWardCandleBlockEntity.FlameType.SOULFIRE;
                messageKey = "message.thehush.ward_candle.flame_soulfire";
            } else if (heldItem.m_150930_(Items.f_42525_)) {
                targetType = HushWardCandleBlockEntity.FlameType.VIGIL;
                messageKey = "message.thehush.ward_candle.flame_vigil";
            } else if (heldItem.m_150930_(Items.f_42451_)) {
                targetType = HushWardCandleBlockEntity.FlameType.BEACON;
                messageKey = "message.thehush.ward_candle.flame_beacon";
            }

            if (targetType != null) {
                if (!level.f_46443_) {
                    if (level.m_7702_(pos) instanceof HushWardCandleBlockEntity be) {
                        HushWardCandleBlockEntity.FlameType currentType = be.getFlameType();
                        if (currentType != targetType) {
                            // Apply new flame and restart the countdown with its lifetime
                            be.setFlameType(targetType);
                            HushWardRegistry.updateFlameType(level, pos, targetType);
                            be.setIgniteTime(level.m_46467_());
                            HushWardRegistry.activate(level, pos, targetType, level.m_46467_());

                            int baseLifetime = HushConfig.wardLifetimeTicks();
                            int newLifetime = computeLifetime(baseLifetime, targetType);

                            // Rescale any saved remaining time for the new flame type
                            Integer remaining = SAVED_REMAINING_TICKS.get(GlobalPos.m_122643_(level.m_46472_(), pos));
                            if (remaining != null) {
                                // Saved time from a broken candle is rescaled by the new flame's
                                // multiplier, with a floor of 20 ticks. For example, 1000 saved
                                // ticks switched to VIGIL become 2000.
                                SAVED_REMAINING_TICKS.put(GlobalPos.m_122643_(level.m_46472_(), pos), Math.max(20, computeLifetime(remaining, targetType)));
                            }

                            // The countdown restarts from the full lifetime of the new flame, not
                            // from the time left on the old one.
                            level.m_186460_(pos, this, newLifetime);
                        }

                        // Spawn particles from the item being consumed
                        spawnFuelParticles((ServerLevel) level, pos, targetType);
                    }

                    if (messageKey != null) {
                        player.m_5661_(Component.m_237115_(messageKey), true);
                    }

                    if (!player.m_7500_()) {
                        // One item is used up for every flame-change click, even when the flame
                        // already has that type. The message and particles are also repeated in
                        // that case.
                        heldItem.m_41774_(1);
                    }
                }
                return InteractionResult.m_19078_(level.f_46443_);
            }
        }

        // Any other combination passes, so other handling of the click can proceed.
        return InteractionResult.PASS;
    }

    private static void spawnFuelParticles(ServerLevel level, BlockPos pos, HushWardCandleBlockEntity.FlameType type) {
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 0.8;
        double z = pos.m_123343_() + 0.5;
        switch (type) {
            case SOULFIRE -> level.m_8767_(ParticleTypes.f_123745_, x, y, z, 8, 0.15, 0.15, 0.15, 0.02);
            case VIGIL -> level.m_8767_(ParticleTypes.f_123810_, x, y, z, 8, 0.1, 0.1, 0.1, 0.01);
            case BEACON -> level.m_8767_(ParticleTypes.f_123759_, x, y, z, 6, 0.12, 0.12, 0.12, 0.01);
            default -> { }
        }
    }

    private static int computeLifetime(int baseLifetime, HushWardCandleBlockEntity.FlameType type) {
        float multiplier = switch (type) {
            case SOULFIRE -> 0.3f;
            case VIGIL -> 2.0f;
            case BEACON -> 0.7f;
            default -> 1.0f;
        };
        // There is a floor of 20 ticks. For example, a base of 6000 with SOULFIRE gives 1800,
        // while a base of 40 with SOULFIRE rounds to 12 and is raised to 20.
        return Math.max(20, Math.round(baseLifetime * multiplier));
    }

    @Override
    public void m_5707_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state, @NotNull Player player) {
        // If breaking a lit candle, save remaining tick count so the ward can resume when relit
        if (state.m_61143_(LIT) && !level.f_46443_) {
            // This runs before super and before the block is removed, while the registry still
            // holds this ward's data.
            int remaining = HushWardRegistry.getRemainingTicks(level, pos, HushConfig.wardLifetimeTicks());
            // The entry is keyed only by position and dimension, so the next lit candle at this
            // spot resumes it, whichever candle that is.
            SAVED_REMAINING_TICKS.put(GlobalPos.m_122643_(level.m_46472_(), pos), remaining);
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_213897_(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos, @NotNull RandomSource random) {
        // Guard: this scheduled tick may fire after another block has replaced this position
        if (!level.m_8055_(pos).m_60713_(this)) return;

        // Read flame type to compute total lifetime
        HushWardCandleBlockEntity.FlameType flameType = HushWardCandleBlockEntity.FlameType.DEFAULT;
        if (level.m_7702_(pos) instanceof HushWardCandleBlockEntity be) {
            flameType = be.getFlameType();
        }

        int baseLifetime = HushConfig.wardLifetimeTicks();
        // Expiry is judged by the current flame type and configured lifetime, not by the lifetime
        // that was used when the tick was scheduled.
        int expectedLifetime = computeLifetime(baseLifetime, flameType);

        long elapsed = level.m_46467_() - HushWardRegistry.getIgniteTime(level, pos);
        // A tick that fires before the expected lifetime has passed only reschedules for the
        // remainder, so an early tick cannot expire the ward. For example, an expected 2400 with
        // 2000 elapsed reschedules in 400 ticks, never sooner than 20.
        if (elapsed < expectedLifetime) {
            int remaining = (int) (expectedLifetime - elapsed);
            level.m_186460_(pos, this, Math.max(20, remaining));
            return;
        }

        // Expire the ward — remove the candle
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        // Drop any saved time so a later candle at this position starts fresh.
        SAVED_REMAINING_TICKS.remove(GlobalPos.m_122643_(level.m_46472_(), pos));
        HushWardRegistry.deactivate(level, pos);
    }

    @Override
    public void m_6807_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState oldState, boolean isMoving) {
        // Only lit candles start a countdown when placed. Unlit ones wait to be lit by hand, and
        // lighting by hand schedules its own countdown.
        if (!state.m_61143_(LIT) || oldState.m_60713_(this)) return;
        // Resume from saved remaining lifetime, or use the full configured lifetime
        Integer remaining = SAVED_REMAINING_TICKS.remove(GlobalPos.m_122643_(level.m_46472_(), pos));
        int baseLifetime = remaining != null ? remaining : HushConfig.wardLifetimeTicks();

        // Apply flame type multiplier
        HushWardCandleBlockEntity.FlameType flameType = HushWardCandleBlockEntity.FlameType.DEFAULT;
        if (level.m_7702_(pos) instanceof HushWardCandleBlockEntity be) {
            flameType = be.getFlameType();
            // The ignite time restarts from now, so expiry is measured from this placement rather
            // than the original lighting.
            be.setIgniteTime(level.m_46467_()); // refresh ignite time for new tick cycle
        }
        int lifetime = computeLifetime(baseLifetime, flameType);
        HushWardRegistry.activate(level, pos, flameType);
        level.m_186460_(pos, this, lifetime);
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean isMoving) {
        if (state.m_61143_(LIT) && !state.m_60713_(newState.m_60734_())) {
            // The ward is deregistered only when a lit candle becomes a different block. A state
            // change on the same block keeps it registered.
            HushWardRegistry.deactivate(level, pos);
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public void m_214162_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull RandomSource random) {
        if (!state.m_61143_(LIT)) return;
        // Skip when shadow particles are disabled in the client config
        if (!ClientConfig.enableShadowParticlesCache) return;

        // Read flame type for particle variation
        HushWardCandleBlockEntity.FlameType flameType = HushWardCandleBlockEntity.FlameType.DEFAULT;
        if (level.m_7702_(pos) instanceof HushWardCandleBlockEntity be) {
            flameType = be.getFlameType();
        }

        // Small jitter around the wick
        double x = pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 0.08;
        double y = pos.m_123342_() + 0.9 + random.m_188500_() * 0.08;
        double z = pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 0.08;

        // Particle type depends on the flame type
        switch (flameType) {
            // SOULFIRE and DEFAULT share the same particle.
            case SOULFIRE, DEFAULT -> level.m_7106_(ParticleTypes.f_123745_, x, y, z, 0, 0.01, 0);
            case VIGIL -> level.m_7106_(ParticleTypes.f_123810_, x, y, z, 0, 0.01, 0);
            case BEACON -> level.m_7106_(ParticleTypes.f_123815_, x, y, z, 0, 0.01, 0);
            default -> { }
        }
    }
}
