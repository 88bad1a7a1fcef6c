// Stand-in for the host (Forge registries): a registry of ids and entries over the game's own registry table.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    /** Every registry, in creation order; the loader fires registration in this order. */
    static final List<ForgeRegistry<?>> ALL = new ArrayList<>();

    private final ResourceLocation name;
    private final Registry<V> table;

    /** Over the game's table when it has one (blocks), so vanilla and mod entries are seen both ways. */
    ForgeRegistry(ResourceLocation name, Registry<V> table) {
        this.name = name;
        this.table = table != null ? table : new Registry<>(null);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    @Override
    public ResourceLocation getRegistryName() {
        return name;
    }

    @Override
    public synchronized void register(ResourceLocation id, V value) {
        if (value == null) throw new IllegalArgumentException("Null entry for " + id + " in " + name);
        if (table.m_7745_(id) != null) throw new IllegalStateException("Duplicate id " + id + " in " + name);
        table.register(id, value);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return table.m_7981_(value);
    }

    @Override
    public V getValue(ResourceLocation id) {
        return table.m_7745_(id);
    }

    @Override
    public String toString() {
        return "Registry[" + name + "]";
    }
}
