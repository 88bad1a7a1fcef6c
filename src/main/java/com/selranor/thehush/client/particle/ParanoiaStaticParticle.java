/*
 * Builds a brief flickering particle: the constructor ignores the given motion and sets each axis
 * to a small offset from f_107223_. Each m_5989_ rescales f_107663_ by 0.9 plus 0.2 times an
 * m_188501_ result, then fades alpha from 0.65 by the ratio f_107224_ / f_107225_. The Provider
 * creates each instance and assigns its sprite set.
 */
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
 * Chaotic static particle — flickering pixels that look like TV noise.
 */
@OnlyIn(Dist.CLIENT)
public class ParanoiaStaticParticle extends TextureSheetParticle {

    private ParanoiaStaticParticle(ClientLevel level,
                                   double x, double y, double z,
                                   double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);

        // Erratic drift — static moves in random directions
        this.f_107215_ = (this.f_107223_.m_188500_() - 0.5) * 0.02;
        this.f_107216_ = (this.f_107223_.m_188500_() - 0.5) * 0.02;
        this.f_107217_ = (this.f_107223_.m_188500_() - 0.5) * 0.02;

        this.f_107663_  = 0.12f + this.f_107223_.m_188501_() * 0.08f;
        this.f_107225_  = 8 + this.f_107223_.m_188503_(6); // very short — static flickers
        this.f_107219_ = false;
        this.f_107226_  = 0.0f;

        // Purple-tinted static
        float brightness = 0.3f + this.f_107223_.m_188501_() * 0.4f;
        // All channels scale one brightness value, so the hue is shared across instances:
        // brightness 0.5 gives 0.3, 0.2 and 0.45.
        this.f_107227_ = brightness * 0.6f;
        this.f_107228_ = brightness * 0.4f;
        this.f_107229_ = brightness * 0.9f;
        this.f_107230_ = 0.65f;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public int m_6355_(float partialTick) {
        // Returns the same constant as HushBloodEmberParticle, unlike the darkness, drip, wave and
        // wisp particles, which return 0.
        return 15728880;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Flicker — randomly change size like static
        this.f_107663_ *= 0.9f + this.f_107223_.m_188501_() * 0.2f;
        // Alpha is recomputed from scratch each tick, unlike f_107663_ above, which compounds:
        // factors of 1.1 then 0.9 leave 0.99 of the earlier size.
        this.f_107230_ = 0.65f * (1.0f - (float) this.f_107224_ / this.f_107225_);
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd) {
            ParanoiaStaticParticle p =
                    new ParanoiaStaticParticle(level, x, y, z, xd, yd, zd);
            p.m_108335_(sprites);
            return p;
        }
    }
}
