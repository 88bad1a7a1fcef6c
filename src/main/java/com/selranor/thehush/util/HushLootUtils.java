package com.selranor.thehush.util;

import com.selranor.thehush.init.ModBlocks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

public final class HushLootUtils {
    /**
     * Must stay equal to HushNbtKeys.CASSETTES_FOUND_MASK. Both name the same persistent bitmask.
     */
    private static final String CASSETTE_MASK_NBT = "thehush:cassettes_found_mask";

    private HushLootUtils() {}

    /**
     * All seven cassette items, indexed by track number.
     */
    private static final net.minecraft.world.item.Item[] CASSETTES = {
        com.selranor.thehush.init.ModItems.CASSETTE_1.get(),
        com.selranor.thehush.init.ModItems.CASSETTE_2.get(),
        com.selranor.thehush.init.ModItems.CASSETTE_3.get(),
        com.selranor.thehush.init.ModItems.CASSETTE_4.get(),
        com.selranor.thehush.init.ModItems.CASSETTE_5.get(),
        com.selranor.thehush.init.ModItems.CASSETTE_6.get(),
        com.selranor.thehush.init.ModItems.CASSETTE_7.get()
    };

    /**
     * Returns the set of cassette track indices (0-6) the player has
     * encountered. Derived from two sources: a persistent bitmask, which
     * survives inventory loss, plus the inventory. Cassettes found in the
     * inventory are written back into the mask.
     */
    public static Set<Integer> getFoundCassetteIndices(Player player) {
        Set<Integer> found = new HashSet<>();
        // A null player gets an empty set and nothing is written.
        if (player == null) return found;

        // Persistent — every cassette the player has ever found stays claimed.
        int mask = player.getPersistentData().m_128451_(CASSETTE_MASK_NBT);
        // Only bits 0-6 are read. Any other bits in the stored int are written back unchanged but
        // never counted.
        for (int i = 0; i < 7; i++) {
            if ((mask & (1 << i)) != 0) found.add(i);
        }

        // Inventory — any cassette currently on the player counts (and is
        // OR'd into the persistent mask so it sticks after a death).
        for (int s = 0; s < player.m_150109_().m_6643_(); s++) {
            net.minecraft.world.item.ItemStack stack = player.m_150109_().m_8020_(s);
            if (stack.m_41720_() instanceof com.selranor.thehush.item.CassetteItem cassette) {
                int index = cassette.getTrackIndex();
                found.add(index);
                mask |= (1 << index);
            }
        }

        // Written back on every call, even when nothing changed, so hasCassettes also writes to
        // the player's persistent data.
        player.getPersistentData().m_128405_(CASSETTE_MASK_NBT, mask);
        return found;
    }

    /**
     * The Hush's sequential tape dispenser. Picks the next tape for this
     * player following the natural checklist order (0 → 1 → 2 → …): a
     * player whose lowest missing track is n gets track n 80% of the time
     * and a random track in 0..n the remaining 20%. With everything found,
     * picks a uniformly-random track.
     *
     * <p>Also OR's the chosen index into the persistent mask. A null player
     * always gets the first tape.
     */
    public static net.minecraft.world.item.ItemStack getNextSequentialCassette(Player player, RandomSource random) {
        Set<Integer> found = getFoundCassetteIndices(player);

        // Lowest missing in 0..6.
        int lowestMissing = 0;
        while (lowestMissing < 7 && found.contains(lowestMissing)) lowestMissing++;

        int selectedIndex;
        if (lowestMissing >= 7) {
            // Player has all 7 — pick a uniformly-random tape for variety.
            selectedIndex = random.m_188503_(7);
        } else if (random.m_188501_() < 0.8f) {
            // 80%: feed the next-in-order missing tape.
            selectedIndex = lowestMissing;
        } else {
            // 20%: roll from 0..lowestMissing so a fresh tape isn't always
            // the deterministic next-in-order.
            selectedIndex = random.m_188503_(lowestMissing + 1);
        }

        // Marking the tape now means the next call moves on to the following track even if this
        // stack is never picked up. For a null player lowestMissing is 0, so every branch yields
        // track 0.
        if (player != null) {
            // Mark the chosen tape as found right away, even before it is
            // picked up.
            int mask = player.getPersistentData().m_128451_(CASSETTE_MASK_NBT);
            mask |= (1 << selectedIndex);
            player.getPersistentData().m_128405_(CASSETTE_MASK_NBT, mask);
        }

        // CASSETTES was filled by get() calls when this class loaded, so the class must not load
        // before the cassette items are registered.
        return new net.minecraft.world.item.ItemStack(CASSETTES[selectedIndex]);
    }

    public static boolean hasCassettes(Player player) {
        if (player == null) return false;
        // Counts the mask bits as well as the inventory, so this stays true after the cassettes
        // are lost.
        return !getFoundCassetteIndices(player).isEmpty();
    }

    public static boolean hasCassettePlayer(Player player) {
        if (player == null) return false;
        // Matches the item form of the cassette-player block.
        net.minecraft.world.item.Item playerItem = ModBlocks.CASSETTE_PLAYER.get().m_5456_();
        for (int s = 0; s < player.m_150109_().m_6643_(); s++) {
            if (player.m_150109_().m_8020_(s).m_150930_(playerItem)) return true;
        }
        return false;
    }
}
