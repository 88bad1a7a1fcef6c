package com.selranor.thehush.init;

import com.selranor.thehush.block.CassettePlayerBlock;
import com.selranor.thehush.block.HushPuzzleLightBlock;
import com.selranor.thehush.block.HushRotatableLandmarkBlock;
import com.selranor.thehush.block.HushShadowTripwireBlock;
import com.selranor.thehush.block.HushSilenceAltarBlock;
import com.selranor.thehush.block.HushWardCandleBlock;
import com.selranor.thehush.block.IllusionBlock;
import com.selranor.thehush.block.ShadowEpigraphBlock;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Block registrations. Each block also gets a block item of the same name in ModItems.ITEMS, so
 * the creative tab, asItem() and new ItemStack(block) have an item to use. Every value stays empty
 * until register(bus) runs on the mod bus.
 */
public class ModBlocks {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "thehush");

    public static final RegistryObject<Block> CASSETTE_PLAYER =
            registerWithItem("cassette_player", CassettePlayerBlock::new);

    /**
     * A lit candle gives light level 12, an unlit one none.
     */
    public static final RegistryObject<Block> HUSH_WARD_CANDLE =
            registerWithItem("hush_ward_candle", () ->
                    new HushWardCandleBlock(BlockBehaviour.Properties.m_284310_()
                            .m_60978_(0.5F)
                            .m_60955_()
                            .m_60953_(state -> state.m_61143_(HushWardCandleBlock.LIT) ? 12 : 0)));

    /**
     * No collision, so a player walks into the tripwire and the block's entityInside fires.
     */
    public static final RegistryObject<Block> HUSH_SHADOW_TRIPWIRE =
            registerWithItem("hush_shadow_tripwire", () ->
                    new HushShadowTripwireBlock(BlockBehaviour.Properties.m_284310_()
                            .m_60910_()
                            .m_60955_()
                            .m_60918_(HushShadowTripwireBlock.TENDRIL_SOUND_TYPE)));

    /**
     * The id is silence_altar, matching the block.thehush.silence_altar.* message keys; its block
     * entity type is registered as hush_silence_altar.
     */
    public static final RegistryObject<Block> SILENCE_ALTAR =
            registerWithItem("silence_altar", () ->
                    new HushSilenceAltarBlock(BlockBehaviour.Properties.m_284310_()
                            .m_60978_(3.0F)
                            .m_60955_()));

    public static final RegistryObject<Block> SHADOW_EPIGRAPH =
            registerWithItem("shadow_epigraph", () ->
                    new ShadowEpigraphBlock(BlockBehaviour.Properties.m_284310_()
                            .m_60978_(1.5F)));

    public static final RegistryObject<Block> ILLUSION_BLOCK =
            registerWithItem("illusion_block", () ->
                    new IllusionBlock(BlockBehaviour.Properties.m_284310_()
                            .m_60978_(1.5F)));

    /**
     * A lit node gives light level 10, so the lit part of the puzzle shows in the dark room.
     */
    public static final RegistryObject<Block> HUSH_PUZZLE_LIGHT =
            registerWithItem("hush_puzzle_light", () ->
                    new HushPuzzleLightBlock(BlockBehaviour.Properties.m_284310_()
                            .m_60978_(1.0F)
                            .m_60953_(state -> state.m_61143_(HushPuzzleLightBlock.LIT) ? 10 : 0)));

    // The five nest landmarks. Each shows the lines block.thehush.<id>.lore.0 to .2 to players
    // below 50 sanity and block.thehush.<id>.faint to everyone else.
    public static final RegistryObject<Block> HUSH_SARCOPHAGUS =
            registerLandmark("hush_sarcophagus", () -> ModParticles.HUSH_DREAD_DRIP.get());

    public static final RegistryObject<Block> HUSH_RITUAL_IDOL =
            registerLandmark("hush_ritual_idol", () -> ModParticles.HUSH_BLOOD_EMBER.get());

    public static final RegistryObject<Block> HUSH_ANCHOR_RIG =
            registerLandmark("hush_anchor_rig", () -> ModParticles.SHADOW_WISP.get());

    public static final RegistryObject<Block> HUSH_VOID_SHARD =
            registerLandmark("hush_void_shard", () -> ModParticles.HUSH_DARKNESS.get());

    public static final RegistryObject<Block> HUSH_RELIQUARY_WINDOW =
            registerLandmark("hush_reliquary_window", () -> ModParticles.HUSH_GLOW.get());

    private static RegistryObject<Block> registerLandmark(String name, Supplier<ParticleOptions> particle) {
        return registerWithItem(name, () ->
                new HushRotatableLandmarkBlock(BlockBehaviour.Properties.m_284310_()
                        .m_60978_(2.0F)
                        .m_60955_(),
                        "block.thehush." + name + ".lore",
                        3,
                        particle));
    }

    /**
     * The block item is added to ModItems.ITEMS, whose register(bus) runs after this one in the mod
     * constructor; its supplier reads the block only when items are registered, after blocks.
     */
    private static RegistryObject<Block> registerWithItem(String name, Supplier<Block> block) {
        RegistryObject<Block> entry = BLOCKS.register(name, block);
        ModItems.ITEMS.register(name, () -> new BlockItem(entry.get(), new Item.Properties()));
        return entry;
    }

    /**
     * Call once with the mod event bus during mod construction. Before that, every get() here
     * throws.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }
}
