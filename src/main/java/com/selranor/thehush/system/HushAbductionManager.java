/*
 * Builds, decorates and later collapses a small ellipsoidal room at a distance from a player.
 * findSafeAbductionRoomPos picks a random origin that passes a replaceability check.
 * carveAbductionRoom re-checks that origin, writes the shell and interior, and then adds fixtures,
 * scenes, optional puzzle lights, a book and particles. The player's room origin is read from the
 * "HushAbductionRoom" int array in persistent data, and rooms are listed in HushAbductionRoomData.
 * tickAbductionRoomDecay and completeEscape use both records and hand off to tryCollapseRoom. That
 * method fills the room in once nobody qualifying is inside and every position passes the level
 * check.
 */
package com.selranor.thehush.system;

import com.mojang.logging.LogUtils;
import com.selranor.thehush.block.HushPuzzleLightBlock;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushWorldSafety;
import com.selranor.thehush.worldgen.HushAbductionRoomData;
import com.selranor.thehush.worldgen.blueprint.HushArchitectureBuilder;
import com.selranor.thehush.worldgen.blueprint.HushSceneDecorator;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Every room method works on the same box, origin offsets x and z in -4..4 and y in -2..3. The
 * AABBs here add 1 to the upper corner so that the 9x6x9 block cube is fully covered.
 */
