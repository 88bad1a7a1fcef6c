// Stand-in for the host (particle): a particle drawn as one quad from a sprite sheet; keeps its size and sprite set, draws nothing.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class TextureSheetParticle extends Particle {
    protected float f_107663_ = 0.1f;
    private SpriteSet sprites;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    public float m_5902_(float partialTick) {
        return this.f_107663_;
    }

    public void m_108335_(SpriteSet sprites) {
        this.sprites = sprites;
    }
}
