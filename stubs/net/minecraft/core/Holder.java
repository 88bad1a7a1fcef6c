// Stand-in for the host (Holder): a reference to a value and, when registered, its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.Optional;

public interface Holder<T> {
    T m_203334_();

    Optional<ResourceKey<T>> m_203543_();

    static <T> Holder<T> m_205709_(T value) { return of(null, value); }

    /** A holder of value under key (key may be null for an unregistered value). */
    static <T> Holder<T> of(ResourceKey<T> key, T value) {
        return new Holder<>() {
            @Override public T m_203334_() { return value; }
            @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.ofNullable(key); }
        };
    }
}
