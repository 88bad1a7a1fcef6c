// Stand-in for the host (Forge client events): posted on the mod bus so mods name the renderer of each entity and block entity type; each is given to the client's render dispatchers.
package net.minecraftforge.client.event;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.Event;

public class EntityRenderersEvent extends Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
        public <T extends Entity> void registerEntityRenderer(
                EntityType<? extends T> type, Function<EntityRendererProvider.Context, ?> factory) {
            Minecraft.m_91087_().m_91290_().hostRegister(type, factory);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(
                BlockEntityType<? extends T> type,
                Function<BlockEntityRendererProvider.Context, ?> factory) {
            Minecraft.m_91087_().m_167982_().hostRegister(type, factory);
        }
    }
}
