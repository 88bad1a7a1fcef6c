/*
 * Describes a procedural room as an immutable record and carves it into a server level around an
 * origin. isInside decides which room-local cells belong to the room from the geometry profile
 * plus deterministic hash noise. isShell picks inside cells that have an outside neighbour, and
 * isConnection and isConnectionFrame pick doorway cells and their borders. carve walks the
 * bounding box, chooses a state for each inside cell from the wall, ceiling or floor MaterialTable
 * or the opening state, and places it through HushWorldSafety, dropping any replaced decoration as
 * an item. Static presets bundle radii, profiles, material tables, slots, connectors and tiered
 * floor regions.
 */
package com.selranor.thehush.worldgen.blueprint;

import com.selranor.thehush.block.ShadowEpigraphBlock;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.util.HushWorldSafety;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Radii are half-extents in blocks, and carve visits the box from -radius to +radius on each axis,
 * shifted in x and z by the asymmetric offsets.
 * The default profile divides by the squared radii, so a zero radius gives NaN or Infinity and no
 * cell there counts as inside. All lists are iterated and must not be null.
 */
public record HushRoomBlueprint(
    int radiusX, int radiusY, int radiusZ, RoomStyle style,
    RoomGeometryProfile geometryProfile,
    MaterialTable wallMaterials, MaterialTable floorMaterials, MaterialTable ceilingMaterials,
    double shellNoiseAmp, double shellNoiseFreqX, double shellNoiseFreqZ, double shellNoiseFreqY,
    List<DecorationSlot> decorationSlots,
    List<ConnectionPoint> connectionPoints,
    List<TieredRegion> tieredRegions,
    int asymmetricOffsetX, int asymmetricOffsetZ,
    RoomMood roomMood, float ambientLightLevel
) {

    // Defaults the geometry profile to ELLIPSOID
    public HushRoomBlueprint(int radiusX, int radiusY, int radiusZ, RoomStyle style,
        MaterialTable wallMaterials, MaterialTable floorMaterials, MaterialTable ceilingMaterials,
        double shellNoiseAmp, double shellNoiseFreqX, double shellNoiseFreqZ, double shellNoiseFreqY,
        List<DecorationSlot> decorationSlots,
        List<ConnectionPoint> connectionPoints,
        List<TieredRegion> tieredRegions,
        int asymmetricOffsetX, int asymmetricOffsetZ,
        RoomMood roomMood, float ambientLightLevel) {
        // isInside also falls back to ELLIPSOID when geometryProfile is null, so both paths give
        // the same shape.
        this(radiusX, radiusY, radiusZ, style, RoomGeometryProfile.ELLIPSOID,
            wallMaterials, floorMaterials, ceilingMaterials,
            shellNoiseAmp, shellNoiseFreqX, shellNoiseFreqZ, shellNoiseFreqY,
            decorationSlots, connectionPoints, tieredRegions,
            asymmetricOffsetX, asymmetricOffsetZ, roomMood, ambientLightLevel);
    }

    /**
     * Each mood maps to a fixed light level and particle type through exhaustive switches, so
     * adding a constant means adding a case to both.
     */
    public enum RoomMood {
        FORGOTTEN, SACRIFICIAL, DESPAIR, HALLOWED, PRIMORDIAL, ABANDONED;
        /**
         * carve reports the record's own ambientLightLevel rather than this value, and presets set
         * the two separately (steppedGrandHall passes 0.5 with HALLOWED, whose value here is 0.4).
         */
        public float ambientLight() {
            return switch (this) {
                case FORGOTTEN -> 0.0f; case SACRIFICIAL -> 0.2f; case DESPAIR -> 0.1f;
                case HALLOWED -> 0.4f; case PRIMORDIAL -> 0.0f; case ABANDONED -> 0.1f;
            };
        }
        public ParticleType particles() {
            return switch (this) {
                case FORGOTTEN -> ParticleType.SWIRL; case SACRIFICIAL -> ParticleType.SOUL_FIRE;
                case DESPAIR -> ParticleType.ASH; case HALLOWED -> ParticleType.SWIRL;
                case PRIMORDIAL -> ParticleType.SOUL_FIRE; case ABANDONED -> ParticleType.ASH;
            };
        }
    }

    public enum ParticleType { SWIRL, ASH, SOUL_FIRE, SPORE, TENDON }

    /**
     * Selects the branch of isInside; ELLIPSOID has no case of its own and uses the default
     * branch.
     */
    public enum RoomGeometryProfile {
        ELLIPSOID, OCTAGONAL_ROTUNDA, BARREL_VAULT, CRUCIFORM_HALL, VERTICAL_TOWER_SHAFT, MEZZANINE_BALCONY
    }

    /**
     * Bounds are inclusive and in the same room-local x and z that carve loops over, not shifted
     * by the asymmetric offsets.
     */
    public record TieredRegion(int minX, int maxX, int minZ, int maxZ, int yOffset) {
        public boolean contains(int x, int z) { return x >= minX && x <= maxX && z >= minZ && z <= maxZ; }
    }

    /**
     * Weights are relative, so they need not sum to 100; each preset factory builds a new table on
     * every call.
     */
    public record MaterialTable(List<WeightedEntry> entries) {
        public record WeightedEntry(BlockState state, float weight) {}
        /**
         * Picks an entry with probability proportional to its weight by scaling a random value by
         * the total and walking the running sum. For cryptMaterials the total is 108, so the cut
         * points are 40, 65, 80, 90, 100 and 108.
         */
        public BlockState roll(RandomSource random) {
            float total = 0;
            for (WeightedEntry e : entries) total += e.weight;
            // With no positive total the first entry wins; an empty list makes this get(0) throw
            // IndexOutOfBoundsException.
            if (total <= 0) return entries.get(0).state;
            float r = random.m_188501_() * total;
            float acc = 0;
            for (WeightedEntry e : entries) { acc += e.weight; if (r <= acc) return e.state; }
            // Reached only if r ends above the final running sum, so some state is always
            // returned.
            return entries.get(entries.size() - 1).state;
        }
    }

    public enum RoomStyle { CRYPT, EXCAVATION, ABYSSAL, BONE_CELL, COLLAPSED_SHAFT, OBSIDIAN_HOLLOW, GRAND_HALL, SHRINE_CHAMBER, STEPPED_HALL, SUNKEN_CRYPT, SPLIT_LEVEL }

    /**
     * Offsets are relative to the room origin; the three-argument constructor places the slot on
     * the floor plane.
     */
    public record DecorationSlot(int dx, int dy, int dz, DecorationPlane plane) {
        public DecorationSlot(int dx, int dy, int dz) { this(dx, dy, dz, DecorationPlane.FLOOR); }
        public enum DecorationPlane { FLOOR, WALL_NORTH, WALL_SOUTH, WALL_EAST, WALL_WEST, CEILING }
    }

    /**
     * dx and dz place the opening in room-local coordinates; width and height set its extent, each
     * halved with integer division in isConnection.
     */
    public record ConnectionPoint(int dx, int dz, int width, int height) {
        /**
         * Compares |dx|/radiusX with |dz|/radiusZ by cross-multiplying, so no division happens;
         * ties, including a point at (0,0), count as an x-axis wall. For radii 8 and 6, (8,0)
         * gives 48 >= 0 and is an x-axis wall, while (0,6) gives 0 >= 48 and is not.
         */
        public boolean isXAxisWall(int radiusX, int radiusZ) { return Math.abs(dx) * radiusZ >= Math.abs(dz) * radiusX; }
    }

    // ========== Presets ==========

    public static HushRoomBlueprint crypt() {
        // Radii 5, 4, 5 with a cruciform plan; both connectors sit on the z walls at dz of plus
        // and minus 5, since 0*5 >= 5*5 fails.
        return new HushRoomBlueprint(5, 4, 5, RoomStyle.CRYPT,
            RoomGeometryProfile.CRUCIFORM_HALL,
            cryptMaterials(), makeFloorMaterials(), makeCeilingMaterials(),
            0.12, 1.2, 1.2, 1.5,
            List.of(new DecorationSlot(0, -1, -3), new DecorationSlot(-3, -1, 0),
                    new DecorationSlot(3, -1, 0), new DecorationSlot(0, 0, 3),
                    new DecorationSlot(-2, -1, -2), new DecorationSlot(2, -1, -2)),
            List.of(new ConnectionPoint(0, 5, 2, 3), new ConnectionPoint(0, -5, 2, 3)),
            List.of(), 0, 0, RoomMood.FORGOTTEN, 0.0f
        );
    }

    public static HushRoomBlueprint grandHall() {
        // The widest preset without tiers: an 8 by 6 barrel vault with four connectors, two on z
        // walls at dz plus or minus 6 and two on x walls at dx plus or minus 8.
        return new HushRoomBlueprint(8, 5, 6, RoomStyle.GRAND_HALL,
            RoomGeometryProfile.BARREL_VAULT,
            cryptMaterials(), grandFloorMaterials(), makeCeilingMaterials(),
            0.10, 1.0, 1.0, 1.3,
            List.of(new DecorationSlot(0, -1, -4), new DecorationSlot(-4, -1, 0),
                    new DecorationSlot(4, -1, 0), new DecorationSlot(0, -1, 4),
                    new DecorationSlot(-3, -1, -3), new DecorationSlot(3, -1, -3),
                    new DecorationSlot(-3, -1, 3), new DecorationSlot(3, -1, 3),
                    new DecorationSlot(0, 0, 5), new DecorationSlot(0, -2, 0)),
            List.of(new ConnectionPoint(0, 6, 3, 4), new ConnectionPoint(0, -6, 3, 4),
                    new ConnectionPoint(8, 0, 2, 3), new ConnectionPoint(-8, 0, 2, 3)),
            List.of(), 0, 0, RoomMood.HALLOWED, 0.4f
        );
    }

    public static HushRoomBlueprint excavation() {
        // Offsets 1 and -1 shift the carved box one block in +x and one in -z, while connector and
        // tier coordinates stay unshifted.
        return new HushRoomBlueprint(5, 4, 5, RoomStyle.EXCAVATION,
            RoomGeometryProfile.ELLIPSOID,
            excavationMaterials(), makeFloorMaterials(), makeCeilingMaterials(),
            0.10, 1.4, 1.1, 1.7,
            List.of(new DecorationSlot(0, -1, -3), new DecorationSlot(-3, -1, 0),
                    new DecorationSlot(3, -1, 0), new DecorationSlot(0, 0, 3)),
            List.of(new ConnectionPoint(0, 5, 2, 3), new ConnectionPoint(0, -5, 2, 3)),
            List.of(), 1, -1, RoomMood.ABANDONED, 0.1f
        );
    }

    public static HushRoomBlueprint abyssal() {
        // Like excavation in size, but the box is shifted one block in +z and it carries a fifth
        // decoration slot at dz -3.
        return new HushRoomBlueprint(5, 4, 5, RoomStyle.ABYSSAL,
            RoomGeometryProfile.ELLIPSOID,
            abyssalMaterials(), makeFloorMaterials(), makeCeilingMaterials(),
            0.12, 1.3, 1.1, 1.4,
            List.of(new DecorationSlot(0, -1, -3), new DecorationSlot(-3, -1, 0),
                    new DecorationSlot(3, -1, 0), new DecorationSlot(0, 0, 3),
                    new DecorationSlot(0, 0, -3)),
            List.of(new ConnectionPoint(0, 5, 2, 3), new ConnectionPoint(0, -5, 2, 3)),
            List.of(), 0, 1, RoomMood.PRIMORDIAL, 0.0f
        );
    }

    public static HushRoomBlueprint shrineChamber() {
        // The tiered region lowers the floor of the centre 3 by 3 to y -1, so the cells at y 0
        // above it are carved open.
        return new HushRoomBlueprint(6, 5, 6, RoomStyle.SHRINE_CHAMBER,
            RoomGeometryProfile.OCTAGONAL_ROTUNDA,
            shrineMaterials(), grandFloorMaterials(), makeCeilingMaterials(),
            0.08, 0.9, 0.9, 1.2,
            List.of(new DecorationSlot(0, -1, -4), new DecorationSlot(-4, -1, 0),
                    new DecorationSlot(4, -1, 0), new DecorationSlot(0, -1, 4),
                    new DecorationSlot(-2, -1, -2), new DecorationSlot(2, -1, -2),
                    new DecorationSlot(0, 0, 0), new DecorationSlot(0, -2, 0)),
            List.of(new ConnectionPoint(0, 6, 3, 4), new ConnectionPoint(0, -6, 3, 4)),
            List.of(new TieredRegion(-1, 1, -1, 1, -1)),
            0, 0, RoomMood.SACRIFICIAL, 0.2f
        );
    }

    public static HushRoomBlueprint sunkenCrypt() {
        // Lowers a 5 by 5 centre floor to y -1 inside an octagonal plan shifted by offsets 1 and
        // -1.
        return new HushRoomBlueprint(6, 5, 6, RoomStyle.SUNKEN_CRYPT,
            RoomGeometryProfile.OCTAGONAL_ROTUNDA,
            cryptMaterials(), makeFloorMaterials(), makeCeilingMaterials(),
            0.12, 1.1, 1.1, 1.4,
            List.of(new DecorationSlot(0, -1, -3), new DecorationSlot(-3, -1, 0),
                    new DecorationSlot(3, -1, 0), new DecorationSlot(0, -1, 3),
                    new DecorationSlot(0, -2, -2), new DecorationSlot(-2, -1, -2),
                    new DecorationSlot(2, -1, -2), new DecorationSlot(0, 0, 4)),
            List.of(new ConnectionPoint(0, 6, 2, 3), new ConnectionPoint(0, -6, 2, 3)),
            List.of(new TieredRegion(-2, 2, -2, 2, -1)),
            1, -1, RoomMood.DESPAIR, 0.0f
        );
    }

    public static HushRoomBlueprint steppedGrandHall() {
        // The single tier raises the centre 5 by 5 floor to y 1, and the cell at y 0 beneath it is
        // filled with wall material.
        return new HushRoomBlueprint(9, 6, 7, RoomStyle.STEPPED_HALL,
            RoomGeometryProfile.BARREL_VAULT,
            cryptMaterials(), grandFloorMaterials(), makeCeilingMaterials(),
            0.08, 0.9, 0.9, 1.2,
            List.of(new DecorationSlot(0, -1, -5), new DecorationSlot(-5, -1, 0),
                    new DecorationSlot(5, -1, 0), new DecorationSlot(0, -1, 5),
                    new DecorationSlot(-3, -1, -3), new DecorationSlot(3, -1, -3),
                    new DecorationSlot(-3, -1, 3), new DecorationSlot(3, -1, 3),
                    new DecorationSlot(0, 0, 6), new DecorationSlot(0, -2, 0)),
            List.of(new ConnectionPoint(0, 7, 3, 4), new ConnectionPoint(0, -7, 3, 4),
                    new ConnectionPoint(9, 0, 2, 3), new ConnectionPoint(-9, 0, 2, 3)),
            List.of(new TieredRegion(-2, 2, -2, 2, 1)),
            0, 0, RoomMood.HALLOWED, 0.5f
        );
    }

    public static HushRoomBlueprint splitLevelChamber() {
        // Two tiers split the floor: z -2 to -1 rises to y 2, z 1 to 2 drops to y -1, and the row
        // at z 0 and all cells beyond x plus or minus 3 stay at y 0.
        return new HushRoomBlueprint(7, 6, 5, RoomStyle.SPLIT_LEVEL,
            RoomGeometryProfile.MEZZANINE_BALCONY,
            abyssalMaterials(), makeFloorMaterials(), makeCeilingMaterials(),
            0.10, 1.0, 1.1, 1.3,
            List.of(new DecorationSlot(0, -1, -3), new DecorationSlot(-4, -1, 0),
                    new DecorationSlot(4, -1, 0), new DecorationSlot(0, -1, 3),
                    new DecorationSlot(-2, 1, -2), new DecorationSlot(2, 1, -2),
                    new DecorationSlot(0, -2, 0), new DecorationSlot(0, 0, 4)),
            List.of(new ConnectionPoint(0, 5, 2, 3), new ConnectionPoint(0, -5, 2, 3),
                    new ConnectionPoint(7, 0, 2, 3), new ConnectionPoint(-7, 0, 2, 3)),
            List.of(new TieredRegion(-3, 3, -2, -1, 2), new TieredRegion(-3, 3, 1, 2, -1)),
            1, 0, RoomMood.PRIMORDIAL, 0.0f
        );
    }

    // ========== Material Tables ==========

    public static MaterialTable cryptMaterials() {
        // Weights total 108; adaptForNether and getEscapeMaterial both map the first four of these
        // blocks, so changing this list may need matching changes there.
        return new MaterialTable(List.of(
            new MaterialTable.WeightedEntry(Blocks.f_152589_.m_49966_(), 40),
            new MaterialTable.WeightedEntry(Blocks.f_152594_.m_49966_(), 25),
            new MaterialTable.WeightedEntry(Blocks.f_152559_.m_49966_(), 15),
            new MaterialTable.WeightedEntry(Blocks.f_152595_.m_49966_(), 10),
            new MaterialTable.WeightedEntry(Blocks.f_50079_.m_49966_(), 10),
            new MaterialTable.WeightedEntry(Blocks.f_152593_.m_49966_(), 8)
        ));
    }

    public static MaterialTable excavationMaterials() {
        // Weights total 113.
        return new MaterialTable(List.of(
            new MaterialTable.WeightedEntry(Blocks.f_152550_.m_49966_(), 40),
            new MaterialTable.WeightedEntry(Blocks.f_152551_.m_49966_(), 30),
            new MaterialTable.WeightedEntry(Blocks.f_152555_.m_49966_(), 20),
            new MaterialTable.WeightedEntry(Blocks.f_50000_.m_49966_(), 10),
            new MaterialTable.WeightedEntry(Blocks.f_152589_.m_49966_(), 8),
            new MaterialTable.WeightedEntry(Blocks.f_50705_.m_49966_(), 5)
        ));
    }

    public static MaterialTable abyssalMaterials() {
        // Weights total 120.
        return new MaterialTable(List.of(
            new MaterialTable.WeightedEntry(Blocks.f_50723_.m_49966_(), 25),
            new MaterialTable.WeightedEntry(Blocks.f_50080_.m_49966_(), 25),
            new MaterialTable.WeightedEntry(Blocks.f_50079_.m_49966_(), 30),
            new MaterialTable.WeightedEntry(Blocks.f_50136_.m_49966_(), 20),
            new MaterialTable.WeightedEntry(Blocks.f_220855_.m_49966_(), 8),
            new MaterialTable.WeightedEntry(Blocks.f_50730_.m_49966_(), 12)
        ));
    }

    public static MaterialTable shrineMaterials() {
        // Weights total 106.
        return new MaterialTable(List.of(
            new MaterialTable.WeightedEntry(Blocks.f_152555_.m_49966_(), 30),
            new MaterialTable.WeightedEntry(Blocks.f_152589_.m_49966_(), 25),
            new MaterialTable.WeightedEntry(Blocks.f_50723_.m_49966_(), 20),
            new MaterialTable.WeightedEntry(Blocks.f_220855_.m_49966_(), 15),
            new MaterialTable.WeightedEntry(Blocks.f_50080_.m_49966_(), 10),
            new MaterialTable.WeightedEntry(Blocks.f_50706_.m_49966_(), 6)
        ));
    }

    public static MaterialTable makeFloorMaterials() {
        // Weights total 110; used for floor cells and, in some presets, as the floor table only.
        return new MaterialTable(List.of(
            new MaterialTable.WeightedEntry(Blocks.f_152551_.m_49966_(), 50),
            new MaterialTable.WeightedEntry(Blocks.f_152555_.m_49966_(), 30),
            new MaterialTable.WeightedEntry(Blocks.f_152559_.m_49966_(), 20),
            new MaterialTable.WeightedEntry(Blocks.f_152593_.m_49966_(), 10)
        ));
    }

    public static MaterialTable grandFloorMaterials() {
        // Weights total 108.
        return new MaterialTable(List.of(
            new MaterialTable.WeightedEntry(Blocks.f_152555_.m_49966_(), 40),
            new MaterialTable.WeightedEntry(Blocks.f_152559_.m_49966_(), 30),
            new MaterialTable.WeightedEntry(Blocks.f_152593_.m_49966_(), 20),
            new MaterialTable.WeightedEntry(Blocks.f_50723_.m_49966_(), 10),
            new MaterialTable.WeightedEntry(Blocks.f_50706_.m_49966_(), 8)
        ));
    }

    public static MaterialTable makeCeilingMaterials() {
        // Weights total 125; carve also rolls this table for the frame cells around connection
        // openings.
        return new MaterialTable(List.of(
            new MaterialTable.WeightedEntry(Blocks.f_152550_.m_49966_(), 50),
            new MaterialTable.WeightedEntry(Blocks.f_152551_.m_49966_(), 30),
            new MaterialTable.WeightedEntry(Blocks.f_152537_.m_49966_(), 20),
            new MaterialTable.WeightedEntry(Blocks.f_152559_.m_49966_(), 15),
            new MaterialTable.WeightedEntry(Blocks.f_50730_.m_49966_(), 10)
        ));
    }

    // ========== Connectors ==========

    public ConnectionPoint northConnector() {
        // Among connectors not on an x-axis wall, returns the one with the largest positive dz, or
        // null when there is none; with equal dz the first in list order is kept.
        ConnectionPoint best = null;
        for (ConnectionPoint cp : connectionPoints) {
            if (cp.isXAxisWall(radiusX, radiusZ)) continue;
            if (cp.dz() > 0 && (best == null || cp.dz() > best.dz())) best = cp;
        }
        return best;
    }

    public ConnectionPoint southConnector() {
        // Mirror of northConnector: the most negative dz among connectors not on an x-axis wall,
        // or null.
        ConnectionPoint best = null;
        for (ConnectionPoint cp : connectionPoints) {
            if (cp.isXAxisWall(radiusX, radiusZ)) continue;
            if (cp.dz() < 0 && (best == null || cp.dz() < best.dz())) best = cp;
        }
        return best;
    }

    // ========== Procedural Shape ==========

    private static int hashNoise(int x, int y, int z) {
        // Integer multiplication wraps on overflow, which the mixing relies on; the result depends
        // only on the three inputs, so the same cell always gets the same noise.
        int h = (x * 374761393) + (y * 668265263) + (z * 1274126177);
        h = (h ^ (h >> 13)) * 1274126177;
        h = h ^ (h >> 16);
        return h;
    }

    private static float hashNoiseFloat(int x, int y, int z) {
        // Dividing the signed hash by Integer.MAX_VALUE gives a value from about -1 to 1, so noise
        // can both shrink and grow the shape.
        return hashNoise(x, y, z) / (float) Integer.MAX_VALUE;
    }

    /**
     * The result depends only on coordinates and the record's fields, not on random, so isShell's
     * repeated neighbour queries agree with carve's own query for the same cell.
     */
    public boolean isInside(int x, int y, int z, RandomSource random) {
        // Only the shape is shifted by the asymmetric offsets; the noise below hashes the
        // unshifted x and z.
        int ax = x - asymmetricOffsetX;
        int az = z - asymmetricOffsetZ;
        
        double dx = (double) ax;
        // The 0.5 shift puts the vertical centre between y 0 and y 1, so the top reaches higher
        // than the bottom. For the default profile with radii 5, 4, 5, cell (0,4,0) gives 3.5²/16
        // = 0.77 and can be inside, while (0,-4,0) gives 4.5²/16 = 1.27 and is outside.
        double dy = (double) y - 0.5;
        double dz = (double) az;
        
        float h = hashNoiseFloat(x * 3, y * 7, z * 11);
        float h2 = hashNoiseFloat(x * 5 + 1, y * 13 + 3, z * 17 + 5);
        // The second sample counts half, so the noise magnitude stays within about 1.5 times
        // shellNoiseAmp; with amp 0.12 that is about plus or minus 0.18 added to each distance
        // sum.
        double noise = h * shellNoiseAmp + h2 * shellNoiseAmp * 0.5;
        
        var profile = geometryProfile != null ? geometryProfile : RoomGeometryProfile.ELLIPSOID;
        
        switch (profile) {
            // The planar distance is the largest of the x, z and scaled |dx|+|dz| terms, and the
            // last one trims the corners. With radius 6, (5,0,5) has diagonal term 10/8.1 = 1.23
            // and is cut off, while (4,0,4) gives 8/8.1 = 0.99.
            case OCTAGONAL_ROTUNDA -> {
                double normX = Math.abs(dx) / (double) radiusX;
                double normZ = Math.abs(dz) / (double) radiusZ;
                double normDiag = (Math.abs(dx) + Math.abs(dz)) / (1.35 * Math.max(radiusX, radiusZ));
                double normY = (dy * dy) / (double) (radiusY * radiusY);
                double planarDist = Math.max(normX, Math.max(normZ, normDiag));
                return (planarDist * planarDist + normY + noise) <= 1.0;
            }
            // A flat-floored box with an arched top: floor and walls are fixed, and noise moves
            // only the ceiling.
            case BARREL_VAULT -> {
                double normX = Math.abs(dx) / (double) radiusX;
                double normZ = Math.abs(dz) / (double) radiusZ;
                // The 5 percent margin lets the wall test reject neighbours one step past the
                // radius. For radius 8, x = 9 gives 1.125 and is outside, which lets isShell find
                // the edge.
                if (normX > 1.05 || normZ > 1.05) return false;
                // The Math.max guard keeps the square root real when normX lies between 1 and
                // 1.05. Example with radii 8 and 5: x 0 gives a ceiling at dy 5, so y 5 is inside;
                // x 6 gives 5 × 0.66 = 3.3, so the arch tops out at y 3.
                double maxCeilY = radiusY * Math.sqrt(Math.max(0, 1.0 - normX * normX));
                // dy >= -radiusY puts the lowest cell at y -radiusY + 1 (dy -4.5 for radiusY 5),
                // since y = -radiusY would give dy below the limit.
                return dy >= -radiusY && dy <= maxCeilY + noise * 1.5;
            }
            case CRUCIFORM_HALL -> {
                // Two overlapping bands form a plus shape; the 0.45 factor with radius 5 gives
                // bands 2.25 wide each side, so |dx| or |dz| at most 2.
                boolean inNave = Math.abs(dx) <= radiusX * 0.45 && Math.abs(dz) <= radiusZ;
                boolean inTransept = Math.abs(dx) <= radiusX && Math.abs(dz) <= radiusZ * 0.45;
                // Only height uses the ellipse and noise here, so the arms have flat vertical
                // walls.
                double normY = (dy * dy) / (double) (radiusY * radiusY);
                return (inNave || inTransept) && (normY + noise) <= 1.0;
            }
            case VERTICAL_TOWER_SHAFT -> {
                // An elliptical cylinder: noise applies to the horizontal test only, and the
                // height limit is 1.4 times radiusY measured with the absolute offset.
                double normXZ = (dx * dx) / (double) (radiusX * radiusX) + (dz * dz) / (double) (radiusZ * radiusZ);
                double normY = Math.abs(dy) / (double) (radiusY * 1.4);
                return (normXZ + noise) <= 1.0 && normY <= 1.0;
            }
            case MEZZANINE_BALCONY -> {
                // This sum is the same as the default ellipsoid's; the split levels of
                // splitLevelChamber come from its tieredRegions in getFloorY.
                double normX = Math.abs(dx) / (double) radiusX;
                double normZ = Math.abs(dz) / (double) radiusZ;
                double normY = (dy * dy) / (double) (radiusY * radiusY);
                return (normX * normX + normZ * normZ + normY + noise) <= 1.0;
            }
            default -> {
                // Covers ELLIPSOID and a null profile. The divisors are squared int radii, so a
                // radius above 46340 would overflow the int product before the cast.
                double distSq = (dx * dx) / (double) (radiusX * radiusX)
                    + (dy * dy) / (double) (radiusY * radiusY)
                    + (dz * dz) / (double) (radiusZ * radiusZ)
                    + noise;
                return distSq <= 1.0;
            }
        }
    }

    /**
     * A cell is shell when it is inside and at least one of its six face neighbours is outside;
     * this costs up to seven isInside calls per cell.
     */
    public boolean isShell(int x, int y, int z, RandomSource random) {
        if (!isInside(x, y, z, random)) return false;
        return !isInside(x + 1, y, z, random) || !isInside(x - 1, y, z, random)
            || !isInside(x, y + 1, z, random) || !isInside(x, y - 1, z, random)
            || !isInside(x, y, z + 1, random) || !isInside(x, y, z - 1, random);
    }

    /**
     * Checks the connectors in list order with unshifted room-local coordinates; any match makes
     * the cell part of an opening.
     */
    public boolean isConnection(int x, int y, int z) {
        for (ConnectionPoint cp : connectionPoints) {
            // Height is halved with integer division: 3 gives y -1 to 1, and 4 gives -2 to 2.
            if (y < -cp.height() / 2 || y > cp.height() / 2) continue;
            // The opening is three cells thick across the wall and width/2 each side along it.
            // Crypt's (0,5,2,3) is on a z wall, so it covers |z-5| <= 1, |x| <= 1 and y from -1 to
            // 1.
            if (cp.isXAxisWall(radiusX, radiusZ)) {
                if (Math.abs(x - cp.dx()) <= 1 && Math.abs(z - cp.dz()) <= cp.width() / 2) return true;
            } else {
                if (Math.abs(z - cp.dz()) <= 1 && Math.abs(x - cp.dx()) <= cp.width() / 2) return true;
            }
        }
        return false;
    }

    /**
     * Frame cells are not openings but touch one on a face; carve checks these only on shell cells
     * that are not themselves openings.
     */
    public boolean isConnectionFrame(int x, int y, int z) {
        if (isConnection(x, y, z)) return false;
        return isConnection(x + 1, y, z) || isConnection(x - 1, y, z)
            || isConnection(x, y + 1, z) || isConnection(x, y - 1, z)
            || isConnection(x, y, z + 1) || isConnection(x, y, z - 1);
    }

    /**
     * Returns the floor height for a column, with 0 as the base.
     */
    private int getFloorY(int x, int z, RandomSource random) {
        int baseY = 0;
        // The first containing region wins, so list order decides any overlap.
        for (TieredRegion region : tieredRegions) {
            if (region.contains(x, z)) return baseY + region.yOffset();
        }
        // Bumps of plus or minus 1 appear only in rooms with no tiered regions at all; where
        // regions exist, columns outside them stay at 0.
        if (tieredRegions.isEmpty()) {
            float h = hashNoiseFloat(x * 31, z * 37, 9973);
            if (h > 0.6f) return baseY + 1;
            if (h < -0.6f) return baseY - 1;
        }
        return baseY;
    }

    // ========== Carve ==========

    public record CarveResult(List<BlockPos> airPositions, List<BlockPos> allPlaced, RoomMood mood, float ambientLight) {}

    /**
     * Visits the whole bounding box, places a state at each inside cell and returns the cells it
     * changed. airPositions holds the opened cells (connections and cells above the floor);
     * allPlaced holds every cell that was set. A cell whose placement fails is in neither list.
     */
    public CarveResult carve(ServerLevel level, BlockPos origin, RandomSource random,
                          BiFunction<Integer, Integer, Boolean> escapeOverride) {
        List<BlockPos> placed = new ArrayList<>();
        List<BlockPos> airPositions = new ArrayList<>();
        int rx = radiusX, ry = radiusY, rz = radiusZ;
        // Nether adaptation is decided once per carve from the level's dimension key.
        boolean isNether = level.m_46472_().equals(Level.f_46429_);

        // Loop bounds match the shifted shape, so each cell isInside can accept is visited once; y
        // is not shifted.
        for (int x = -rx + asymmetricOffsetX; x <= rx + asymmetricOffsetX; x++) {
            for (int y = -ry; y <= ry; y++) {
                for (int z = -rz + asymmetricOffsetZ; z <= rz + asymmetricOffsetZ; z++) {
                    if (!isInside(x, y, z, random)) continue;
                    BlockPos pos = origin.m_7918_(x, y, z);
                    // The existing state is read before placement because dropDecoration needs the
                    // block being replaced, not the new one.
                    BlockState existing = level.m_8055_(pos);

                    // Shell cells become walls, openings or frames; interior cells become floor,
                    // fill below the floor, or open space.
                    if (isShell(x, y, z, random)) {
                        if (isConnection(x, y, z)) {
                            // Opening cells go into both lists and skip the wall-material logic,
                            // including nether adaptation.
                            if (!setBlockAndDropDecoration(level, pos, Blocks.f_50627_.m_49966_(), existing)) continue;
                            airPositions.add(pos);
                            placed.add(pos);
                            continue;
                        }
                        BlockState wallState;
                        // Frame cells roll the ceiling table and skip the escape override and the
                        // epigraph chance.
                        if (isConnectionFrame(x, y, z)) {
                            wallState = ceilingMaterials.roll(random);
                        } else {
                            wallState = wallMaterials.roll(random);
                            // escapeOverride gets the unshifted room-local x and z and may be
                            // null; when it returns true, getEscapeMaterial remaps the rolled
                            // state and the epigraph roll is skipped.
                            if (escapeOverride != null && escapeOverride.apply(x, z)) {
                                wallState = getEscapeMaterial(wallState);
                            } else if (random.m_188501_() < 0.03f) {
                                wallState = ModBlocks.SHADOW_EPIGRAPH.get().m_49966_()
                                    .m_61124_(ShadowEpigraphBlock.VARIANT,
                                        pos.m_123342_() < 0 ? ShadowEpigraphBlock.EpigraphVariant.DEEPSLATE
                                                      : ShadowEpigraphBlock.EpigraphVariant.STONE);
                            }
                        }
                        // Nether adaptation runs last, so it also applies to frame, escape and
                        // epigraph states; states it does not map pass through unchanged.
                        if (isNether) {
                            wallState = adaptForNether(wallState);
                        }
                        if (!setBlockAndDropDecoration(level, pos, wallState, existing)) {
                            continue;
                        }
                    } else {
                        // Interior cells below the floor height are filled solid, so the open
                        // volume starts above floorY; in an ellipsoid room with floor 0, the
                        // interior cells at negative y become wall material.
                        int floorY = getFloorY(x, z, random);
                        if (y == floorY) {
                            // The floor surface uses the floor table; the fill beneath it uses the
                            // wall table.
                            BlockState floorState = floorMaterials.roll(random);
                            if (isNether) {
                                floorState = adaptForNether(floorState);
                            }
                            if (!setBlockAndDropDecoration(level, pos, floorState, existing)) {
                                continue;
                            }
                        } else if (y < floorY) {
                            BlockState underState = wallMaterials.roll(random);
                            if (isNether) {
                                underState = adaptForNether(underState);
                            }
                            if (!setBlockAndDropDecoration(level, pos, underState, existing)) {
                                continue;
                            }
                        } else {
                            // Interior cells above the floor receive the same state as connection
                            // openings and are recorded in airPositions.
                            if (!setBlockAndDropDecoration(level, pos, Blocks.f_50627_.m_49966_(), existing)) {
                                continue;
                            }
                            airPositions.add(pos);
                        }
                    }
                    // Reached only after a successful placement in every branch, since each
                    // failure path continues before this line.
                    placed.add(pos);
                }
            }
        }
        // Light comes from ambientLightLevel, not from roomMood.ambientLight().
        return new CarveResult(airPositions, placed, roomMood, ambientLightLevel);
    }

    /**
     * The boolean only selects this overload; the result is just the opened cells, without
     * allPlaced, mood or light.
     */
    public List<BlockPos> carve(ServerLevel level, BlockPos origin, RandomSource random,
                          BiFunction<Integer, Integer, Boolean> escapeOverride,
                          boolean legacyReturn) {
        CarveResult result = carve(level, origin, random, escapeOverride);
        return result.airPositions();
    }

    /**
     * Maps twelve source blocks one to one; anything else, including the epigraph block state, is
     * returned unchanged.
     */
    private static BlockState adaptForNether(BlockState original) {
        Block b = original.m_60734_();
        if (b == Blocks.f_152589_) return Blocks.f_50735_.m_49966_();
        if (b == Blocks.f_152594_) return Blocks.f_50736_.m_49966_();
        if (b == Blocks.f_152559_) return Blocks.f_50197_.m_49966_();
        if (b == Blocks.f_152595_) return Blocks.f_50713_.m_49966_();
        if (b == Blocks.f_50079_) return Blocks.f_50452_.m_49966_();
        if (b == Blocks.f_152593_) return Blocks.f_50737_.m_49966_();
        if (b == Blocks.f_152550_) return Blocks.f_50730_.m_49966_();
        if (b == Blocks.f_152551_) return Blocks.f_50137_.m_49966_();
        if (b == Blocks.f_152555_) return Blocks.f_50734_.m_49966_();
        if (b == Blocks.f_50000_) return Blocks.f_50697_.m_49966_();
        if (b == Blocks.f_50705_) return Blocks.f_50655_.m_49966_();
        if (b == Blocks.f_152537_) return Blocks.f_50138_.m_49966_();
        return original;
    }

    /**
     * The first four blocks collapse to f_152594_ and the next three to f_50224_; all other
     * states, ceiling and floor blocks included, are kept.
     */
    private BlockState getEscapeMaterial(BlockState original) {
        Block b = original.m_60734_();
        if (b == Blocks.f_152589_ || b == Blocks.f_152594_
            || b == Blocks.f_152559_ || b == Blocks.f_152595_)
            return Blocks.f_152594_.m_49966_();
        if (b == Blocks.f_50222_ || b == Blocks.f_50224_ || b == Blocks.f_50223_)
            return Blocks.f_50224_.m_49966_();
        return original;
    }

    private void dropDecoration(ServerLevel level, BlockPos pos, BlockState existing) {
        Item item = existing.m_60734_().m_5456_();
        // Skips blocks whose item is null or Items.f_41852_, so only blocks with a real item drop
        // anything.
        if (item != null && !item.equals(Items.f_41852_)) {
            // Spawns one item at the block's centre, offset by 0.5 on each axis.
            ItemEntity ie = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                new ItemStack(item));
            level.m_7967_(ie);
        }
    }

    // Replaced blocks without a collision shape (decorations) are dropped as items
    private boolean setBlockAndDropDecoration(ServerLevel level, BlockPos pos, BlockState replacement, BlockState existing) {
        // When the safety helper refuses the placement, nothing is dropped and false tells carve
        // to leave the cell out of both result lists.
        if (!HushWorldSafety.setBlockIfSafe(level, pos, replacement, 3)) return false;
        // Runs only after a successful placement, so a refused cell never loses its decoration.
        if (!existing.m_60795_() && existing.m_60812_(level, pos).m_83281_()) {
            dropDecoration(level, pos, existing);
        }
        return true;
    }
}
