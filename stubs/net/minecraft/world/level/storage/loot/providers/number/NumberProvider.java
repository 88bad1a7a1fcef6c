// Stand-in for the host (number provider): a number drawn for a loot roll.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

public interface NumberProvider {
    float m_142688_(RandomSource random);
}
