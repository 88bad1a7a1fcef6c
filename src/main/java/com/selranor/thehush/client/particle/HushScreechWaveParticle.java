/*
 * Builds a large, short-lived particle that keeps the given horizontal motion unscaled, cuts
 * vertical motion to a tenth, and grows while fading. m_5902_ multiplies f_107663_ by up to 4.5
 * over its life, and m_5989_ lowers alpha from 0.8 to 0 by the same f_107224_ / f_107225_ ratio.
 * m_6355_ always returns 0. The Provider creates each instance and assigns its sprite set.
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
 * Expanding wave particle for wave/blast events.
 * Larger than normal — feels like a wall of sound.
 */
@OnlyIn(Dist.CLIENT)
public class HushScreechWaveParticle extends TextureSheetParticle {

    private HushScreechWaveParticle(ClientLevel level,
                                    double x, double y, double z,
                                    double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);

        // Expanding outward fast — like a shockwave
        this.f_107215_ = xd;
        // Unlike xd and zd, yd is cut to 10%, so the spread stays mostly in the horizontal plane.
        this.f_107216_ = yd * 0.1;
        this.f_107217_ = zd;

        this.f_107663_  = 0.25f + this.f_107223_.m_188501_() * 0.2f;
        this.f_107225_  = 16 + this.f_107223_.m_188503_(8);
        this.f_107219_ = false;
        this.f_107226_  = 0.0f;

        // Dark violet wave
        this.f_107227_ = 0.08f;
        this.f_107228_ = 0.04f;
        this.f_107229_ = 0.15f;
        this.f_107230_ = 0.8f;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public float m_5902_(float partialTick) {
        // Expands rapidly
        float life = (this.f_107224_ + partialTick) / this.f_107225_;
        // Size grows linearly to 4.5 times f_107663_ at ratio 1: f_107663_ 0.3 at ratio 0.5 gives
        // 0.3 * 2.75 = 0.825.
        return this.f_107663_ * (1.0f + life * 3.5f);
    }

    @Override
    public int m_6355_(float partialTick) {
        return 0;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Alpha is computed without partialTick, so it changes only when m_5989_ runs, while
        // m_5902_ also uses partialTick between calls.
        this.f_107230_ = 0.8f * (1.0f - (float) this.f_107224_ / this.f_107225_);
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd) {
            HushScreechWaveParticle p =
                    new HushScreechWaveParticle(level, x, y, z, xd, yd, zd);
            p.m_108335_(sprites);
            return p;
        }
    }
}
