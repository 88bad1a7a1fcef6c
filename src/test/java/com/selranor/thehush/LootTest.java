package com.selranor.thehush;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selranor.thehush.item.CassetteItem;
import com.selranor.thehush.item.SpiritLensItem;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;

import org.junit.jupiter.api.Test;

class LootTest {
    private static LootTable load(ResourceLocation name) {
        server();
        LootTable table = new LootTable();
        MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(name, table));
        return table;
    }

    @Test
    void theEightUndergroundChestsGainTheCassettePoolAndNoOtherTableDoes() {
        List<ResourceLocation> chests = List.of(BuiltInLootTables.f_78742_, BuiltInLootTables.f_78759_,
                BuiltInLootTables.f_230876_, BuiltInLootTables.f_230877_, BuiltInLootTables.f_78763_,
                BuiltInLootTables.f_78762_, BuiltInLootTables.f_78761_, BuiltInLootTables.f_78701_);
        for (ResourceLocation chest : chests) {
            assertNotNull(load(chest).getPool("thehush_cassette_loot"), chest.toString());
        }
        assertNull(load(new ResourceLocation("minecraft", "chests/village/village_weaponsmith")).getPool("thehush_cassette_loot"));
    }

    @Test
    void theCassettePoolGivesAtMostOneTapePlayerOrLens() {
        LootTable dungeon = load(BuiltInLootTables.f_78742_);
        RandomSource random = RandomSource.m_216335_(7L);
        int drops = 0;
        for (int i = 0; i < 200; i++) {
            List<ItemStack> roll = dungeon.hostRoll(random);
            assertTrue(roll.size() <= 1, roll.toString());
            for (ItemStack s : roll) {
                assertTrue(Stream.of(s.m_41720_()).anyMatch(it -> it instanceof CassetteItem || it instanceof SpiritLensItem
                        || it instanceof BlockItem), s.toString());
                drops++;
            }
        }
        assertTrue(drops > 0 && drops < 200, "drops: " + drops);
    }
}
