// Stand-in for the host (Registry): id <-> value table with stable int ids; the host registers into it.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();
    private final Map<T, Integer> indexes = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /** Adds an entry (done by the host's registration); registering an id twice keeps the first. */
    public synchronized T register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) return byId.get(id);
        byId.put(id, value);
        ids.put(value, id);
        indexes.put(value, byIndex.size());
        byIndex.add(value);
        return value;
    }

    public ResourceLocation m_7981_(T value) { return ids.get(value); }
    public T m_7745_(ResourceLocation id) { return byId.get(id); }
    public int m_7447_(T value) { return indexes.getOrDefault(value, -1); }
    public T m_7942_(int index) { return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null; }

    public HolderLookup.RegistryLookup<T> m_255303_() { return id -> Optional.ofNullable(byId.get(id)); }

    @Override public Iterator<T> iterator() { return byIndex.iterator(); }
}
