// Stand-in for the host (Mth): the clamp, lerp, trig and angle helpers the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /**
     * Math.sin, cos and atan2 give exact results here; the game's Mth takes sine and cosine from a
     * table and approximates atan2, so results differ slightly.
     */
    public static float m_14031_(float a) { return (float) Math.sin(a); }
    public static float m_14089_(float a) { return (float) Math.cos(a); }
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static float m_14187_(float v) { return v - (float) Math.floor(v); }
    public static double m_14109_(double v, double m) { return v - Math.floor(v / m) * m; }

    public static double m_14008_(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static float m_14036_(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static int m_14045_(int v, int lo, int hi) { return v < lo ? lo : Math.min(v, hi); }

    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }

    /** Degrees folded into [-180, 180). */
    public static float m_14177_(float deg) {
        float d = deg % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }

    public static double m_14175_(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** Interpolates between two angles along the shorter way round. */
    public static float m_14189_(float t, float from, float to) { return from + t * m_14177_(to - from); }
}
