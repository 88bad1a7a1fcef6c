/*
 * Creates one key mapping with default key code 82 in a custom category and registers it through
 * the event.
 */
package com.selranor.thehush.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

public final class HushKeyBindings {
    private static final String CATEGORY = "key.categories.thehush";
    /**
     * Null until register runs, so read it only after registration.
     */
    public static KeyMapping RITUAL_SKILL_CHECK;

    private HushKeyBindings() {
    }

    public static void register(RegisterKeyMappingsEvent event) {
        RITUAL_SKILL_CHECK = new KeyMapping(
                "key.thehush.ritual_skill_check",
                InputConstants.Type.KEYSYM,
                82, // R
                CATEGORY
        );
        event.register(RITUAL_SKILL_CHECK);
    }
}
