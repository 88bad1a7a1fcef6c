/*
 * Builds a particle that starts with a negative vertical speed, keeps only 5% of the given
 * horizontal motion, and sets f_107226_ to 0.4 where the other particles here use 0. On each
 * m_5989_ it is removed through m_107274_ once f_107218_ is true, and otherwise its alpha falls
 * linearly from 0.75. The Provider builds each instance and assigns its sprite set.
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
 * Dripping darkness particle — falls downward.
 *
 * Looks like thick black ink dripping slowly downward.
 */
@OnlyIn(Dist.CLIENT)
public class HushDreadDripParticle extends TextureSheetParticle {

    private HushDreadDripParticle(ClientLevel level,
                                  double x, double y, double z,
                                  double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);

        this.f_107215_ = xd * 0.05;
        // The given yd is ignored here; vertical speed is -0.08 minus 0.04 times the m_188500_
        // result.
        this.f_107216_ = -0.08 - this.f_107223_.m_188500_() * 0.04; // falls down
        this.f_107217_ = zd * 0.05;

        this.f_107663_  = 0.07f + this.f_107223_.m_188501_() * 0.04f;
        this.f_107225_  = 30 + this.f_107223_.m_188503_(20);
        this.f_107226_  = 0.4f; // heavy gravity
        // Among these particles, this is the only one that sets f_107219_ to true.
        this.f_107219_ = true;

        this.f_107227_ = 0.05f;
        this.f_107228_ = 0.02f;
        this.f_107229_ = 0.12f;
        this.f_107230_ = 0.75f;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public int m_6355_(float partialTick) {
        return 0;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // f_107218_ is checked after super.m_5989_ has run; when it is true, m_107274_ is called
        // and the alpha update is skipped.
        if (this.f_107218_) {
            this.m_107274_(); // disappear on impact
        } else {
            this.f_107230_ = 0.75f * (1.0f - (float) this.f_107224_ / this.f_107225_);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd) {
            HushDreadDripParticle p =
                    new HushDreadDripParticle(level, x, y, z, xd, yd, zd);
            p.m_108335_(sprites);
            return p;
        }
    }
}
