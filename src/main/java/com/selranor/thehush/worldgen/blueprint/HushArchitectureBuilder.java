/*
 * Places decorative room features into a ServerLevel around a given position: columns, arches,
 * window frames, platforms, alcoves, dripstone, lights, chains, stairs and floor or wall trim.
 * Each public builder walks a fixed grid or list of offsets and sends every placement through
 * HushWorldSafety.setBlockIfSafe, usually after a HushWorldSafety.canReplaceForRoom check on the
 * same cell. Material choice is shared through baseMaterial, capMaterial, getVariantMaterial,
 * getStairState and getSlabState. These helpers map a block by identity comparison and fall back
 * to the input or a fixed default. The class keeps no state, so output depends only on the level,
 * the arguments and the sequence drawn from the RandomSource passed in.
 */
package com.selranor.thehush.worldgen.blueprint;

import com.selranor.thehush.util.HushWorldSafety;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.RedstoneWallTorchBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
public final class HushArchitectureBuilder {
    private HushArchitectureBuilder() {
    }

    /**
     * Places four corner columns, each one block inside the ±sizeX and ±sizeZ edges, and adds four
     * mid-edge columns for larger rooms. With sizeX=5 and sizeZ=4, the corners are at (±4, ±3) and
     * the mid columns at (±4, 0) and (0, ±3).
     */
    public static void addColumns(ServerLevel level, BlockPos center, int sizeX, int sizeZ,
                                  int height, BlockState material, RandomSource random) {
        int[][] positions = {
            {-sizeX + 1, -sizeZ + 1}, {-sizeX + 1, sizeZ - 1},
            {sizeX - 1, -sizeZ + 1}, {sizeX - 1, sizeZ - 1}
        };
        for (int[] pos : positions) {
            buildColumn(level, center.m_7918_(pos[0], 0, pos[1]), height, material, random);
        }
        // Both sizes must exceed 3. With sizeX=sizeZ=3 this block is skipped, and only the corner
        // columns at (±2, ±2) are built.
        if (sizeX > 3 && sizeZ > 3) {
            int[][] midPositions = {
                {-sizeX + 1, 0}, {sizeX - 1, 0}, {0, -sizeZ + 1}, {0, sizeZ - 1}
            };
            for (int[] pos : midPositions) {
                buildColumn(level, center.m_7918_(pos[0], 0, pos[1]), height, material, random);
            }
        }
    }

    /**
     * Makes count attempts at a column on a random cell of the (2*sizeX+1) by (2*sizeZ+1) area.
     * Duplicate cells are not avoided, so two attempts can rebuild the same spot.
     */
    public static void addOrganicColumns(ServerLevel level, BlockPos center, int sizeX, int sizeZ,
                                          int maxHeight, BlockState material, int count, RandomSource random) {
        for (int i = 0; i < count; i++) {
            int dx = random.m_188503_(sizeX * 2 + 1) - sizeX;
            int dz = random.m_188503_(sizeZ * 2 + 1) - sizeZ;
            // A draw that lands on the center cell is dropped, not retried, so fewer than count
            // columns may be built.
            if (dx == 0 && dz == 0) continue;
            int height = 1 + random.m_188503_(maxHeight);
            // The 0.3f draw sends some columns through getVariantMaterial. For blocks that method
            // does not map, the column keeps the original material.
            BlockState variantMaterial = random.m_188501_() < 0.3f
                ? getVariantMaterial(material)
                : material;
            buildColumn(level, center.m_7918_(dx, 0, dz), height, variantMaterial, random);
        }
    }

