// Stand-in for the host (Direction): the six block faces with their unit steps, axes and rotations.
package net.minecraft.core;

import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

import java.util.Iterator;
import java.util.List;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, Axis.Y, "down"),
    UP(0, 1, 0, Axis.Y, "up"),
    NORTH(0, 0, -1, Axis.Z, "north"),
    SOUTH(0, 0, 1, Axis.Z, "south"),
    WEST(-1, 0, 0, Axis.X, "west"),
    EAST(1, 0, 0, Axis.X, "east");

    private final int dx, dy, dz;
    private final Axis axis;
    private final String name;

    Direction(int dx, int dy, int dz, Axis axis, String name) {
        this.dx = dx; this.dy = dy; this.dz = dz; this.axis = axis; this.name = name;
    }

    public int m_122429_() { return dx; }
    public int m_122430_() { return dy; }
    public int m_122431_() { return dz; }
    public Axis m_122434_() { return axis; }
    public int m_122411_() { return ordinal(); }

    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH;
            case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    /** Clockwise seen from above; vertical faces have no horizontal turn. */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction m_122428_() {
        return switch (this) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** Yaw in degrees that faces this way: south 0, west 90, north 180, east 270. */
    public float m_122435_() {
        return switch (this) {
            // Up and down give 0 here, while the game gives 270 for them.
            case SOUTH -> 0f; case WEST -> 90f; case NORTH -> 180f; case EAST -> 270f; default -> 0f;
        };
    }

    /** The face whose step points most along (x, y, z). */
    public static Direction m_122366_(double x, double y, double z) {
        Direction best = NORTH;
        // A zero vector gives DOWN, the first face checked; the game starts from the smallest
        // positive float and so keeps NORTH there.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.dx + y * d.dy + z * d.dz;
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    @Override public String m_7912_() { return name; }

    public enum Axis {
        X, Y, Z;
        public boolean m_122479_() { return this != Y; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)),
        VERTICAL(List.of(UP, DOWN));

        private final List<Direction> faces;
        Plane(List<Direction> faces) { this.faces = faces; }

        public Direction m_235690_(RandomSource random) { return faces.get(random.m_188503_(faces.size())); }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
