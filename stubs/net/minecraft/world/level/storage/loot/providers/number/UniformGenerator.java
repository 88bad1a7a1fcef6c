// Stand-in for the host (uniform number): a number drawn evenly between min and max.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

public class UniformGenerator implements NumberProvider {
    private final float min, max;

    public UniformGenerator(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public static UniformGenerator m_165780_(float min, float max) { return new UniformGenerator(min, max); }

    @Override public float m_142688_(RandomSource random) { return min + random.m_188501_() * (max - min); }
}
