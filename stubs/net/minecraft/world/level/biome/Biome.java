// Stand-in for the host (biome): the flat world has one biome, plains.
package net.minecraft.world.level.biome;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biome {
    public static final ResourceKey<Biome> PLAINS_KEY = ResourceKey.m_135785_(ResourceKey.<Biome>m_135788_(new ResourceLocation("minecraft", "worldgen/biome")), new ResourceLocation("minecraft", "plains"));
    public static final Holder<Biome> PLAINS = Holder.of(PLAINS_KEY, new Biome());
}
