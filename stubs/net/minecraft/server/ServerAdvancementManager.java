// Stand-in for the host (advancement manager): finds advancements by id in data/<ns>/advancements/<path>.json on the classpath; null when no such file.
package net.minecraft.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> cache = new HashMap<>();
    private final Map<UUID, Map<Advancement, AdvancementProgress>> progress = new HashMap<>();

    /** A player's progress, kept by UUID so it outlives a respawn (a new ServerPlayer object). */
    public Map<Advancement, AdvancementProgress> hostProgress(UUID player) { return progress.computeIfAbsent(player, k -> new HashMap<>()); }

    /**
     * Unlike Minecraft, which looks up advancements loaded from data packs at reload, this reads
     * the classpath JSON on first request, keeping only criteria, experience, title and announce
     * flag.
     */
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
                Component title = display == null ? null : text(display.getAsJsonObject("title"));
                boolean announce = display == null || !display.has("announce_to_chat") || display.get("announce_to_chat").getAsBoolean();
                adv = new Advancement(id, criteria, xp == 0 ? AdvancementRewards.f_9978_ : new AdvancementRewards(xp), title, announce);
            }
        } catch (Exception e) {
            // A malformed file throws here; Minecraft logs it and skips that advancement.
            throw new IllegalStateException("Could not read advancement " + file, e);
        }
        cache.put(id, adv);
        return adv;
    }

    /** A JSON text, {"translate": key} or {"text": text}. */
    private static Component text(JsonObject o) {
        return o.has("translate") ? Component.m_237115_(o.get("translate").getAsString()) : Component.m_237113_(o.get("text").getAsString());
    }
}
