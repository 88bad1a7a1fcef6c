/*
 * Entry point of the mod, built by Forge at load time through the no-argument constructor. A
 * static channel is created when the class loads. The constructor then registers every packet on
 * it by ID and direction, registers the common and client configs, and attaches listeners to two
 * buses. The mod bus gets config baking, entity attributes, spawn placement and the registry
 * holders. The game bus gets commands and the handler objects. All of this runs once, in the
 * constructor.
 */
package com.selranor.thehush;

import com.selranor.thehush.command.HushCommand;
import com.selranor.thehush.command.HushDebugCommand;
import com.selranor.thehush.config.ClientConfig;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.DoppelgangerEntity;
import com.selranor.thehush.entity.HushSpawnRules;
import com.selranor.thehush.event.HushImmortalityHandler;
import com.selranor.thehush.event.HushTrapProofHandler;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModBlockEntities;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModCreativeTab;
import com.selranor.thehush.init.ModEntities;
import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.network.CassetteSoundPacket;
import com.selranor.thehush.network.HushAcousticVacuumPacket;
import com.selranor.thehush.network.HushCameraShakePacket;
import com.selranor.thehush.network.HushClientStatusPacket;
import com.selranor.thehush.network.HushFakeChatPacket;
import com.selranor.thehush.network.HushFakeMessagePacket;
import com.selranor.thehush.network.HushFakePlayerPacket;
import com.selranor.thehush.network.HushMetaScreenPacket;
import com.selranor.thehush.network.HushOpenPagePacket;
import com.selranor.thehush.network.HushParanoiaPacket;
import com.selranor.thehush.network.HushRitualSoundPacket;
import com.selranor.thehush.network.HushRitualStatePacket;
import com.selranor.thehush.network.HushSkillCheckPacket;
import com.selranor.thehush.network.HushSkillCheckResultPacket;
import com.selranor.thehush.network.HushSpiritLensFlashPacket;
import com.selranor.thehush.network.HushTinnitusPacket;
import com.selranor.thehush.network.HushVoiceImpulsePacket;
import com.selranor.thehush.util.HushPathfindingProfiler;
import com.selranor.thehush.util.NetworkHelper;
import com.selranor.thehush.worldgen.HushNestPlacementManager;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod(TheHushMod.MOD_ID)
public class TheHushMod {
    public static final String MOD_ID = "thehush";
    /**
     * Both peers must report exactly this string. The two predicates below reject any other value,
     * so bumping it splits players from servers that run a different build.
     */
    public static final String PROTOCOL_VERSION = "2";

    /**
     * Joins MOD_ID and path with a colon, so loc("main") names the resource thehush:main.
     */
    public static ResourceLocation loc(String path) {
        return ResourceLocation.m_135820_(MOD_ID + ":" + path);
    }

