package com.selranor.thehush.util;

import com.selranor.thehush.config.HushConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class HushEclipseGate {

    /**
     * Moon brightness above this rules out an eclipse.
     */
    private static final float ECLIPSE_MOON_THRESHOLD = 0.0f;

    private HushEclipseGate() {}

    /**
     * Live read: is it <i>currently</i> an eclipse at this level? {@code false}
     * in every dimension except the Overworld. Always {@code false} when Night
     * of the Hush or Eclipse Hunt is toggled off in the config. {@code pos} is
     * accepted but eclipses are level-wide, so it is unused.
     */
    public static boolean isEclipse(Level level, BlockPos pos) {
        if (level == null
                || !HushConfig.nightOfTheHushEnabled()
                || !HushConfig.eclipseHuntEnabled()) {
            return false;
        }
        // Only the Overworld has eclipses.
        if (!level.m_46472_().equals(Level.f_46428_)) {
            return false;
        }
        return isEclipseCondition(
                level.m_46470_(),
                HushWeatherGate.isNight(level),
                level.m_46471_(),
                level.m_46940_());
    }

    /** Convenience overload with no positional context. */
    public static boolean isEclipse(Level level) {
        // Passes the origin; the position is never read.
        return isEclipse(level, BlockPos.f_121853_);
    }

    /**
     * The eclipse condition over raw sky values: it must be night, the moon no
     * brighter than {@link #ECLIPSE_MOON_THRESHOLD}, and either thundering or
     * raining.
     */
    public static boolean isEclipseCondition(boolean thundering, boolean night,
                                             boolean raining, float moonBrightness) {
        // Checked in this order: night, then moon, then weather. Rain alone is enough. For
        // example, night with moon 0, thundering and not raining gives true.
        if (!night) {
            return false;
        }
        if (moonBrightness > ECLIPSE_MOON_THRESHOLD) {
            return false;
        }
        return thundering || raining;
    }
}
