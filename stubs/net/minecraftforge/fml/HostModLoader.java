// Stand-in for the host (Forge mod loader): builds a @Mod class and runs its loading steps as the host would.
package net.minecraftforge.fml;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Loading, in order: build the mod class with its mod bus; register its @Mod.EventBusSubscriber
 * classes (found in the mod class's package on its class path) on the bus they name, if they list
 * the side that runs; fire registration and entity attribute creation; load the configs from
 * runDir/config (writing defaults when absent; client configs on the client only) and post
 * ModConfigEvent.Loading; post the spawn placement event, common setup and, on the client, the
 * client registration events and client setup. A config file that changes later is loaded again.
 */
public final class HostModLoader {
    private final Object mod;
    private final IEventBus modBus;
    private final List<ModConfig> configs;
    private final Path configDir;
    /** Each config file's text when it was last read, to tell when it changes. */
    private final Map<Path, byte[]> lastRead = new HashMap<>();

    private HostModLoader(Object mod, IEventBus modBus, List<ModConfig> configs, Path configDir) {
        this.mod = mod;
        this.modBus = modBus;
        this.configs = configs;
        this.configDir = configDir;
    }

    public static HostModLoader load(Class<?> modClass, Dist dist, Path runDir) {
        Mod annotation = modClass.getAnnotation(Mod.class);
        if (annotation == null) throw new IllegalArgumentException(modClass.getName() + " is not annotated @Mod");
        String modId = annotation.value();
        FMLEnvironment.dist = dist;
        IEventBus modBus = BusBuilder.builder().build();
        ModLoadingContext context = new ModLoadingContext(modId, modBus);
        ModList.get().add(modId);

        Object mod;
        ModLoadingContext.set(context);
        try {
            mod = modClass.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Failed to build mod " + modId, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to build mod " + modId, e);
        } finally {
            ModLoadingContext.set(null);
        }

        for (Class<?> c : findAnnotated(modClass, Mod.EventBusSubscriber.class)) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (!sub.modid().isEmpty() && !sub.modid().equals(modId)) continue;
            if (!Arrays.asList(sub.value()).contains(dist)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }

        RegisterEvent.fireAll(modBus);
        modBus.post(new EntityAttributeCreationEvent());

        HostModLoader loader = new HostModLoader(mod, modBus, List.copyOf(context.getConfigs()),
                runDir.resolve("config"));
        for (ModConfig config : loader.configs) {
            if (config.getType() == ModConfig.Type.CLIENT && dist != Dist.CLIENT) continue;
            Path file = loader.configDir.resolve(config.getFileName());
            config.getSpec().load(file);
            loader.lastRead.put(file, read(file));
            modBus.post(new ModConfigEvent.Loading(config));
        }

        modBus.post(new SpawnPlacementRegisterEvent());
        modBus.post(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            modBus.post(new RegisterKeyMappingsEvent());
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new RegisterParticleProvidersEvent());
            modBus.post(new FMLClientSetupEvent());
        }
        return loader;
    }

    /**
     * Reads again each loaded config file whose text changed since it was last read, and posts
     * ModConfigEvent.Reloading for it, as the host's config file watcher does.
     */
    public void reloadChangedConfigs() {
        for (ModConfig config : configs) {
            if (!config.getSpec().isLoaded()) continue;
            Path file = configDir.resolve(config.getFileName());
            if (Arrays.equals(read(file), lastRead.get(file))) continue;
            config.getSpec().load(file);
            lastRead.put(file, read(file));
            modBus.post(new ModConfigEvent.Reloading(config));
        }
    }

    private static byte[] read(Path file) {
        try {
            return Files.exists(file) ? Files.readAllBytes(file) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Object getMod() {
        return mod;
    }

    public IEventBus getModEventBus() {
        return modBus;
    }

    /** Classes in the mod class's package (and below) on its class path that carry the annotation. */
    public static List<Class<?>> findAnnotated(Class<?> modClass, Class<? extends Annotation> annotation) {
        String prefix = modClass.getPackageName().replace('.', '/') + "/";
        List<String> names = new ArrayList<>();
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                Path pkg = root.resolve(prefix);
                try (Stream<Path> files = Files.walk(pkg)) {
                    files.filter(p -> p.toString().endsWith(".class"))
                            .forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    jar.stream().map(e -> e.getName())
                            .filter(n -> n.startsWith(prefix) && n.endsWith(".class")).forEach(names::add);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<Class<?>> found = new ArrayList<>();
        for (String name : names) {
            String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
            try {
                Class<?> c = Class.forName(className, false, modClass.getClassLoader());
                if (c.isAnnotationPresent(annotation)) found.add(c);
            } catch (ClassNotFoundException | LinkageError e) {
                // A class that cannot be loaded cannot carry it either.
            }
        }
        return found;
    }
}