public final class HushAbductionManager implements HushManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int ABDUCTION_MIN_DISTANCE = 48;
    private static final int ABDUCTION_RANDOM_DISTANCE = 96;
    private static final int ABDUCTION_ROOM_MARGIN = 7;
    private static final int ABDUCTION_ROOM_ATTEMPTS = 32;

    // Precomputes a slightly noisy ellipsoid covering offsets x/z in [-4, 4] and y in [-2, 3].
    private static boolean[][][] buildInsideRoomTable() {
        // The array sizes are 9, 6 and 9, one slot per offset, and an offset is turned into an
        // index by adding 4 or 2.
        boolean[][][] table = new boolean[9][6][9];
        for (int ox = -4; ox <= 4; ++ox) {
            for (int oy = -2; oy <= 3; ++oy) {
                for (int oz = -4; oz <= 4; ++oz) {
                    // Shifting y by half a block moves the ellipsoid's centre up, which makes the
                    // room taller above the origin than below it.
                    double sy = (double)oy - 0.5;
                    double n = Math.sin((double)ox * 1.4) * Math.cos((double)oz * 1.1) * 0.1 + Math.sin((double)oy * 1.7) * 0.07;
                    // Worked values: at (0,0,0), n is 0 and e is 0.25/6.25 = 0.04, so the cell is
                    // inside. At (4,0,0), n is about -0.063 and e is about 1.306 + 0.04 - 0.063 =
                    // 1.28, so the cell is outside. At (3,0,0), e is about 0.69, so it is inside.
                    // At the centre column, oy -2 gives about 1.02 (outside) and oy 3 gives about
                    // 0.94 (inside).
                    double e = (double)ox * (double)ox / 12.25 + sy * sy / 6.25 + (double)oz * (double)oz / 12.25 + n;
                    table[ox + 4][oy + 2][oz + 4] = e <= 1.0;
                }
            }
        }
        return table;
    }

    private static final boolean[][][] INSIDE_ROOM_TABLE = HushAbductionManager.buildInsideRoomTable();

    private static boolean isInsideRoom(int ox, int oy, int oz) {
        // Any offset beyond the table counts as outside. This lets isShellBlock probe neighbours
        // past the edge without an index error.
        if (ox < -4 || ox > 4 || oy < -2 || oy > 3 || oz < -4 || oz > 4) {
            return false;
        }
        return INSIDE_ROOM_TABLE[ox + 4][oy + 2][oz + 4];
    }

    // A shell block is inside the room but has at least one neighbour outside it.
    private static boolean isShellBlock(int ox, int oy, int oz) {
        if (!HushAbductionManager.isInsideRoom(ox, oy, oz)) {
            return false;
        }
        return !HushAbductionManager.isInsideRoom(ox + 1, oy, oz) || !HushAbductionManager.isInsideRoom(ox - 1, oy, oz) || !HushAbductionManager.isInsideRoom(ox, oy + 1, oz) || !HushAbductionManager.isInsideRoom(ox, oy - 1, oz) || !HushAbductionManager.isInsideRoom(ox, oy, oz + 1) || !HushAbductionManager.isInsideRoom(ox, oy, oz - 1);
    }

    /**
     * Collapse only overwrites blocks whose type is in this set, plus puzzle lights and states
     * passing m_60795_. Every state used by shellState, placeVariantDetails and the interior fill
     * appears here. Any other block type in the cube is left standing on collapse.
     */
    private static final Set<net.minecraft.world.level.block.Block> ROOM_BLOCK_TYPES = Set.of(Blocks.f_152589_, Blocks.f_152594_, Blocks.f_152559_, Blocks.f_152595_, Blocks.f_50079_, Blocks.f_50000_, Blocks.f_152550_, Blocks.f_152551_, Blocks.f_152555_, Blocks.f_50723_, Blocks.f_50080_, Blocks.f_50136_, Blocks.f_50627_, Blocks.f_50310_, Blocks.f_50312_, Blocks.f_152523_, Blocks.f_152524_, Blocks.f_50088_, Blocks.f_152598_, Blocks.f_49994_, Blocks.f_50741_, Blocks.f_50479_, Blocks.f_50084_, Blocks.f_50682_, Blocks.f_50735_, Blocks.f_50736_, Blocks.f_50730_, Blocks.f_50737_, Blocks.f_50708_, Blocks.f_50137_, Blocks.f_50138_, Blocks.f_50655_, Blocks.f_50697_, Blocks.f_50656_, Blocks.f_50197_, Blocks.f_50713_, Blocks.f_50452_, Blocks.f_49998_, Blocks.f_50706_, Blocks.f_50453_, Blocks.f_50135_, Blocks.f_50139_, Blocks.f_50134_, Blocks.f_152537_, Blocks.f_152588_);

    /**
     * Returns null when the dimension is Level.f_46430_, when no vertical window exists, or after
     * 32 failed random tries. A non-null result has passed isSafeAbductionRoom and the
     * level.m_6857_() check.
     */
    public BlockPos findSafeAbductionRoomPos(ServerLevel level, ServerPlayer player) {
        int minY;
        int maxY;
        if (level.m_46472_().equals(Level.f_46430_)) {
            return null;
        }
        if (level.m_46472_().equals(Level.f_46429_)) {
            // In the Level.f_46429_ dimension, the window is the player's block Y ±20, passed
            // through Mth.m_14045_ with 36 and 105. The fallback below also uses 36 and 105.
            minY = Mth.m_14045_(player.m_146904_() - 20, 36, 105);
            maxY = Mth.m_14045_(player.m_146904_() + 20, 36, 105);
            if (maxY < minY) {
                minY = 36;
                maxY = 105;
            }
        } else {
            // Otherwise the window runs from 24 below to 16 above the player, and is at least 10
            // tall. It is kept 7 above m_141937_() and 15 below m_5736_(). For example, with
            // m_141937_() at -64, m_5736_() at 62 and the player at y 64, minY = max(-57, 40) = 40
            // and maxY = min(47, max(50, 80)) = 47.
            minY = Math.max(level.m_141937_() + 7, player.m_146904_() - 24);
            maxY = Math.min(level.m_5736_() - 15, Math.max(minY + 10, player.m_146904_() + 16));
            if (maxY < minY) {
                // When the window is inverted, the search falls back to a band starting 7 above
                // m_141937_(), capped at y 32 or 7 below m_151558_(). If that band is inverted
                // too, the check after this returns null.
                minY = level.m_141937_() + 7;
                maxY = Math.min(32, level.m_151558_() - 7);
            }
        }
        if (maxY < minY) {
            return null;
        }
        for (int i = 0; i < 32; ++i) {
            // Candidates are spread uniformly in angle, at a horizontal distance of 48 to 144
            // blocks (48 plus 0..96) from the player, at a uniform Y in [minY, maxY].
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double distance = 48 + level.f_46441_.m_188503_(97);
            int x = (int)Math.round(player.m_20185_() + Math.cos(angle) * distance);
            int z = (int)Math.round(player.m_20189_() + Math.sin(angle) * distance);
            int y = minY + level.f_46441_.m_188503_(maxY - minY + 1);
            BlockPos origin = new BlockPos(x, y, z);
            if (!this.isSafeAbductionRoom(level, origin) || !level.m_6857_().m_61937_(origin)) continue;
            return origin;
        }
        return null;
    }

    private boolean isSafeAbductionRoom(ServerLevel level, BlockPos origin) {
        // The player search inflates this box by 4 blocks, so a non-m_7500_, non-m_5833_ player
        // within 4 blocks of the cube blocks the spot.
        AABB safetyBox = new AABB(origin.m_123341_() - 4, origin.m_123342_() - 2, origin.m_123343_() - 4, origin.m_123341_() + 4 + 1, origin.m_123342_() + 3 + 1, origin.m_123343_() + 4 + 1);
        if (!level.m_6443_(Player.class, safetyBox.m_82400_(4.0), player -> !player.m_7500_() && !player.m_5833_()).isEmpty()) {
            return false;
        }
        for (int ox = -4; ox <= 4; ++ox) {
            for (int oy = -2; oy <= 3; ++oy) {
                for (int oz = -4; oz <= 4; ++oz) {
                    // The whole 9x6x9 cube must pass canReplaceForRoom, not just the ellipsoid
                    // cells, so the corners are checked even though they are never carved.
                    if (HushWorldSafety.canReplaceForRoom(level, origin.m_7918_(ox, oy, oz))) continue;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns false without leaving blocks changed when the safety check fails or any cell write
     * is refused. Decorations that run after the carve do not affect the result.
     */
    public boolean carveAbductionRoom(ServerLevel level, BlockPos origin) {
        if (level.m_46472_().equals(Level.f_46430_)) {
            return false;
        }
        // The check is repeated because the world may have changed since the origin was found, and
        // callers may pass an origin that findSafeAbductionRoomPos did not produce.
        if (!this.isSafeAbductionRoom(level, origin)) {
            return false;
        }
        // The variant (0, 1 or 2) picks the shell palette and the fixtures. The exit angle gives a
        // horizontal unit vector that shellState uses to mark one side of the wall.
        int variant = level.f_46441_.m_188503_(3);
        double exitAngle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        double exitDx = Math.cos(exitAngle);
        double exitDz = Math.sin(exitAngle);
        ArrayList<Map.Entry<BlockPos, BlockState>> savedBlocks = new ArrayList<Map.Entry<BlockPos, BlockState>>();
        for (int ox = -4; ox <= 4; ++ox) {
            for (int oy = -2; oy <= 3; ++oy) {
                for (int oz = -4; oz <= 4; ++oz) {
                    BlockState newState;
                    if (!HushAbductionManager.isInsideRoom(ox, oy, oz)) continue;
                    if (HushAbductionManager.isShellBlock(ox, oy, oz)) {
                        // A null from shellState leaves the existing block in place, which makes a
                        // gap in the shell. It is not recorded, because nothing was changed there.
                        newState = this.shellState(level, variant, ox, oy, oz, level.f_46441_, exitDx, exitDz);
                        if (newState == null) continue;
                    } else {
                        // Cells that are not on the shell all get the same interior fill state.
                        newState = Blocks.f_50627_.m_49966_();
                    }
                    BlockPos target = origin.m_7918_(ox, oy, oz);
                    BlockState original = level.m_8055_(target);
                    if (HushWorldSafety.setBlockIfSafe(level, target, newState, 3)) {
                        // Each original state is saved before the write succeeds, so a later
                        // failure can roll back every cell changed so far.
                        savedBlocks.add(new AbstractMap.SimpleEntry<BlockPos, BlockState>(target, original));
                        continue;
                    }
                    // Restore everything placed so far before giving up.
                    for (Map.Entry<BlockPos, BlockState> saved : savedBlocks) {
                        level.m_7731_(saved.getKey(), saved.getValue(), 3);
                    }
                    return false;
                }
            }
        }
        // Fixtures go in after the shell and interior so they overwrite the interior fill.
        // Columns, lantern, stalactites, stalagmites and sconces follow, then the scenes. Each
        // optional feature rolls independently: 35%, 35%, 40%, 50% and 40%.
        this.placeVariantDetails(level, origin, variant);
        boolean isNether = level.m_46472_().equals(Level.f_46429_);
        BlockState pillarState = isNether ? Blocks.f_50735_.m_49966_() : Blocks.f_152589_.m_49966_();
        HushArchitectureBuilder.addColumns(level, origin, 2, 2, 2, pillarState, level.f_46441_);
        // (0,3,0) is the top interior cell at the centre, per the table values, so the lantern
        // hangs from the highest point of the room.
        HushArchitectureBuilder.addCeilingLantern(level, origin.m_7918_(0, 3, 0), level.f_46441_);
        BlockState spel = isNether ? Blocks.f_50730_.m_49966_() : Blocks.f_152537_.m_49966_();
        if (level.f_46441_.m_188501_() < 0.35f) {
            HushArchitectureBuilder.addStalactites(level, origin.m_7918_(0, 3, 0), 3, spel, level.f_46441_);
        }
        if (level.f_46441_.m_188501_() < 0.35f) {
            HushArchitectureBuilder.addStalagmites(level, origin.m_7918_(0, -1, 0), 3, spel, level.f_46441_);
        }
        if (level.f_46441_.m_188501_() < 0.4f) {
            HushArchitectureBuilder.addWallSconce(level, origin.m_7918_(3, 1, 0), net.minecraft.core.Direction.EAST, level.f_46441_);
            HushArchitectureBuilder.addWallSconce(level, origin.m_7918_(-3, 1, 0), net.minecraft.core.Direction.WEST, level.f_46441_);
        }
        HushSceneDecorator.decorate(level, origin.m_7918_(0, -1, -3), level.f_46441_, HushSceneDecorator.SceneType.SKELETAL_REMAINS);
        if (level.f_46441_.m_188501_() < 0.5f) {
            HushSceneDecorator.decorate(level, origin.m_7918_(-2, -1, 0), level.f_46441_, HushSceneDecorator.SceneType.SUPPLY_CACHE);
        }
        if (level.f_46441_.m_188501_() < 0.4f) {
            HushSceneDecorator.decorate(level, origin.m_7918_(2, -1, 0), level.f_46441_, HushSceneDecorator.SceneType.GRAVE_MARKER);
        }
        if (HushConfig.escapeMinigameEnabled()) {
            // Puzzle lights and the lore book exist only while the escape minigame setting is on.
            // They come after the columns and scenes, which would otherwise overwrite the nodes.
            // The fixed exit-side blocks in shellState follow the same setting.
            this.placePuzzleNodes(level, origin);
            this.spawnLoreBook(level, origin);
        }
        // The particles are sent even when the minigame setting is off.
        this.spawnCarveAmbience(level, origin);
        return true;
    }

    @Nullable
    private BlockState shellState(ServerLevel level, int variant, int ox, int oy, int oz, RandomSource rng, double exitDx, double exitDz) {
        float roll;
        double len = Math.sqrt((double)ox * (double)ox + (double)oz * (double)oz);
        // The cell is on the exit side when its horizontal direction from the centre is within
        // about 53 degrees of the exit vector, which is a cosine above 0.6. For example, with an
        // exit angle of 0, (4,·,1) gives 0.97 and qualifies, while (1,·,3) gives 0.32 and does
        // not. The len > 0.5 guard skips the centre column, where the direction is undefined.
        boolean onExitSide = len > 0.5 && (double)ox / len * exitDx + (double)oz / len * exitDz > 0.6;
        if (level.m_46472_().equals(Level.f_46429_)) {
            if (HushConfig.escapeMinigameEnabled() && onExitSide && oy >= -1 && oy <= 1) {
                return Blocks.f_50736_.m_49966_();
            }
            return switch (variant) {
                case 0 -> {
                    if (rng.m_188501_() < 0.05f) {
                        yield null;
                    }
                    roll = rng.m_188501_();
                    // The thresholds are cumulative: 0.35, 0.65 and 0.85 give the four states
                    // shares of 35%, 30%, 20% and 15%.
                    yield roll < 0.35f ? Blocks.f_50197_.m_49966_() : (roll < 0.65f ? Blocks.f_50713_.m_49966_() : (roll < 0.85f ? Blocks.f_50453_.m_49966_() : Blocks.f_50730_.m_49966_()));
                }
                case 1 -> {
                    if ((oz == -3 || oz == 3) && Math.abs(ox) == 4 && oy >= -1 && oy <= 1) {
                        yield Blocks.f_50697_.m_49966_();
                    }
                    if ((oz == -3 || oz == 3) && oy == 2 && Math.abs(ox) < 4) {
                        yield (BlockState)Blocks.f_50697_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
                    }
                    roll = rng.m_188501_();
                    yield roll < 0.45f ? Blocks.f_50138_.m_49966_() : (roll < 0.75f ? Blocks.f_50137_.m_49966_() : (roll < 0.9f ? Blocks.f_50706_.m_49966_() : Blocks.f_49998_.m_49966_()));
                }
                default -> {
                    roll = rng.m_188501_();
                    yield roll < 0.35f ? Blocks.f_50735_.m_49966_() : (roll < 0.65f ? Blocks.f_50736_.m_49966_() : (roll < 0.85f ? Blocks.f_50723_.m_49966_() : Blocks.f_50136_.m_49966_()));
                }
            };
        }
        if (HushConfig.escapeMinigameEnabled() && onExitSide && oy >= -1 && oy <= 1) {
            return Blocks.f_152594_.m_49966_();
        }
        return switch (variant) {
            case 0 -> {
                if (rng.m_188501_() < 0.06f) {
                    yield null;
                }
                roll = rng.m_188501_();
                // Here five states get 40%, 25%, 15%, 10% and 10%, after a separate 6% roll that
                // leaves a gap.
                yield roll < 0.4f ? Blocks.f_152589_.m_49966_() : (roll < 0.65f ? Blocks.f_152594_.m_49966_() : (roll < 0.8f ? Blocks.f_152559_.m_49966_() : (roll < 0.9f ? Blocks.f_152595_.m_49966_() : Blocks.f_50079_.m_49966_())));
            }
            case 1 -> {
                if ((oz == -3 || oz == 3) && Math.abs(ox) == 4 && oy >= -1 && oy <= 1) {
                    yield Blocks.f_50000_.m_49966_();
                }
                if ((oz == -3 || oz == 3) && oy == 2 && Math.abs(ox) < 4) {
                    yield (BlockState)Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
                }
                roll = rng.m_188501_();
                yield roll < 0.4f ? Blocks.f_152550_.m_49966_() : (roll < 0.7f ? Blocks.f_152551_.m_49966_() : Blocks.f_152555_.m_49966_());
            }
            default -> {
                roll = rng.m_188501_();
                yield roll < 0.25f ? Blocks.f_50723_.m_49966_() : (roll < 0.5f ? Blocks.f_50080_.m_49966_() : (roll < 0.8f ? Blocks.f_50079_.m_49966_() : Blocks.f_50136_.m_49966_()));
            }
        };
    }

    /**
     * Each placement goes through place, so a fixture whose cell is occupied may move up one block
     * or be skipped. The last placement, at (0,2,0) and with LanternBlock.f_153459_ set, is made
     * for every variant.
     */
    private void placeVariantDetails(ServerLevel level, BlockPos origin, int variant) {
        boolean isNether = level.m_46472_().equals(Level.f_46429_);
        switch (variant) {
            case 0: {
                HushAbductionManager.place(level, origin.m_7918_(0, 0, -2), (isNether ? Blocks.f_50312_ : Blocks.f_50310_).m_49966_());
                HushAbductionManager.place(level, origin.m_7918_(-1, -1, -1), (BlockState)Blocks.f_152523_.m_49966_().m_61124_(CandleBlock.f_152791_, true));
                HushAbductionManager.place(level, origin.m_7918_(1, -1, -1), (BlockState)Blocks.f_152523_.m_49966_().m_61124_(CandleBlock.f_152791_, true));
                HushAbductionManager.place(level, origin.m_7918_(-1, -1, 0), (isNether ? Blocks.f_50136_ : Blocks.f_50088_).m_49966_());
                HushAbductionManager.place(level, origin.m_7918_(1, -1, 0), (isNether ? Blocks.f_50136_ : Blocks.f_50088_).m_49966_());
                break;
            }
            case 1: {
                HushAbductionManager.place(level, origin.m_7918_(0, -1, -2), (isNether ? Blocks.f_50706_ : Blocks.f_152598_).m_49966_());
                HushAbductionManager.place(level, origin.m_7918_(-2, -1, 0), (isNether ? Blocks.f_50135_ : Blocks.f_49994_).m_49966_());
                HushAbductionManager.place(level, origin.m_7918_(2, -1, 0), (isNether ? Blocks.f_50655_ : Blocks.f_50741_).m_49966_());
                break;
            }
            default: {
                HushAbductionManager.place(level, origin.m_7918_(0, 0, -2), Blocks.f_50312_.m_49966_());
                HushAbductionManager.place(level, origin.m_7918_(0, -1, -2), Blocks.f_50084_.m_49966_());
                HushAbductionManager.place(level, origin.m_7918_(-1, -1, -1), (BlockState)Blocks.f_152524_.m_49966_().m_61124_(CandleBlock.f_152791_, true));
                HushAbductionManager.place(level, origin.m_7918_(1, -1, -1), (BlockState)Blocks.f_152524_.m_49966_().m_61124_(CandleBlock.f_152791_, true));
            }
        }
        HushAbductionManager.place(level, origin.m_7918_(0, 2, 0), (BlockState)Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    /**
     * Three fixed offsets, all one block above the origin level: two toward -z and one toward +z.
     */
    public static final BlockPos[] PUZZLE_NODE_OFFSETS = new BlockPos[]{new BlockPos(-1, 1, -1), new BlockPos(1, 1, -1), new BlockPos(0, 1, 1)};

    private void placePuzzleNodes(ServerLevel level, BlockPos origin) {
        for (BlockPos offset : PUZZLE_NODE_OFFSETS) {
            BlockPos target = origin.m_7918_(offset.m_123341_(), offset.m_123342_(), offset.m_123343_());
            // A refused write is ignored, so a room can end up with fewer than three lights.
            HushWorldSafety.setBlockIfSafe(level, target, ((Block)ModBlocks.HUSH_PUZZLE_LIGHT.get()).m_49966_(), 3);
        }
    }

    /**
     * Each row holds translation keys in the order title, author, page. spawnLoreBook reads them
     * by position.
     */
    private static final String[][] LORE_HINTS = new String[][]{{"hint_book.thehush.warning.title", "hint_book.thehush.warning.author", "hint_book.thehush.warning.page0"}, {"hint_book.thehush.scratched.title", "hint_book.thehush.scratched.author", "hint_book.thehush.scratched.page0"}, {"hint_book.thehush.torn_page.title", "hint_book.thehush.torn_page.author", "hint_book.thehush.torn_page.page0"}};

    private void spawnLoreBook(ServerLevel level, BlockPos origin) {
        // The row is chosen uniformly from the three.
        String[] hint = LORE_HINTS[level.f_46441_.m_188503_(LORE_HINTS.length)];
        ItemStack book = new ItemStack(Items.f_42615_);
        CompoundTag tag = book.m_41784_();
        // The title and author are stored as strings from getString. The page is stored as
        // serialized component JSON with black formatting.
        tag.m_128359_("title", Component.m_237115_(hint[0]).getString());
        tag.m_128359_("author", Component.m_237115_(hint[1]).getString());
        tag.m_128405_("generation", 0);
        ListTag pages = new ListTag();
        Component pageText = Component.m_237115_(hint[2]).m_130940_(ChatFormatting.BLACK);
        pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(pageText)));
        tag.m_128365_("pages", pages);
        // The book is dropped on the cell below the origin, one block toward +z, centred on x and
        // z and raised 0.1.
        BlockPos dropPos = origin.m_7918_(0, -1, 1);
        ItemEntity entity = new ItemEntity(level, (double)dropPos.m_123341_() + 0.5, (double)dropPos.m_123342_() + 0.1, (double)dropPos.m_123343_() + 0.5, book);
        entity.m_32060_();
        level.m_7967_(entity);
    }

    private void spawnCarveAmbience(ServerLevel level, BlockPos origin) {
        boolean nether = level.m_46472_().equals(Level.f_46429_);
        // Each of the 28 iterations picks a point within ±2.5 of the origin in x and z, and from 1
        // below to 2 above it in y.
        for (int i = 0; i < 28; ++i) {
            double px = (double)origin.m_123341_() + (level.f_46441_.m_188500_() * 5.0 - 2.5);
            double py = (double)origin.m_123342_() + (level.f_46441_.m_188500_() * 3.0 - 1.0);
            double pz = (double)origin.m_123343_() + (level.f_46441_.m_188500_() * 5.0 - 2.5);
            if (nether) {
                level.m_8767_(ParticleTypes.f_123745_, px, py, pz, 1, 0.0, 0.04, 0.0, 0.01);
                level.m_8767_(ParticleTypes.f_123784_, px, py, pz, 1, 0.0, 0.02, 0.0, 0.01);
                level.m_8767_(ParticleTypes.f_123783_, px, py, pz, 1, 0.0, 0.02, 0.0, 0.01);
                continue;
            }
            level.m_8767_(ParticleTypes.f_123760_, px, py, pz, 1, 0.0, 0.05, 0.0, 0.01);
            level.m_8767_(ParticleTypes.f_123783_, px, py, pz, 1, 0.0, 0.02, 0.0, 0.01);
            if (!(level.f_46441_.m_188501_() < 0.3f)) continue;
            // About 30% of the iterations in the non-Level.f_46429_ branch also emit one particle
            // at a fixed 2.8 blocks above the origin, near the ceiling.
            level.m_8767_(ParticleTypes.f_123786_, px, (double)origin.m_123342_() + 2.8, pz, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    // Places at pos if replaceable, otherwise tries the block above.
    private static void place(ServerLevel level, BlockPos pos, BlockState state) {
        // The first position only needs its state to pass m_247087_. The fallback one block up
        // must pass canReplaceForRoom. If neither passes, nothing is placed and nothing is
        // reported.
        if (level.m_8055_(pos).m_247087_()) {
            HushWorldSafety.setBlockIfSafe(level, pos, state, 3);
        } else if (HushWorldSafety.canReplaceForRoom(level, pos.m_7494_())) {
            HushWorldSafety.setBlockIfSafe(level, pos.m_7494_(), state, 3);
        }
    }

    /**
     * A known entity is removed directly. Without one, the method looks within 4 blocks of the box
     * for live, non-illusion HushEntity instances and calls m_146870_ on the one nearest to the
     * box centre, so at most one is removed.
     */
    public void discardAbductionHush(ServerLevel level, AABB originalAabb, HushEntity hush) {
        if (hush != null) {
            hush.m_146870_();
            return;
        }
        List<HushEntity> nearbyHushes = level.m_6443_(HushEntity.class, originalAabb.m_82400_(4.0), candidate -> candidate.m_6084_() && !candidate.isIllusion() && candidate.m_9236_() != null);
        if (!nearbyHushes.isEmpty()) {
            nearbyHushes.stream().min(Comparator.comparingDouble(candidate -> candidate.m_20238_(originalAabb.m_82399_()))).ifPresent(Entity::m_146870_);
        }
    }

    /**
     * Returns without doing anything unless the stored array has at least three values. Ambience
     * only plays while the player's position is inside the room box. A collapse is tried on every
     * call, and when it succeeds both the player's key and the room record are cleared.
     */
    public void tickAbductionRoomDecay(ServerPlayer player, ServerLevel level) {
        int[] coords = player.getPersistentData().m_128465_("HushAbductionRoom");
        if (coords.length < 3) {
            return;
        }
        BlockPos origin = new BlockPos(coords[0], coords[1], coords[2]);
        AABB roomBounds = new AABB(origin.m_123341_() - 4, origin.m_123342_() - 2, origin.m_123343_() - 4, origin.m_123341_() + 4 + 1, origin.m_123342_() + 3 + 1, origin.m_123343_() + 4 + 1);
        if (roomBounds.m_82390_(player.m_20182_())) {
            boolean nether = level.m_46472_().equals(Level.f_46429_);
            // Rough rates per call: particles 45%, a sound at 8% with pitch 0.75 to 0.95, and a
            // sanity hit at 5%, which is about once every 20 calls.
            if (level.f_46441_.m_188501_() < 0.45f) {
                double px = player.m_20185_() + (level.f_46441_.m_188500_() * 5.0 - 2.5);
                double py = player.m_20186_() + level.f_46441_.m_188500_() * 2.5;
                double pz = player.m_20189_() + (level.f_46441_.m_188500_() * 5.0 - 2.5);
                if (nether) {
                    level.m_8767_(ParticleTypes.f_123745_, px, py, pz, 1, 0.0, 0.01, 0.0, 0.01);
                    level.m_8767_(ParticleTypes.f_123783_, px, py, pz, 1, 0.0, 0.01, 0.0, 0.01);
                } else {
                    level.m_8767_(ParticleTypes.f_123783_, px, py, pz, 1, 0.0, 0.01, 0.0, 0.01);
                    if (level.f_46441_.m_188501_() < 0.25f) {
                        level.m_8767_(ParticleTypes.f_123760_, px, py, pz, 1, 0.0, 0.02, 0.0, 0.01);
                    }
                }
            }
            if (level.f_46441_.m_188501_() < 0.08f) {
                SoundEvent ambientSound = nether ? SoundEvents.f_12404_ : (SoundEvent)SoundEvents.f_11689_.m_203334_();
                level.m_5594_(null, player.m_20183_(), ambientSound, SoundSource.AMBIENT, 0.4f, 0.75f + level.f_46441_.m_188501_() * 0.2f);
            }
            if (level.f_46441_.m_188501_() < 0.05f && HushConfig.sanitySystemEnabled()) {
                // Sanity drops by 0.25 per hit and is floored at 0, in the sanity manager's live
                // value, which is what later saves write to persistent data.
                HushWorldEvents events = HushWorldEvents.getInstance();
                if (events != null) events.getSanityManager().deductSanitySilent(player.m_20148_(), 0.25f);
            }
        }
        // A non-m_7500_, non-m_5833_ player standing inside the bounds makes tryCollapseRoom
        // return false. In that case the stored key is kept and the method returns here.
        if (!this.tryCollapseRoom(level, origin)) {
            return;
        }
        player.getPersistentData().m_128473_("HushAbductionRoom");
        HushAbductionRoomData.get(level).removeRoom(level.m_46472_(), origin);
    }

    @Nullable
    public static BlockPos findRoomOriginAt(ServerLevel level, BlockPos pos) {
        HushAbductionRoomData data = HushAbductionRoomData.get(level);
        for (HushAbductionRoomData.RoomEntry room : data.getRooms()) {
            if (!room.dimension().equals(level.m_46472_())) continue;
            BlockPos origin = room.origin();
            if (Math.abs(origin.m_123341_() - pos.m_123341_()) > 8 || Math.abs(origin.m_123342_() - pos.m_123342_()) > 6 || Math.abs(origin.m_123343_() - pos.m_123343_()) > 8) continue;
            return origin;
        }
        return null;
    }

    public boolean tryCollapseRoom(ServerLevel level, BlockPos origin) {
        AABB bounds = new AABB(origin.m_123341_() - 4, origin.m_123342_() - 2, origin.m_123343_() - 4, origin.m_123341_() + 4 + 1, origin.m_123342_() + 3 + 1, origin.m_123343_() + 4 + 1);
        // Unlike the safety check, this box is not inflated, so only players inside the cube
        // itself prevent a collapse.
        List<Player> players = level.m_6443_(Player.class, bounds, p -> !p.m_7500_() && !p.m_5833_());
        if (!players.isEmpty()) {
            return false;
        }
        for (int ox = -4; ox <= 4; ++ox) {
            for (int oy = -2; oy <= 3; ++oy) {
                for (int oz = -4; oz <= 4; ++oz) {
                    // Every cell must pass level.m_46749_, which is the same per-cell check
                    // collapseAbductionRoom uses to skip cells. Otherwise the collapse is put off
                    // to a later call.
                    if (level.m_46749_(origin.m_7918_(ox, oy, oz))) continue;
                    return false;
                }
            }
        }
        this.collapseAbductionRoom(level, origin);
        return true;
    }

    private void collapseAbductionRoom(ServerLevel level, BlockPos origin) {
        // The target spot is found once, before any block changes, so every moved item goes to the
        // same place.
        BlockPos surface = this.findNearestEmptySpaceOutsideRoom(level, origin);
        AABB roomBox = new AABB(origin.m_123341_() - 4, origin.m_123342_() - 2, origin.m_123343_() - 4, origin.m_123341_() + 4 + 1, origin.m_123342_() + 3 + 1, origin.m_123343_() + 4 + 1);
        List<ItemEntity> existingItems = level.m_45976_(ItemEntity.class, roomBox);
        if (!existingItems.isEmpty()) {
            for (ItemEntity item : existingItems) {
                item.m_6021_((double)surface.m_123341_() + 0.5, (double)surface.m_123342_() + 0.1, (double)surface.m_123343_() + 0.5);
            }
        }
        for (int ox = -4; ox <= 4; ++ox) {
            for (int oy = -2; oy <= 3; ++oy) {
                for (int oz = -4; oz <= 4; ++oz) {
                    BlockPos pos = origin.m_7918_(ox, oy, oz);
                    if (!level.m_46749_(pos)) continue;
                    BlockState existing = level.m_8055_(pos);
                    // States that pass m_155947_, except puzzle lights, are broken with drops
                    // first. Items within 1.5 blocks are then moved to the target spot so they are
                    // not buried by the fill.
                    if (existing.m_155947_() && !(existing.m_60734_() instanceof HushPuzzleLightBlock)) {
                        level.m_46961_(pos, true);
                        existing = level.m_8055_(pos);
                        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1.5));
                        for (ItemEntity item : drops) {
                            item.m_6021_((double)surface.m_123341_() + 0.5, (double)surface.m_123342_() + 0.1, (double)surface.m_123343_() + 0.5);
                        }
                    }
                    // This check uses the state after any destruction above. Blocks of other types
                    // are left standing.
                    boolean isRoomBlock = existing.m_60734_() instanceof HushPuzzleLightBlock || ROOM_BLOCK_TYPES.contains(existing.m_60734_()) || existing.m_60795_();
                    // Because states that pass m_60795_ also qualify, every such cell in the whole
                    // 9x6x9 cube is filled, including corners outside the ellipsoid.
                    if (!isRoomBlock) continue;
                    ResourceKey<Level> dim = level.m_46472_();
                    BlockState collapsed = dim.equals(Level.f_46429_) ? Blocks.f_50134_.m_49966_() : Blocks.f_152550_.m_49966_();
                    level.m_7731_(pos, collapsed, 3);
                    level.m_8767_(ParticleTypes.f_123762_, (double)pos.m_123341_() + 0.5, (double)pos.m_123342_() + 0.5, (double)pos.m_123343_() + 0.5, 2, 0.3, 0.3, 0.3, 0.02);
                }
            }
        }
    }

    /**
     * Does nothing unless the player still has the "HushAbductionRoom" key. The key is removed
     * first, so a repeated call has no effect.
     */
    public void completeEscape(ServerLevel level, ServerPlayer player, BlockPos origin) {
        int[] coords = player.getPersistentData().m_128465_("HushAbductionRoom");
        if (coords.length < 3) {
            return;
        }
        player.getPersistentData().m_128473_("HushAbductionRoom");
        player.m_21195_(MobEffects.f_19610_);
        player.m_21195_(MobEffects.f_19597_);
        player.m_21195_(MobEffects.f_19604_);
        HushWorldEvents events = HushWorldEvents.getInstance();
        if (events != null) {
            events.getParanoiaDirector().clearPlayer(player.m_20148_());
            float currentSanity = events.getSanityManager().getSanity(player.m_20148_());
            // Sanity is halved both in the manager and in persistent data, for example from 80 to
            // 40.
            events.getSanityManager().setSanity(player.m_20148_(), currentSanity * 0.5f);
            player.getPersistentData().m_128350_("thehush:sanity", currentSanity * 0.5f);
        }
        MinecraftServer server = level.m_7654_();
        ServerLevel overworld = null;
        if (server != null) {
            // The destination is the level returned for player.m_8963_(). If that is null it is
            // server.m_129783_(), and if there is no server it is the current level.
            overworld = server.m_129880_(player.m_8963_());
            if (overworld == null) {
                overworld = server.m_129783_();
            }
        }
        if (overworld == null) {
            overworld = level;
        }
        BlockPos spawn = player.m_8961_();
        // The player's m_8961_ position is validated through Player.m_36130_. If there is none, or
        // no valid spot comes back, the player goes to the destination level's m_220360_ position,
        // centred on x and z.
        Vec3 target = spawn == null ? null : Player.m_36130_(overworld, spawn, player.m_8962_(), player.m_8964_(), true).orElse(null);
        if (target == null) {
            spawn = overworld.m_220360_();
            target = new Vec3((double)spawn.m_123341_() + 0.5, (double)spawn.m_123342_(), (double)spawn.m_123343_() + 0.5);
        }
        // The sound plays at the room in the original level before the player leaves it.
        level.m_5594_(null, origin, SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7f, 1.1f);
        player.m_8999_(overworld, target.f_82479_, target.f_82480_, target.f_82481_, player.m_146908_(), player.m_146909_());
        // The persistent flag makes sure the advancement is granted only once per player.
        if (!player.getPersistentData().m_128471_("thehush:granted_escaped_the_room")) {
            player.getPersistentData().m_128379_("thehush:granted_escaped_the_room", true);
            HushAdvancements.grant(player, "escaped_the_room");
        }
        HushAbductionRoomData.get(level).removeRoom(level.m_46472_(), origin);
        // The collapse runs after the teleport, so the escaping player is no longer in the bounds.
        // It can still fail if another qualifying player is inside or a cell fails the level
        // check, but the room record has already been removed.
        this.tryCollapseRoom(level, origin);
    }

    // Searches square rings around the room for a loaded air pocket two blocks tall with solid ground.
    private BlockPos findNearestEmptySpaceOutsideRoom(ServerLevel level, BlockPos origin) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Rings start at radius 5, just past the room's horizontal half-width of 4. They grow to
        // 16, and only the perimeter of each ring is scanned. The radius 5 ring has 11*11 - 9*9 =
        // 40 columns, and each column is tried from dy -4 upward.
        for (int radius = 5; radius <= 16; ++radius) {
            for (int dx = -radius; dx <= radius; ++dx) {
                for (int dz = -radius; dz <= radius; ++dz) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    for (int dy = -4; dy <= 4; ++dy) {
                        pos.m_122178_(origin.m_123341_() + dx, origin.m_123342_() + dy, origin.m_123343_() + dz);
                        if (!level.m_46739_(pos) || !level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_() || level.m_8055_(pos.m_7495_()).m_60795_()) continue;
                        // The result comes from m_7949_ rather than the mutable cursor itself,
                        // which keeps being reused.
                        return pos.m_7949_();
                    }
                }
            }
        }
        // If no ring spot qualifies, the fallback is the WORLD_SURFACE heightmap position above
        // the origin.
        return level.m_5452_(Heightmap.Types.WORLD_SURFACE, origin);
    }
}
