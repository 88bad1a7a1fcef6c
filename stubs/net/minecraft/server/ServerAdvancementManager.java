// Stand-in for the host (advancement manager): finds advancements by id in data/<ns>/advancements/<path>.json on the classpath; null when no such file.
package net.minecraft.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> cache = new HashMap<>();

    public Advancement m_136041_(ResourceLocation id) {
        if (cache.containsKey(id)) return cache.get(id);
        Advancement adv = null;
        String file = "data/" + id.m_135827_() + "/advancements/" + id.m_135815_() + ".json";
        try (InputStream in = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(file)) {
            if (in != null) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                List<String> criteria = new ArrayList<>(json.has("criteria") ? json.getAsJsonObject("criteria").keySet() : List.of());
                int xp = json.has("rewards") && json.getAsJsonObject("rewards").has("experience") ? json.getAsJsonObject("rewards").get("experience").getAsInt() : 0;
                JsonObject display = json.has("display") ? json.getAsJsonObject("display") : null;
                Component title = display == null ? null : text(display.get("title"));
                boolean announce = display == null || !display.has("announce_to_chat") || display.get("announce_to_chat").getAsBoolean();
                adv = new Advancement(id, criteria, xp == 0 ? AdvancementRewards.f_9978_ : new AdvancementRewards(xp), title, announce);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read advancement " + file, e);
        }
        cache.put(id, adv);
        return adv;
    }

    /** A JSON text: a plain string, {"text": ...} or {"translate": ...}. */
    private static Component text(JsonElement json) {
        if (json == null) return Component.m_237119_();
        if (json.isJsonPrimitive()) return Component.m_237113_(json.getAsString());
        JsonObject o = json.getAsJsonObject();
        return o.has("translate") ? Component.m_237115_(o.get("translate").getAsString())
                : Component.m_237113_(o.has("text") ? o.get("text").getAsString() : "");
    }
}