    /**
     * Stacks height blocks from base. Row 0 gets baseMaterial, the top row gets capMaterial and
     * the rows between get material. Since dy == 0 is tested first, a height-1 column is a single
     * baseMaterial block with no cap. A height of 0 or less places nothing.
     */
    public static void buildColumn(ServerLevel level, BlockPos base, int height, BlockState material,
                                   RandomSource random) {
        for (int dy = 0; dy < height; dy++) {
            BlockPos p = base.m_7918_(0, dy, 0);
            // A refused cell is skipped on its own with continue, so the column can have a gap but
            // still goes on above it.
            if (!HushWorldSafety.canReplaceForRoom(level, p)) continue;
            if (dy == 0) {
                HushWorldSafety.setBlockIfSafe(level, p, baseMaterial(material), 3);
            } else if (dy == height - 1) {
                HushWorldSafety.setBlockIfSafe(level, p, capMaterial(material), 3);
            } else {
                HushWorldSafety.setBlockIfSafe(level, p, material, 3);
            }
        }
        // Stair trim needs at least three rows. For each of the four horizontal directions, a
        // top-half corbel stair is placed near the cap, facing dir.m_122424_(). A bottom-half
        // skirt stair facing dir is placed beside the base on a 0.6f draw.
        if (height >= 3) {
            BlockPos topPos = base.m_7918_(0, height - 1, 0);
            BlockPos bottomPos = base;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos capCorbel = topPos.m_121945_(dir).m_7495_();
                if (HushWorldSafety.canReplaceForRoom(level, capCorbel)) {
                    BlockState stair = getStairState(material, dir.m_122424_(), Half.TOP);
                    HushWorldSafety.setBlockIfSafe(level, capCorbel, stair, 3);
                }
                BlockPos baseSkirt = bottomPos.m_121945_(dir);
                // The random draw comes before canReplaceForRoom in the condition, so a draw is
                // taken for every direction whether or not the cell is free. This keeps the
                // RandomSource sequence independent of the world.
                if (random.m_188501_() < 0.6f && HushWorldSafety.canReplaceForRoom(level, baseSkirt)) {
                    BlockState stair = getStairState(material, dir, Half.BOTTOM);
                    HushWorldSafety.setBlockIfSafe(level, baseSkirt, stair, 3);
                }
            }
        }
        // The lantern targets the same cell as the cap (height - 1), so when the 0.3f draw passes
        // it overwrites the cap. This write is not gated by canReplaceForRoom.
        if (height >= 2 && random.m_188501_() < 0.3f) {
            BlockPos lanternPos = base.m_7918_(0, height - 1, 0);
            HushWorldSafety.setBlockIfSafe(level, lanternPos,
                HushWorldSafety.trySetValue(Blocks.f_50682_.m_49966_(), (Property) LanternBlock.f_153459_, false), 3);
        }
    }

    /**
     * Swaps certain blocks for a different block at a column's foot. Two source blocks can share
     * one target, and any block not listed is returned unchanged.
     */
    private static BlockState baseMaterial(BlockState material) {
        Block b = material.m_60734_();
        if (b == Blocks.f_152589_ || b == Blocks.f_152555_) return Blocks.f_152593_.m_49966_();
        if (b == Blocks.f_50222_) return Blocks.f_50225_.m_49966_();
        if (b == Blocks.f_50735_ || b == Blocks.f_50730_) return Blocks.f_50737_.m_49966_();
        if (b == Blocks.f_50443_) return Blocks.f_50441_.m_49966_();
        return material;
    }

    /**
     * Chooses the top block of a column. Two of the families get a bottom-type slab through
     * trySetValue. f_50443_ has a base mapping but no cap mapping here, so its cap stays as the
     * input material.
     */
    private static BlockState capMaterial(BlockState material) {
        Block b = material.m_60734_();
        if (b == Blocks.f_152589_ || b == Blocks.f_152555_) return Blocks.f_152555_.m_49966_();
        if (b == Blocks.f_50222_) {
            return HushWorldSafety.trySetValue(Blocks.f_50411_.m_49966_(), SlabBlock.f_56353_, SlabType.BOTTOM);
        }
        if (b == Blocks.f_50735_ || b == Blocks.f_50730_) {
            return HushWorldSafety.trySetValue(Blocks.f_50708_.m_49966_(), SlabBlock.f_56353_, SlabType.BOTTOM);
        }
        return material;
    }

    /**
     * Maps one block of each family to a single substitute. Only the listed blocks change; for
     * example f_50730_ has a base entry but no variant entry, so it comes back as is.
     */
    private static BlockState getVariantMaterial(BlockState material) {
        Block b = material.m_60734_();
        if (b == Blocks.f_152589_) return Blocks.f_152594_.m_49966_();
        if (b == Blocks.f_152555_) return Blocks.f_152559_.m_49966_();
        if (b == Blocks.f_50222_) return Blocks.f_50223_.m_49966_();
        if (b == Blocks.f_50735_) return Blocks.f_50736_.m_49966_();
        if (b == Blocks.f_50443_) return Blocks.f_50259_.m_49966_();
        return material;
    }

    /**
     * Chooses a stair block by family, then sets its facing and half. Each branch accepts several
     * related blocks. For example f_152589_, f_152594_ and f_152593_ all give f_152590_. Any block
     * outside the listed families falls back to f_50157_.
     */
    public static BlockState getStairState(BlockState material, Direction facing, Half half) {
        Block b = material.m_60734_();
        Block stairBlock;
        if (b == Blocks.f_152589_ || b == Blocks.f_152594_ || b == Blocks.f_152593_) stairBlock = Blocks.f_152590_;
        else if (b == Blocks.f_152555_ || b == Blocks.f_152559_ || b == Blocks.f_152595_) stairBlock = Blocks.f_152560_;
        else if (b == Blocks.f_50222_ || b == Blocks.f_50223_ || b == Blocks.f_50225_) stairBlock = Blocks.f_50194_;
        else if (b == Blocks.f_50735_ || b == Blocks.f_50736_ || b == Blocks.f_50737_) stairBlock = Blocks.f_50739_;
        else if (b == Blocks.f_50730_ || b == Blocks.f_50734_) stairBlock = Blocks.f_50707_;
        else if (b == Blocks.f_50197_ || b == Blocks.f_50713_ || b == Blocks.f_50452_) stairBlock = Blocks.f_50199_;
        else if (b == Blocks.f_50079_) stairBlock = Blocks.f_50633_;
        else stairBlock = Blocks.f_50157_;
        BlockState st = HushWorldSafety.trySetValue(stairBlock.m_49966_(), (Property) StairBlock.f_56841_, facing);
        // The half is applied to the state that already carries the facing, so both properties end
        // up on the returned stair.
        return HushWorldSafety.trySetValue(st, StairBlock.f_56842_, half);
    }

    /**
     * Uses the same family grouping as getStairState to choose a slab block, falling back to
     * f_50409_. It then sets the slab type through trySetValue.
     */
    public static BlockState getSlabState(BlockState material, SlabType type) {
        Block b = material.m_60734_();
        Block slabBlock;
        if (b == Blocks.f_152589_ || b == Blocks.f_152594_ || b == Blocks.f_152593_) slabBlock = Blocks.f_152591_;
        else if (b == Blocks.f_152555_ || b == Blocks.f_152559_ || b == Blocks.f_152595_) slabBlock = Blocks.f_152561_;
        else if (b == Blocks.f_50222_ || b == Blocks.f_50223_ || b == Blocks.f_50225_) slabBlock = Blocks.f_50411_;
        else if (b == Blocks.f_50735_ || b == Blocks.f_50736_ || b == Blocks.f_50737_) slabBlock = Blocks.f_50738_;
        else if (b == Blocks.f_50730_ || b == Blocks.f_50734_) slabBlock = Blocks.f_50708_;
        else if (b == Blocks.f_50197_ || b == Blocks.f_50713_ || b == Blocks.f_50452_) slabBlock = Blocks.f_50412_;
        else if (b == Blocks.f_50079_) slabBlock = Blocks.f_50647_;
        else slabBlock = Blocks.f_50409_;
        return HushWorldSafety.trySetValue(slabBlock.m_49966_(), SlabBlock.f_56353_, type);
    }

    /**
     * Draws an arch frame in the vertical plane along the given axis through center. Jamb cells
     * are where |d| == halfWidth (rows 0 to height-1), and the lintel fills row height across the
     * span. With width 5 and height 4, halfWidth is 2, giving 4 jamb rows times 2 plus 5 lintel
     * cells, so 13 blocks.
     */
    public static void addArches(ServerLevel level, BlockPos center, Direction.Axis axis, int width,
                                  int height, BlockState material, RandomSource random) {
        // Integer division makes even widths span one extra cell: width 4 also gives halfWidth 2
        // and a 5-wide arch. Width 1 gives halfWidth 0, and the single column d = 0 counts as a
        // jamb.
        int halfWidth = width / 2;
        for (int dy = 0; dy <= height; dy++) {
            for (int d = -halfWidth; d <= halfWidth; d++) {
                int x = (axis == Direction.Axis.X) ? d : 0;
                int z = (axis == Direction.Axis.Z) ? d : 0;
                if (dy == height || Math.abs(d) == halfWidth) {
                    BlockPos p = center.m_7918_(x, dy, z);
                    if (HushWorldSafety.canReplaceForRoom(level, p)) {
                        HushWorldSafety.setBlockIfSafe(level, p, material, 3);
                    }
                }
            }
        }
        // Shoulder stairs sit one cell inside each jamb and one row under the lintel, with top
        // halves facing outward. With width 5 and height 4, they sit at d = ±1, row 3.
        if (halfWidth >= 2 && height >= 2) {
            Direction dirPos = (axis == Direction.Axis.X) ? Direction.EAST : Direction.SOUTH;
            Direction dirNeg = (axis == Direction.Axis.X) ? Direction.WEST : Direction.NORTH;
            BlockPos shoulderPos = center.m_7918_(
                (axis == Direction.Axis.X) ? halfWidth - 1 : 0, height - 1,
                (axis == Direction.Axis.Z) ? halfWidth - 1 : 0);
            BlockPos shoulderNeg = center.m_7918_(
                (axis == Direction.Axis.X) ? -halfWidth + 1 : 0, height - 1,
                (axis == Direction.Axis.Z) ? -halfWidth + 1 : 0);
            if (HushWorldSafety.canReplaceForRoom(level, shoulderPos)) {
                HushWorldSafety.setBlockIfSafe(level, shoulderPos, getStairState(material, dirPos, Half.TOP), 3);
            }
            if (HushWorldSafety.canReplaceForRoom(level, shoulderNeg)) {
                HushWorldSafety.setBlockIfSafe(level, shoulderNeg, getStairState(material, dirNeg, Half.TOP), 3);
            }
        }
        // The keystone sits directly above center at height + 1, one row over the lintel, and uses
        // the arch material's baseMaterial.
        if (height >= 2) {
            BlockPos keystone = center.m_7918_(
                (axis == Direction.Axis.X) ? 0 : 0, height + 1,
                (axis == Direction.Axis.Z) ? 0 : 0);
            if (HushWorldSafety.canReplaceForRoom(level, keystone)) {
                HushWorldSafety.setBlockIfSafe(level, keystone, baseMaterial(material), 3);
            }
        }
    }

    /**
     * Outlines a rectangle halfWidth*2+1 wide and height tall. The coordinate on the face's axis
     * is fixed at face.m_122429_() or face.m_122431_(), and dw runs along the other horizontal
     * axis. With width 3 and height 4, rows 0 and 3 are full and the sides fill rows 1–2, giving
     * 10 blocks; the 2 interior cells are left alone.
     */
    public static void addWindowFrame(ServerLevel level, BlockPos center, Direction face,
                                       int width, int height, BlockState material, RandomSource random) {
        int halfWidth = width / 2;
        for (int dy = 0; dy < height; dy++) {
            for (int dw = -halfWidth; dw <= halfWidth; dw++) {
                int dx = face.m_122434_() == Direction.Axis.X ? face.m_122429_() : dw;
                int dz = face.m_122434_() == Direction.Axis.Z ? face.m_122431_() : dw;
                if (dw == -halfWidth || dw == halfWidth || dy == 0 || dy == height - 1) {
                    BlockPos p = center.m_7918_(dx, dy, dz);
                    if (HushWorldSafety.canReplaceForRoom(level, p)) {
                        HushWorldSafety.setBlockIfSafe(level, p, material, 3);
                    }
                }
            }
        }
    }

    /**
     * Builds from center as a corner, not a midpoint: cells run from 0 to width-1 in x and 0 to
     * depth-1 in z. The floor layer goes at y + height first, then every cell below it is filled.
     * With width 4, depth 3 and height 2, that is 12 floor cells and 24 fill cells.
     */
    public static void addRaisedPlatform(ServerLevel level, BlockPos center, int width,
                                          int depth, int height, BlockState floorMaterial,
                                          BlockState pillarMaterial, RandomSource random) {
        for (int dx = 0; dx < width; dx++) {
            for (int dz = 0; dz < depth; dz++) {
                BlockPos p = center.m_7918_(dx, height, dz);
                if (HushWorldSafety.canReplaceForRoom(level, p)) {
                    HushWorldSafety.setBlockIfSafe(level, p, floorMaterial, 3);
                }
            }
        }
        for (int dx = 0; dx < width; dx++) {
            for (int dz = 0; dz < depth; dz++) {
                for (int dy = 0; dy < height; dy++) {
                    BlockPos pillarPos = center.m_7918_(dx, dy, dz);
                    if (HushWorldSafety.canReplaceForRoom(level, pillarPos)) {
                        HushWorldSafety.setBlockIfSafe(level, pillarPos, pillarMaterial, 3);
                    }
                }
            }
        }
        // One row of south-facing bottom stairs runs at z = -1, level with the floor, along the
        // platform's north edge. It uses floorMaterial's stair family.
        for (int dx = 0; dx < width; dx++) {
            BlockPos stepPos = center.m_7918_(dx, height, -1);
            if (HushWorldSafety.canReplaceForRoom(level, stepPos)) {
                BlockState stair = getStairState(floorMaterial, Direction.SOUTH, Half.BOTTOM);
                HushWorldSafety.setBlockIfSafe(level, stepPos, stair, 3);
            }
        }
        // On a 0.3f draw, a candle with CandleBlock.f_152791_ set true is placed one above the
        // floor at (width/2, depth/2). For the 4×3 example that is (2, height+1, 1). It is not
        // gated by canReplaceForRoom.
        if (random.m_188501_() < 0.3f) {
            BlockPos center2 = center.m_7918_(width / 2, height + 1, depth / 2);
            HushWorldSafety.setBlockIfSafe(level, center2,
                HushWorldSafety.trySetValue(Blocks.f_152523_.m_49966_(), (Property) CandleBlock.f_152791_, true), 3);
        }
    }

    /**
     * Builds a 3×3 panel (d from -1 to 1, rows 1 to 3) set alcoveWidth cells out from wallCenter
     * along wallFace's axis. The top row is top-half stairs facing wallFace.m_122424_(), the
     * middle cell is accentMaterial and the rest is wallMaterial.
     */
    public static void addAlcoves(ServerLevel level, BlockPos wallCenter, Direction wallFace,
                                   int alcoveWidth, BlockState wallMaterial, BlockState accentMaterial,
                                   RandomSource random) {
        for (int dy = 1; dy <= 3; dy++) {
            for (int d = -1; d <= 1; d++) {
                BlockPos p;
                if (wallFace.m_122434_() == Direction.Axis.X) {
                    p = wallCenter.m_7918_(wallFace.m_122429_() * alcoveWidth, dy, d);
                } else {
                    p = wallCenter.m_7918_(d, dy, wallFace.m_122431_() * alcoveWidth);
                }
                if (HushWorldSafety.canReplaceForRoom(level, p)) {
                    BlockState state;
                    if (dy == 3) {
                        state = getStairState(wallMaterial, wallFace.m_122424_(), Half.TOP);
                    } else if (d == 0 && dy == 2) {
                        state = accentMaterial;
                    } else {
                        state = wallMaterial;
                    }
                    HushWorldSafety.setBlockIfSafe(level, p, state, 3);
                }
            }
        }
        // The floor cell is wallCenter itself and is written with accentMaterial with no
        // canReplaceForRoom check.
        BlockPos floor = wallCenter.m_7918_(0, 0, 0);
        HushWorldSafety.setBlockIfSafe(level, floor, accentMaterial, 3);
        // The shelf sits one cell nearer than the panel, at alcoveWidth - 1, in row 1. Both step
        // components are used, so the same expression works for faces on X or Z. With alcoveWidth
        // 1 it lands directly above wallCenter.
        BlockPos shelf = wallCenter.m_7918_(
            wallFace.m_122429_() * (alcoveWidth - 1), 1,
            wallFace.m_122431_() * (alcoveWidth - 1));
        if (HushWorldSafety.canReplaceForRoom(level, shelf)) {
            HushWorldSafety.setBlockIfSafe(level, shelf, getSlabState(accentMaterial, SlabType.BOTTOM), 3);
        }
    }

    /**
     * Considers each cell of the square within radius, but keeps only cells within Manhattan
     * distance radius. For radius 2, that is 13 of 25 cells.
     */
    public static void addStalactites(ServerLevel level, BlockPos center, int radius,
                                       BlockState material, RandomSource random) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // The 0.15f draw comes before the distance test, so cells outside the diamond
                // still take a draw.
                if (random.m_188501_() > 0.15f) continue;
                if (Math.abs(dx) + Math.abs(dz) > radius) continue;
                // Each kept cell gets a downward run. Cells above the last are material, and the
                // lowest is a downward dripstone tip, so a length-1 run is only the tip.
                int length = 1 + random.m_188503_(3);
                for (int dy = 0; dy < length; dy++) {
                    BlockPos p = center.m_7918_(dx, -dy, dz);
                    if (HushWorldSafety.canReplaceForRoom(level, p)) {
                        if (dy == length - 1) {
                            // This state is built with m_61124_ directly, not trySetValue, so both
                            // properties must exist on f_152588_.
                            BlockState dripstoneTip = Blocks.f_152588_.m_49966_()
                                .m_61124_(PointedDripstoneBlock.f_154009_, Direction.DOWN)
                                .m_61124_(PointedDripstoneBlock.f_154010_, DripstoneThickness.TIP);
                            HushWorldSafety.setBlockIfSafe(level, p, dripstoneTip, 3);
                        } else {
                            HushWorldSafety.setBlockIfSafe(level, p, material, 3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors addStalactites but grows up from center. The lower cells are dripstone BASE and the
     * top cell is an upward TIP, with the same diamond filter and draw order.
     */
    public static void addStalagmites(ServerLevel level, BlockPos center, int radius,
                                       BlockState material, RandomSource random) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (random.m_188501_() > 0.15f) continue;
                if (Math.abs(dx) + Math.abs(dz) > radius) continue;
                int length = 1 + random.m_188503_(3);
                for (int dy = 0; dy < length; dy++) {
                    BlockPos p = center.m_7918_(dx, dy, dz);
                    if (HushWorldSafety.canReplaceForRoom(level, p)) {
                        if (dy == length - 1) {
                            BlockState dripstoneTip = Blocks.f_152588_.m_49966_()
                                .m_61124_(PointedDripstoneBlock.f_154009_, Direction.UP)
                                .m_61124_(PointedDripstoneBlock.f_154010_, DripstoneThickness.TIP);
                            HushWorldSafety.setBlockIfSafe(level, p, dripstoneTip, 3);
                        } else {
                            BlockState dripstoneBase = Blocks.f_152588_.m_49966_()
                                .m_61124_(PointedDripstoneBlock.f_154009_, Direction.UP)
                                .m_61124_(PointedDripstoneBlock.f_154010_, DripstoneThickness.BASE);
                            HushWorldSafety.setBlockIfSafe(level, p, dripstoneBase, 3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts a chain at ceilingPos and a lantern in the cell from ceilingPos.m_7495_(), with
     * LanternBlock.f_153459_ set true. A boolean draw picks f_50682_ or f_50681_. Each cell is
     * checked separately, so the lantern can appear even when the chain cell is refused.
     */
    public static void addCeilingLantern(ServerLevel level, BlockPos ceilingPos, RandomSource random) {
        BlockPos chainPos = ceilingPos;
        if (HushWorldSafety.canReplaceForRoom(level, chainPos)) {
            HushWorldSafety.setBlockIfSafe(level, chainPos, Blocks.f_50184_.m_49966_(), 3);
        }
        BlockPos lanternPos = ceilingPos.m_7495_();
        if (HushWorldSafety.canReplaceForRoom(level, lanternPos)) {
            boolean soul = random.m_188499_();
            HushWorldSafety.setBlockIfSafe(level, lanternPos,
                HushWorldSafety.trySetValue((soul ? Blocks.f_50682_ : Blocks.f_50681_).m_49966_(),
                    (Property) LanternBlock.f_153459_, true), 3);
        }
    }

    /**
     * Hangs chain cells downward from ceilingPos and puts endDecoration in the last cell. A length
     * of 1 places only endDecoration, and a length of 0 or less places nothing.
     */
    public static void addHangingChain(ServerLevel level, BlockPos ceilingPos, int length,
                                        BlockState endDecoration, RandomSource random) {
        for (int dy = 0; dy < length; dy++) {
            BlockPos p = ceilingPos.m_7918_(0, -dy, 0);
            // Unlike buildColumn, this stops at the first refused cell, so endDecoration is placed
            // only if every cell above it was accepted.
            if (!HushWorldSafety.canReplaceForRoom(level, p)) break;
            if (dy == length - 1) {
                HushWorldSafety.setBlockIfSafe(level, p, endDecoration, 3);
            } else {
                HushWorldSafety.setBlockIfSafe(level, p, Blocks.f_50184_.m_49966_(), 3);
            }
        }
    }

    /**
     * Step i is offset i cells along direction's x/z components and raised i rows. Each step is
     * three cells wide across the travel axis, and f_50627_ is placed in the cell given by
     * m_7494_() on every step.
     */
    public static void addStaircase(ServerLevel level, BlockPos start, Direction direction,
                                     int steps, BlockState material, RandomSource random) {
        for (int i = 0; i < steps; i++) {
            BlockPos stepPos = start.m_7918_(
                direction.m_122429_() * i, i, direction.m_122431_() * i);
            for (int w = -1; w <= 1; w++) {
                BlockPos p;
                if (direction.m_122434_() == Direction.Axis.X) {
                    p = stepPos.m_7918_(0, 0, w);
                } else {
                    p = stepPos.m_7918_(w, 0, 0);
                }
                if (HushWorldSafety.canReplaceForRoom(level, p)) {
                    HushWorldSafety.setBlockIfSafe(level, p, material, 3);
                }
            }
            BlockPos stepRise = stepPos.m_7494_();
            if (HushWorldSafety.canReplaceForRoom(level, stepRise)) {
                HushWorldSafety.setBlockIfSafe(level, stepRise, Blocks.f_50627_.m_49966_(), 3);
            }
        }
    }

    /**
     * The state is chosen before the cell is checked, so the draws are always taken. If
     * m_188499_() is true it uses f_50140_. Otherwise a second draw below 0.3f picks f_50123_ with
     * the redstone facing property, and any other result gives f_50082_.
     */
    public static void addWallSconce(ServerLevel level, BlockPos wallPos, Direction facing,
                                      RandomSource random) {
        BlockPos sconcePos = wallPos.m_121945_(facing);
        BlockState sconce;
        if (random.m_188499_()) {
            sconce = HushWorldSafety.trySetValue(Blocks.f_50140_.m_49966_(), (Property) WallTorchBlock.f_58119_, facing);
        } else if (random.m_188501_() < 0.3f) {
            sconce = HushWorldSafety.trySetValue(Blocks.f_50123_.m_49966_(),
                (Property) RedstoneWallTorchBlock.f_55740_, facing);
        } else {
            sconce = HushWorldSafety.trySetValue(Blocks.f_50082_.m_49966_(), (Property) WallTorchBlock.f_58119_, facing);
        }
        if (HushWorldSafety.canReplaceForRoom(level, sconcePos)) {
            HushWorldSafety.setBlockIfSafe(level, sconcePos, sconce, 3);
        }
    }

    /**
     * Like addOrganicColumns but with a fixed material and heights of 2 plus a m_188503_(3) draw.
     * Center hits use up an attempt, and buildColumn's own draws come after each height draw.
     */
    public static void addPillarCluster(ServerLevel level, BlockPos center, int count,
                                         int radius, BlockState material, RandomSource random) {
        for (int i = 0; i < count; i++) {
            int dx = random.m_188503_(radius * 2 + 1) - radius;
            int dz = random.m_188503_(radius * 2 + 1) - radius;
            if (dx == 0 && dz == 0) continue;
            int height = 2 + random.m_188503_(3);
            buildColumn(level, center.m_7918_(dx, 0, dz), height, material, random);
        }
    }

    /**
     * Skips the outer ring, draws 0.35f for every interior cell, then sets accent only where both
     * |dx| and |dz| are even. For sizeX=sizeZ=3, the interior is 5×5 and only x, z in {-2, 0, 2}
     * qualify: 9 candidates.
     */
    public static void addFloorPattern(ServerLevel level, BlockPos center, int sizeX, int sizeZ,
                                        BlockState accentMaterial, BlockState primaryMaterial,
                                        RandomSource random) {
        for (int dx = -sizeX; dx <= sizeX; dx++) {
            for (int dz = -sizeZ; dz <= sizeZ; dz++) {
                if (Math.abs(dx) == sizeX || Math.abs(dz) == sizeZ) continue;
                if (random.m_188501_() > 0.35f) continue;
                if (Math.abs(dx) % 2 == 0 && Math.abs(dz) % 2 == 0) {
                    BlockPos p = center.m_7918_(dx, 0, dz);
                    if (HushWorldSafety.canReplaceForRoom(level, p)) {
                        HushWorldSafety.setBlockIfSafe(level, p, accentMaterial, 3);
                    }
                }
            }
        }
    }

    /**
     * Keeps only the ring where |dx| == sizeX or |dz| == sizeZ, at row yLevel, each with a 0.5f
     * draw. For sizeX=sizeZ=2, that is 25 − 9 = 16 cells, with corners counted once.
     */
    public static void addFrieze(ServerLevel level, BlockPos center, int sizeX, int sizeZ,
                                  int yLevel, BlockState material, RandomSource random) {
        for (int dx = -sizeX; dx <= sizeX; dx++) {
            for (int dz = -sizeZ; dz <= sizeZ; dz++) {
                if (Math.abs(dx) != sizeX && Math.abs(dz) != sizeZ) continue;
                if (random.m_188501_() > 0.5f) continue;
                BlockPos p = center.m_7918_(dx, yLevel, dz);
                if (HushWorldSafety.canReplaceForRoom(level, p)) {
                    HushWorldSafety.setBlockIfSafe(level, p, material, 3);
                }
            }
        }
    }

    /**
     * Places a chain at landmarkPos.m_6630_(3) and a soul-type lantern with f_153459_ true at
     * m_6630_(2). Each of the four horizontal neighbours gets a lit candle on a 0.5f draw, taken
     * before the cell check.
     */
    public static void addLandmarkSpotlight(ServerLevel level, BlockPos landmarkPos,
                                             RandomSource random) {
        BlockPos chainPos = landmarkPos.m_6630_(3);
        if (HushWorldSafety.canReplaceForRoom(level, chainPos)) {
            HushWorldSafety.setBlockIfSafe(level, chainPos, Blocks.f_50184_.m_49966_(), 3);
        }
        BlockPos lanternPos = landmarkPos.m_6630_(2);
        if (HushWorldSafety.canReplaceForRoom(level, lanternPos)) {
            HushWorldSafety.setBlockIfSafe(level, lanternPos,
                HushWorldSafety.trySetValue(Blocks.f_50682_.m_49966_(), (Property) LanternBlock.f_153459_, true), 3);
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos candlePos = landmarkPos.m_121945_(dir);
            if (random.m_188501_() < 0.5f && HushWorldSafety.canReplaceForRoom(level, candlePos)) {
                HushWorldSafety.setBlockIfSafe(level, candlePos,
                    HushWorldSafety.trySetValue(Blocks.f_152524_.m_49966_(), (Property) CandleBlock.f_152791_, true), 3);
            }
        }
    }

    /**
     * Places railing on every cell of the lines |dx| == sizeX-2 or |dz| == sizeZ-2 within the
     * -size+1 to size-1 span, so each line runs one block past the crossings. For sizeX=sizeZ=4,
     * that is 14 + 14 − 4 = 24 cells.
     */
    public static void addMezzanineRailings(ServerLevel level, BlockPos center, int sizeX, int sizeZ,
                                             int yLevel, BlockState railingMaterial, RandomSource random) {
        for (int dx = -sizeX + 1; dx <= sizeX - 1; dx++) {
            for (int dz = -sizeZ + 1; dz <= sizeZ - 1; dz++) {
                if (Math.abs(dx) != sizeX - 2 && Math.abs(dz) != sizeZ - 2) continue;
                BlockPos p = center.m_7918_(dx, yLevel, dz);
                if (HushWorldSafety.canReplaceForRoom(level, p)) {
                    HushWorldSafety.setBlockIfSafe(level, p, railingMaterial, 3);
                }
            }
        }
    }
}
