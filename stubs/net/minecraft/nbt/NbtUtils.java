// Stand-in for the host (NbtUtils): block states to and from NBT (block registry id plus property values by name).
package net.minecraft.nbt;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Locale;
import java.util.Map;

public final class NbtUtils {
    private NbtUtils() {}

    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        tag.m_128359_("Name", id == null ? "minecraft:air" : id.toString());
        if (!state.m_61148_().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.m_61148_().entrySet()) {
                props.m_128359_(e.getKey().m_61708_(), valueName(e.getValue()));
            }
            tag.m_128365_("Properties", props);
        }
        return tag;
    }

    /** The named block's state with the saved property values; an unknown or missing name reads as air. */
    public static BlockState m_247651_(HolderLookup.RegistryLookup<Block> blocks, CompoundTag tag) {
        ResourceLocation id = tag.m_128425_("Name", Tag.TAG_STRING) ? ResourceLocation.m_135820_(tag.m_128461_("Name")) : null;
        Block block = id == null ? null : blocks.find(id).orElse(null);
        if (block == null) return Blocks.f_50016_.m_49966_();
        BlockState state = block.m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        for (Property<?> p : block.m_49966_().m_61148_().keySet()) {
            if (props.m_128425_(p.m_61708_(), Tag.TAG_STRING)) state = withValue(state, p, props.m_128461_(p.m_61708_()));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String name) {
        for (T v : p.m_6908_()) {
            if (valueName(v).equals(name)) return state.m_61124_(p, v);
        }
        // A value that matches none keeps the state unchanged with no message, where Minecraft's
        // NbtUtils also logs a warning.
        return state;
    }

    private static String valueName(Object v) {
        if (v instanceof StringRepresentable s) return s.m_7912_();
        if (v instanceof Enum<?> e) return e.name().toLowerCase(Locale.ROOT);
        return String.valueOf(v);
    }
}
