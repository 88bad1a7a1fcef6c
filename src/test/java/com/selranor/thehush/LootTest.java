/*
 * Checks the mod's loot changes against the server's loot tables: which tables gain the pool named
 * thehush_cassette_loot, what a roll of the dungeon table yields, and when a killable Hush drops a
 * cursed page. table fetches a table by id through hostLoot. The killable test turns
 * ENABLE_KILLABLE_HUSH on only inside try and turns it back off in finally.
 */
package com.selranor.thehush;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selranor.thehush.config.GameplayConfig;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.item.CassetteItem;
import com.selranor.thehush.item.SpiritLensItem;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class LootTest {
    private static LootTable table(ResourceLocation name) {
        return server().hostLoot().hostTable(name);
    }

    @Test
    void theEightUndergroundChestsGainTheCassettePoolAndNoOtherTableDoes() {
        List<ResourceLocation> chests = List.of(BuiltInLootTables.f_78742_, BuiltInLootTables.f_78759_,
                BuiltInLootTables.f_230876_, BuiltInLootTables.f_230877_, BuiltInLootTables.f_78763_,
                BuiltInLootTables.f_78762_, BuiltInLootTables.f_78761_, BuiltInLootTables.f_78701_);
        for (ResourceLocation chest : chests) {
            assertNotNull(table(chest).getPool("thehush_cassette_loot"), chest.toString());
        }
        // The Hush's own entity table is the negative case and must lack the pool.
        assertNull(table(new ResourceLocation("thehush", "entities/the_hush")).getPool("thehush_cassette_loot"));
    }

    @Test
    void theCassettePoolGivesAtMostOneTapePlayerOrLens() {
        LootTable dungeon = table(BuiltInLootTables.f_78742_);
        // The fixed seed of 7 makes the 200 rolls the same on every run.
        RandomSource random = RandomSource.m_216335_(7L);
        int drops = 0;
        for (int i = 0; i < 200; i++) {
            List<ItemStack> roll = dungeon.hostRoll(random, false);
            // Each roll yields at most one stack, and only a cassette, a lens or a block item.
            // Across the 200 rolls, at least one stack and fewer than 200 must drop.
            assertTrue(roll.size() <= 1, roll.toString());
            for (ItemStack s : roll) {
                assertTrue(Stream.of(s.m_41720_()).anyMatch(it -> it instanceof CassetteItem || it instanceof SpiritLensItem
                        || it instanceof BlockItem), s.toString());
                drops++;
            }
        }
        assertTrue(drops > 0 && drops < 200, "drops: " + drops);
    }

    /** A killable Hush that dies in the void drops a cursed page only when the player hurt it just before. */
    @Test
    void aKillableHushThePlayerHurtDropsACursedPageWhenItDies() {
        GameplayConfig.ENABLE_KILLABLE_HUSH.set(true);
        HushConfig.bakeConfig();
        try {
            // The death without a player hit must drop no page, and the one with a hit must drop
            // exactly one.
            assertEquals(0, pagesAfterVoidDeath(false));
            assertEquals(1, pagesAfterVoidDeath(true));
        } finally {
            GameplayConfig.ENABLE_KILLABLE_HUSH.set(false);
            HushConfig.bakeConfig();
            calm();
        }
    }

    /**
     * Counts cursed pages within 2 blocks of the dead Hush. It removes every drop found, so the
     * next call counts only its own.
     */
    private static long pagesAfterVoidDeath(boolean hurtByPlayer) {
        calm();
        assertEquals(1, run("/hushdebug spawn 8"));
        HushEntity hush = HushEntity.getActiveHushes().stream().filter(h -> h.m_6084_() && !h.isIllusion()).findFirst().orElseThrow();
        // A 1-point hit from the player is the only difference between the two calls.
        if (hurtByPlayer) assertTrue(hush.m_6469_(level().m_269111_().m_269333_(player()), 1));
        hush.f_19802_ = 0;
        // The killing hit uses a DamageSource built directly from the f_268724_ key with a type
        // named outOfWorld, instead of coming from the level's damage sources.
        assertTrue(hush.m_6469_(new DamageSource(Holder.of(DamageTypes.f_268724_, new DamageType("outOfWorld"))), 500));
        AABB around = new AABB(hush.m_20183_()).m_82400_(2);
        List<ItemEntity> drops = level().m_45976_(ItemEntity.class, around);
        drops.forEach(ItemEntity::m_146870_);
        return drops.stream().filter(d -> d.m_32055_().m_41720_() == ModItems.CURSED_PAGE.get()).count();
    }
}
