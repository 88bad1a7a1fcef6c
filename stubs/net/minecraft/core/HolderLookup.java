// Stand-in for the host (HolderLookup): read access to a registry's values by id.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

public interface HolderLookup<T> {
    Optional<T> find(ResourceLocation id);

    interface RegistryLookup<T> extends HolderLookup<T> {
    }
}
