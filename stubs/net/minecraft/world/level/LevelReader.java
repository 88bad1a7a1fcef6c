// Stand-in for the host (level reader): read access to a level's blocks and light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    int m_46803_(BlockPos pos);
    int m_45517_(LightLayer layer, BlockPos pos);
    boolean m_45527_(BlockPos pos);
    boolean m_46859_(BlockPos pos);
    boolean m_5776_();
    boolean m_7232_(int chunkX, int chunkZ);
    int m_141937_();
    int m_151558_();
    net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(BlockPos pos);
}
