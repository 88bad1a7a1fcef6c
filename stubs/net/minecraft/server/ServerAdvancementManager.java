// Stand-in for the host (advancement manager): finds advancements by id in data/<ns>/advancements/<path>.json on the classpath.
package net.minecraft.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementRewards;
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
                adv = new Advancement(id, criteria, xp == 0 ? AdvancementRewards.f_9978_ : new AdvancementRewards(xp));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read advancement " + file, e);
        }
        cache.put(id, adv);
        return adv;
    }
}
