/*
 * Block entity for the silence altar that stores no data of its own. It gives GeckoLib an
 * animatable with an instance cache at this position.
 */
package com.selranor.thehush.block.entity;

import com.selranor.thehush.init.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

/**
 * Hush Silence Altar block entity — GeckoLib animatable with no animations.
 */
public class HushSilenceAltarBlockEntity extends BlockEntity implements GeoBlockEntity {

    /**
     * Single-instance cache created with this entity and returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);

    public HushSilenceAltarBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Supplies the block entity type registered in ModBlockEntities, for callers that only have a
     * position and state.
     */
    public HushSilenceAltarBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.HUSH_SILENCE_ALTAR.get(), pos, state);
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
