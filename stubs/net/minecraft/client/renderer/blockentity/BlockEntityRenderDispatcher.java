// Stand-in for the host (block entity renderers): the renderer of each block entity type, built when first needed from
// the factory registered for it.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, Function<BlockEntityRendererProvider.Context, ?>> factories = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public void hostRegister(BlockEntityType<?> type, Function<BlockEntityRendererProvider.Context, ?> factory) {
        factories.put(type, factory);
        renderers.remove(type);
    }

    /** The renderer of the block entity's type, or null for a type with none here (the host's own). */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        Function<BlockEntityRendererProvider.Context, ?> factory = factories.get(blockEntity.m_58903_());
        if (factory == null) return null;
        return (BlockEntityRenderer<E>) renderers.computeIfAbsent(blockEntity.m_58903_(),
                type -> (BlockEntityRenderer<?>) factory.apply(new BlockEntityRendererProvider.Context()));
    }
}
