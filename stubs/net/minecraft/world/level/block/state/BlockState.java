// Stand-in for the host (block state): a block with one value for each of its properties; setValue returns the block's shared state for the new values.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block m_60734_() { return block; }
    public boolean m_60713_(Block other) { return block == other; }
    public boolean m_204336_(TagKey<Block> tag) { return tag.contains(block.hostId()); }

    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return property.m_61709_().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        if (!property.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.m_49965_().hostState(next);
    }

    public <T extends Comparable<T>> BlockState m_61122_(Property<T> property) {
        java.util.List<T> all = new java.util.ArrayList<>(property.m_6908_());
        return m_61124_(property, all.get((all.indexOf(m_61143_(property)) + 1) % all.size()));
    }

    public Map<Property<?>, Comparable<?>> m_61148_() { return values; }

    public boolean m_60795_() { return block.hostProperties().isAir; }
    public FluidState m_60819_() { return block.hostFluid(); }
    public int m_60791_() { return block.hostProperties().lightEmission.applyAsInt(this); }
    public boolean m_60815_() { return block.hostProperties().canOcclude && !m_60795_(); }
    public boolean m_247087_() { return block.hostProperties().replaceable; }
    public boolean m_155947_() { return block instanceof EntityBlock; }
    public SoundType m_60827_() { return block.hostProperties().soundType; }
    public PushReaction m_60811_() { return block.hostProperties().pushReaction; }
    public float m_60800_(BlockGetter level, BlockPos pos) { return block.hostProperties().destroyTime; }

    public float m_60625_(net.minecraft.world.entity.player.Player player, BlockGetter level, BlockPos pos) { return block.m_5880_(this, player, level, pos); }
    /** Solid: something that stops movement. */
    public boolean m_280555_() { return !m_60795_() && block.hostProperties().hasCollision; }
    public SoundType getSoundType(net.minecraft.world.level.LevelReader level, BlockPos pos, net.minecraft.world.entity.Entity entity) { return m_60827_(); }

    /**
     * Both shape queries pass null as the collision context, where the game passes an empty
     * context, so any block shape code reached from here gets null.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return block.m_5939_(this, level, pos, null); }
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return block.m_5940_(this, level, pos, null); }

    /** A full solid cube (collision shape is the whole cell). */
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return block.hostProperties().hasCollision && block.hostProperties().canOcclude && !m_60795_(); }
    /**
     * The face argument is ignored and the answer is the full-cube test above, which reads only
     * the collision and occlusion flags; the game instead checks whether the block's shape gives
     * full support on that one face.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return m_60804_(level, pos); }

    public BlockState m_60717_(Rotation rotation) { return block.m_6843_(this, rotation); }
    public BlockState m_60715_(Mirror mirror) { return block.m_6943_(this, mirror); }

    @Override public String toString() { return "Block{" + block.hostId() + "}" + (values.isEmpty() ? "" : values.toString()); }
}
