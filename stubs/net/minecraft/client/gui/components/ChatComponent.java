// Stand-in for the host (chat panel): keeps the messages shown and records each one.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void m_93785_(Component message) {
        messages.add(message);
        Minecraft.m_91087_().record("chat " + message.getString());
    }

    public List<Component> getMessages() {
        return messages;
    }
}
