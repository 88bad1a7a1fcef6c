// Stand-in for the host (the game's start): loads the mod as Forge would and runs a one-player server, with the client in the same process; typed lines are the player's chat commands.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import com.selranor.thehush.TheHushMod;
import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.HostModLoader;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class HushExample {
    /** The listeners the voice chat plugin registered, by event type (the voice chat mod would call them). */
    public static final Map<Class<?>, List<Consumer<Object>>> VOICE_LISTENERS = new HashMap<>();
    /** The loader of the last start; it reloads the config files that changed, before each tick. */
    public static HostModLoader loader;

    private HushExample() {
    }

    /** Loads the mod (client side, configs under runDir/config), starts the server and logs the operator player in. */
    public static MinecraftServer start(Path runDir) {
        loader = HostModLoader.load(TheHushMod.class, Dist.CLIENT, runDir);
        loadVoicechatPlugins();

        MinecraftServer server = new MinecraftServer(runDir.toFile());
        if (!server.hostLevelFile(Level.f_46428_).exists()) server.m_129783_().m_8615_(13000L); // a new world starts at nightfall, when the Hush is about
        for (ServerLevel level : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
            for (ChunkPos c : level.hostChangedChunks()) MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(level.m_6325_(c.f_45578_, c.f_45579_), level));
            level.hostLoadEntities();
        }
        ServerLifecycleHooks.handleServerStarting(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.hostCommands().getDispatcher()));

        ServerLevel overworld = server.m_129783_();
        String name = "Player";
        ServerPlayer player = new ServerPlayer(server, overworld,
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        player.f_8906_ = new ServerGamePacketListenerImpl(player);
        player.hostSetPermissionLevel(4);
        player.f_8941_.m_143473_(GameType.SURVIVAL);
        player.m_6034_(overworld.m_220360_().m_123341_() + 0.5, overworld.m_220360_().m_123342_(), overworld.m_220360_().m_123343_() + 0.5);
        File saved = playerFile(server, player);
        try {
            if (saved.exists()) player.m_20258_(NbtIo.m_128937_(saved));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.m_6846_().hostAdd(player);
        overworld.hostAddPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        Minecraft.m_91087_().join(player);
        return server;
    }

    /** The first player on the server (the one start() logged in). */
    public static ServerPlayer player(MinecraftServer server) {
        return server.m_6846_().m_11314_().get(0);
    }

    /** Runs a line as the player's chat command ("/" optional); returns the command's result, 0 on failure. */
    public static int command(MinecraftServer server, String line) {
        ServerPlayer player = player(server);
        CommandSourceStack source = new CommandSourceStack(server, player.m_284548_(), player,
                player.hostPermissionLevel(), player.m_36316_().getName());
        return server.hostCommands().performPrefixedCommand(source, line);
    }

    /** One game tick: changed config files reload, the server ticks, then the client's tick and one frame. A player who died respawns at once. */
    public static void tick(MinecraftServer server) {
        loader.reloadChangedConfigs();
        server.hostTick();
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) if (p.m_21224_()) respawn(server, p);
        Minecraft.m_91087_().tick();
        Minecraft.m_91087_().renderFrame(0.0f);
    }

    /** The dead player comes back as a new player at the world spawn, as after the client's Respawn button. */
    private static void respawn(MinecraftServer server, ServerPlayer old) {
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, old.m_36316_());
        player.f_8906_ = new ServerGamePacketListenerImpl(player);
        player.hostSetPermissionLevel(old.hostPermissionLevel());
        player.f_8941_.m_143473_(old.f_8941_.m_9290_());
        player.m_6034_(level.m_220360_().m_123341_() + 0.5, level.m_220360_().m_123342_(), level.m_220360_().m_123343_() + 0.5);
        old.m_284548_().hostRemovePlayer(old);
        server.m_6846_().hostRemove(old);
        server.m_6846_().hostAdd(player);
        level.hostAddPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, true));
        Minecraft.m_91087_().respawn(player);
    }

    /** The player logs out, the server stops and saves. */
    public static void stop(MinecraftServer server) {
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
            File file = playerFile(server, p);
            try {
                file.getParentFile().mkdirs();
                NbtIo.m_128944_(p.m_20240_(new CompoundTag()), file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            p.m_284548_().hostRemovePlayer(p);
            server.m_6846_().hostRemove(p);
        }
        Minecraft.m_91087_().disconnect();
        server.m_7570_(false);
        for (ServerLevel level : server.m_129785_()) {
            for (ChunkPos c : level.hostChangedChunks()) MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(level.m_6325_(c.f_45578_, c.f_45579_), level));
        }
        server.hostSave();
        for (ServerLevel level : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        ServerLifecycleHooks.handleServerStopped(server);
    }

    /** Where a player is saved between runs: playerdata/UUID.dat in the run folder. */
    private static File playerFile(MinecraftServer server, ServerPlayer player) {
        return new File(server.hostDataFolder(Level.f_46428_).getParentFile(), "playerdata/" + player.m_20148_() + ".dat");
    }

    /** The voice chat mod's part: each @ForgeVoicechatPlugin class is built, initialized and asked for its listeners. */
    private static void loadVoicechatPlugins() {
        EventRegistration registration = new EventRegistration() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> listener) {
                VOICE_LISTENERS.computeIfAbsent(eventClass, k -> new ArrayList<>()).add((Consumer<Object>) (Consumer<?>) listener);
            }
        };
        for (Class<?> c : HostModLoader.findAnnotated(TheHushMod.class, ForgeVoicechatPlugin.class)) {
            try {
                VoicechatPlugin plugin = (VoicechatPlugin) c.getDeclaredConstructor().newInstance();
                plugin.initialize(new VoicechatApi() {
                });
                plugin.registerEvents(registration);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to load voice chat plugin " + c.getName(), e);
            }
        }
    }

    /**
     * The client's recorded calls are dropped after each tick; with -Dhush.client=true those not
     * recorded in the frame before are printed first (what appeared on the player's screen or speakers).
     */
    private static Set<String> showClientCalls(Set<String> lastFrame) {
        List<String> calls = Minecraft.m_91087_().calls;
        synchronized (calls) {
            Set<String> frame = new LinkedHashSet<>(calls);
            calls.clear();
            if (Boolean.getBoolean("hush.client")) {
                for (String call : frame) if (!lastFrame.contains(call)) System.out.println("[client] " + call);
            }
            return frame;
        }
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(Path.of("run"));
        Thread serverThread = new Thread(() -> {
            ServerPlayer shown = player(server);
            int printed = 0;
            Set<String> lastFrame = Set.of();
            long next = System.nanoTime();
            while (server.m_129918_()) {
                tick(server);
                for (ServerPlayer now = player(server); ; shown = now, printed = 0) {
                    List<ServerPlayer.Message> messages = shown.hostMessages();
                    for (; printed < messages.size(); printed++) {
                        System.out.println("[" + messages.get(printed).kind() + "] " + messages.get(printed).text().getString());
                    }
                    if (shown == now) break;
                }
                lastFrame = showClientCalls(lastFrame);
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            stop(server);
        }, "Server thread");
        serverThread.setUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            System.exit(1);
        });
        serverThread.start();
        System.out.println("Ready: " + player(server).m_36316_().getName() + " is in the overworld; type commands, end input to stop.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String typed = line.trim();
            if (!typed.isEmpty()) server.execute(() -> command(server, typed));
        }
        server.execute(() -> server.m_7570_(false));
        serverThread.join();
        System.out.println("Stopped and saved.");
        System.exit(0);
    }
}
