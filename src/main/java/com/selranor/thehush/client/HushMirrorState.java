/*
 * Keeps two activity counters that the mining and kill callbacks raise and clientTick lowers. Each
 * callback may switch the shared static activeProfile away from NONE. A chosen profile lasts a few
 * clientTick calls and ends sooner once sanity reaches 30. A new profile can start only after the
 * current one ends and the 30-tick gap has passed.
 */
package com.selranor.thehush.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Tracks mining and killing activity on the client and picks a temporary
 * mirror profile once sanity drops low enough.
 */
public final class HushMirrorState {

    public enum MirrorProfile {
        NONE,
        MINER,
        BUTCHER,
        SHADOW
    }

    private static int blocksMinedCounter = 0;
    private static int mobsKilledCounter = 0;
    private static int decayTimer = 0;
    private static MirrorProfile activeProfile = MirrorProfile.NONE;
    private static int profileTimer = 0;

    private static long lastProfileSwitchTick = 0;

    public static void onBlockMined() {
        // Capped at 500. From the cap, 90 decay steps, or 9000 clientTick calls, bring the count
        // back to 50, where MINER stops qualifying.
        blocksMinedCounter = Math.min(blocksMinedCounter + 1, 500);
        tryTriggerMirror();
    }

    public static void onMobKilled() {
        mobsKilledCounter = Math.min(mobsKilledCounter + 1, 200);
        tryTriggerMirror();
    }

    private static void tryTriggerMirror() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        // A running profile is never replaced; it must time out or be cleared in clientTick first.
        if (activeProfile != MirrorProfile.NONE) {
            return;
        }

        float sanity = HushClientState.getSanity();

        long tick = player.m_9236_().m_46467_();
        // At least 30 ticks of m_46467_() must pass between profile switches. A tick below the
        // last switch tick (another world) does not block.
        if (tick >= lastProfileSwitchTick && tick - lastProfileSwitchTick < 30L) {
            return;
        }

        // The checks run in order, so MINER wins over BUTCHER when both counters qualify. SHADOW,
        // which needs sanity below 10 and a 15% roll, is tried only when neither counter
        // qualifies.
        if (sanity < 30.0F && blocksMinedCounter > 50) {
            activeProfile = MirrorProfile.MINER;
            profileTimer = 4 + player.m_9236_().f_46441_.m_188503_(4); // 4 to 7
            lastProfileSwitchTick = tick;
        } else if (sanity < 30.0F && mobsKilledCounter > 30) {
            activeProfile = MirrorProfile.BUTCHER;
            profileTimer = 4 + player.m_9236_().f_46441_.m_188503_(4); // 4 to 7
            lastProfileSwitchTick = tick;
        } else if (sanity < 10.0F && player.m_9236_().f_46441_.m_188501_() < 0.15f) {
            activeProfile = MirrorProfile.SHADOW;
            profileTimer = 2 + player.m_9236_().f_46441_.m_188503_(3); // 2 to 4
            lastProfileSwitchTick = tick;
        }
    }

    public static void clientTick() {
        decayTimer++;
        // Every 100th call lowers blocks by 5 and kills by 3, never below zero. For example, 60
        // mined blocks become 55 and then 50, after which MINER no longer triggers.
        if (decayTimer >= 100) {
            decayTimer = 0;
            blocksMinedCounter = Math.max(0, blocksMinedCounter - 5);
            mobsKilledCounter = Math.max(0, mobsKilledCounter - 3);
        }

        // profileTimer counts clientTick calls, so a timer of 4 ends the profile on the fourth
        // call. Sanity at or above 30 ends any profile at once, SHADOW included.
        if (profileTimer > 0) {
            float sanity = HushClientState.getSanity();
            if (sanity >= 30.0F) {
                activeProfile = MirrorProfile.NONE;
                profileTimer = 0;
            } else {
                profileTimer--;
                if (profileTimer <= 0) {
                    activeProfile = MirrorProfile.NONE;
                }
            }
        }
    }

    public static MirrorProfile getActiveProfile() {
        return activeProfile;
    }

    public static int getBlocksMined() {
        return blocksMinedCounter;
    }

    public static int getMobsKilled() {
        return mobsKilledCounter;
    }

    private HushMirrorState() {
    }
}
