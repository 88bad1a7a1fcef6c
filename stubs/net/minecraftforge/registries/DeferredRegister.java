// Stand-in for the host (Forge registries): collects a mod's entries and creates them when the loader fires registration.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Collects entries and creates them when registration fires for this register's own registry
 * object, matched by identity, where Forge matches the event by registry key.
 */
public final class DeferredRegister<T> {
    /** Registries named by key only (no ForgeRegistries constant), made on first use. */
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> BY_KEY = new LinkedHashMap<>();

    private record Entry<T>(RegistryObject<T> handle, Supplier<? extends T> factory) {
    }

    private final ForgeRegistry<T> registry;
    private final String modId;
    private final List<Entry<T>> entries = new ArrayList<>();
    private boolean registered;
    private boolean seenEvent;

    private DeferredRegister(ForgeRegistry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(IForgeRegistry<T> registry, String modId) {
        return new DeferredRegister<>((ForgeRegistry<T>) registry, modId);
    }

    @SuppressWarnings("unchecked")
    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String modId) {
        ForgeRegistry<T> registry;
        synchronized (BY_KEY) {
            // A key yields a separate, initially empty registry made by this stub, not backed by
            // the game's table for that key, whereas Forge registers into the existing registry
            // under that key.
            registry = (ForgeRegistry<T>) BY_KEY.computeIfAbsent(key,
                    k -> new ForgeRegistry<>(k.m_135782_(), null));
        }
        return new DeferredRegister<>(registry, modId);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> factory) {
        if (seenEvent) throw new IllegalStateException("Cannot register new entries after registration fired: " + name);
        ResourceLocation id = new ResourceLocation(modId, name);
        for (Entry<T> e : entries) {
            if (e.handle().getId().equals(id)) throw new IllegalArgumentException("Duplicate registration " + id);
        }
        RegistryObject<I> handle = new RegistryObject<>(id);
        entries.add(new Entry<>((RegistryObject<T>) handle, factory));
        return handle;
    }

    /** Subscribes this register to the mod bus; its entries are created when the loader fires registration. */
    public void register(IEventBus modBus) {
        if (registered) throw new IllegalStateException("DeferredRegister for " + modId + " already registered");
        registered = true;
        modBus.addListener(this::onRegister);
    }

    private void onRegister(RegisterEvent event) {
        if (event.getRegistry() != registry) return;
        seenEvent = true;
        for (Entry<T> e : entries) {
            T value = e.factory().get();
            registry.register(e.handle().getId(), value);
            e.handle().bind(value);
        }
    }
}
