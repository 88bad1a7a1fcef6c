// Stand-in for the host (key binding): a named key with its default code and category; clicks are queued by click() and taken by m_90859_().
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
    }

    /** The player pressed this key once (what the window's key callback does in the host). */
    public void click() {
        clickCount++;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90832_(int keyCode, int scanCode) {
        return type == InputConstants.Type.SCANCODE ? scanCode == this.keyCode : keyCode == this.keyCode;
    }

    public Component m_90863_() {
        if (type == InputConstants.Type.KEYSYM && keyCode >= 32 && keyCode < 127) {
            return Component.m_237113_(String.valueOf((char) keyCode));
        }
        return Component.m_237115_(name);
    }
}
