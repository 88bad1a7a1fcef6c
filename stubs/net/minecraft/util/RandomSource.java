// Stand-in for the host (RandomSource): a seeded random number source backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

/**
 * Only these six draws exist here; the public interface also offers Gaussians, forking and
 * reseeding.
 */
public interface RandomSource {
    static RandomSource m_216327_() { return new Simple(new Random().nextLong()); }
    static RandomSource m_216335_(long seed) { return new Simple(seed); }

    boolean m_188499_();
    double m_188500_();
    float m_188501_();
    int m_188502_();
    int m_188503_(int bound);
    long m_188505_();

    final class Simple implements RandomSource {
        private final Random random;

        Simple(long seed) { random = new Random(seed); }

        @Override public boolean m_188499_() { return random.nextBoolean(); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public int m_188502_() { return random.nextInt(); }
        @Override public int m_188503_(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            return random.nextInt(bound);
        }
        @Override public long m_188505_() { return random.nextLong(); }
    }
}
