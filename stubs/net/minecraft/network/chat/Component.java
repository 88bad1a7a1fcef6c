// Stand-in for the host (Component): chat text, literal or translated; getString resolves keys through Language.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public interface Component extends com.mojang.brigadier.Message, FormattedText {
    Style m_7383_();

    List<Component> m_7360_();

    static MutableComponent m_237113_(String text) { return MutableComponent.literal(text); }
    static MutableComponent m_237119_() { return MutableComponent.literal(""); }
    static MutableComponent m_237115_(String key) { return MutableComponent.translatable(key); }
    static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.translatable(key, args); }

    final class Serializer {
        private Serializer() {}

        /** The component as chat JSON: text or translate/with, the style's flags and the extra siblings. */
        public static String m_130703_(Component c) { return json(c).toString(); }

        /**
         * Writes text or translate first, then style, then extra; Minecraft's serializer puts
         * style and extra before the content, so key order differs.
         */
        private static JsonObject json(Component c) {
            JsonObject o = new JsonObject();
            if (c instanceof MutableComponent m && m.key() != null) {
                o.addProperty("translate", m.key());
                if (m.args().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : m.args()) {
                        if (a instanceof Component ac) with.add(json(ac));
                        else with.add(String.valueOf(a));
                    }
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", c instanceof MutableComponent m ? m.text() : c.getString());
            }
            c.m_7383_().writeJson(o);
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component s : c.m_7360_()) extra.add(json(s));
                o.add("extra", extra);
            }
            return o;
        }
    }
}
