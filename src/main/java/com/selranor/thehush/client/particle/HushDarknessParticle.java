/*
 * Builds a near-black particle: the constructor keeps a tenth of the given motion, adds a constant
 * 0.02 to the vertical part, and derives all three color channels from one shared darkness value.
 * m_5902_ shrinks size and m_5989_ fades alpha from 0.35 using the ratio f_107224_ / f_107225_,
 * while m_6355_ returns 0 throughout. The Provider creates each instance and assigns its sprite
 * set.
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
 * Near-black smoke-like darkness particle.
 *
 * Looks like inky shadow tendrils drifting slowly.
 */
@OnlyIn(Dist.CLIENT)
public class HushDarknessParticle extends TextureSheetParticle {

    private HushDarknessParticle(ClientLevel level,
                                 double x, double y, double z,
                                 double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);

        this.f_107215_ = xd * 0.1;
        this.f_107216_ = yd * 0.1 + 0.02; // slowly rise
        this.f_107217_ = zd * 0.1;

        this.f_107663_  = 0.08f + this.f_107223_.m_188501_() * 0.08f;
        this.f_107225_  = 40 + this.f_107223_.m_188503_(30);
        this.f_107219_ = false;
        this.f_107226_  = 0.0f;

        // Very dark grey-black
        float darkness = 0.02f + this.f_107223_.m_188501_() * 0.05f;
        // The channels come from one value so the hue stays the same: darkness 0.05 gives 0.05,
        // 0.04 and 0.055.
        this.f_107227_ = darkness;
        this.f_107228_ = darkness * 0.8f;
        this.f_107229_ = darkness * 1.1f; // slightly blue-black for horror vibe
        this.f_107230_ = 0.35f;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public float m_5902_(float partialTick) {
        float life = (this.f_107224_ + partialTick) / this.f_107225_;
        // Shrinks to 60% of f_107663_ at ratio 1, a gentler slope than the blood ember's half:
        // f_107663_ 0.1 at ratio 0.5 gives 0.1 * 0.8 = 0.08.
        return this.f_107663_ * (1.0f - life * 0.4f);
    }

    @Override
    public int m_6355_(float partialTick) {
        return 0; // completely dark — no light emission
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Alpha starts from the same 0.35 set in the constructor and reaches 0 when f_107224_
        // equals f_107225_.
        this.f_107230_ = 0.35f * (1.0f - (float) this.f_107224_ / this.f_107225_);
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd) {
            HushDarknessParticle p =
                    new HushDarknessParticle(level, x, y, z, xd, yd, zd);
            p.m_108335_(sprites);
            return p;
        }
    }
}
