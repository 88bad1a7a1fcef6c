// Stand-in for the host (Style): colour, text flags and click/hover actions of a component; immutable.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style f_131099_ = new Style(null, false, false, false, false, null, null);

    private final ChatFormatting color;
    private final boolean bold, italic, underlined, obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, boolean bold, boolean italic, boolean underlined, boolean obfuscated,
                  ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined;
        this.obfuscated = obfuscated; this.clickEvent = clickEvent; this.hoverEvent = hoverEvent;
    }


    public Style m_131140_(ChatFormatting color) { return new Style(color, bold, italic, underlined, obfuscated, clickEvent, hoverEvent); }
    public Style m_131142_(ClickEvent e) { return new Style(color, bold, italic, underlined, obfuscated, e, hoverEvent); }
    public Style m_131144_(HoverEvent e) { return new Style(color, bold, italic, underlined, obfuscated, clickEvent, e); }
    public Style m_131162_(Boolean u) { return new Style(color, bold, italic, u, obfuscated, clickEvent, hoverEvent); }

    /** Adds a colour (replacing the old one) or a text flag; RESET clears everything. */
    public Style m_131157_(ChatFormatting f) {
        return switch (f) {
            case RESET -> f_131099_;
            case BOLD -> new Style(color, true, italic, underlined, obfuscated, clickEvent, hoverEvent);
            case ITALIC -> new Style(color, bold, true, underlined, obfuscated, clickEvent, hoverEvent);
            case UNDERLINE -> new Style(color, bold, italic, true, obfuscated, clickEvent, hoverEvent);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, true, clickEvent, hoverEvent);
            case STRIKETHROUGH -> this;
            default -> m_131140_(f);
        };
    }

    void writeJson(JsonObject o) {
        if (color != null) o.addProperty("color", color.name().toLowerCase(java.util.Locale.ROOT));
        if (bold) o.addProperty("bold", true);
        if (italic) o.addProperty("italic", true);
        if (underlined) o.addProperty("underlined", true);
        if (obfuscated) o.addProperty("obfuscated", true);
        if (clickEvent != null) {
            JsonObject c = new JsonObject();
            c.addProperty("action", clickEvent.m_130622_().name().toLowerCase(java.util.Locale.ROOT));
            c.addProperty("value", clickEvent.m_130623_());
            o.add("clickEvent", c);
        }
    }
}
