/*
 * Builds one small underground story scene at a given origin. generateVignette optionally checks
 * the spot (height window, the origin check, block light, the floor below), carves a pocket around
 * it, then picks one of eight scene builders at random and finishes with a rubble ring and a
 * particle burst. Every builder places blocks relative to the spot one above the origin through
 * HushWorldSafety.setBlockIfSafe with flag 3, ignoring the result, so each placement stands or
 * falls on its own without stopping the scene. Several builders switch to a Nether palette when
 * the level matches the isNether key, and some hand sub-scenes to HushSceneDecorator.
 */
package com.selranor.thehush.worldgen.feature;

import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.util.HushWorldSafety;
import com.selranor.thehush.worldgen.HushVictimData;
import com.selranor.thehush.worldgen.blueprint.HushSceneDecorator;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Procedural vignettes: small generated scenes that tell a story through block placement,
 * such as barricaded camps, sacrificial altars, grave sites, workstations, bone shrines,
 * acoustic outposts, failed ward sanctuaries and corrupted mining ledges.
 */
public class HushVignetteFeature {

    /**
     * Overload that always runs the placement checks by passing force as false.
     */
    public static boolean generateVignette(ServerLevel level, BlockPos origin, RandomSource random) {
        return generateVignette(level, origin, random, false);
    }

