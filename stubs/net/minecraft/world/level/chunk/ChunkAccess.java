// Stand-in for the host (chunk): a 16x16 column of a level, read through the level's block map.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess {
    protected final Level level;
    protected final ChunkPos pos;

    protected ChunkAccess(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos m_7697_() { return pos; }
    public BlockState m_8055_(BlockPos p) { return level.m_8055_(p); }

    /** One section per 16 blocks of height, from the level's bottom. */
    public LevelChunkSection[] m_7103_() {
        int count = (level.m_151558_() - level.m_141937_()) >> 4;
        LevelChunkSection[] out = new LevelChunkSection[count];
        for (int i = 0; i < count; i++) out[i] = new LevelChunkSection(this, level.m_141937_() + (i << 4));
        return out;
    }

    /** Section y (in sections) of the section at this index. */
    public int m_151568_(int index) { return Math.floorDiv(level.m_141937_(), 16) + index; }

    public net.minecraft.world.level.block.entity.BlockEntity m_7702_(BlockPos p) { return level.m_7702_(p); }

    /** The block entities inside this chunk's column. */
    public java.util.Map<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> m_62954_() {
        java.util.Map<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> out = new java.util.HashMap<>();
        level.hostBlockEntities().forEach((p, be) -> { if (p.m_123341_() >> 4 == pos.f_45578_ && p.m_123343_() >> 4 == pos.f_45579_) out.put(p, be); });
        return out;
    }

    public int m_141937_() { return level.m_141937_(); }
}
