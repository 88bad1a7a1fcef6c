// Stand-in for the host (2D drawing): each draw call is recorded on Minecraft.calls as "gui ..."; nothing is drawn.
package net.minecraft.client.gui;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private void record(String call) {
        minecraft.record("gui " + call);
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280262_() {
        record("flush");
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        record("fill " + x1 + "," + y1 + "," + x2 + "," + y2 + " #" + Integer.toHexString(color));
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        record("blit " + texture + " " + x + "," + y + " " + width + "x" + height);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        record("text " + text + " at " + x + "," + y);
        return x + font.m_92895_(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /**
     * Returns x unchanged, where the host returns the x at which the drawn text ends; the text is
     * recorded through its toString.
     */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        record("text " + text + " at " + x + "," + y);
        return x;
    }

    public void m_280557_(Font font, Component text, int x, int y) {
        record("tooltip " + text.getString() + " at " + x + "," + y);
    }

    public void m_280666_(Font font, List<Component> lines, int x, int y) {
        StringBuilder sb = new StringBuilder();
        for (Component line : lines) sb.append(sb.length() == 0 ? "" : " | ").append(line.getString());
        record("tooltip " + sb + " at " + x + "," + y);
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
        record("scissor " + x1 + "," + y1 + "," + x2 + "," + y2);
    }

    public void m_280618_() {
        record("scissor off");
    }
}
