/*
 * Builds a particle whose constructor scales the given motion by 0.2, adds offsets, and picks
 * size, f_107225_ and color. m_5902_ shrinks the drawn size and m_5989_ lowers alpha as the ratio
 * f_107224_ / f_107225_ rises. The Provider builds each instance and assigns its sprite set.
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
 * Red-orange blood ember.
 */
@OnlyIn(Dist.CLIENT)
public class HushBloodEmberParticle extends TextureSheetParticle {

    private HushBloodEmberParticle(ClientLevel level,
                                   double x, double y, double z,
                                   double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);

        // Damped initial motion with a slight upward lift and random sideways jitter
        this.f_107215_ = xd * 0.2 + (this.f_107223_.m_188500_() - 0.5) * 0.05;
        // Adds a fixed positive 0.015 to the scaled yd, so a zero yd still gives vertical motion.
        this.f_107216_ = yd * 0.2 + 0.015;
        this.f_107217_ = zd * 0.2 + (this.f_107223_.m_188500_() - 0.5) * 0.05;

        this.f_107663_  = 0.09f + this.f_107223_.m_188501_() * 0.06f;
        // f_107225_ is the divisor of both life ratios below, in m_5902_ and m_5989_.
        this.f_107225_  = 25 + this.f_107223_.m_188503_(20);
        this.f_107219_ = false;
        this.f_107226_  = 0.0f;

        this.f_107227_ = 0.8f + this.f_107223_.m_188501_() * 0.2f;
        this.f_107228_ = 0.15f + this.f_107223_.m_188501_() * 0.1f;
        this.f_107229_ = 0.1f;
        this.f_107230_ = 0.85f;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public float m_5902_(float partialTick) {
        float life = (this.f_107224_ + partialTick) / this.f_107225_;
        // Size shrinks linearly to half of f_107663_ at ratio 1: f_107663_ 0.12 at ratio 0.5 gives
        // 0.12 * 0.75 = 0.09.
        return this.f_107663_ * (1.0f - life * 0.5f);
    }

    @Override
    public int m_6355_(float partialTick) {
        return 15728880;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Alpha is recomputed from the ratio after super.m_5989_ runs: at f_107224_ 15 of
        // f_107225_ 30, 0.85 * 0.5 = 0.425.
        this.f_107230_ = 0.85f * (1.0f - (float) this.f_107224_ / this.f_107225_);
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd) {
            HushBloodEmberParticle p =
                    new HushBloodEmberParticle(level, x, y, z, xd, yd, zd);
            p.m_108335_(sprites);
            return p;
        }
    }
}
