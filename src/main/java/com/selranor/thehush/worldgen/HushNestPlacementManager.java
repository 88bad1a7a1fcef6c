/*
 * Decides, on periodic level ticks, whether to build a Hush nest near an underground player and
 * records the result. onLevelTick acts only at the END phase on server levels, then passes config,
 * dormancy, dimension, interval and cooldown gates before collecting players who are deep enough
 * and in low block light. One random player is picked and up to GENERATION_ATTEMPTS random offsets
 * around them are tried. The first success stores the nest and the next-allowed time in
 * HushNestSavedData and plays sounds and particles at the player.
 */
package com.selranor.thehush.worldgen;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushDormancy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class HushNestPlacementManager {
    
    /**
     * Converts the configured minutes to ticks at 20 per second; for example 5 minutes gives 20 *
     * 60 * 5 = 6000. It is read on each success, so a config change applies from the next
     * cooldown.
     */
    private static int generationCooldownTicks() {
        return 20 * 60 * HushConfig.nestCooldownMinutes();
    }
    /**
     * Only times that are exact multiples of 600 pass the interval gate, which is one check every
     * 30 seconds at 20 ticks per second.
     */
    private static final int CHECK_INTERVAL = 600;
    private static final int GENERATION_ATTEMPTS = 8;
    /**
     * Kept squared so they compare directly with squared block distances: 12 blocks from the
     * player and 96 blocks between nests.
     */
    private static final int MIN_PLAYER_DISTANCE_SQR = 12 * 12;
    private static final int MIN_NEST_SPACING_SQR = 96 * 96;

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (!(event.level instanceof ServerLevel level)) {
            return;
        } // Respect config flag
        if (!HushConfig.canGenerateNests()) {
            return;
        }

        // Skip if the Hush is dormant
        if (HushDormancy.isDormant(level)) {
            return;
        }

        // Never generate in the End
        if (level.m_46472_().equals(Level.f_46430_)) {
            return;
        }

        // Respect dimension whitelist / blacklist
        String dimId = level.m_46472_().m_135782_().toString();
        if (!HushConfig.allowedDimensions().isEmpty() && !HushConfig.allowedDimensions().contains(dimId)) {
            return;
        }
        if (HushConfig.blacklistedDimensions().contains(dimId)) {
            return;
        }

        if (level.m_46467_() % CHECK_INTERVAL != 0) {
            return;
        }

        ResourceKey<Level> dimension = level.m_46472_();
        HushNestSavedData savedData = HushNestSavedData.get(level);
        // Respect cooldown
        if (level.m_46467_() < savedData.getNextAllowed(dimension)) {
            return;
        }

        List<ServerPlayer> eligiblePlayers = new ArrayList<>();
        // Players matching either flag test are skipped; the rest must pass the depth rule below
        // and have a block light of 5 or less.
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_7500_() || p.m_5833_()) {
                continue;
            }
            // Only consider players well below the surface
            // In Overworld: at least 25 blocks below sea level. In Nether: y 36-104. In others: at or below y 38.
            boolean isOverworld = level.m_46472_().equals(Level.f_46428_);
            boolean isNether = level.m_46472_().equals(Level.f_46429_);
            if ((isOverworld && p.m_20186_() > p.m_9236_().m_5736_() - 25)
                    || (isNether && (p.m_20186_() < 36 || p.m_20186_() > 104))
                    || (!isOverworld && !isNether && p.m_20186_() > 38)) {
                continue;
            }
            // Only players who aren't standing in block light
            if (level.m_45517_(LightLayer.BLOCK, p.m_20183_()) <= 5) {
                eligiblePlayers.add(p);
            }
        }

        if (eligiblePlayers.isEmpty()) {
            return;
        } // Only attempt nest generation occasionally
        // Any roll above 0.08 returns early, so only about 8% of checks that have an eligible
        // player go on to try placement.
        if (level.f_46441_.m_188501_() > 0.08F) {
            return;
        }

        ServerPlayer player = eligiblePlayers.get(level.f_46441_.m_188503_(eligiblePlayers.size()));

        for (int i = 0; i < GENERATION_ATTEMPTS; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            // Distance is 12 to 32 and dy is -4 to 3. Rounding can pull the offset under 12:
            // distance 12 at 45 degrees gives dx = dz = 8, a squared distance of 128 when dy is 0,
            // which the next check rejects.
            int distance = 12 + level.f_46441_.m_188503_(21);
            int dx = (int) Math.round(Math.cos(angle) * distance);
            int dz = (int) Math.round(Math.sin(angle) * distance);
            int dy = level.f_46441_.m_188503_(8) - 4;

            BlockPos origin = player.m_20183_().m_7918_(dx, dy, dz);
            if (origin.m_123331_(player.m_20183_()) < MIN_PLAYER_DISTANCE_SQR) {
                continue;
            }

            // Spacing is checked against every nest stored for this dimension, not only nests
            // built near this player.
            if (isNearKnownNest(level, dimension, origin)) {
                continue;
            }

            String biomeId = level.m_204166_(origin)
                    .m_203543_()
                    .map(key -> key.m_135782_().toString())
                    .orElse("");
            // A biome with no key gives an empty id and bypasses both filters; an empty allow list
            // admits every biome, while the block list still applies.
            if (!biomeId.isEmpty()) {
                if (!HushConfig.allowedBiomes().isEmpty() && !HushConfig.allowedBiomes().contains(biomeId)) {
                    continue;
                }
                if (HushConfig.blacklistedBiomes().contains(biomeId)) {
                    continue;
                }
            }

            // Determine probability of generating a multi-room complex instead of a simple nest.
            // If rolled true, attempt the deeper structure. Otherwise use the quicker small-room generator.
            boolean generated;
            // 35% of attempts use the complex builder; when either builder returns false the loop
            // moves on to the next offset.
            if (level.f_46441_.m_188501_() < 0.35f) {
                // Try complex structure
                generated = HushNestGenerator.generateComplex(level, origin, level.f_46441_, player, null);
            } else {
                generated = HushNestGenerator.generate(level, origin, level.f_46441_, player);
            }

            if (generated) {
                savedData.addNest(dimension, origin);
                savedData.setNextAllowed(dimension, level.m_46467_() + generationCooldownTicks());
                level.m_5594_(null, player.m_20183_(), ModSounds.HUSH_AMBIENT.get(), SoundSource.AMBIENT, 0.9F, 0.7F);
                level.m_5594_(null, player.m_20183_(), ModSounds.HUSH_HEARTBEAT.get(), SoundSource.HOSTILE, 0.8F, 0.85F);
                level.m_8767_(ModParticles.SHADOW_WISP.get(), player.m_20185_(), player.m_20186_() + 1.0D,
                        player.m_20189_(), 16, 0.4D, 0.5D, 0.4D, 0.05D);
                level.m_8767_(ModParticles.HUSH_DARKNESS.get(), player.m_20185_(), player.m_20186_() + 1.0D,
                        player.m_20189_(), 12, 0.3D, 0.4D, 0.3D, 0.02D);
                // Leaving after the first success means at most one nest is built per check.
                break;
            }
        }
    }

    /**
     * Returns true as soon as any stored nest in the dimension is under 96 blocks away (squared
     * distance below 9216); with no stored nests it returns false.
     */
    private static boolean isNearKnownNest(ServerLevel level, ResourceKey<Level> dimension, BlockPos origin) {
        HushNestSavedData savedData = HushNestSavedData.get(level);

        for (BlockPos known : savedData.getNests(dimension)) {
            if (known.m_123331_(origin) < MIN_NEST_SPACING_SQR) {
                return true;
            }
        }

        return false;
    }

}
