// Stand-in for the host (Forge client events): posted on the mod bus so mods name the renderer of each entity and block entity type; recorded only.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.Event;

public class EntityRenderersEvent extends Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, Function<EntityRendererProvider.Context, ?>> entities = new LinkedHashMap<>();
        private final Map<BlockEntityType<?>, Function<BlockEntityRendererProvider.Context, ?>> blockEntities =
                new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(
                EntityType<? extends T> type, Function<EntityRendererProvider.Context, ?> factory) {
            entities.put(type, factory);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(
                BlockEntityType<? extends T> type,
                Function<BlockEntityRendererProvider.Context, ?> factory) {
            blockEntities.put(type, factory);
        }

        public Map<EntityType<?>, Function<EntityRendererProvider.Context, ?>> getEntityRenderers() {
            return entities;
        }

        public Map<BlockEntityType<?>, Function<BlockEntityRendererProvider.Context, ?>> getBlockEntityRenderers() {
            return blockEntities;
        }
    }
}
