// Stand-in for the host (Forge): the mod being built, which records the configs it registers.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ThreadLocal<ModLoadingContext> CURRENT = new ThreadLocal<>();

    private final String modId;
    private final IEventBus modBus;
    private final List<ModConfig> configs = new ArrayList<>();

    ModLoadingContext(String modId, IEventBus modBus) {
        this.modId = modId;
        this.modBus = modBus;
    }

    /** The context of the mod the loader is building on this thread. */
    public static ModLoadingContext get() {
        ModLoadingContext ctx = CURRENT.get();
        if (ctx == null) throw new IllegalStateException("No mod is being loaded on this thread");
        return ctx;
    }

    static void set(ModLoadingContext ctx) {
        if (ctx == null) CURRENT.remove();
        else CURRENT.set(ctx);
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    public IEventBus getModEventBus() {
        return modBus;
    }

    List<ModConfig> getConfigs() {
        return configs;
    }
}
