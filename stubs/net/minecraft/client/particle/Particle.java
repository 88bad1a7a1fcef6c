// Stand-in for the host (particle): position, motion, colour and life of one particle; it ticks and moves, nothing is drawn.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    private final ClientLevel level;
    protected double f_107212_, f_107213_, f_107214_;
    protected double f_107215_, f_107216_, f_107217_;
    protected boolean f_107218_;
    protected boolean f_107219_ = true;
    private boolean removed;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1.0f, f_107228_ = 1.0f, f_107229_ = 1.0f, f_107230_ = 1.0f;

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this.level = level;
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        this.f_107225_ = (int) (4.0f / (f_107223_.m_188501_() * 0.9f + 0.1f));
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        // Motion is kept as given, without the game's random spread.
        this.f_107217_ = zd;
    }

    public abstract ParticleRenderType m_7556_();

    /** One tick: age, fall by gravity, move (stopping on a solid block when it has physics), slow down. */
    public void m_5989_() {
        if (this.f_107224_++ >= this.f_107225_) {
            m_107274_();
            return;
        }
        this.f_107216_ -= 0.04 * this.f_107226_;
        double nx = f_107212_ + f_107215_, ny = f_107213_ + f_107216_, nz = f_107214_ + f_107217_;
        // Tests only the target block and halts all motion, unlike the game's box collision.
        if (f_107219_ && level != null && !level.m_8055_(BlockPos.m_274561_(nx, ny, nz)).m_60795_()) {
            if (f_107216_ < 0) f_107218_ = true;
            f_107215_ = f_107216_ = f_107217_ = 0;
        } else {
            f_107212_ = nx;
            f_107213_ = ny;
            f_107214_ = nz;
        }
        this.f_107215_ *= 0.98;
        this.f_107216_ *= 0.98;
        this.f_107217_ *= 0.98;
    }

    public int m_6355_(float partialTick) {
        // Always 0; the game reads light at the particle.
        return 0;
    }

    public void m_107274_() {
        this.removed = true;
    }

    public boolean hostRemoved() {
        return removed;
    }
}
