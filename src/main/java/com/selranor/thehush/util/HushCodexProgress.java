/*
 * Tracks which codex pages a player has unlocked as an int bitmask in the player's persistent
 * data, with bit i standing for page i. When shareCodexProgress is on, HushCodexSavedData holds
 * one world-wide mask: unlocking writes there and then copies it to every online player, and
 * syncing ORs it into the player's own mask. Each change or sync sends HushOpenPagePacket(-1,
 * mask) to the client. Setting all page bits grants the codex_complete advancement once per
 * player, guarded by a persistent flag.
 */
package com.selranor.thehush.util;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.network.HushOpenPagePacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class HushCodexProgress {

    /**
     * Must stay at most 31: bits are built with 1 << i on an int, and at 32 the full mask computes
     * to 0.
     */
    public static final int VARIANT_COUNT = 22;

    private HushCodexProgress() {}

    private static final String NBT_KEY = "thehush:codex_pages_unlocked";

    public static int getUnlockedBitmask(ServerPlayer player) {
        return player.getPersistentData().m_128451_(NBT_KEY);
    }

    private static void setUnlockedBitmask(ServerPlayer player, int mask) {
        player.getPersistentData().m_128405_(NBT_KEY, mask);
    }

    public static boolean isPageUnlocked(ServerPlayer player, int variant) {
        return isBitSet(getUnlockedBitmask(player), variant);
    }

    // One bit per codex page variant.
    private static int fullCompletionMask() {
        // With 22 variants this is (1 << 22) - 1 = 4194303, bits 0 to 21 set.
        return (1 << VARIANT_COUNT) - 1;
    }

    /**
     * In shared mode the player's own bits are ORed with the shared ones, so pages unlocked while
     * sharing was off survive; missing saved data counts as an empty mask. The merged result is
     * stored on the player but not written back to the shared data.
     */
    public static void syncPlayerCodex(ServerPlayer player) {
        if (player == null || player.f_8924_ == null) return;
        
        if (HushConfig.shareCodexProgress()) {
            var data = HushCodexSavedData.get(player.m_284548_());
            int sharedMask = data != null ? data.getSharedBitmask() : 0;
            int pMask = getUnlockedBitmask(player);
            int merged = pMask | sharedMask;
            setUnlockedBitmask(player, merged);
            TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> player), new HushOpenPagePacket(-1, merged));
        } else {
            int mask = getUnlockedBitmask(player);
            TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> player), new HushOpenPagePacket(-1, mask));
        }
    }

    /**
     * variant should be in 0 to VARIANT_COUNT - 1; Java shifts use only the low 5 bits, so 33
     * would set bit 1. In shared mode, if the saved data is missing nothing is unlocked or sent.
     */
    public static void unlockPage(ServerPlayer player, int variant) {
        if (player == null || player.f_8924_ == null) return;

        int fullMask = fullCompletionMask();
        if (HushConfig.shareCodexProgress()) {
            var data = HushCodexSavedData.get(player.m_284548_());
            if (data != null) {
                data.unlockPage(variant);
                int sharedMask = data.getSharedBitmask();
                
                // Each online player's mask is replaced by the shared mask; players offline now
                // pick it up when syncPlayerCodex next runs for them.
                for (var p : player.f_8924_.m_6846_().m_11314_()) {
                    setUnlockedBitmask(p, sharedMask);
                    TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> p), new HushOpenPagePacket(-1, sharedMask));
                    
                    // The per-player flag keeps the advancement from being granted again when
                    // later unlocks rerun this loop.
                    if (sharedMask == fullMask && !p.getPersistentData().m_128471_("thehush:granted_codex_complete")) {
                        p.getPersistentData().m_128379_("thehush:granted_codex_complete", true);
                        HushAdvancements.grant(p, "codex_complete");
                    }
                }
            }
        } else {
            int mask = getUnlockedBitmask(player);
            int newMask = mask | (1 << variant);
            setUnlockedBitmask(player, newMask);
            
            TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> player), new HushOpenPagePacket(-1, newMask));
            
            if (newMask == fullMask && !player.getPersistentData().m_128471_("thehush:granted_codex_complete")) {
                player.getPersistentData().m_128379_("thehush:granted_codex_complete", true);
                HushAdvancements.grant(player, "codex_complete");
            }
        }
    }

    /**
     * Picks among the player's own locked pages by index: with pages 0 and 2 unlocked, a draw of 0
     * selects page 1 and a draw of 1 selects page 3. Returns without change once all pages are
     * unlocked.
     */
    public static void unlockRandomPage(ServerPlayer player) {
        int mask = getUnlockedBitmask(player);
        int locked = countLockedBits(mask, VARIANT_COUNT);
        if (locked <= 0) return;
        int draw = player.m_217043_().m_188503_(locked);
        int targetBit = -1;
        int seen = 0;
        for (int i = 0; i < VARIANT_COUNT; i++) {
            if (!isBitSet(mask, i)) {
                if (seen == draw) {
                    targetBit = i;
                    break;
                }
                seen++;
            }
        }
        if (targetBit != -1) {
            unlockPage(player, targetBit);
        }
    }

    public static boolean isBitSet(int bitmask, int index) {
        return ((bitmask & (1 << index)) != 0);
    }

    /**
     * Counts zero bits among the low totalCount bits; mask 0b101 with totalCount 4 gives 2 (bits 1
     * and 3).
     */
    public static int countLockedBits(int bitmask, int totalCount) {
        int count = 0;
        for (int i = 0; i < totalCount; i++) {
            if (!isBitSet(bitmask, i)) count++;
        }
        return count;
    }

    /**
     * Pure form of the same walk: bitmask 0b0110, totalCount 4, randomDraw 1 skips locked bit 0
     * and sets bit 3, giving 0b1110; a draw outside the locked range returns the mask unchanged.
     */
    public static int unlockNthLockedBit(int bitmask, int totalCount, int randomDraw) {
        int seen = 0;
        for (int i = 0; i < totalCount; i++) {
            if (!isBitSet(bitmask, i)) {
                if (seen == randomDraw) {
                    return bitmask | (1 << i);
                }
                seen++;
            }
        }
        return bitmask;
    }
}
