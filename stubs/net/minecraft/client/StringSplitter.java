// Stand-in for the host (text wrapping): splits text into lines no wider than a width, at spaces and newlines.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    /**
     * The style is ignored and every character counts as charWidth, where the host measures each
     * glyph in its style.
     */
    public List<FormattedText> m_92414_(FormattedText text, int maxWidth, Style style) {
        int maxChars = Math.max(1, maxWidth / charWidth);
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
                    lines.add(FormattedText.m_130775_(line.toString()));
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(FormattedText.m_130775_(line.toString()));
        }
        return lines;
    }
}
