// Stand-in for the host (Forge registries): posted on the mod bus once per registry when the loader registers content.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    private final ForgeRegistry<?> registry;

    RegisterEvent(ForgeRegistry<?> registry) {
        this.registry = registry;
    }

    ForgeRegistry<?> getRegistry() {
        return registry;
    }

    /** Posts one event per registry, in creation order, on the given mod bus. */
    public static void fireAll(net.minecraftforge.eventbus.api.IEventBus modBus) {
        java.util.List<ForgeRegistry<?>> all;
        synchronized (ForgeRegistry.ALL) {
            all = new java.util.ArrayList<>(ForgeRegistry.ALL);
        }
        for (ForgeRegistry<?> r : all) modBus.post(new RegisterEvent(r));
    }
}
