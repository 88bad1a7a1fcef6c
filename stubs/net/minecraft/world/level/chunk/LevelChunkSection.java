// Stand-in for the host (chunk section): a 16x16x16 cube of a chunk; x, y, z are local coordinates.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int bottomY;

    LevelChunkSection(ChunkAccess chunk, int bottomY) {
        this.chunk = chunk;
        this.bottomY = bottomY;
    }

    public BlockState m_62982_(int x, int y, int z) {
        return chunk.m_8055_(new BlockPos(chunk.m_7697_().m_45604_() + x, bottomY + y, chunk.m_7697_().m_45605_() + z));
    }

    public boolean m_188008_() { return false; }

    /** Whether any cell of this section might hold a state matching the test. */
    public boolean m_63002_(java.util.function.Predicate<BlockState> test) {
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) if (test.test(m_62982_(x, y, z))) return true;
        return false;
    }
}
