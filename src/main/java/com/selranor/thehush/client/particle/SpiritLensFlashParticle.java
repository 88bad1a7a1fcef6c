package com.selranor.thehush.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Brief white burst in front of the spirit lens.
 *
 * Behaviour:
 *   - Stays where it spawns, with no gravity or physics
 *   - Full brightness, pale blue-white
 *   - Swells over its short life while fading out
 */
@OnlyIn(Dist.CLIENT)
public class SpiritLensFlashParticle extends TextureSheetParticle {

    private final float startSize;

    private SpiritLensFlashParticle(ClientLevel level,
                                    double x, double y, double z,
                                    double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);

        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;

        // 6 to 9 ticks, about as long as the screen flash.
        this.f_107225_  = 6 + this.f_107223_.m_188503_(4);
        this.f_107219_ = false;
        this.f_107226_  = 0.0f;
        this.startSize = 0.15f + this.f_107223_.m_188501_() * 0.1f;
        this.f_107663_  = this.startSize;

        this.f_107227_ = 0.9f;
        this.f_107228_ = 0.95f;
        this.f_107229_ = 1.0f;
        this.f_107230_ = 1.0f;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public int m_6355_(float partialTick) {
        return 15728880; // full bright
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Size doubles and alpha falls to zero over the lifetime.
        float lifeRatio = (float) this.f_107224_ / this.f_107225_;
        this.f_107663_ = this.startSize * (1.0f + lifeRatio);
        this.f_107230_ = Math.max(0.0f, 1.0f - lifeRatio);
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double xd, double yd, double zd) {
            SpiritLensFlashParticle particle = new SpiritLensFlashParticle(level, x, y, z, xd, yd, zd);
            particle.m_108335_(sprites);
            return particle;
        }
    }
}