    /**
     * Static, so the channel exists before the constructor registers messages on it. The first
     * lambda advertises the version. The last two decide whether a remote version is accepted on
     * the client and on the server, and both require exact equality.
     */
    public static final SimpleChannel NETWORK = NetworkRegistry.newSimpleChannel(
            loc("main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    /**
     * Discriminators must be unique on the channel and match on both sides. IDs 0 through 16 are
     * each used once below, though not registered in numeric order.
     */
    private static final int PKT_HUSH_PARANOIA  = 0;
    private static final int PKT_HUSH_FAKE_PLAYER    = 1;
    private static final int PKT_HUSH_OPEN_PAGE = 2;
    private static final int PKT_HUSH_FAKE_MESSAGE = 3;
    private static final int PKT_CASSETTE_SOUND = 4;
    private static final int PKT_HUSH_ACOUSTIC_VACUUM = 5;
    private static final int PKT_HUSH_RITUAL_STATE = 6;
    private static final int PKT_HUSH_RITUAL_SOUND = 7;
    private static final int PKT_HUSH_META_SCREEN = 8;
    private static final int PKT_HUSH_SPIRIT_LENS_FLASH = 9;
    private static final int PKT_HUSH_FAKE_CHAT = 10;
    private static final int PKT_HUSH_CAMERA_SHAKE = 11;
    private static final int PKT_HUSH_CLIENT_STATUS = 12;
    private static final int PKT_HUSH_SKILL_CHECK = 13;
    private static final int PKT_HUSH_SKILL_CHECK_RESULT = 14;
    private static final int PKT_HUSH_TINNITUS = 15;
    private static final int PKT_HUSH_VOICE_IMPULSE = 16;

    /**
     * Thin delegate so callers can broadcast a packet through the mod class; the radius and the
     * choice of recipients are handled by NetworkHelper.
     */
    public static void sendToNearby(ServerLevel level, BlockPos pos, double radius, Object packet) {
        NetworkHelper.sendToNearby(level, pos, radius, packet);
    }

    /**
     * Forge uses this constructor and supplies the mod event bus from the Java loading context.
     */
    public TheHushMod() {
        this(FMLJavaModLoadingContext.get().getModEventBus());
    }

    /**
     * Takes the bus explicitly, so the same setup can run against any mod bus handed in.
     */
    public TheHushMod(IEventBus bus) {
        // Each message needs a class, an encoder, a decoder and a handler. The optional direction
        // limits which way it may travel. Fifteen go server to client; client status and
        // skill-check result are the only two that go client to server.
        NETWORK.registerMessage(PKT_HUSH_PARANOIA,  HushParanoiaPacket.class,  HushParanoiaPacket::encode,  HushParanoiaPacket::decode,  HushParanoiaPacket::handle,  Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NETWORK.registerMessage(PKT_HUSH_FAKE_PLAYER,    HushFakePlayerPacket.class,    HushFakePlayerPacket::encode,    HushFakePlayerPacket::decode,    HushFakePlayerPacket::handle,    Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NETWORK.registerMessage(PKT_HUSH_OPEN_PAGE, HushOpenPagePacket.class, HushOpenPagePacket::encode, HushOpenPagePacket::decode, HushOpenPagePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NETWORK.registerMessage(PKT_HUSH_FAKE_MESSAGE, HushFakeMessagePacket.class, HushFakeMessagePacket::encode, HushFakeMessagePacket::decode, HushFakeMessagePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NETWORK.registerMessage(PKT_CASSETTE_SOUND, CassetteSoundPacket.class, CassetteSoundPacket::encode, CassetteSoundPacket::decode, CassetteSoundPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NETWORK.registerMessage(PKT_HUSH_ACOUSTIC_VACUUM, HushAcousticVacuumPacket.class, HushAcousticVacuumPacket::encode, HushAcousticVacuumPacket::decode, HushAcousticVacuumPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NETWORK.registerMessage(PKT_HUSH_RITUAL_STATE, HushRitualStatePacket.class, HushRitualStatePacket::encode, HushRitualStatePacket::decode, HushRitualStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NETWORK.registerMessage(PKT_HUSH_RITUAL_SOUND, HushRitualSoundPacket.class, HushRitualSoundPacket::encode, HushRitualSoundPacket::decode, HushRitualSoundPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NETWORK.registerMessage(PKT_HUSH_META_SCREEN, HushMetaScreenPacket.class, HushMetaScreenPacket::encode, HushMetaScreenPacket::decode, HushMetaScreenPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NETWORK.registerMessage(PKT_HUSH_SPIRIT_LENS_FLASH, HushSpiritLensFlashPacket.class, HushSpiritLensFlashPacket::encode, HushSpiritLensFlashPacket::decode, HushSpiritLensFlashPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NETWORK.registerMessage(PKT_HUSH_FAKE_CHAT, HushFakeChatPacket.class, HushFakeChatPacket::encode, HushFakeChatPacket::decode, HushFakeChatPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NETWORK.registerMessage(PKT_HUSH_CAMERA_SHAKE, HushCameraShakePacket.class, HushCameraShakePacket::encode, HushCameraShakePacket::decode, HushCameraShakePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NETWORK.registerMessage(PKT_HUSH_TINNITUS, HushTinnitusPacket.class, HushTinnitusPacket::encode, HushTinnitusPacket::decode, HushTinnitusPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NETWORK.registerMessage(PKT_HUSH_VOICE_IMPULSE, HushVoiceImpulsePacket.class, HushVoiceImpulsePacket::encode, HushVoiceImpulsePacket::decode, HushVoiceImpulsePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NETWORK.registerMessage(PKT_HUSH_CLIENT_STATUS, HushClientStatusPacket.class, HushClientStatusPacket::encode, HushClientStatusPacket::decode, HushClientStatusPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        NETWORK.registerMessage(PKT_HUSH_SKILL_CHECK, HushSkillCheckPacket.class, HushSkillCheckPacket::encode, HushSkillCheckPacket::decode, HushSkillCheckPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        NETWORK.registerMessage(PKT_HUSH_SKILL_CHECK_RESULT, HushSkillCheckResultPacket.class, HushSkillCheckResultPacket::encode, HushSkillCheckResultPacket::decode, HushSkillCheckResultPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // COMMON values apply on both sides, while CLIENT values stay local to each player's game.
        ModLoadingContext context = ModLoadingContext.get();
        context.registerConfig(ModConfig.Type.COMMON, HushConfig.SPEC);
        context.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);

        // One listener covers both specs, and onConfigChanged tells them apart by comparing specs.
        bus.addListener(this::onConfigChanged);

        // These two events fire on the mod bus during startup, so they are attached here rather
        // than to the game bus.
        bus.addListener(this::onSpawnPlacementRegister);
        bus.addListener(this::onEntityAttributeCreation);

        // Each registry holder receives the mod bus so its entries are registered when Forge fires
        // the registry events.
        ModBlocks.register(bus);
        ModBlockEntities.register(bus);
        ModCreativeTab.register(bus);
        ModEntities.register(bus);
        ModSounds.register(bus);

        ModItems.register(bus);
        ModParticles.register(bus);

        // The pathfinding profiler is set up once here, before any world exists.
        HushPathfindingProfiler.init();

        // These listen on the game bus. The three handlers are registered as instances, while
        // HushNestPlacementManager is registered as a class, so only its static subscriber methods
        // are picked up.
        MinecraftForge.EVENT_BUS.addListener(this::onRegisterCommands);
        MinecraftForge.EVENT_BUS.register(new HushImmortalityHandler());
        MinecraftForge.EVENT_BUS.register(new HushTrapProofHandler());
        MinecraftForge.EVENT_BUS.register(new HushWorldEvents());
        MinecraftForge.EVENT_BUS.register(HushNestPlacementManager.class);
    }

    /**
     * Runs each time the server builds its command tree, so the debug flag is checked anew at
     * every command registration. Turning it on shows the debug commands only from the next
     * registration onward.
     */
    private void onRegisterCommands(RegisterCommandsEvent event) {
        HushCommand.register(event.getDispatcher());
        if (HushConfig.debugCommandsEnabled()) HushDebugCommand.register(event.getDispatcher());
    }

    /**
     * Specs are compared by identity, so each bake runs only for the config that changed. An event
     * for any other spec is ignored.
     */
    private void onConfigChanged(ModConfigEvent event) {
        if (event.getConfig().getSpec() == HushConfig.SPEC) HushConfig.bakeConfig();
        if (event.getConfig().getSpec() == ClientConfig.SPEC) ClientConfig.bake();
    }

    /**
     * Neither entity can be created without its attributes, which Forge collects on the mod bus.
     */
    private void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        // The Hush takes its attributes from HushSpawnRules, not from an entity class, while the
        // doppelganger supplies its own.
        event.put(ModEntities.THE_HUSH.get(), HushSpawnRules.createAttributes().m_22265_());
        event.put(ModEntities.DOPPELGANGER.get(), DoppelgangerEntity.createAttributes().m_22265_());
    }

    /**
     * Only the Hush gets natural-spawn placement rules. It spawns on solid ground, its height is
     * measured from a heightmap that skips leaves, and its predicate is checkSpawnRules.
     */
    private void onSpawnPlacementRegister(SpawnPlacementRegisterEvent event) {
        // REPLACE discards any predicate already registered for this type instead of combining
        // with it.
        event.register(
                ModEntities.THE_HUSH.get(),
                SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                HushSpawnRules::checkSpawnRules,
                SpawnPlacementRegisterEvent.Operation.REPLACE
        );
    }
}
