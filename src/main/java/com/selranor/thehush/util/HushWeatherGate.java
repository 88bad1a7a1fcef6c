package com.selranor.thehush.util;

import com.selranor.thehush.config.HushConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Time and weather conditions the Hush reacts to: night, thunder that masks noise, and the
 * Night of The Hush window in which the open surface is reachable.
 */
public final class HushWeatherGate {

    private HushWeatherGate() {}

    /** Night runs from day time 13000 to 23000, the same window the ritual forces. */
    public static boolean isNight(Level level) {
        long timeOfDay = Math.floorMod(level.m_46468_(), 24000L);
        return timeOfDay >= 13000L && timeOfDay <= 23000L;
    }

    /** A thunderstorm drowns out the noise players make. */
    public static boolean isThunderMasking(Level level) {
        return level.m_46470_();
    }

    /**
     * True where the sky is open above pos during Night of The Hush conditions: a thunderstorm,
     * or a very dark night (new moon or rain). Always false when the feature is off.
     */
    public static boolean isSurfaceOpen(Level level, BlockPos pos) {
        if (!HushConfig.nightOfTheHushEnabled() || !level.m_45527_(pos)) {
            return false;
        }
        if (level.m_46470_()) {
            return true;
        }
        return isNight(level) && (level.m_46940_() <= 0.0F || level.m_46471_());
    }
}
