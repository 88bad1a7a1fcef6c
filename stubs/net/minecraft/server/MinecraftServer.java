// Stand-in for the host (server): holds the levels, the player list and the loot tables, runs queued tasks and ticks its levels; saved data goes under the run folder.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Stream;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final File runDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final List<TickTask> tasks = new ArrayList<>();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands();
    private final LootDataManager loot = new LootDataManager(hostDataFiles("loot_tables"));
    private final NaturalSpawner spawner = new NaturalSpawner(hostDataFiles("forge/biome_modifier"));
    private int tickCount;
    private boolean running = true;

    /** A server with its overworld, Nether and End, each a plain flat level; saved data lives under runDir. */
    public MinecraftServer(File runDir) {
        this.runDir = runDir;
        for (ResourceKey<Level> key : List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_)) levels.put(key, new ServerLevel(this, key));
        for (ServerLevel level : levels.values()) {
            File saved = hostLevelFile(level.m_46472_());
            try {
                if (saved.exists()) level.hostLoadWorld(NbtIo.m_128937_(saved));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public File hostDataFolder(ResourceKey<Level> dimension) {
        File base = dimension == Level.f_46428_ ? runDir : new File(runDir, "DIM-" + dimension.m_135782_().m_135815_());
        return new File(base, "data");
    }

    /** Where a level's blocks, block entities, block ticks and time are saved between runs: level.dat beside its data folder. */
    public File hostLevelFile(ResourceKey<Level> dimension) { return new File(hostDataFolder(dimension).getParentFile(), "level.dat"); }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> m_129785_() { return new ArrayList<>(levels.values()); }
    public Set<ResourceKey<Level>> m_129784_() { return levels.keySet(); }
    public PlayerList m_6846_() { return playerList; }
    public ServerAdvancementManager m_129889_() { return advancements; }
    /** The server's one command dispatcher; typed lines run through it. */
    public Commands hostCommands() { return commands; }
    /** The loot tables, loaded when the server starts. */
    public LootDataManager hostLoot() { return loot; }
    /** The natural spawns that the biome modifiers add, loaded when the server starts. */
    public NaturalSpawner hostSpawner() { return spawner; }
    public int m_129921_() { return tickCount; }
    public boolean m_129918_() { return running; }

    /** Queues a task; it runs on the server thread once the tick count reaches the task's tick. */
    public void m_6937_(TickTask task) { synchronized (tasks) { tasks.add(task); } }

    public void m_18709_(Runnable task) { m_6937_(new TickTask(tickCount, task)); }

    public void execute(Runnable task) { m_18709_(task); }

    /** One server tick: queued tasks that are due, then every level (its block ticks and its entities). */
    public void hostTick() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        List<TickTask> due = new ArrayList<>();
        synchronized (tasks) {
            for (Iterator<TickTask> it = tasks.iterator(); it.hasNext(); ) {
                TickTask t = it.next();
                if (t.m_136254_() <= tickCount) { due.add(t); it.remove(); }
            }
        }
        for (TickTask t : due) t.run();
        for (ServerLevel level : m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.hostTick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Writes every level's dirty saved data, and its blocks and time. */
    public void hostSave() {
        for (ServerLevel level : levels.values()) {
            level.m_8895_().m_78151_();
            File file = hostLevelFile(level.m_46472_());
            try {
                file.getParentFile().mkdirs();
                NbtIo.m_128944_(level.hostSaveWorld(), file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void m_7570_(boolean wait) { running = false; }

    /** The data pack files on the class path under one folder: data/<namespace>/<folder>/<path>.json, by namespace:path. */
    public static Map<ResourceLocation, JsonObject> hostDataFiles(String folder) {
        Map<ResourceLocation, JsonObject> found = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        try {
            for (URL url : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                if (url.getProtocol().equals("jar")) {
                    try (FileSystem jar = FileSystems.newFileSystem(url.toURI(), Map.of())) {
                        readData(jar.getPath("/data"), folder, found);
                    }
                } else {
                    readData(Path.of(url.toURI()), folder, found);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static void readData(Path data, String folder, Map<ResourceLocation, JsonObject> found) throws IOException {
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path root = ns.resolve(folder);
                if (!Files.isDirectory(root)) continue;
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json"))::iterator) {
                        String path = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                        try (Reader in = Files.newBufferedReader(file)) {
                            found.put(new ResourceLocation(ns.getFileName().toString().replace("/", ""), path.substring(0, path.length() - ".json".length())),
                                    JsonParser.parseReader(in).getAsJsonObject());
                        }
                    }
                }
            }
        }
    }
}
