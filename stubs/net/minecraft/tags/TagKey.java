// Stand-in for the host (TagKey): a named set of registry ids, filled by the host's code or by tag JSON on the classpath.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike the game's TagKey, which is only a registry and an id, this one holds members and fills
 * them from code and from classpath tag JSON on first use.
 */
public final class TagKey<T> {
    private static final Map<String, TagKey<?>> INTERNED = new ConcurrentHashMap<>();
    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;
    private final Set<ResourceLocation> members = ConcurrentHashMap.newKeySet();
    private volatile boolean loaded;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (TagKey<T>) INTERNED.computeIfAbsent(registry.m_135782_() + "#" + location, k -> new TagKey<>(registry, location));
    }

    /** Adds members by id (the host's own tag contents). */
    TagKey<T> with(String... ids) {
        for (String id : ids) members.add(new ResourceLocation(id));
        return this;
    }

    /** Whether the value registered under id belongs to this tag. */
    public boolean contains(ResourceLocation id) {
        if (!loaded) load();
        return id != null && members.contains(id);
    }

    public Set<ResourceLocation> members() {
        if (!loaded) load();
        return Collections.unmodifiableSet(members);
    }

    /** Reads data/<ns>/tags/<registry>s/<path>.json from every classpath root; "#tag" entries pull in other tags. */
    private synchronized void load() {
        if (loaded) return;
        loaded = true;
        hostTags();
        String dir = registry.m_135782_().m_135815_() + "s";
        String file = "data/" + location.m_135827_() + "/tags/" + dir + "/" + location.m_135815_() + ".json";
        try {
            Enumeration<java.net.URL> urls = TagKey.class.getClassLoader().getResources(file);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) members.clear();
                    for (JsonElement e : json.getAsJsonArray("values")) {
                        // The required flag of object entries is ignored, and a referenced tag
                        // that does not exist adds nothing here instead of failing the load as it
                        // does in the game.
                        String id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (id.startsWith("#")) {
                            members.addAll(m_203882_(registry, new ResourceLocation(id.substring(1))).members());
                        } else {
                            members.add(new ResourceLocation(id));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read tag " + file, e);
        }
    }

    /** Makes sure the host's own tag classes have filled their tags before any tag is read. */
    private static void hostTags() {
        Objects.requireNonNull(BlockTags.f_13035_);
        Objects.requireNonNull(ItemTags.f_144319_);
        Objects.requireNonNull(FluidTags.f_13131_);
    }

    @Override public String toString() { return "TagKey[" + registry.m_135782_() + " / " + location + "]"; }
}
