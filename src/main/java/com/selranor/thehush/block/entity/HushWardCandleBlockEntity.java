/*
 * Block entity for the ward candle. It stores a flame type and an ignite time, saves both to NBT
 * and copies them into the update tag that clients receive. setFlameType sends a block update from
 * the server whenever the type changes, so clients get the new flame; setIgniteTime only marks the
 * entity changed. GeckoLib sees it as an animatable with no controllers.
 */
package com.selranor.thehush.block.entity;

import com.selranor.thehush.init.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

public class HushWardCandleBlockEntity extends BlockEntity implements GeoBlockEntity {
    private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);
    /**
     * Keys shared by the save data and the client update tag.
     */
    private static final String TAG_FLAME_TYPE = "FlameType";
    private static final String TAG_IGNITE_TIME = "IgniteTime";

    /**
     * Flame types are stored by constant name, so renaming a constant makes saved candles load as
     * DEFAULT.
     */
    public enum FlameType {
        DEFAULT,
        SOULFIRE,
        VIGIL,
        BEACON
    }

    private FlameType flameType = FlameType.DEFAULT;
    /**
     * Starts at 0, and load also sets it to 0 when the tag lacks the key.
     */
    private long igniteTime = 0L;

    public HushWardCandleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    public HushWardCandleBlockEntity(BlockPos pos, BlockState blockState) {
        this(ModBlockEntities.HUSH_WARD_CANDLE.get(), pos, blockState);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animation
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public FlameType getFlameType() {
        return flameType;
    }

    public long getIgniteTime() {
        return igniteTime;
    }

    /**
     * Marks the entity changed but sends no block update, so clients see a new time only with the
     * next sync.
     */
    public void setIgniteTime(long time) {
        this.igniteTime = time;
        this.m_6596_();
    }

    public void setFlameType(FlameType type) {
        // Setting the current type again does nothing; it does not even mark the entity changed.
        if (this.flameType != type) {
            this.flameType = type;
            this.m_6596_();
            // Only the server sends the update; a client-side call just changes its local copy.
            if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
                this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
            }
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_(TAG_FLAME_TYPE, flameType.name());
        tag.m_128356_(TAG_IGNITE_TIME, igniteTime);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing FlameType key keeps the current value. An unknown name falls back to DEFAULT:
        // valueOf is case-sensitive, so "BEACON" succeeds while "beacon" throws and becomes
        // DEFAULT.
        if (tag.m_128441_(TAG_FLAME_TYPE)) {
            try {
                flameType = FlameType.valueOf(tag.m_128461_(TAG_FLAME_TYPE));
            } catch (IllegalArgumentException ignored) {
                flameType = FlameType.DEFAULT;
            }
        }
        igniteTime = tag.m_128454_(TAG_IGNITE_TIME);
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        // The two fields are written directly, on top of whatever the base update tag holds.
        tag.m_128359_(TAG_FLAME_TYPE, flameType.name());
        tag.m_128356_(TAG_IGNITE_TIME, igniteTime);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The block update from setFlameType sends this packet; its tag is read back by load.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        super.handleUpdateTag(tag);
        // Parses the incoming tag the same way as load: a missing type keeps the value, an unknown
        // type becomes DEFAULT, and a missing time becomes 0.
        if (tag.m_128441_(TAG_FLAME_TYPE)) {
            try {
                flameType = FlameType.valueOf(tag.m_128461_(TAG_FLAME_TYPE));
            } catch (IllegalArgumentException ignored) {
                flameType = FlameType.DEFAULT;
            }
        }
        igniteTime = tag.m_128454_(TAG_IGNITE_TIME);
    }
}