    /**
     * Returns false without touching the world when the level has the one rejected dimension key
     * or, unless force is set, when a check fails. Otherwise it always carves, builds and returns
     * true, even if individual placements came to nothing.
     */
    public static boolean generateVignette(ServerLevel level, BlockPos origin, RandomSource random, boolean force) {
        // This key is rejected even when force is true.
        if (level.m_46472_().equals(Level.f_46430_)) return false;

        if (!force) {
            boolean isNether = level.m_46472_().equals(Level.f_46429_);
            // Height window: for isNether a fixed 36 to 108; elsewhere from 8 above
            // level.m_141937_() up to a fixed 40, both ends inclusive. If that value is -64, the
            // accepted origin Y runs from -56 to 40.
            int minY = isNether ? 36 : level.m_141937_() + 8;
            int maxY = isNether ? 108 : 40;
            if (origin.m_123342_() < minY || origin.m_123342_() > maxY) return false;
            if (!level.m_46859_(origin)) return false;
            // A block light of 6 or more at the origin rejects the spot.
            if (level.m_45517_(LightLayer.BLOCK, origin) > 5) return false;
            BlockPos floor = origin.m_7495_();
            // The state at the position below the origin must pass m_60804_ for that same
            // position.
            if (!level.m_8055_(floor).m_60804_(level, floor)) return false;
        }

        // Carve a 3x4x3 pocket with rubble on the floor layer; corners are skipped at floor and ceiling
        boolean isNetherLevel = level.m_46472_().equals(Level.f_46429_);
        // Layer dy 0 is the origin's own height, so rubble replaces the origin block and rests on
        // the checked floor; dy 1 to 3 all get one shared fill state. Skipping corners at dy 0 and
        // 3 gives 5 + 9 + 9 + 5 = 28 attempted placements.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = 0; dy <= 3; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    boolean corner = dx != 0 && dz != 0;
                    if (corner && (dy == 0 || dy == 3)) continue;
                    BlockPos p = origin.m_7918_(dx, dy, dz);
                    BlockState carveState;
                    if (dy == 0) {
                        // One roll per rubble cell: below 0.3 picks the first block, 0.3 up to 0.6
                        // the second, and the remaining 40% the third choice.
                        float roll = random.m_188501_();
                        if (isNetherLevel) {
                            if (roll < 0.3f) carveState = Blocks.f_50730_.m_49966_();
                            else if (roll < 0.6f) carveState = Blocks.f_49994_.m_49966_();
                            else carveState = corner ? Blocks.f_50137_.m_49966_() : Blocks.f_50134_.m_49966_();
                        } else {
                            if (roll < 0.3f) carveState = Blocks.f_50079_.m_49966_();
                            else if (roll < 0.6f) carveState = Blocks.f_49994_.m_49966_();
                            else carveState = corner ? Blocks.f_50652_.m_49966_() : Blocks.f_50069_.m_49966_();
                        }
                    } else {
                        carveState = Blocks.f_50016_.m_49966_();
                    }
                    // The result is not checked, so carving goes on at the next cell whatever
                    // happened here.
                    HushWorldSafety.setBlockIfSafe(level, p, carveState, 3);
                }
            }
        }

        // Scenes are anchored one above the origin, at dy 1 of the pocket, so an offset of -1 in a
        // builder lands on the rubble layer and overwrites it.
        BlockPos placePos = origin.m_7494_();
        // m_188503_(8) yields 0 to 7, one value for each of the eight cases.
        int type = random.m_188503_(8);
        switch (type) {
            case 0 -> generateBarricadedCamp(level, placePos, random);
            case 1 -> generateSacrificialAltar(level, placePos, random);
            case 2 -> generateGraveSite(level, placePos, random);
            case 3 -> generateWorkstation(level, placePos, random);
            case 4 -> generateBoneShrine(level, placePos, random);
            case 5 -> generateAcousticOutpost(level, placePos, random);
            case 6 -> generateFailedWardSanctuary(level, placePos, random);
            case 7 -> generateCorruptedMiningLedge(level, placePos, random);
        }

        // Runs after every scene type, working two blocks out from placePos.
        addRubbleSpill(level, placePos, random);

        // Sends 12 particles centred in the origin column one block up, with a spread of 0.4 on
        // each axis and a speed of 0.02.
        level.m_8767_(ParticleTypes.f_123783_, origin.m_123341_() + 0.5, origin.m_123342_() + 1.0, origin.m_123343_() + 0.5,
            12, 0.4, 0.4, 0.4, 0.02);

        return true;
    }

    /**
     * Visits the four horizontal directions and only touches an edge two blocks out when
     * canReplaceForRoom accepts it. There a 40% roll places a bottom slab. Otherwise a second,
     * independent 30% roll places a loose block, so that case comes out at 0.6 × 0.3 = 18%, and
     * 42% of accepted edges stay unchanged.
     */
    private static void addRubbleSpill(ServerLevel level, BlockPos origin, RandomSource random) {
        boolean isNether = level.m_46472_().equals(Level.f_46429_);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos edge = origin.m_5484_(dir, 2);
            if (HushWorldSafety.canReplaceForRoom(level, edge)) {
                if (random.m_188501_() < 0.4f) {
                    BlockState slab = HushWorldSafety.trySetValue(
                        (isNether ? Blocks.f_50708_ : Blocks.f_50409_).m_49966_(),
                        SlabBlock.f_56353_, SlabType.BOTTOM);
                    HushWorldSafety.setBlockIfSafe(level, edge, slab, 3);
                } else if (random.m_188501_() < 0.3f) {
                    HushWorldSafety.setBlockIfSafe(level, edge,
                        isNether ? Blocks.f_50137_.m_49966_() : Blocks.f_49994_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Builds a wall three wide and three tall in the z = 0 plane through the origin, then adds
     * loose blocks, a ward candle, a bedroll, a supplies barrel and a sign naming a recorded
     * victim. The top row and centre column are planks. The four lower side cells are base stone,
     * or with a 30% chance one of two alternatives chosen by a coin flip.
     */
    private static void generateBarricadedCamp(ServerLevel level, BlockPos origin, RandomSource random) {
        boolean isNether = level.m_46472_().equals(Level.f_46429_);
        Block woodPlanks = isNether ? Blocks.f_50655_ : Blocks.f_50705_;
        Block baseStone = isNether ? Blocks.f_50735_ : Blocks.f_50652_;
        Block mossyStone = isNether ? Blocks.f_50736_ : Blocks.f_50079_;
        Block signBlock = isNether ? Blocks.f_50673_ : Blocks.f_50095_;

        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = 0; dy <= 2; dy++) {
                BlockPos p = origin.m_7918_(dx, dy, 0);
                BlockState state;
                if (dy == 2 || dx == 0) {
                    state = woodPlanks.m_49966_();
                } else {
                    if (random.m_188501_() < 0.3f) {
                        state = random.m_188499_()
                            ? mossyStone.m_49966_()
                            : Blocks.f_50224_.m_49966_();
                    } else {
                        state = baseStone.m_49966_();
                    }
                }
                HushWorldSafety.setBlockIfSafe(level, p, state, 3);
            }
        }
        // Replaces one top-corner plank, at x +1 or -1, to open a gap. It must run after the wall
        // loop, or the loop would fill the gap again.
        BlockPos doorPos = origin.m_7918_(random.m_188499_() ? 1 : -1, 2, 0);
        HushWorldSafety.setBlockIfSafe(level, doorPos, Blocks.f_50016_.m_49966_(), 3);

        HushWorldSafety.setBlockIfSafe(level, origin.m_7918_(1, 1, 1), Blocks.f_50033_.m_49966_(), 3);
        HushWorldSafety.setBlockIfSafe(level, origin.m_7918_(-1, 2, 1), Blocks.f_50033_.m_49966_(), 3);
        HushWorldSafety.setBlockIfSafe(level, origin.m_7918_(0, 1, -1), Blocks.f_50033_.m_49966_(), 3);

        BlockPos candlePos = origin.m_7918_(0, 0, 1);
        HushWorldSafety.setBlockIfSafe(level, candlePos, ModBlocks.HUSH_WARD_CANDLE.get().m_49966_(), 3);

        Block bedrollBlock = isNether ? Blocks.f_50136_ : Blocks.f_50335_;
        // Only the non-Nether bedroll gets its axis set to Z; the Nether variant keeps its default
        // state.
        BlockState bedrollState = isNether
            ? bedrollBlock.m_49966_()
            : HushWorldSafety.trySetValue(bedrollBlock.m_49966_(), RotatedPillarBlock.f_55923_, Direction.Axis.Z);
        HushWorldSafety.setBlockIfSafe(level, origin.m_7918_(1, 0, -1), bedrollState, 3);

        BlockPos suppliesPos = origin.m_7918_(-1, 0, -1);
        HushWorldSafety.setBlockIfSafe(level, suppliesPos, Blocks.f_50618_.m_49966_(), 3);
        // The barrel is filled only if a barrel block entity is actually at suppliesPos after the
        // placement attempt. Slot 0 gets 1 + m_188503_(3), that is 1 to 3, of the
        // dimension-specific item, and slot 1 gets one more item on a coin flip.
        if (level.m_7702_(suppliesPos) instanceof BarrelBlockEntity supplies) {
            int torches = 1 + random.m_188503_(3);
            supplies.m_6836_(0, new ItemStack(isNether ? Blocks.f_50139_.m_5456_() : Blocks.f_50081_.m_5456_(), torches));
            if (random.m_188499_()) {
                supplies.m_6836_(1, new ItemStack(Items.f_42385_));
            }
        }

        BlockPos signPos = origin.m_7918_(0, 0, -1);
        // The sign state has its property set to 8 before placement; the text below is written
        // only if a sign block entity ends up at signPos.
        HushWorldSafety.setBlockIfSafe(level, signPos,
            HushWorldSafety.trySetValue(signBlock.m_49966_(), StandingSignBlock.f_56987_, 8), 3);
        BlockEntity be = level.m_7702_(signPos);
        if (be instanceof SignBlockEntity signBE) {
            // Picks a stored victim uniformly at random. With none recorded, victim stays null and
            // both the name and the held item fall back to translated default strings.
            List<HushVictimData.Victim> victims = HushVictimData.get(level).getVictims();
            HushVictimData.Victim victim = victims.isEmpty() ? null : victims.get(random.m_188503_(victims.size()));

            String username = victim != null ? victim.username() : Component.m_237115_("sign.thehush.default_username").getString();
            String heldItem = victim != null ? victim.heldItem() : Component.m_237115_("sign.thehush.default_held").getString();

            signBE.m_277073_(text -> text
                .m_276913_(0, Component.m_237115_("sign.thehush.grave.0"))
                .m_276913_(1, Component.m_237113_(username))
                .m_276913_(2, Component.m_237115_("sign.thehush.grave.2"))
                .m_276913_(3, Component.m_237110_("sign.thehush.grave.3", heldItem)), true);
        }
    }

    /**
     * Lays a 3x3 tile floor one below the anchor, which overwrites the pocket's rubble layer. It
     * then places the altar at the anchor with an epigraph and a relic barrel on either side,
     * hangs a lantern under a chain on two opposite sides, and may add up to two extra blocks. The
     * palette is Nether when isNether; otherwise it uses one set below Y 0 and another from Y 0
     * upward.
     */
    private static void generateSacrificialAltar(ServerLevel level, BlockPos origin, RandomSource random) {
        boolean isNether = level.m_46472_().equals(Level.f_46429_);
        boolean deepslate = !isNether && origin.m_123342_() < 0;
        Block tile = isNether ? Blocks.f_50735_
            : deepslate ? Blocks.f_152555_ : Blocks.f_50222_;
        Block crackedTile = isNether ? Blocks.f_50736_
            : deepslate ? Blocks.f_152595_ : Blocks.f_50224_;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos floor = origin.m_7918_(dx, -1, dz);
                // Each of the nine tiles independently has a 25% chance of the cracked variant.
                HushWorldSafety.setBlockIfSafe(level, floor, (random.m_188501_() < 0.25f ? crackedTile : tile).m_49966_(), 3);
            }
        }
        HushWorldSafety.setBlockIfSafe(level, origin, ModBlocks.SILENCE_ALTAR.get().m_49966_(), 3);

        BlockPos epigraphPos = origin.m_122029_();
        HushWorldSafety.setBlockIfSafe(level, epigraphPos, ModBlocks.SHADOW_EPIGRAPH.get().m_49966_(), 3);

        BlockPos barrelPos = origin.m_122024_();
        HushWorldSafety.setBlockIfSafe(level, barrelPos, Blocks.f_50618_.m_49966_(), 3);
        if (level.m_7702_(barrelPos) instanceof BarrelBlockEntity barrel) {
            ItemStack relicStack = switch (random.m_188503_(3)) {
                case 0 -> new ItemStack(ModItems.POCKET_WATCH.get());
                case 1 -> new ItemStack(ModItems.CRACKED_COMPASS.get());
                case 2 -> new ItemStack(ModItems.BONE_TABLET.get());
                default -> new ItemStack(ModItems.POCKET_WATCH.get());
            };
            // The relic goes into the middle slot: for a 27-slot container, 27 / 2 = slot 13.
            barrel.m_6836_(barrel.m_6643_() / 2, relicStack);
        }

        for (Direction side : new Direction[]{Direction.NORTH, Direction.SOUTH}) {
            // For each of the two sides, a chain goes two above the neighbour and a lantern
            // directly beneath it, with its boolean property set to true.
            BlockPos chainPos = origin.m_121945_(side).m_6630_(2);
            HushWorldSafety.setBlockIfSafe(level, chainPos, Blocks.f_50184_.m_49966_(), 3);
            HushWorldSafety.setBlockIfSafe(level, chainPos.m_7495_(),
                HushWorldSafety.trySetValue(Blocks.f_50682_.m_49966_(), LanternBlock.f_153459_, true), 3);
        }

        // Two independent 50% rolls, each adding one block beside the altar.
        if (random.m_188501_() < 0.5f) {
            HushWorldSafety.setBlockIfSafe(level, origin.m_122012_(),
                HushWorldSafety.trySetValue(Blocks.f_50453_.m_49966_(), RotatedPillarBlock.f_55923_, Direction.Axis.X), 3);
        }
        if (random.m_188501_() < 0.5f) {
            HushWorldSafety.setBlockIfSafe(level, origin.m_122019_(), Blocks.f_49994_.m_49966_(), 3);
        }
    }

    /**
     * A grave marker is always placed; on a coin flip a supply cache is added two blocks along +x.
     */
    private static void generateGraveSite(ServerLevel level, BlockPos origin, RandomSource random) {
        HushSceneDecorator.decorate(level, origin, random, HushSceneDecorator.SceneType.GRAVE_MARKER);
        if (random.m_188499_()) {
            HushSceneDecorator.decorate(level, origin.m_7918_(2, 0, 0), random, HushSceneDecorator.SceneType.SUPPLY_CACHE);
        }
    }

    /**
     * A workbench is always placed; with a 30% chance skeletal remains are added two blocks along
     * +z.
     */
    private static void generateWorkstation(ServerLevel level, BlockPos origin, RandomSource random) {
        HushSceneDecorator.decorate(level, origin, random, HushSceneDecorator.SceneType.WORKBENCH);
        if (random.m_188501_() < 0.3f) {
            HushSceneDecorator.decorate(level, origin.m_7918_(0, 0, 2), random, HushSceneDecorator.SceneType.SKELETAL_REMAINS);
        }
    }

    /**
     * A bone shrine is always placed; with a 40% chance a prayer circle is added at (+2, 0, +2).
     */
    private static void generateBoneShrine(ServerLevel level, BlockPos origin, RandomSource random) {
        HushSceneDecorator.decorate(level, origin, random, HushSceneDecorator.SceneType.BONE_SHRINE);
        if (random.m_188501_() < 0.4f) {
            HushSceneDecorator.decorate(level, origin.m_7918_(2, 0, 2), random, HushSceneDecorator.SceneType.PRAYER_CIRCLE);
        }
    }

    /**
     * Fixed layout with no random rolls: a centre block flanked on the x axis, a chain two up with
     * a lantern beneath it, an upward-facing barrel holding a cassette player and a cracked
     * compass on one z side, and another block on the opposite z side.
     */
    private static void generateAcousticOutpost(ServerLevel level, BlockPos origin, RandomSource random) {
        HushWorldSafety.setBlockIfSafe(level, origin, Blocks.f_152587_.m_49966_(), 3);
        HushWorldSafety.setBlockIfSafe(level, origin.m_122029_(), Blocks.f_152490_.m_49966_(), 3);
        HushWorldSafety.setBlockIfSafe(level, origin.m_122024_(), Blocks.f_152504_.m_49966_(), 3);
        HushWorldSafety.setBlockIfSafe(level, origin.m_6630_(2), Blocks.f_50184_.m_49966_(), 3);
        HushWorldSafety.setBlockIfSafe(level, origin.m_7494_(),
            HushWorldSafety.trySetValue(Blocks.f_50682_.m_49966_(), LanternBlock.f_153459_, true), 3);

        BlockPos barrelPos = origin.m_122019_();
        HushWorldSafety.setBlockIfSafe(level, barrelPos,
            HushWorldSafety.trySetValue(Blocks.f_50618_.m_49966_(), BarrelBlock.f_49042_, Direction.UP), 3);
        // The items are inserted only if a barrel block entity exists at barrelPos after
        // placement.
        if (level.m_7702_(barrelPos) instanceof BarrelBlockEntity barrel) {
            barrel.m_6836_(0, new ItemStack(ModBlocks.CASSETTE_PLAYER.get()));
            barrel.m_6836_(1, new ItemStack(ModItems.CRACKED_COMPASS.get()));
        }

        HushWorldSafety.setBlockIfSafe(level, origin.m_122012_(), Blocks.f_50033_.m_49966_(), 3);
    }

    /**
     * Places a ward candle at the anchor ringed by four blocks. Above each ring block there is a
     * 50% chance of a candle whose CandleBlock property is 1 + m_188503_(3), giving 1 to 3. A
     * chain two up and a lantern one up sit over the centre.
     */
    private static void generateFailedWardSanctuary(ServerLevel level, BlockPos origin, RandomSource random) {
        HushWorldSafety.setBlockIfSafe(level, origin, ModBlocks.HUSH_WARD_CANDLE.get().m_49966_(), 3);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            HushWorldSafety.setBlockIfSafe(level, origin.m_121945_(dir), Blocks.f_50080_.m_49966_(), 3);
            if (random.m_188501_() < 0.5f) {
                HushWorldSafety.setBlockIfSafe(level, origin.m_121945_(dir).m_7494_(),
                    HushWorldSafety.trySetValue(Blocks.f_152523_.m_49966_(), CandleBlock.f_152790_, 1 + random.m_188503_(3)), 3);
            }
        }
        HushWorldSafety.setBlockIfSafe(level, origin.m_6630_(2), Blocks.f_50184_.m_49966_(), 3);
        HushWorldSafety.setBlockIfSafe(level, origin.m_7494_(),
            HushWorldSafety.trySetValue(Blocks.f_50682_.m_49966_(), LanternBlock.f_153459_, true), 3);
    }

    /**
     * Lays a beam of three X-axis logs at anchor height. Two support logs go at y -1 under its
     * ends, replacing rubble from the carve loop, and a lantern sits on its centre. A loose block
     * and an ore block go on the +z side, and a supply cache is decorated on the -z side.
     */
    private static void generateCorruptedMiningLedge(ServerLevel level, BlockPos origin, RandomSource random) {
        boolean isNether = level.m_46472_().equals(Level.f_46429_);
        Block logBlock = isNether ? Blocks.f_50697_ : Blocks.f_50000_;
        Block oreBlock = isNether ? Blocks.f_49998_ : Blocks.f_152598_;
        Block lanternBlock = isNether ? Blocks.f_50682_ : Blocks.f_50681_;
        for (int dx = -1; dx <= 1; dx++) {
            HushWorldSafety.setBlockIfSafe(level, origin.m_7918_(dx, 0, 0),
                HushWorldSafety.trySetValue(logBlock.m_49966_(), RotatedPillarBlock.f_55923_, Direction.Axis.X), 3);
        }
        HushWorldSafety.setBlockIfSafe(level, origin.m_7918_(-1, -1, 0), logBlock.m_49966_(), 3);
        HushWorldSafety.setBlockIfSafe(level, origin.m_7918_(1, -1, 0), logBlock.m_49966_(), 3);

        HushWorldSafety.setBlockIfSafe(level, origin.m_7918_(0, 1, 0), lanternBlock.m_49966_(), 3);

        HushWorldSafety.setBlockIfSafe(level, origin.m_7918_(1, 0, 1),
            isNether ? Blocks.f_50137_.m_49966_() : Blocks.f_49994_.m_49966_(), 3);
        HushWorldSafety.setBlockIfSafe(level, origin.m_7918_(-1, 0, 1), oreBlock.m_49966_(), 3);

        // Runs last, so the decorator works after the beam and ore are already in place.
        HushSceneDecorator.decorate(level, origin.m_7918_(0, 0, -1), random, HushSceneDecorator.SceneType.SUPPLY_CACHE);
    }
}
