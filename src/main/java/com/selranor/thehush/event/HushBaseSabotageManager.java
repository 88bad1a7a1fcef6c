/*
 * Carries out block-level pranks around players: flipping a door or trapdoor outside the player's
 * view, flickering or faking a remembered light, dimming light blocks while the caller's
 * hushNearby flag is true, and opening doors and flagging chests at a home position derived from
 * HushMemory. Dimmed lights live only in the in-memory dimmedByPlayer map, which records each
 * original state before its replacement is placed so tickDimmingLights (with the flag false) or
 * clearDimmedLightsForPlayer can put it back. Home gaslighting keeps its cooldowns and tampered
 * chests in HushGaslightData, keyed by the id from m_36316_(), and consults HushNestSavedData to
 * leave illusory chests alone.
 */
package com.selranor.thehush.event;

import com.selranor.thehush.entity.HushLightSabotage;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushPlayerCues;
import com.selranor.thehush.worldgen.HushGaslightData;
import com.selranor.thehush.worldgen.HushNestSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class HushBaseSabotageManager {
    /**
     * Block tag forge:chests; tryGaslightHome uses it to decide which blocks near the home
     * position count as chests.
     */
    private static final TagKey<Block> FORGE_CHESTS = BlockTags.create(new ResourceLocation("forge", "chests"));

    /**
     * Flips the open state of one door or trapdoor near the player; it keeps no cooldown of its
     * own, so how often it fires depends on how often the caller invokes it.
     */
    public void trySabotageDoors(ServerLevel level, ServerPlayer player, int routineScore) {
        // Returns early for players matching either player check, when routineScore is below 30,
        // or on about 85% of calls, because the random float must be 0.15 or less to continue.
        if (player.m_7500_() || player.m_5833_()
                || routineScore < 30 || level.f_46441_.m_188501_() > 0.15F) {
            return;
        }

        BlockPos center = player.m_20183_();
        List<BlockPos> candidateDoors = new ArrayList<BlockPos>();

        // Scans a 17 by 5 by 17 box centered on the player's block (offsets -8..8, -2..2, -8..8).
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-8, -2, -8), center.m_7918_(8, 2, 8))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof DoorBlock || state.m_60734_() instanceof TrapDoorBlock) {
                // Normalized direction from the m_146892_ point to the block center; a dot product
                // below 0.25 with the normalized m_20154_ vector means the angle between them
                // exceeds about 75.5 degrees, and only blocks past that angle become candidates.
                // Both halves of a door match, so a two-block door is listed twice and is twice as
                // likely to be picked.
                Vec3 toDoor = Vec3.m_82512_(pos).m_82546_(player.m_146892_()).m_82541_();
                double dot = player.m_20154_().m_82541_().m_82526_(toDoor);
                if (dot < 0.25) {
                    candidateDoors.add(pos.m_7949_());
                }
            }
        }

        if (candidateDoors.isEmpty()) {
            return;
        }

        // Picks uniformly among the candidates, then reads the state again for the chosen position
        // rather than keeping it from the scan.
        BlockPos doorPos = candidateDoors.get(level.f_46441_.m_188503_(candidateDoors.size()));
        BlockState state = level.m_8055_(doorPos);

        if (state.m_60734_() instanceof DoorBlock door) {
            boolean isOpen = state.m_61143_(DoorBlock.f_52727_);
            // Doors go through door.m_153165_ with the negated open flag, leaving the state change
            // to DoorBlock's own method.
            door.m_153165_(player, level, state, doorPos, !isOpen);
        } else if (state.m_60734_() instanceof TrapDoorBlock) {
            boolean isOpen = state.m_61143_(TrapDoorBlock.f_57514_);
            // Trapdoors are set directly with flag 3, so the level event below is sent separately;
            // its id is one of four, chosen by whether the trapdoor was open before the flip and
            // whether it is f_50376_.
            level.m_7731_(doorPos, state.m_61124_(TrapDoorBlock.f_57514_, !isOpen), 3);
            boolean iron = state.m_60713_(Blocks.f_50376_);
            level.m_5898_(null, isOpen ? (iron ? 1036 : 1013) : (iron ? 1037 : 1007), doorPos, 0);
        }
    }

    /**
     * Gives a cue only to this player: particles and a HUSH_VANISH sound at the first cue light
     * found, or, when none is in range, an offset HUSH_WATCHING cue through audioDirector.
     */
    public void flickerRememberedLight(ServerLevel level, ServerPlayer player, HushAudioDirector audioDirector) {
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }

        BlockPos lightPos = findNearbyLight(level, player.m_20183_());
        if (lightPos == null) {
            // The first numeric argument is 120 plus up to 120, so between 120 and 240.
            audioDirector.playOffsetCue(level, player, ModSounds.HUSH_WATCHING.get(),
                    120.0 + level.f_46441_.m_188500_() * 120.0, 4.0,
                    0.22F, 0.75F);
            return;
        }

        // Effects sit over the center of the light block: x and z plus 0.5, y plus 0.8 for
        // particles and plus 0.5 for the sound.
        HushPlayerCues.sendLocalParticles(level, player, ParticleTypes.f_123762_,
                lightPos.m_123341_() + 0.5, lightPos.m_123342_() + 0.8, lightPos.m_123343_() + 0.5,
                8, 0.08, 0.12, 0.08, 0.004);
        HushPlayerCues.playLocalSound(player, ModSounds.HUSH_VANISH.get(), SoundSource.HOSTILE,
                lightPos.m_123341_() + 0.5, lightPos.m_123342_() + 0.5, lightPos.m_123343_() + 0.5,
                0.12F, 1.65F, level.f_46441_);
    }

    /**
     * Returns the first position in scan order within offsets -5..5, -2..3, -5..5 whose state
     * passes isCueLight, or null when none does, which flickerRememberedLight handles.
     */
    public BlockPos findNearbyLight(ServerLevel level, BlockPos center) {
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-5, -2, -5), center.m_7918_(5, 3, 5))) {
            if (isCueLight(level.m_8055_(pos))) {
                return pos.m_7949_();
            }
        }
        return null;
    }

    /**
     * Delegates to HushLightSabotage so both classes share one test for a cue light.
     */
    public boolean isCueLight(BlockState state) {
        return HushLightSabotage.isCueLight(state);
    }

    /** Per-player original block states for dimmed lights. */
    private final Map<UUID, Map<GlobalPos, BlockState>> dimmedByPlayer = new HashMap<>();

    /**
     * Dim nearby vanilla light sources when Hush is near the player,
     * and restore them when Hush leaves.
     */
    public void tickDimmingLights(ServerLevel level, ServerPlayer player, boolean hushNearby) {
        // While dimming is disabled in HushConfig this returns before the restore pass as well, so
        // lights already dimmed stay dimmed until clearDimmedLightsForPlayer runs or the setting
        // is turned back on.
        if (!com.selranor.thehush.config.HushConfig.lightDimmingEnabled()) {
            return;
        }
        java.util.UUID uuid = player.m_20148_();

        // Restore pass: only entries in this level's dimension whose position passes m_46749_ are
        // handled and removed; the rest stay for a later call in the right level or once that
        // check passes.
        if (!hushNearby) {
            Map<GlobalPos, BlockState> dimmed = dimmedByPlayer.get(uuid);
            if (dimmed != null) {
                dimmed.entrySet().removeIf(entry -> {
                    if (!entry.getKey().m_122640_().equals(level.m_46472_())) return false;
                    BlockPos pos1 = entry.getKey().m_122646_();
                    if (!level.m_46749_(pos1)) return false;
                    BlockState cur = level.m_8055_(pos1);
                    // The saved state is written back only if the block is still one of the three
                    // replacement blocks that getDimReplacement places; if something else stands
                    // there now, the entry is dropped and the block is left alone.
                    if (cur.m_60713_(Blocks.f_50139_) || cur.m_60713_(Blocks.f_50140_)
                            || cur.m_60713_(Blocks.f_50682_)) {
                        // Occasionally snuff the light out instead of restoring it
                        if (level.f_46441_.m_188501_() < 0.08F) {
                            // The 0.08 roll makes this an 8% chance per restored light.
                            level.m_7731_(pos1, Blocks.f_50033_.m_49966_(), 3);
                        } else {
                            level.m_7731_(pos1, entry.getValue(), 3);
                        }
                    }
                    return true;
                });
                // Removing the emptied inner map keeps dimmedByPlayer from holding an entry for
                // every player ever seen.
                if (dimmed.isEmpty()) {
                    dimmedByPlayer.remove(uuid);
                }
            }
            return;
        }

        // The LinkedHashMap restores lights in the order they were dimmed.
        Map<GlobalPos, BlockState> dimmed = dimmedByPlayer.computeIfAbsent(uuid,
                k -> new java.util.LinkedHashMap<>());
        boolean anyNew = false;
        BlockPos center = player.m_20183_();
        // Scans offsets -8..8, -3..3, -8..8 on every call while the flag is true, so lights that
        // come into range as the player moves are dimmed too.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-8, -3, -8), center.m_7918_(8, 3, 8))) {
            GlobalPos gp = GlobalPos.m_122643_(level.m_46472_(), pos.m_7949_());
            // Recorded positions are skipped before the state lookup, so a saved original is never
            // overwritten.
            if (dimmed.containsKey(gp)) continue;
            BlockState state = level.m_8055_(pos);
            BlockState replacement = getDimReplacement(state);
            if (replacement == null) continue;
            // The original is stored before the block is replaced, so a restore always has it.
            dimmed.put(gp, state);
            level.m_7731_(pos, replacement, 3);
            anyNew = true;
        }

        // One quiet sound per call however many lights were dimmed; the last two arguments are
        // 0.12 and 0.30 to 0.35.
        if (anyNew) {
            level.m_5594_(null, center, SoundEvents.f_215762_,
                    SoundSource.HOSTILE, 0.12F, 0.3F + level.f_46441_.m_188501_() * 0.05F);
        }
    }

    /**
     * Maps each of three light blocks to its counterpart, copying the WallTorchBlock property and
     * the LanternBlock hanging flag across so the replacement keeps the original's placement.
     * Returns null for anything else, which tickDimmingLights treats as not a light.
     */
    private BlockState getDimReplacement(BlockState state) {
        if (state.m_60713_(Blocks.f_50081_)) {
            return Blocks.f_50139_.m_49966_();
        }
        if (state.m_60713_(Blocks.f_50082_)) {
            return Blocks.f_50140_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.WallTorchBlock.f_58119_,
                            state.m_61143_(net.minecraft.world.level.block.WallTorchBlock.f_58119_));
        }
        if (state.m_60713_(Blocks.f_50681_)) {
            boolean hanging = state.m_61143_(net.minecraft.world.level.block.LanternBlock.f_153459_);
            return Blocks.f_50682_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.LanternBlock.f_153459_, hanging);
        }
        return null;
    }

    /**
     * Gaslight the player's home: open doors near the home base and mark
     * nearby chests as "tampered" via persistent data.
     */
    public void tryGaslightHome(ServerLevel level, ServerPlayer player, int routineScore) {
        if (!com.selranor.thehush.config.HushConfig.gaslightingEnabled()) return;
        double intensity = com.selranor.thehush.config.HushConfig.scareIntensity();
        // The required routineScore falls as intensity rises but never below 10: intensity 1 needs
        // 50, intensity 2 needs 25, and intensity 10 gives 5, which is raised to 10.
        int threshold = Math.max(10, (int)(50.0 / intensity));
        if (routineScore < threshold) {
            return;
        }
        long cellKey = HushMemory.getHighestVisitedCell(player);
        if (cellKey == 0L) {
            return;
        }
        // Converts the stored cell to the block at the cell's middle, with cells 8 wide and 4
        // tall: cell (2, 10, -3) gives (20, 42, -20).
        BlockPos cellCoords = BlockPos.m_122022_(cellKey);
        BlockPos homePos = new BlockPos(cellCoords.m_123341_() * 8 + 4,
                cellCoords.m_123342_() * 4 + 2,
                cellCoords.m_123343_() * 8 + 4);
        if (player.m_20275_(homePos.m_123341_() + 0.5, homePos.m_123342_() + 0.5, homePos.m_123343_() + 0.5) < 4096.0) {
            return;
        }

        // Any other player within the home block's box grown by 16 cancels the attempt without
        // setting a cooldown, so it is tried again on the next call.
        boolean anyWitness = level.m_6443_(ServerPlayer.class, new AABB(homePos).m_82400_(16.0),
                p -> !p.m_20148_().equals(player.m_20148_())).size() > 0;
        if (anyWitness) return;

        HushGaslightData gaslightData = HushGaslightData.get(level);
        java.util.UUID stableId = player.m_36316_().getId();
        // Cooldowns are stored in HushGaslightData against the m_36316_ id and compared with the
        // level's m_46467_ value.
        if (gaslightData.isOnCooldown(stableId, level.m_46467_())) {
            return;
        }

        // A failed 0.35 roll, 65% of attempts, sets a 1200 cooldown so the roll is not retried at
        // once.
        if (level.f_46441_.m_188501_() > 0.35F) {
            gaslightData.setCooldown(stableId, level.m_46467_() + 1200L);
            return;
        }

        boolean didSomething = false;

        // Open doors at home
        for (BlockPos pos : BlockPos.m_121940_(
                homePos.m_7918_(-10, -3, -10), homePos.m_7918_(10, 3, 10))) {
            if (!level.m_46749_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof DoorBlock)) continue;
            if (state.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER) continue;
            if (state.m_61143_(DoorBlock.f_52727_)) continue; // already open
            level.m_7731_(pos, state.m_61124_(DoorBlock.f_52727_, true), 3);
            BlockPos upper = pos.m_7494_();
            BlockState upperState = level.m_8055_(upper);
            if (upperState.m_60734_() instanceof DoorBlock) {
                level.m_7731_(upper, upperState.m_61124_(DoorBlock.f_52727_, true), 3);
            }
            didSomething = true;
        }

        // Track nearby chests as tampered
        for (BlockPos pos : BlockPos.m_121940_(
                homePos.m_7918_(-8, -3, -8), homePos.m_7918_(8, 3, 8))) {
            if (!level.m_46749_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (!state.m_204336_(FORGE_CHESTS)) continue;
            // Chests that HushNestSavedData marks as illusory in this dimension are not recorded.
            if (HushNestSavedData.get(level).isIllusoryChest(level.m_46472_(), pos)) continue;
            gaslightData.addTamperedChest(stableId, level.m_46472_(), pos);
            didSomething = true;
        }

        // At intensity 1 a successful run waits 1200 × (15 to 24) = 18000 to 28800 and an empty
        // run waits 3600; at intensity 4 the empty run's 900 is raised to 1200 by the floor on the
        // next line.
        long cooldown = didSomething ? (long)(1200L * (15 + level.f_46441_.m_188503_(10)) / intensity) : (long)(3600.0 / intensity); // 15-24 min or 3 min at intensity 1
        gaslightData.setCooldown(stableId, level.m_46467_() + Math.max(1200L, cooldown)); // minimum 60s
    }

    /** Restore all lights dimmed for the given player. */
    public void clearDimmedLightsForPlayer(MinecraftServer server, java.util.UUID uuid) {
        // Unlike the restore pass in tickDimmingLights, this resolves each entry's own dimension
        // through the server, so one call covers every dimension and never applies the snuff-out
        // roll.
        Map<GlobalPos, BlockState> dimmed = dimmedByPlayer.get(uuid);
        if (dimmed == null) return;
        dimmed.entrySet().removeIf(entry -> {
            ServerLevel level = server.m_129880_(entry.getKey().m_122640_());
            // Entries whose dimension does not resolve to a level are dropped, since there is
            // nowhere to restore into.
            if (level == null) return true;
            BlockPos pos = entry.getKey().m_122646_();
            if (!level.m_46749_(pos)) return false; // keep if chunk unloaded
            BlockState cur = level.m_8055_(pos);
            if (cur.m_60713_(Blocks.f_50139_) || cur.m_60713_(Blocks.f_50140_)
                    || cur.m_60713_(Blocks.f_50682_)) {
                level.m_7731_(pos, entry.getValue(), 3);
            }
            // Entries are removed even when the block changed after dimming, which leaves the
            // newer block in place.
            return true;
        });
        if (dimmed.isEmpty()) {
            dimmedByPlayer.remove(uuid);
        }
    }

    public void clearAllDimmedLights(MinecraftServer server) {
        // Iterates over a copy of the keys because clearDimmedLightsForPlayer removes entries from
        // dimmedByPlayer, which would break iteration over the live key set.
        for (var uuid : new ArrayList<>(dimmedByPlayer.keySet())) {
            clearDimmedLightsForPlayer(server, uuid);
        }
    }
}
