/*
 * Runs the Hush's tampering with a player's surroundings: it toggles unseen doors and levers,
 * briefly switches off lamps, furnaces and campfires, turns item frames and armor stands, plays
 * sounds placed near the player, dims light blocks while the Hush is close, and opens doors around
 * a remembered home while the player is far away. Callers pick the player and the moment; each
 * method runs its own checks and random gates. Dimmed lights are recorded per player with their
 * original states so they can be put back later. Soul-flame warnings are marked around a gaslit
 * home and given particles by tick until they expire.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushBlockUtils;
import com.selranor.thehush.util.HushPlayerCues;
import com.selranor.thehush.worldgen.HushGaslightData;
import com.selranor.thehush.worldgen.HushNestSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Kept as a HushManager, so tick runs per server level and clear wipes both tracking maps.
 */
public class HushBaseSabotageManager implements HushManager {

    private static boolean isChest(BlockState state) {
        return HushBlockUtils.isChest(state);
    }

    /**
     * Needs an eligible victim, a routine score of at least 30 and a 15% roll. Sound and toggle
     * are split: the creak plays at once and the actual toggle is scheduled a little later.
     */
    public void trySabotageDoors(ServerLevel level, ServerPlayer player, int routineScore) {
        if (!com.selranor.thehush.util.HushPlayerUtils.isEligibleVictim(player)) return;
        if (routineScore < 30 || level.f_46441_.m_188501_() > 0.15f) return;
        BlockPos center = player.m_20183_();
        List<BlockPos> candidateDoors = new ArrayList<>();
        // Scans a 17x5x17 box around the player. Only a door's lower half is taken, so a two-block
        // door counts once.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-8, -2, -8), center.m_7918_(8, 2, 8))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof DoorBlock && state.m_61143_(DoorBlock.f_52730_) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER
                    || state.m_60734_() instanceof TrapDoorBlock) {
                // Both vectors are normalized, so the dot is the cosine of the angle between where
                // the player looks and the block centre. Below 0.25 means more than about 75
                // degrees off the view line (straight behind gives -1), so only doors the player
                // is unlikely to be watching qualify.
                Vec3 toDoor = Vec3.m_82512_(pos).m_82546_(player.m_146892_()).m_82541_();
                double dot = player.m_20154_().m_82541_().m_82526_(toDoor);
                // The position is copied because the box iteration hands back one reused mutable
                // position.
                if (dot < 0.25) candidateDoors.add(pos.m_7949_());
            }
        }
        if (candidateDoors.isEmpty()) return;
        BlockPos doorPos = candidateDoors.get(level.f_46441_.m_188503_(candidateDoors.size()));
        BlockState state = level.m_8055_(doorPos);
        if (state.m_60734_() instanceof DoorBlock) {
            boolean isOpen = state.m_61143_(DoorBlock.f_52727_);
            // The sound is picked from the door's open state at the moment of the creak.
            net.minecraft.sounds.SoundEvent creak = isOpen ? net.minecraft.sounds.SoundEvents.f_12626_ : net.minecraft.sounds.SoundEvents.f_12627_;
            level.m_5594_(null, doorPos, creak, net.minecraft.sounds.SoundSource.BLOCKS, 0.45f, 0.55f + level.f_46441_.m_188501_() * 0.1f);
            // 15 + nextInt(8) gives a delay of 15 to 22 server ticks after the creak.
            int delay = 15 + level.f_46441_.m_188503_(8);
            level.m_7654_().m_6937_(new net.minecraft.server.TickTask(level.m_7654_().m_129921_() + delay, () -> {
                // By the time the task runs, the chunk may have unloaded or the block may be gone,
                // so both are checked again. The task flips whatever state the door has then, not
                // the state seen at the creak.
                if (!level.m_46749_(doorPos)) return;
                BlockState current = level.m_8055_(doorPos);
                if (!(current.m_60734_() instanceof DoorBlock)) return;
                boolean currentOpen = current.m_61143_(DoorBlock.f_52727_);
                com.selranor.thehush.util.HushWorldSafety.updateBlockStateIfSafe(level, doorPos, current.m_61124_(DoorBlock.f_52727_, !currentOpen), 3);
            }));
        } else if (state.m_60734_() instanceof TrapDoorBlock) {
            boolean isOpen = state.m_61143_(TrapDoorBlock.f_57514_);
            net.minecraft.sounds.SoundEvent creak = isOpen ? net.minecraft.sounds.SoundEvents.f_12628_ : net.minecraft.sounds.SoundEvents.f_12629_;
            level.m_5594_(null, doorPos, creak, net.minecraft.sounds.SoundSource.BLOCKS, 0.45f, 0.55f + level.f_46441_.m_188501_() * 0.1f);
            // Trapdoors move sooner, after 12 to 17 ticks.
            int delay = 12 + level.f_46441_.m_188503_(6);
            level.m_7654_().m_6937_(new net.minecraft.server.TickTask(level.m_7654_().m_129921_() + delay, () -> {
                if (!level.m_46749_(doorPos)) return;
                BlockState current = level.m_8055_(doorPos);
                if (!(current.m_60734_() instanceof TrapDoorBlock)) return;
                boolean currentOpen = current.m_61143_(TrapDoorBlock.f_57514_);
                com.selranor.thehush.util.HushWorldSafety.updateBlockStateIfSafe(level, doorPos, current.m_61124_(TrapDoorBlock.f_57514_, !currentOpen), 3);
            }));
        }
    }

    /**
     * Prefers a nearby light as the focus of the cue. With no light in range, it falls back to an
     * offset watching cue from the audio director, using a random first argument between 120 and
     * 240.
     */
    public void flickerRememberedLight(ServerLevel level, ServerPlayer player, HushAudioDirector audioDirector) {
        if (player.m_7500_() || player.m_5833_()) return;
        BlockPos lightPos = findNearbyLight(level, player.m_20183_());
        if (lightPos == null) {
            audioDirector.playOffsetCue(
                    level,
                    player,
                    ModSounds.HUSH_WATCHING.get(),
                    120.0d + level.f_46441_.m_188500_() * 120.0d,
                    4.0d,
                    0.22f,
                    0.75f
            );
            return;
        }
        // Eight faint particles sit just above the light's centre, and a quiet high-pitched click
        // comes from the light itself.
        HushPlayerCues.sendLocalParticles(
                level,
                player,
                net.minecraft.core.particles.ParticleTypes.f_123762_,
                lightPos.m_123341_() + 0.5,
                lightPos.m_123342_() + 0.8,
                lightPos.m_123343_() + 0.5,
                8,
                0.08,
                0.12,
                0.08,
                0.004
        );
        HushPlayerCues.playLocalSound(
                player,
                ModSounds.HUSH_CLICK.get(),
                net.minecraft.sounds.SoundSource.HOSTILE,
                lightPos.m_123341_() + 0.5,
                lightPos.m_123342_() + 0.5,
                lightPos.m_123343_() + 0.5,
                0.12f,
                1.65f,
                level.f_46441_
        );
    }

    /**
     * Scans an 11x6x11 box (one block further up than down) and returns a copy of the first cue
     * light in iteration order, or null when there is none.
     */
    public BlockPos findNearbyLight(ServerLevel level, BlockPos center) {
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-5, -2, -5), center.m_7918_(5, 3, 5))) {
            if (isCueLight(level.m_8055_(pos))) {
                return pos.m_7949_();
            }
        }
        return null;
    }

    public boolean isCueLight(BlockState state) {
        return HushLightSabotage.isCueLight(state);
    }

    /**
     * Puts back the original states recorded for one player. An entry in a dimension that no
     * longer exists is dropped. An entry in an unloaded chunk is kept so a later call can still
     * restore it, which means the player's map may survive this call.
     */
    public void clearDimmedLightsForPlayer(net.minecraft.server.MinecraftServer server, UUID uuid) {
        Map<GlobalPos, BlockState> dimmed = dimmedByPlayer.get(uuid);
        if (dimmed == null) return;
        dimmed.entrySet().removeIf(entry -> {
            ServerLevel level = server.m_129880_(entry.getKey().m_122640_());
            if (level == null) return true;
            BlockPos pos = entry.getKey().m_122646_();
            if (!level.m_46749_(pos)) return false;
            BlockState cur = level.m_8055_(pos);
            // The block is restored only if it is still one of the dimmed variants that
            // getDimReplacement produces, so a block changed since then is not overwritten. The
            // entry is discarded either way.
            if (cur.m_60713_(Blocks.f_50139_) || cur.m_60713_(Blocks.f_50140_) || cur.m_60713_(Blocks.f_50682_)) {
                level.m_7731_(pos, entry.getValue(), 3);
            }
            return true;
        });
        if (dimmed.isEmpty()) {
            dimmedByPlayer.remove(uuid);
        }
    }

    public void clearAllDimmedLights(net.minecraft.server.MinecraftServer server) {
        // The key set is copied first because clearDimmedLightsForPlayer can remove keys from
        // dimmedByPlayer while the loop is running.
        for (UUID uuid : new ArrayList<>(dimmedByPlayer.keySet())) {
            clearDimmedLightsForPlayer(server, uuid);
        }
    }

    /**
     * Restores and forgets every player's dimmed lights that sit in one chunk of this level, then
     * removes any player maps left empty.
     */
    public void clearDimmedLightsInChunk(ServerLevel level, net.minecraft.world.level.ChunkPos chunkPos) {
        for (var dimmed : dimmedByPlayer.values()) {
            dimmed.entrySet().removeIf(entry -> {
                GlobalPos gp = entry.getKey();
                if (!gp.m_122640_().equals(level.m_46472_())) return false;
                BlockPos pos = gp.m_122646_();
                // Shifting a block coordinate right by 4 gives its chunk coordinate, e.g. x = 37
                // gives 2 and x = -1 gives -1.
                if ((pos.m_123341_() >> 4) != chunkPos.f_45578_ || (pos.m_123343_() >> 4) != chunkPos.f_45579_) return false;
                BlockState cur = level.m_8055_(pos);
                if (cur.m_60713_(Blocks.f_50139_) || cur.m_60713_(Blocks.f_50140_) || cur.m_60713_(Blocks.f_50682_)) {
                    level.m_7731_(pos, entry.getValue(), 3);
                }
                return true;
            });
        }
        dimmedByPlayer.values().removeIf(Map::isEmpty);
    }

    /**
     * Player UUID to a map from dimmed position to the state it had before dimming. Inner maps are
     * created as LinkedHashMap, so entries keep the order they were dimmed in.
     */
    private final Map<UUID, Map<GlobalPos, BlockState>> dimmedByPlayer = new HashMap<>();

    /**
     * 20 ticks per second times 30 gives 600 ticks, the lifetime of a warning from its last
     * marking.
     */
    private static final int SOUL_FLAME_WARNING_TICKS = 20 * 30;
    /**
     * Roll per warned position per tick. At 5% over 20 ticks, that averages about one particle per
     * second per position.
     */
    private static final float SOUL_FLAME_TICK_CHANCE = 0.05f;

    /**
     * Warned light position to the game time at which its warning ends.
     */
    private final java.util.Map<GlobalPos, Long> soulFlameWarnings = new ConcurrentHashMap<>();

    /**
     * Marks every light of the three undimmed types within a cube of the given radius. Radius 12
     * means 25 cubed, or 15,625 blocks read. Marking again only pushes the expiry later.
     */
    private void arriveSoulFlameWarning(ServerLevel level, BlockPos center, int radius) {
        if (!com.selranor.thehush.config.HushConfig.soulFlameWarningsEnabled()) return;
        long expiry = level.m_46467_() + SOUL_FLAME_WARNING_TICKS;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -radius, -radius), center.m_7918_(radius, radius, radius))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60713_(Blocks.f_50081_) || state.m_60713_(Blocks.f_50082_) || state.m_60713_(Blocks.f_50681_)) {
                soulFlameWarnings.put(GlobalPos.m_122643_(level.m_46472_(), pos.m_7949_()), expiry);
            }
        }
    }

    @Override
    public void tick(ServerLevel level) {
        // Each level's tick handles only warnings in its own dimension. Expired ones are removed
        // even when unloaded, unexpired unloaded ones wait, and loaded ones get a single particle
        // on a 5% roll.
        if (soulFlameWarnings.isEmpty()) return;
        long now = level.m_46467_();
        soulFlameWarnings.entrySet().removeIf(entry -> {
            GlobalPos gp = entry.getKey();
            if (!gp.m_122640_().equals(level.m_46472_())) return false;
            if (now >= entry.getValue()) return true;
            BlockPos pos = gp.m_122646_();
            if (!level.m_46749_(pos)) return false;
            if (level.f_46441_.m_188501_() < SOUL_FLAME_TICK_CHANCE) {
                level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123745_,
                        pos.m_123341_() + 0.5, pos.m_123342_() + 0.6, pos.m_123343_() + 0.5,
                        1, 0.05, 0.05, 0.05, 0.0);
            }
            return false;
        });
    }

    /**
     * Called per player with whether the Hush is near. When it is not, every tracked light of this
     * player in this level is put back. When it is, lights around the player are swapped for dim
     * variants and recorded.
     */
    public void tickDimmingLights(ServerLevel level, ServerPlayer player, boolean hushNearby) {
        if (!com.selranor.thehush.config.HushConfig.lightDimmingEnabled()) return;
        UUID uuid = player.m_20148_();
        if (!hushNearby) {
            Map<GlobalPos, BlockState> dimmed = dimmedByPlayer.get(uuid);
            if (dimmed != null) {
                dimmed.entrySet().removeIf(entry -> {
                    if (!entry.getKey().m_122640_().equals(level.m_46472_())) return false;
                    BlockPos pos = entry.getKey().m_122646_();
                    if (!level.m_46749_(pos)) return false;
                    BlockState cur = level.m_8055_(pos);
                    // As in the other restore paths, only blocks still in a dimmed variant are
                    // touched. On an 8% roll, the default state of Blocks.f_50033_ is placed
                    // instead of the recorded original. Loaded entries in this dimension are
                    // dropped whether or not a block was set.
                    if (cur.m_60713_(Blocks.f_50139_) || cur.m_60713_(Blocks.f_50140_) || cur.m_60713_(Blocks.f_50682_)) {
                        if (level.f_46441_.m_188501_() < 0.08f) {
                            com.selranor.thehush.util.HushWorldSafety.setBlockIfSafe(level, pos, Blocks.f_50033_.m_49966_(), 3);
                        } else {
                            com.selranor.thehush.util.HushWorldSafety.setBlockIfSafe(level, pos, entry.getValue(), 3);
                        }
                    }
                    return true;
                });
                if (dimmed.isEmpty()) dimmedByPlayer.remove(uuid);
            }
            return;
        }
        // Scans a 17x7x17 box around the player.
        Map<GlobalPos, BlockState> dimmed = dimmedByPlayer.computeIfAbsent(uuid, k -> new java.util.LinkedHashMap<>());
        boolean anyNew = false;
        BlockPos center = player.m_20183_();
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-8, -3, -8), center.m_7918_(8, 3, 8))) {
            BlockState state = level.m_8055_(pos);
            BlockState replacement = getDimReplacement(state);
            if (replacement != null) {
                GlobalPos gp = GlobalPos.m_122643_(level.m_46472_(), pos.m_7949_());
                // An already-tracked position is skipped so its recorded original is never
                // replaced by the dim variant. A light dimmed by another player is already a
                // variant, so getDimReplacement returns null and it is not tracked twice.
                if (!dimmed.containsKey(gp)) {
                    // The original is recorded only when the safe setter reports the swap
                    // happened, so a refused block is never restored later.
                    if (com.selranor.thehush.util.HushWorldSafety.setBlockIfSafe(level, pos, replacement, 3)) {
                        dimmed.put(gp, state);
                        anyNew = true;
                    }
                }
            }
        }
        // One heartbeat per call, however many lights went dim.
        if (anyNew) {
            level.m_5594_(null, center, com.selranor.thehush.init.ModSounds.HUSH_HEARTBEAT.get(), net.minecraft.sounds.SoundSource.HOSTILE, 0.4f, 0.75f + level.f_46441_.m_188501_() * 0.1f);
        }
    }

    /**
     * Maps each of the three light types to the dim variant that the restore checks look for. The
     * wall type keeps its facing and the lantern type keeps its hanging flag, so the block stays
     * attached. Any other state gives null.
     */
    private BlockState getDimReplacement(BlockState state) {
        if (state.m_60713_(Blocks.f_50081_)) {
            return Blocks.f_50139_.m_49966_();
        }
        if (state.m_60713_(Blocks.f_50082_)) {
            return Blocks.f_50140_.m_49966_().m_61124_(net.minecraft.world.level.block.WallTorchBlock.f_58119_, state.m_61143_(net.minecraft.world.level.block.WallTorchBlock.f_58119_));
        }
        if (state.m_60713_(Blocks.f_50681_)) {
            boolean hanging = state.m_61143_(net.minecraft.world.level.block.LanternBlock.f_153459_);
            return Blocks.f_50682_.m_49966_().m_61124_(net.minecraft.world.level.block.LanternBlock.f_153459_, hanging);
        }
        return null;
    }


    /**
     * Needs the player to have built up routine in one place, to be at least 64 blocks away from
     * it, and to have no other player within 16 blocks of it. When all hold, it opens closed doors
     * and lists chests around that spot as tampered.
     */
    public void tryGaslightHome(ServerLevel level, ServerPlayer player, int routineScore) {
        if (!com.selranor.thehush.config.HushConfig.gaslightingEnabled()) return;
        double intensity = com.selranor.thehush.config.HushConfig.scareIntensity();
        // The threshold scales down with intensity and never drops below 10. Intensity 1.0 gives
        // 50, 2.0 gives 25, and 10.0 would give 5 but is raised to 10.
        int threshold = Math.max(10, (int) (50.0 / intensity));
        if (routineScore < threshold) return;

        long cellKey = com.selranor.thehush.util.HushMemory.getHighestVisitedCell(player);
        // -1 and 0 are both treated as no recorded cell.
        if (cellKey == -1L || cellKey == 0L) return;
        // Memory cells are 8x4x8 blocks; aim at the middle of the cell
        BlockPos cellCoords = BlockPos.m_122022_(cellKey);
        BlockPos homePos = new BlockPos(
                cellCoords.m_123341_() * 8 + 4,
                cellCoords.m_123342_() * 4 + 2,
                cellCoords.m_123343_() * 8 + 4
        );

        // The distance is compared squared: 4096 is 64 blocks, so this fires only when the player
        // is well away from home.
        if (player.m_20275_(homePos.m_123341_() + 0.5, homePos.m_123342_() + 0.5, homePos.m_123343_() + 0.5) < 64.0 * 64.0) return;
        if (!level.m_6443_(ServerPlayer.class, new net.minecraft.world.phys.AABB(homePos).m_82400_(16.0), p -> !p.m_20148_().equals(player.m_20148_())).isEmpty()) return;

        HushGaslightData gaslightData = HushGaslightData.get(level);
        UUID stableId = player.m_20148_();
        if (gaslightData.isOnCooldown(stableId, level.m_46467_())) return;

        // Only 35% of eligible calls act. The rest cost a one-minute (1200-tick) cooldown, so the
        // roll is not retried every tick.
        if (level.f_46441_.m_188501_() > 0.35f) {
            gaslightData.setCooldown(stableId, level.m_46467_() + 1200);
            return;
        }

        boolean didSomething = false;
        BlockPos firstOpenedDoor = null;

        // Doors within a 21x7x21 box are opened. Unloaded blocks, upper halves and doors already
        // open are skipped.
        for (BlockPos pos : BlockPos.m_121940_(homePos.m_7918_(-10, -3, -10), homePos.m_7918_(10, 3, 10))) {
            if (!level.m_46749_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof DoorBlock)
                    || state.m_61143_(DoorBlock.f_52730_)
                    != net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER) {
                continue;
            }
            if (state.m_61143_(DoorBlock.f_52727_)) continue;
            BlockPos upper = pos.m_7494_();
            BlockState upperState = level.m_8055_(upper);
            // When the upper half is a door, both halves are opened in one safety-checked update,
            // so a door is never left half open. A refused update skips that door.
            if (upperState.m_60734_() instanceof DoorBlock) {
                if (!com.selranor.thehush.util.HushWorldSafety.updateBlockStatesIfSafe(level,
                        java.util.Map.of(pos, state.m_61124_(DoorBlock.f_52727_, true), upper, upperState.m_61124_(DoorBlock.f_52727_, true)), 3)) {
                    continue;
                }
            } else {
                if (!com.selranor.thehush.util.HushWorldSafety.updateBlockStateIfSafe(level, pos, state.m_61124_(DoorBlock.f_52727_, true), 3)) {
                    continue;
                }
            }
            if (firstOpenedDoor == null) firstOpenedDoor = pos.m_7949_();
            didSomething = true;
        }

        // Only the first door opened gets an armor stand turned to face it.
        if (firstOpenedDoor != null) tryTurnArmorStand(level, firstOpenedDoor);

        HushNestSavedData nestData = HushNestSavedData.get(level);
        // Chests are not changed here. Each chest in a 17x7x17 box that the nest data does not
        // mark as illusory is recorded as tampered. Finding one counts as having done something
        // even when no door opened.
        for (BlockPos pos : BlockPos.m_121940_(homePos.m_7918_(-8, -3, -8), homePos.m_7918_(8, 3, 8))) {
            if (!level.m_46749_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (!isChest(state)) continue;
            if (nestData.isIllusoryChest(level.m_46472_(), pos)) continue;
            gaslightData.addTamperedChest(stableId, level.m_46472_(), pos);
            didSomething = true;
        }

        if (didSomething) {
            arriveSoulFlameWarning(level, homePos, 12);
        }

        // On success, 1200 * (15..24) / intensity: at intensity 1.0 that is 18,000 to 28,800
        // ticks. Otherwise it is 3600 / intensity. Either way there is a floor of 1200 ticks.
        long cooldown = didSomething
                ? (long)(1200L * (15 + level.f_46441_.m_188503_(10)) / intensity)
                : (long)(3600.0 / intensity);
        gaslightData.setCooldown(stableId, level.m_46467_() + Math.max(1200L, cooldown));
    }

    public void tryPlayPhantomBlockSound(ServerLevel level, ServerPlayer player) {
        if (player.m_7500_() || player.m_5833_()) return;
        // With the -sin/cos direction form used below, an offset of 180 degrees from the player's
        // yaw is straight behind. Adding 120 to 240 degrees keeps the sound within 60 degrees of
        // that, 4 to 10 blocks out and up to a block above or below.
        double angle = player.m_146908_() + 120.0 + level.f_46441_.m_188500_() * 120.0;
        double dist = 4.0 + level.f_46441_.m_188500_() * 6.0;
        double sx = player.m_20185_() - Math.sin(Math.toRadians(angle)) * dist;
        double sz = player.m_20189_() + Math.cos(Math.toRadians(angle)) * dist;
        double sy = player.m_20186_() + level.f_46441_.m_188500_() * 2.0 - 1.0;
        // One of four block sounds is chosen at random. Volume varies from 0.35 to 0.6 and pitch
        // from 0.7 to 1.1.
        net.minecraft.sounds.SoundEvent[] sounds = {
                net.minecraft.sounds.SoundEvents.f_12447_,
                net.minecraft.sounds.SoundEvents.f_12635_,
                net.minecraft.sounds.SoundEvents.f_11993_,
                net.minecraft.sounds.SoundEvents.f_11988_
        };
        net.minecraft.sounds.SoundEvent sound = sounds[level.f_46441_.m_188503_(sounds.length)];
        com.selranor.thehush.util.HushPlayerCues.playLocalSound(
                player,
                sound,
                net.minecraft.sounds.SoundSource.BLOCKS,
                sx,
                sy,
                sz,
                0.35f + level.f_46441_.m_188501_() * 0.25f,
                0.7f + level.f_46441_.m_188501_() * 0.4f,
                level.f_46441_
        );
    }

    /**
     * Makes up to 8 random probes in an 11x5x11 box around the player. A bell rings on a 5% roll
     * and ends the method; otherwise probing goes on. The first lamp, furnace-type or campfire
     * block found ends the method whether or not it could be switched off. Other blocks lead to
     * the next probe.
     */
    public void tryFlickerRandomBlock(ServerLevel level, ServerPlayer player) {
        if (player.m_7500_() || player.m_5833_()) return;
        BlockPos center = player.m_20183_();
        for (int i = 0; i < 8; i++) {
            int x = center.m_123341_() + level.f_46441_.m_188503_(11) - 5;
            int z = center.m_123343_() + level.f_46441_.m_188503_(11) - 5;
            int y = center.m_123342_() + level.f_46441_.m_188503_(5) - 2;
            BlockPos probe = new BlockPos(x, y, z);
            if (!level.m_46749_(probe)) continue;
            BlockState state = level.m_8055_(probe);

            if (state.m_60734_() instanceof net.minecraft.world.level.block.BellBlock) {
                if (level.f_46441_.m_188501_() < 0.05f) {
                    level.m_5594_(null, probe, net.minecraft.sounds.SoundEvents.f_11699_, net.minecraft.sounds.SoundSource.BLOCKS,
                            0.6f, 0.7f + level.f_46441_.m_188501_() * 0.3f);
                    return;
                }
                continue;
            }

            if (state.m_60713_(Blocks.f_50261_)) {
                // An unlit lamp still ends the search here, without trying the remaining probes.
                if (!state.m_61143_(net.minecraft.world.level.block.RedstoneLampBlock.f_55654_)) return;
                if (!com.selranor.thehush.util.HushWorldSafety.updateBlockStateIfSafe(level, probe, state.m_61124_(net.minecraft.world.level.block.RedstoneLampBlock.f_55654_, false), 3)) return;
                int delay = 4 + level.f_46441_.m_188503_(8);
                // The lamp is relit 4 to 11 ticks later, but only if the position is loaded, still
                // a lamp that has the lit property, and still unlit. This way a lamp changed in
                // between is left alone.
                level.m_7654_().m_6937_(new net.minecraft.server.TickTask(level.m_7654_().m_129921_() + delay, () -> {
                    if (!level.m_46749_(probe)) return;
                    BlockState cur = level.m_8055_(probe);
                    if (!cur.m_60713_(Blocks.f_50261_)) return;
                    if (!cur.m_61138_(net.minecraft.world.level.block.RedstoneLampBlock.f_55654_)) return;
                    if (cur.m_61143_(net.minecraft.world.level.block.RedstoneLampBlock.f_55654_)) return;
                    level.m_7731_(probe, cur.m_61124_(net.minecraft.world.level.block.RedstoneLampBlock.f_55654_, true), 3);
                }));
                return;
            }

            if (state.m_60713_(Blocks.f_50094_) || state.m_60713_(Blocks.f_50620_) || state.m_60713_(Blocks.f_50619_)) {
                if (!state.m_61143_(net.minecraft.world.level.block.AbstractFurnaceBlock.f_48684_)) return;
                // The exact block type is captured so the relight task only acts if the same
                // furnace type is still there. The delay is 6 to 15 ticks.
                net.minecraft.world.level.block.Block block = state.m_60734_();
                if (!com.selranor.thehush.util.HushWorldSafety.updateBlockStateIfSafe(level, probe, state.m_61124_(net.minecraft.world.level.block.AbstractFurnaceBlock.f_48684_, false), 3)) return;
                int delay = 6 + level.f_46441_.m_188503_(10);
                level.m_7654_().m_6937_(new net.minecraft.server.TickTask(level.m_7654_().m_129921_() + delay, () -> {
                    if (!level.m_46749_(probe)) return;
                    BlockState cur = level.m_8055_(probe);
                    if (!cur.m_60713_(block)) return;
                    if (!cur.m_61138_(net.minecraft.world.level.block.AbstractFurnaceBlock.f_48684_)) return;
                    if (cur.m_61143_(net.minecraft.world.level.block.AbstractFurnaceBlock.f_48684_)) return;
                    level.m_7731_(probe, cur.m_61124_(net.minecraft.world.level.block.AbstractFurnaceBlock.f_48684_, true), 3);
                }));
                return;
            }

            if (state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_)) {
                if (!state.m_61143_(net.minecraft.world.level.block.CampfireBlock.f_51227_)) return;
                // Campfires follow the same pattern with a shorter delay of 3 to 8 ticks.
                net.minecraft.world.level.block.Block block = state.m_60734_();
                if (!com.selranor.thehush.util.HushWorldSafety.updateBlockStateIfSafe(level, probe, state.m_61124_(net.minecraft.world.level.block.CampfireBlock.f_51227_, false), 3)) return;
                int delay = 3 + level.f_46441_.m_188503_(6);
                level.m_7654_().m_6937_(new net.minecraft.server.TickTask(level.m_7654_().m_129921_() + delay, () -> {
                    if (!level.m_46749_(probe)) return;
                    BlockState cur = level.m_8055_(probe);
                    if (!cur.m_60713_(block)) return;
                    if (!cur.m_61138_(net.minecraft.world.level.block.CampfireBlock.f_51227_)) return;
                    if (cur.m_61143_(net.minecraft.world.level.block.CampfireBlock.f_51227_)) return;
                    level.m_7731_(probe, cur.m_61124_(net.minecraft.world.level.block.CampfireBlock.f_51227_, true), 3);
                }));
                return;
            }
        }
    }


    public void tryRotateItemFrame(ServerLevel level, ServerPlayer player) {
        if (player.m_7500_() || player.m_5833_()) return;
        // Looks in the player's bounding box grown by 6 blocks. Only frames that are alive and not
        // removed count.
        net.minecraft.world.phys.AABB searchBox = player.m_20191_().m_82400_(6.0);
        List<net.minecraft.world.entity.decoration.ItemFrame> frames = level.m_6443_(
                net.minecraft.world.entity.decoration.ItemFrame.class, searchBox,
                f -> f.m_6084_() && !f.m_213877_()
        );
        if (frames.isEmpty()) return;
        net.minecraft.world.entity.decoration.ItemFrame frame = frames.get(level.f_46441_.m_188503_(frames.size()));
        // Adds 1 to 3 steps to one random frame's current rotation.
        frame.m_31770_(frame.m_31823_() + 1 + level.f_46441_.m_188503_(3));
    }

    public void tryPlayPhantomStep(ServerLevel level, ServerPlayer player) {
        if (player.m_7500_() || player.m_5833_()) return;
        // Picks a direction uniformly around the player, 1.5 to 4.5 blocks out at foot height. The
        // sound is very quiet (0.08) with a low pitch of 0.5 to 0.8.
        double angle = level.f_46441_.m_188500_() * Math.PI * 2;
        double dist = 1.5 + level.f_46441_.m_188500_() * 3.0;
        double sx = player.m_20185_() + Math.cos(angle) * dist;
        double sz = player.m_20189_() + Math.sin(angle) * dist;
        net.minecraft.sounds.SoundEvent[] steps = {
                net.minecraft.sounds.SoundEvents.f_12591_,
                net.minecraft.sounds.SoundEvents.f_12450_,
                net.minecraft.sounds.SoundEvents.f_11992_,
                net.minecraft.sounds.SoundEvents.f_11997_
        };
        net.minecraft.sounds.SoundEvent step = steps[level.f_46441_.m_188503_(steps.length)];
        com.selranor.thehush.util.HushPlayerCues.playLocalSound(
                player,
                step,
                net.minecraft.sounds.SoundSource.HOSTILE,
                sx,
                player.m_20186_(),
                sz,
                0.08f,
                0.5f + level.f_46441_.m_188501_() * 0.3f,
                level.f_46441_
        );
    }

    /**
     * Like door sabotage, it picks a random lever in a 13x5x13 box among those more than about 75
     * degrees off the player's view line.
     */
    public void tryFlipLever(ServerLevel level, ServerPlayer player) {
        if (!com.selranor.thehush.config.HushConfig.leverTamperingEnabled()) return;
        if (player.m_7500_() || player.m_5833_()) return;
        BlockPos center = player.m_20183_();
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-6, -2, -6), center.m_7918_(6, 2, 6))) {
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof LeverBlock)) continue;
            Vec3 toLever = Vec3.m_82512_(pos).m_82546_(player.m_146892_()).m_82541_();
            double dot = player.m_20154_().m_82541_().m_82526_(toLever);
            if (dot < 0.25) candidates.add(pos.m_7949_());
        }
        if (candidates.isEmpty()) return;
        BlockPos leverPos = candidates.get(level.f_46441_.m_188503_(candidates.size()));
        BlockState state = level.m_8055_(leverPos);
        if (state.m_60734_() instanceof LeverBlock lever) {
            if (com.selranor.thehush.util.HushWorldSafety.isBlockProtected(level, leverPos)) return;
            // The lever's own toggle method changes the block and returns the new state. Its
            // powered flag chooses the pitch: 0.6 when powered, 0.5 when not.
            BlockState newState = lever.m_54676_(state, level, leverPos);
            level.m_5594_(null, leverPos, net.minecraft.sounds.SoundEvents.f_12088_,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.3f,
                    newState.m_61143_(LeverBlock.f_54622_) ? 0.6f : 0.5f);
        }
    }

    /**
     * Turns one random qualifying armor stand within 8 blocks so that it faces the centre of
     * facePos.
     */
    public void tryTurnArmorStand(ServerLevel level, BlockPos facePos) {
        if (!com.selranor.thehush.config.HushConfig.armorStandTamperingEnabled()) return;
        net.minecraft.world.phys.AABB searchBox = new net.minecraft.world.phys.AABB(facePos).m_82400_(8.0);
        List<ArmorStand> stands = level.m_6443_(ArmorStand.class, searchBox,
                s -> s.m_6084_() && !s.m_213877_() && !s.m_31677_());
        if (stands.isEmpty()) return;
        ArmorStand stand = stands.get(level.f_46441_.m_188503_(stands.size()));
        double dx = (facePos.m_123341_() + 0.5) - stand.m_20185_();
        double dz = (facePos.m_123343_() + 0.5) - stand.m_20189_();
        // Subtracting 90 degrees from the atan2 angle converts it to entity yaw. A target straight
        // at +z (dx 0, dz 1) gives atan2 90 and yaw 0, which faces +z.
        float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // The same yaw goes to all three rotation setters so body and head stay aligned.
        stand.m_146922_(yaw);
        stand.m_5618_(yaw);
        stand.m_5616_(yaw);
    }


    /**
     * Empties both maps without putting dimmed lights back. clearAllDimmedLights is the path that
     * restores them.
     */
    @Override
    public void clear() {
        dimmedByPlayer.clear();
        soulFlameWarnings.clear();
    }
}
