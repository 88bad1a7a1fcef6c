/*
 * Adds one extra pool of cassette items, a cassette player block and a spirit lens to a fixed set
 * of built-in loot tables whenever one of them loads. The static handler is registered on the
 * Forge event bus through its annotation. It checks the loaded table's name against an immutable
 * set, builds the pool and appends it to the table carried by the event.
 */
package com.selranor.thehush.event;

import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModItems;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Injects an extra cassette loot pool into a fixed set of built-in loot tables.
 * The pool rolls uniformly between 0 and 1 times.
 */
@Mod.EventBusSubscriber(modid = "thehush", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HushLootHandler {

    /**
     * The private constructor blocks instantiation because the handler is only ever used through
     * its static method.
     */
    private HushLootHandler() {}

    /**
     * Set.of throws on duplicate elements, so two of these constants resolving to the same
     * location would fail class initialisation; lookups rely on ResourceLocation equality.
     */
    private static final Set<ResourceLocation> UNDERGROUND_LOOT_TABLES = Set.of(
            BuiltInLootTables.f_78742_,
            BuiltInLootTables.f_78759_,
            BuiltInLootTables.f_230876_,
            BuiltInLootTables.f_230877_,
            BuiltInLootTables.f_78763_,
            BuiltInLootTables.f_78762_,
            BuiltInLootTables.f_78761_,
            BuiltInLootTables.f_78701_
    );

    @SubscribeEvent
    public static void onLootTableLoad(LootTableLoadEvent event) {
        ResourceLocation tableName = event.getName();
        // A null name or any table outside the set returns early and leaves that table unchanged.
        if (tableName == null || !UNDERGROUND_LOOT_TABLES.contains(tableName)) {
            return;
        }

        // Nine entries share the pool; their numeric arguments are 2 for each of the first six
        // cassettes, 1 for the seventh, 3 for the player and 2 for the lens, 18 in total.
        LootPool.Builder poolBuilder = LootPool.m_79043_()
                .name("thehush_cassette_loot")
                .m_165133_(UniformGenerator.m_165780_(0.0F, 1.0F))
                // Cassettes
                .m_79076_(LootItem.m_79579_(ModItems.CASSETTE_1.get()).m_79707_(2))
                .m_79076_(LootItem.m_79579_(ModItems.CASSETTE_2.get()).m_79707_(2))
                .m_79076_(LootItem.m_79579_(ModItems.CASSETTE_3.get()).m_79707_(2))
                .m_79076_(LootItem.m_79579_(ModItems.CASSETTE_4.get()).m_79707_(2))
                .m_79076_(LootItem.m_79579_(ModItems.CASSETTE_5.get()).m_79707_(2))
                .m_79076_(LootItem.m_79579_(ModItems.CASSETTE_6.get()).m_79707_(2))
                .m_79076_(LootItem.m_79579_(ModItems.CASSETTE_7.get()).m_79707_(1))
                // Cassette player
                .m_79076_(LootItem.m_79579_(ModBlocks.CASSETTE_PLAYER.get()).m_79707_(3))
                // Spirit lens
                .m_79076_(LootItem.m_79579_(ModItems.SPIRIT_LENS.get()).m_79707_(2));

        // The pool is built only after every entry is attached and is added to the table instance
        // this load event carries.
        event.getTable().addPool(poolBuilder.m_79082_());
    }
}
