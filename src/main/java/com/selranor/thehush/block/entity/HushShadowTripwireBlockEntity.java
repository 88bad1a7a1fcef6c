/*
 * GeckoLib animatable block entity for the shadow tripwire. It holds no data and registers no
 * animation controllers; it only gives GeckoLib an animatable with an instance cache.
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

public class HushShadowTripwireBlockEntity extends BlockEntity implements GeoBlockEntity {

    /**
     * GeckoLib keeps per-instance animation data in this cache, one per block entity.
     */
    private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);

    public HushShadowTripwireBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Convenience constructor using the type registered in ModBlockEntities.
     */
    public HushShadowTripwireBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.HUSH_SHADOW_TRIPWIRE.get(), pos, state);
    }

    /**
     * Leaving this empty gives GeckoLib no controller to drive.
     */
    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // No animation
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
