// Stand-in for the host (MutableComponent): a component with its own text or translation key, a style and appended siblings.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    String text() { return text; }
    String key() { return key; }
    Object[] args() { return args; }

    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent m_6270_(Style style) { this.style = style; return this; }
    public MutableComponent m_130938_(UnaryOperator<Style> change) { return m_6270_(change.apply(style)); }
    public MutableComponent m_130940_(ChatFormatting format) { return m_6270_(style.m_131157_(format)); }
    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.m_131157_(f);
        return this;
    }

    @Override public Style m_7383_() { return style; }
    @Override public List<Component> m_7360_() { return siblings; }

    /** Own text (a translation resolved with its arguments, or the key when no translation exists) then the siblings'. */
    @Override public String getString() {
        StringBuilder sb = new StringBuilder(key == null ? text : Language.m_128107_().format(key, args));
        for (Component s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override public String toString() { return getString(); }
}
