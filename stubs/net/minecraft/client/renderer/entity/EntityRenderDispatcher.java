// Stand-in for the host (entity renderers): the renderer of each entity type, built when first needed from the factory
// registered for it, and the hitbox debug switch.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, Function<EntityRendererProvider.Context, ?>> factories = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private boolean renderHitBoxes;

    public boolean m_114377_() {
        return renderHitBoxes;
    }

    public void m_114473_(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }

    public void hostRegister(EntityType<?> type, Function<EntityRendererProvider.Context, ?> factory) {
        factories.put(type, factory);
        renderers.remove(type);
    }

    /** Renders the entity through its type's renderer; an entity of a type with none here (the host's own) is skipped. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> void hostRender(T entity, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        Function<EntityRendererProvider.Context, ?> factory = factories.get(entity.m_6095_());
        if (factory == null) return;
        EntityRenderer<T> renderer = (EntityRenderer<T>) renderers.computeIfAbsent(entity.m_6095_(),
                type -> (EntityRenderer<?>) factory.apply(new EntityRendererProvider.Context()));
        renderer.m_7392_(entity, entity.m_146908_(), partialTick, poseStack, buffers, packedLight);
    }
}
