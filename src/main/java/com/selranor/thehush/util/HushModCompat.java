/*
 * Detects by mod id whether three optional mods are loaded, once during class initialization, and
 * returns the cached results from getters; if the mod list is unavailable at that moment the flags
 * stay false.
 */
package com.selranor.thehush.util;

import net.minecraftforge.fml.ModList;

/**
 * Optional mod-compatibility detection, checked once when the class loads.
 */
public final class HushModCompat {
    private HushModCompat() {}

    private static final boolean TRUE_DARKNESS_LOADED = ModList.get() != null && ModList.get().isLoaded("truedarkness");
    private static final boolean SPR_LOADED = ModList.get() != null && ModList.get().isLoaded("soundphysics");

    private static final boolean VOICECHAT_LOADED = ModList.get() != null && ModList.get().isLoaded("voicechat");

    public static boolean isTrueDarknessLoaded() {
        return TRUE_DARKNESS_LOADED;
    }

    public static boolean isSoundPhysicsLoaded() {
        return SPR_LOADED;
    }

    public static boolean isVoiceChatLoaded() {
        return VOICECHAT_LOADED;
    }
}
