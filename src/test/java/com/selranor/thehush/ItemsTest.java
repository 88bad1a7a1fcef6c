/*
 * Uses the mod's items as a player would, by putting a stack in the main hand and calling its
 * item's m_7203_, then checks messages, saved progress, client screens and particles. The client
 * is reached through Minecraft.m_91087_(), whose calls list records what it did, so tests clear
 * that list before acting. goThere clears every Hush and sets both rotations to 0. comeBack
 * empties the hand, closes any screen, drops every lens cooldown and clears every Hush again.
 */
package com.selranor.thehush;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selranor.thehush.client.screen.HushPageScreen;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.item.SpiritLensItem;
import com.selranor.thehush.util.HushCodexProgress;
import com.selranor.thehush.worldgen.HushNestSavedData;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AnvilUpdateEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItemsTest {
    @BeforeEach
    void goThere() {
        run("/hushdebug despawn all");
        player().m_6021_(7800.5, 64, 0.5);
        player().m_146922_(0f);
        player().m_146926_(0f);
    }

    @AfterEach
    void comeBack() {
        player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        Minecraft.m_91087_().m_91152_(null);
        SpiritLensItem.retainCooldowns(Set.of());
        run("/hushdebug despawn all");
        player().m_6021_(0.5, 64, 0.5);
    }

    /**
     * Returns the same stack, so a test can use it again with its damage and cooldown carried
     * over.
     */
    private static ItemStack use(ItemStack stack) {
        player().m_21008_(InteractionHand.MAIN_HAND, stack);
        stack.m_41720_().m_7203_(level(), player(), InteractionHand.MAIN_HAND);
        return stack;
    }

    @Test
    void theCodexOpensItsPageScreen() {
        use(new ItemStack(ModItems.EXPLORERS_CODEX.get()));
        tick(1);
        assertInstanceOf(HushPageScreen.class, Minecraft.m_91087_().f_91080_);
    }

    @Test
    void aCursedPageIsWrittenIntoTheCodex() {
        ItemStack page = new ItemStack(ModItems.CURSED_PAGE.get(), 2);
        // PageVariant 3 is reported to the player as fragment 4, so the variants count from 0. A
        // second use of the two-page stack is refused because that page is already written.
        page.m_41784_().m_128405_("PageVariant", 3);
        use(page);
        assertTrue(HushCodexProgress.isPageUnlocked(player(), 3));
        use(page);
        assertEquals("Fragment 4 is already in your codex.", lastTold());
    }

    @Test
    void aCursedPageHeldInTheDarkShedsDarknessOnTheClient() {
        long time = level().m_46468_();
        // Time 18000 makes it dark. The old time is put back in finally even when the assertion
        // fails. The loop ticks up to 40 times and stops as soon as the darkness particle appears.
        level().m_8615_(18000L);
        try {
            player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CURSED_PAGE.get()));
            Minecraft.m_91087_().calls.clear();
            for (int t = 0; t < 40 && !Minecraft.m_91087_().calls.contains("particle thehush:hush_darkness made HushDarknessParticle"); t++) tick(1);
            assertTrue(Minecraft.m_91087_().calls.contains("particle thehush:hush_darkness made HushDarknessParticle"), "no darkness seen");
        } finally {
            level().m_8615_(time);
        }
    }

    @Test
    void theSpiritLensStaggersAHushInViewThenNeedsToCoolDown() {
        // The first lens use staggers the Hush in view and shows the flash. After 21 ticks, a
        // second use facing the same way does nothing to it. After a 180-degree turn, a third use
        // is refused with a message about what the lens needs.
        assertEquals(1, run("/hushdebug spawn 6"));
        HushEntity hush = HushEntity.getActiveHushes().stream().filter(h -> h.m_6084_() && !h.isIllusion()).findFirst().orElseThrow();
        Minecraft.m_91087_().calls.clear();
        ItemStack lens = use(new ItemStack(ModItems.SPIRIT_LENS.get()));
        assertTrue(hush.getStaggerTicks() > 0, "not staggered");
        assertTrue(Minecraft.m_91087_().calls.contains("particle thehush:spirit_lens_flash made SpiritLensFlashParticle"), "no flash seen");
        tick(21);
        use(lens);
        assertEquals("The light does nothing to it.", lastTold());
        player().m_146922_(180f);
        use(lens);
        assertTrue(lastTold().startsWith("The lens needs "), lastTold());
    }

    @Test
    void theSpiritLensIsRepairedWithShardsOneDamageEachAndRefusesWhenBroken() {
        ItemStack lens = new ItemStack(ModItems.SPIRIT_LENS.get());
        lens.m_41721_(3);
        // Ten of the repair item on a lens with damage 3 repair it fully, at a level cost of 3 and
        // a material cost of 3, one for each point of damage.
        AnvilUpdateEvent anvil = new AnvilUpdateEvent(lens, new ItemStack(Items.f_151056_, 10));
        MinecraftForge.EVENT_BUS.post(anvil);
        assertEquals(0, anvil.getOutput().m_41773_());
        assertEquals(3, anvil.getCost());
        assertEquals(3, anvil.getMaterialCost());
        // Setting damage equal to m_41776_ makes the lens cracked, and using it is then refused.
        lens.m_41721_(lens.m_41776_());
        use(lens);
        assertEquals("The lens is cracked. Repair it first.", lastTold());
    }

    @Test
    void theCrackedCompassPointsAtTheNearestNest() {
        // The nest at 7800, 40, 30 and the player at 7800.5, 64, 0.5 differ by 0.5, 24 and 29.5.
        // sqrt(0.25 + 576 + 870.25) is about 38.03, which the compass reports as about 38 blocks.
        HushNestSavedData.get(level()).addNest(level().m_46472_(), new BlockPos(7800, 40, 30));
        ItemStack compass = new ItemStack(ModItems.CRACKED_COMPASS.get());
        player().m_21008_(InteractionHand.MAIN_HAND, compass);
        tick(20);
        use(compass);
        assertEquals("The needle pulls hard. About 38 blocks away.", lastTold());
    }
}
