// Stand-in for the host (client translation): resolves a key with arguments the way Component does.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public final class I18n {
    private I18n() {
    }

    public static String m_118938_(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }
}
