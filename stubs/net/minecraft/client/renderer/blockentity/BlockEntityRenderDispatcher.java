// Stand-in for the host (block entity renderers): renderers registered with register() by block entity class.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    private final Map<Class<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public <E extends BlockEntity> void register(Class<E> type, BlockEntityRenderer<E> renderer) {
        renderers.put(type, renderer);
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getClass());
    }
}
