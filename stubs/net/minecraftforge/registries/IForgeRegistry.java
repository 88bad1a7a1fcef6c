// Stand-in for the host (Forge registries): a named registry of ids and their entries.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    ResourceLocation getRegistryName();

    void register(ResourceLocation id, V value);

    /** The id of a registered entry, or null. */
    ResourceLocation getKey(V value);

    /** The entry under the id, or null. */
    V getValue(ResourceLocation id);
}
