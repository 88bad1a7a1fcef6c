// Stand-in for the host (Language): en_us translations read with gson from assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Language {
    /**
     * Only this mod's English file is read, so vanilla keys come back unchanged, whereas
     * Minecraft's Language loads the game's en_us table and the client swaps in the chosen
     * language.
     */
    private static final String[] FILES = {"assets/thehush/lang/en_us.json"};
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static volatile Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) { this.table = table; }

    public static Language m_128107_() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
            }
        }
        return instance;
    }

    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        for (String file : FILES) {
            try (InputStream in = Language.class.getClassLoader().getResourceAsStream(file)) {
                if (in == null) continue;
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
            } catch (Exception e) {
                throw new IllegalStateException("Could not read " + file, e);
            }
        }
        return table;
    }

    /** The translation, or the key itself when there is none. */
    public String m_6834_(String key) { return table.getOrDefault(key, key); }

    /** The translation with %s / %n$s filled from args (components as their text); the key when untranslated. */
    public String format(String key, Object[] args) {
        String pattern = table.get(key);
        if (pattern == null) return key;
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String arg;
            if (m.group(2).equals("%")) {
                arg = "%";
            } else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object a = i >= 0 && i < args.length ? args[i] : "";
                arg = a instanceof Component c ? c.getString() : String.valueOf(a);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(arg));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Styles are lost because only the plain string is kept; Minecraft's Language keeps each
     * part's style in the visual order.
     */
    public FormattedCharSequence m_5536_(FormattedText text) { return FormattedCharSequence.of(text.getString()); }
}
