package com.selranor.thehush.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Soft pale glowing particle.
 *
 * Behaviour:
 *   - Orbits its spawn point with a gentle vertical bob
 *   - Pulses between dim and bright in a sine wave
 *   - Full brightness light emission (visible in dark areas)
 *   - Fades out in the last 30% of lifetime
 */
@OnlyIn(Dist.CLIENT)
public class HushGlowParticle extends TextureSheetParticle {

    /**
     * Random per particle and fixed at spawn, so particles spawned together drift out of step.
     */
    private final float pulseFrequency;
    private final float pulsePhase;
    private final float orbitRadius;
    private       float orbitAngle;
    private final float orbitSpeed;
    // Store original spawn position for orbiting
    private       double centerX, centerY, centerZ;

    private HushGlowParticle(ClientLevel level,
                             double x, double y, double z,
                             double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);

        // No velocity — position is driven by the orbit in tick
        this.f_107215_ = 0;
        this.f_107216_ = 0;
        this.f_107217_ = 0;

        // Soft, warm particle size
        this.f_107663_  = 0.02f + this.f_107223_.m_188501_() * 0.03f;
        this.f_107225_  = 80 + this.f_107223_.m_188503_(60);
        this.f_107219_ = false;
        this.f_107226_  = 0.0f;

        // Pale white-blue
        this.f_107227_ = 0.85f;
        this.f_107228_ = 0.9f;
        this.f_107229_ = 1.0f;
        this.f_107230_ = 0.6f;

        // Pulse parameters — each particle pulses at a slightly different rate
        this.pulseFrequency = 0.08f + this.f_107223_.m_188501_() * 0.04f;
        // A phase anywhere in one full turn keeps particles spawned together from pulsing in
        // unison.
        this.pulsePhase     = this.f_107223_.m_188501_() * (float)(Math.PI * 2);

        // Orbit parameters — circles around the spawn point
        this.orbitRadius = (float)(0.15 + this.f_107223_.m_188500_() * 0.25);
        // With draws of 0.5 the radius is 0.275 and orbitSpeed is 0.055 per m_5989_ call, so one
        // full circle takes about 114 calls.
        this.orbitAngle  = this.f_107223_.m_188501_() * (float)(Math.PI * 2);
        this.orbitSpeed  = 0.03f + this.f_107223_.m_188501_() * 0.05f;
        // The orbit is rebuilt from this fixed center on every tick rather than accumulating
        // drift.
        this.centerX     = x;
        this.centerY     = y;
        this.centerZ     = z;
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

        // Slow orbital drift
        this.orbitAngle += this.orbitSpeed;
        // Set after super.m_5989_() so the computed orbit replaces whatever position that call
        // leaves.
        this.f_107212_ = this.centerX + Math.cos(this.orbitAngle) * this.orbitRadius;
        // The bob follows f_107224_ rather than orbitAngle, so its rate is the same for every
        // particle. Its amplitude is half the radius.
        this.f_107213_ = this.centerY + Math.sin(this.f_107224_ * 0.04f) * this.orbitRadius * 0.5;
        this.f_107214_ = this.centerZ + Math.sin(this.orbitAngle) * this.orbitRadius;

        // Pulse alpha — bright/dim oscillation
        float lifeRatio = (float) this.f_107224_ / this.f_107225_;
        float pulse = 0.6f + 0.4f * Mth.m_14031_(this.f_107224_ * this.pulseFrequency + this.pulsePhase);

        // Fade out in last 30% of lifetime
        if (lifeRatio > 0.7f) {
            // Example: lifeRatio 0.85 gives fadeRatio 0.5, which halves the pulse, and at 1.0
            // alpha reaches 0.
            float fadeRatio = (lifeRatio - 0.7f) / 0.3f;
            this.f_107230_ = pulse * (1.0f - fadeRatio);
        } else {
            this.f_107230_ = pulse;
        }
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
            HushGlowParticle particle = new HushGlowParticle(level, x, y, z, xd, yd, zd);
            particle.m_108335_(sprites);
            return particle;
        }
    }
}
