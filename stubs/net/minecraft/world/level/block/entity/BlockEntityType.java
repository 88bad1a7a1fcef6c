// Stand-in for the host (block entity type): makes the block entity of its blocks.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    /**
     * These types are plain objects, not entries in Minecraft's block entity registry.
     */
    public static final BlockEntityType<ChestBlockEntity> f_58918_ = new BlockEntityType<>(ChestBlockEntity::new, Set.of(Blocks.f_50087_));
    public static final BlockEntityType<TrappedChestBlockEntity> f_58919_ = new BlockEntityType<>(TrappedChestBlockEntity::new, Set.of(Blocks.f_50325_));
    public static final BlockEntityType<BarrelBlockEntity> f_58941_ = new BlockEntityType<>(BarrelBlockEntity::new, Set.of(Blocks.f_50618_));
    public static final BlockEntityType<CampfireBlockEntity> f_58911_ = new BlockEntityType<>(CampfireBlockEntity::new, Set.of(Blocks.f_50683_, Blocks.f_50684_));
    public static final BlockEntityType<SignBlockEntity> f_58924_ = new BlockEntityType<>(SignBlockEntity::new, Set.of(Blocks.f_50095_, Blocks.f_50673_));
    public static final BlockEntityType<FurnaceBlockEntity> f_58917_ = new BlockEntityType<>(FurnaceBlockEntity::new, Set.of(Blocks.f_50094_, Blocks.f_50619_, Blocks.f_50620_));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    public T m_155264_(BlockPos pos, BlockState state) { return factory.m_155267_(pos, state); }
    public boolean m_155262_(BlockState state) { return validBlocks.contains(state.m_60734_()); }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T m_155267_(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return new Builder<>(factory, Set.of(blocks));
        }

        /**
         * Drops the data fixer type, which Minecraft's builder passes into the type it builds.
         */
        public BlockEntityType<T> m_58966_(Object dataFixerType) { return new BlockEntityType<>(factory, validBlocks); }
    }
}
