// Stand-in for the host (entity renderers): only the hitbox debug switch is read.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
    private boolean renderHitBoxes;

    public boolean m_114377_() {
        return renderHitBoxes;
    }

    public void m_114473_(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }
}
