/*
 * Answers yes or no for minimap mods and for entity overlay mods, by checking whether any id from
 * the matching fixed list is loaded in Forge's ModList.
 */
package com.selranor.thehush.client;

import net.minecraftforge.fml.ModList;

public final class HushMinimapDetector {
    private static final String[] MINIMAP_MOD_IDS = {
            "ftbchunks",
            "journeymap",
            "xaerominimap",
            "xaeroworldmap",
            "voxelmap"
    };
    private static final String[] ENTITY_OVERLAY_MOD_IDS = {
            "jade",
            "waila",
            "wthit",
            "theoneprobe"
    };

    private HushMinimapDetector() {
    }

    public static boolean isMinimapActive() {
        return isAnyInstalled(MINIMAP_MOD_IDS);
    }

    public static boolean isEntityOverlayActive() {
        return isAnyInstalled(ENTITY_OVERLAY_MOD_IDS);
    }

    private static boolean isAnyInstalled(String[] modIds) {
        try {
            ModList modList = ModList.get();
            if (modList == null) {
                return false;
            }
            // Returns on the first loaded id, so the order of the list only affects how many ids
            // are checked.
            for (String modId : modIds) {
                if (modList.isLoaded(modId)) {
                    return true;
                }
            }
            return false;
        } catch (IllegalStateException | NullPointerException ignored) {
            return false;
        }
    }
}
