/*
 * Tracks a sanity value from 0 to 100 per player UUID and updates it on each call to tick. Each
 * tick adds drain from low block light, the given attention and the distance to the nearest
 * non-illusion HushEntity, then adds recovery in bright light, then applies low-sanity effects
 * below 30 and 10 through the audio director and hallucination manager. A per-player whisper timer
 * paces those effects. Other methods read, lower, set or discard the stored values.
 */
package com.selranor.thehush.event;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.util.HushModCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class HushSanityManager {
    /**
     * Game time per player before which no further sanity whisper plays; the below-10 and below-30
     * branches share it, so one timer paces both.
     */
    private final Map<UUID, Long> whisperExpiry = new HashMap<>();
    /**
     * Missing entries read as 100.
     */
    private final Map<UUID, Float> playerSanity = new HashMap<>();

    public void tick(ServerLevel level, ServerPlayer player, int attention, boolean hushNearby, HushAudioDirector audioDirector, HushHallucinationManager hallucinationManager, HushBaseSabotageManager sabotageManager) {
        // Players for whom either check holds are skipped, so their sanity and whisper timer stay
        // unchanged.
        if (player.m_7500_() || player.m_5833_()) return;

        UUID uuid = player.m_20148_();
        float currentSanity = playerSanity.computeIfAbsent(uuid, uuid_key -> 100.0f);
        float drain = 0.0f;

        // Read once for all three stages: drain needs under 4 and recovery needs 8 or more, so
        // light 4 to 7 gets neither.
        int blockLight = level.m_45517_(LightLayer.BLOCK, player.m_20183_());

        // 1. Darkness Penalty
        if (blockLight < 4) {
            if (HushModCompat.isTrueDarknessLoaded()) {
                drain = 0.04f;
            } else {
                drain = 0.025f;
            }
        }

        // 2. Attention Penalty
        if (attention > 0) {
            // Linear, e.g. attention 10 adds 0.02.
            drain += (float) attention * 0.002f;
        }

        // 3. Proximity Penalty
        if (hushNearby) {
            // If the filter finds nothing, minDistSq stays MAX_VALUE, no tier below matches and
            // hushNearby alone adds no drain.
            double minDistSq = Double.MAX_VALUE;
            List<HushEntity> hushes = level.m_6443_(HushEntity.class, player.m_20191_().m_82400_(16.0), h -> h.m_6084_() && !h.isIllusion());
            for (HushEntity h : hushes) {
                minDistSq = Math.min(minDistSq, h.m_20280_(player));
            }
            // Squared distances avoid a square root; only the nearest entity picks a tier, and
            // tiers don't stack.
            if (minDistSq <= 36.0) { // Within 6 blocks
                drain += 1.2f;
            } else if (minDistSq <= 144.0) { // Within 12 blocks
                drain += 0.5f;
            } else if (minDistSq <= 256.0) { // Within 16 blocks
                drain += 0.2f;
            }
        }

        // Apply drain
        if (drain > 0.0f) {
            currentSanity = Math.max(0.0f, currentSanity - drain);
        }

        // Recovery in safe well-lit areas
        if (blockLight >= 8) {
            float recovery = 0.03f;
            if (isNearLitCampfire(level, player.m_20183_())) {
                recovery = 0.06f; // Doubled near a lit campfire
            }
            currentSanity = Math.min(100.0f, currentSanity + recovery);
        }

        // Low-sanity effects
        if (currentSanity < 10.0f) {
            // Adds to the earlier recovery, e.g. 0.03 + 0.04 = 0.07 per tick; the 30 cap can't
            // bind here because sanity is under 10.
            if (blockLight >= 8) {
                // Light slowly restores sanity, capped at 30
                currentSanity = Math.min(30.0f, currentSanity + 0.04f);
            } else {
                if (currentSanity > 0.0f) {
                    // Any value under 10 hits 0 in this one step, so the hallucination fires once
                    // per fall and later ticks take the zero branch.
                    currentSanity = Math.max(0.0f, currentSanity - 15.0f);
                    hallucinationManager.performHallucination(level, player, audioDirector, sabotageManager);
                } else {
                    // Sanity is at 0! Loop continuous audio whispers
                    long currentTime = level.m_46467_();
                    if (currentTime >= whisperExpiry.getOrDefault(uuid, 0L)) {
                        audioDirector.playWhisperSanity(level, player);
                        // Next whisper waits 600 ticks plus m_188503_(600).
                        whisperExpiry.put(uuid, currentTime + 600L + level.f_46441_.m_188503_(600));
                    }
                }
            }
        } else if (currentSanity < 30.0f) {
            // Whisper Threshold loop at < 30
            long currentTime = level.m_46467_();
            if (currentTime >= whisperExpiry.getOrDefault(uuid, 0L)) {
                // Each whisper costs 10: from 25 the first leaves 15, the next leaves 5, which
                // moves into the below-10 branch.
                currentSanity = Math.max(0.0f, currentSanity - 10.0f);
                audioDirector.playWhisperSanity(level, player);
                whisperExpiry.put(uuid, currentTime + 400L + level.f_46441_.m_188503_(400));
            }
        }

        // Written back on every processed tick, which also creates the entry for a new player.
        playerSanity.put(uuid, currentSanity);
    }

    public float getSanity(UUID uuid) {
        // Unknown players read as 100 without an entry being created.
        return playerSanity.getOrDefault(uuid, 100.0f);
    }

    public void deductSanity(UUID uuid, float amount) {
        float current = playerSanity.getOrDefault(uuid, 100.0f);
        playerSanity.put(uuid, Math.max(0.0f, current - amount));
    }

    public void setSanity(UUID uuid, float value) {
        // Clamped to 0..100, e.g. 150 is stored as 100.
        playerSanity.put(uuid, Math.max(0.0f, Math.min(100.0f, value)));
    }

    public void clearPlayer(UUID uuid) {
        whisperExpiry.remove(uuid);
        playerSanity.remove(uuid);
    }

    public void retainPlayers(java.util.Set<UUID> onlinePlayers) {
        // Both maps are trimmed together to the given UUIDs.
        whisperExpiry.keySet().retainAll(onlinePlayers);
        playerSanity.keySet().retainAll(onlinePlayers);
    }

    private static boolean isNearLitCampfire(ServerLevel level, BlockPos pos) {
        // Scans 9 x 5 x 9 = 405 positions and returns on the first match.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -4; dz <= 4; dz++) {
                    BlockState state = level.m_8055_(pos.m_7918_(dx, dy, dz));
                    // Either of two block types counts only when its f_61443_ property is true.
                    if ((state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_)) && state.m_61143_(BlockStateProperties.f_61443_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
