/*
 * Registers one creative mode tab for the mod and fills it with the mod's items and blocks. The
 * tab's supplier runs only during registration. Its icon and contents lambdas read ModItems and
 * ModBlocks through get(), so those registries must be populated by the time the tab is built or
 * shown. The public register method attaches the deferred register to an event bus, and the tab
 * exists only once that has been called.
 */
package com.selranor.thehush.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModCreativeTab {

    /**
     * Built from a Registries key rather than a ForgeRegistries entry as the other init classes
     * are, but attached to the bus the same way.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(
                    Registries.f_279569_,
                    "thehush"
            );

    /**
     * The display-items lambda adds entries in call order, so moving a line moves that entry in
     * the tab, and an item left out here is simply not shown in this tab.
     */
    public static final RegistryObject<CreativeModeTab> THE_HUSH_TAB =
            CREATIVE_MODE_TABS.register("the_hush", () ->
                    CreativeModeTab.builder()
                            .m_257737_(() -> new ItemStack(ModItems.CURSED_PAGE.get()))
                            .m_257941_(Component.m_237115_("creativetab.thehush"))
                            .m_257501_((params, output) -> {
                                // Items
                                output.m_246326_(ModItems.CURSED_PAGE.get());
                                output.m_246326_(ModItems.EXPLORERS_CODEX.get());
                                output.m_246326_(ModItems.POCKET_WATCH.get());
                                output.m_246326_(ModItems.CRACKED_COMPASS.get());
                                output.m_246326_(ModItems.BONE_TABLET.get());
                                output.m_246326_(ModItems.SPIRIT_LENS.get());
                                // The seven cassettes are listed in track order, matching the
                                // indices 0 to 6 they are built with in ModItems.
                                output.m_246326_(ModItems.CASSETTE_1.get());
                                output.m_246326_(ModItems.CASSETTE_2.get());
                                output.m_246326_(ModItems.CASSETTE_3.get());
                                output.m_246326_(ModItems.CASSETTE_4.get());
                                output.m_246326_(ModItems.CASSETTE_5.get());
                                output.m_246326_(ModItems.CASSETTE_6.get());
                                output.m_246326_(ModItems.CASSETTE_7.get());

                                // Blocks
                                output.m_246326_(ModBlocks.ILLUSION_BLOCK.get());
                                // The candle, tripwire and altar here, with the cassette player
                                // below, are the four blocks that ModBlockEntities pairs with
                                // block entity types.
                                output.m_246326_(ModBlocks.HUSH_WARD_CANDLE.get());
                                output.m_246326_(ModBlocks.HUSH_SHADOW_TRIPWIRE.get());
                                output.m_246326_(ModBlocks.SHADOW_EPIGRAPH.get());
                                output.m_246326_(ModBlocks.SILENCE_ALTAR.get());

                                output.m_246326_(ModBlocks.CASSETTE_PLAYER.get());
                                output.m_246326_(ModBlocks.HUSH_SARCOPHAGUS.get());
                                output.m_246326_(ModBlocks.HUSH_RITUAL_IDOL.get());
                                output.m_246326_(ModBlocks.HUSH_ANCHOR_RIG.get());
                                output.m_246326_(ModBlocks.HUSH_VOID_SHARD.get());
                                output.m_246326_(ModBlocks.HUSH_RELIQUARY_WINDOW.get());
                                output.m_246326_(ModBlocks.HUSH_PUZZLE_LIGHT.get());
                            })
                            .m_257652_()
            );

    /**
     * Must run for the tab to be registered at all.
     */
    public static void register(IEventBus bus) {
        CREATIVE_MODE_TABS.register(bus);
    }
}
