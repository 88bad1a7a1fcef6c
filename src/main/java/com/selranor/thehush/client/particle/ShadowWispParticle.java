/*
 * Builds a faint particle that moves mostly upward with small horizontal offsets, grows as its
 * life ratio rises, and fades only near its end. The constructor stores a per-instance baseAlpha,
 * and m_5989_ leaves alpha at that value until the ratio f_107224_ / f_107225_ passes 0.7, then
 * scales it down to 0. The Provider creates each instance and assigns its sprite set.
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
 * Faint dark-grey shadow wisp — drifts upward and dissipates.
 * Nearly invisible — just enough to create unease.
 */
@OnlyIn(Dist.CLIENT)
public class ShadowWispParticle extends TextureSheetParticle {

    /**
     * Kept so the fade in m_5989_ scales from the starting alpha rather than from the already
     * reduced current value.
     */
    private final float baseAlpha;

    private ShadowWispParticle(ClientLevel level,
                               double x, double y, double z,
                               double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);

        // Slow curling drift upward
        this.f_107215_ = xd * 0.05 + (this.f_107223_.m_188500_() - 0.5) * 0.01;
        // The given yd is not used here, unlike xd and zd.
        this.f_107216_ = 0.015 + this.f_107223_.m_188500_() * 0.025;
        this.f_107217_ = zd * 0.05 + (this.f_107223_.m_188500_() - 0.5) * 0.01;

        this.f_107663_  = 0.06f + this.f_107223_.m_188501_() * 0.06f;
        this.f_107225_  = 60 + this.f_107223_.m_188503_(50);
        this.f_107219_ = false;
        this.f_107226_  = 0.0f;

        // Dark grey — almost black with faint transparency
        float shade = 0.08f + this.f_107223_.m_188501_() * 0.12f;
        this.f_107227_ = shade;
        this.f_107228_ = shade * 0.6f;
        this.f_107229_ = shade * 1.2f;
        this.baseAlpha = 0.3f + this.f_107223_.m_188501_() * 0.25f;
        this.f_107230_ = this.baseAlpha;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public float m_5902_(float partialTick) {
        float life = (this.f_107224_ + partialTick) / this.f_107225_;
        // Size grows to 1.6 times f_107663_ at ratio 1: f_107663_ 0.1 at ratio 0.5 gives 0.1 * 1.3
        // = 0.13.
        return this.f_107663_ * (1.0f + life * 0.6f); // grows as it dissipates
    }

    @Override
    public int m_6355_(float partialTick) {
        return 0;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Fade out over the last 30% of lifetime
        float life = (float) this.f_107224_ / this.f_107225_;
        // Before 0.7 nothing here changes alpha; after it, life 0.85 with baseAlpha 0.4 gives 0.4
        // * (1 - 0.5) = 0.2, reaching 0 at life 1.
        if (life > 0.7f) {
            this.f_107230_ = this.baseAlpha * (1.0f - (life - 0.7f) / 0.3f);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd) {
            ShadowWispParticle p =
                    new ShadowWispParticle(level, x, y, z, xd, yd, zd);
            p.m_108335_(sprites);
            return p;
        }
    }
}
