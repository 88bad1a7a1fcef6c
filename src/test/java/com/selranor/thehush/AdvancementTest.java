/*
 * Checks that advancements are granted by the debug command and by HushAdvancements.grant, and
 * that a reward item is handed out only once. All tests share one player on the running test
 * server, so each test undoes its grants with revoke and strips reward items with take; BlocksTest
 * reuses these static helpers for its own cleanup.
 */
package com.selranor.thehush;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.util.HushAdvancements;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class AdvancementTest {
    /** Takes an advancement back from the player, with the mod's once-only flags. */
    public static void revoke(String path) {
        ServerPlayer p = player();
        Advancement a = server().m_129889_().m_136041_(new ResourceLocation("thehush", path));
        // Every criterion of the advancement is revoked, so a later grant has to meet all of them
        // again.
        for (String c : a.hostCriteria()) p.m_8960_().m_135998_(a, c);
        // Both key spellings are removed, so neither once-only flag survives into the next test.
        p.getPersistentData().m_128473_("hush_granted_" + path);
        p.getPersistentData().m_128473_("thehush:granted_" + path);
    }

    /**
     * Sums stack sizes over every inventory slot, so an item split across several stacks still
     * adds up to its full count.
     */
    static int count(Item item) {
        int n = 0;
        for (int i = 0; i < player().m_150109_().m_6643_(); i++) {
            ItemStack s = player().m_150109_().m_8020_(i);
            if (s.m_150930_(item)) n += s.m_41613_();
        }
        return n;
    }

    static void take(Item item) {
        for (int i = 0; i < player().m_150109_().m_6643_(); i++) {
            // Empties every slot holding the item, not just the first one found.
            if (player().m_150109_().m_8020_(i).m_150930_(item)) player().m_150109_().m_6836_(i, ItemStack.f_41583_);
        }
    }

    /** Grants come at most one each 5 ticks, the others wait: let those of earlier tests through first. */
    @BeforeEach
    void settle() {
        while (server().m_129921_() < 200) tick(1);
        // The 40 extra ticks give grants that earlier tests queued time to go through before this
        // test starts checking.
        tick(40);
    }

    @Test
    void unlockingTheCodexGrantsCodexComplete() {
        assertFalse(HushAdvancements.isGranted(player(), "codex_complete"));
        assertEquals(1, run("/hushdebug codex unlock"));
        // Six ticks is more than the 5-tick spacing between grants, so the queued grant has landed
        // before the check.
        tick(6);
        assertTrue(HushAdvancements.isGranted(player(), "codex_complete"));
        // The collected chat is the failure message, so a missing announcement shows what was said
        // instead.
        assertTrue(told().stream().anyMatch(t -> t.startsWith("Player has made the advancement")), told().toString());
        revoke("codex_complete");
    }

    @Test
    void anAdvancementWithARewardPutsItInTheInventory() {
        revoke("taken_alive");
        take(ModItems.CRACKED_COMPASS.get());
        // Starting with no grant and no compass means the count after the first grant can only
        // come from the reward.
        tick(6);
        HushAdvancements.grant(player(), "taken_alive");
        assertEquals(1, count(ModItems.CRACKED_COMPASS.get()));
        // A second grant after another full spacing must leave exactly one compass; two would mean
        // the once-only flag was ignored.
        tick(6);
        HushAdvancements.grant(player(), "taken_alive");
        assertEquals(1, count(ModItems.CRACKED_COMPASS.get()), "rewarded twice");
        revoke("taken_alive");
        take(ModItems.CRACKED_COMPASS.get());
    }
}
