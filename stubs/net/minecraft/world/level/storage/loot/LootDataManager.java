// Stand-in for the host (loot data): the loot tables loaded at server start, each handed to LootTableLoadEvent.
package net.minecraft.world.level.storage.loot;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class LootDataManager {
    private final Map<ResourceLocation, LootTable> tables = new LinkedHashMap<>();

    /**
     * The vanilla tables the mod names (empty: the game's own loot data is not here) and the tables of
     * the data files given (data/<namespace>/loot_tables/<path>.json), each then handed to LootTableLoadEvent.
     */
    public LootDataManager(Map<ResourceLocation, JsonObject> files) {
        for (Field f : BuiltInLootTables.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == ResourceLocation.class) {
                try {
                    tables.put((ResourceLocation) f.get(null), new LootTable());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        files.forEach((id, json) -> tables.put(id, parse(json, id)));
        tables.forEach((id, table) -> MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(id, table)));
    }

    /** The table under the id; an unknown id has an empty table, as in the host. */
    public LootTable hostTable(ResourceLocation id) {
        return tables.getOrDefault(id, new LootTable());
    }

    /** A table of pools, each with its rolls, item entries (name, weight) and conditions. */
    private static LootTable parse(JsonObject json, ResourceLocation id) {
        LootTable table = new LootTable();
        if (!json.has("pools")) return table;
        for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            JsonElement rolls = pool.get("rolls");
            LootPool.Builder builder = LootPool.m_79043_().m_165133_(rolls.isJsonObject()
                    ? UniformGenerator.m_165780_(rolls.getAsJsonObject().get("min").getAsFloat(), rolls.getAsJsonObject().get("max").getAsFloat())
                    : UniformGenerator.m_165780_(rolls.getAsFloat(), rolls.getAsFloat()));
            for (JsonElement e : pool.getAsJsonArray("entries")) {
                JsonObject entry = e.getAsJsonObject();
                if (!entry.get("type").getAsString().equals("minecraft:item")) throw new IllegalStateException("Unknown loot entry type in " + id + ": " + entry.get("type"));
                Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(entry.get("name").getAsString()));
                if (item == null) throw new IllegalStateException("Unknown item in loot table " + id + ": " + entry.get("name"));
                builder.m_79076_(LootItem.m_79579_(item).m_79707_(entry.has("weight") ? entry.get("weight").getAsInt() : 1));
            }
            for (JsonElement c : pool.has("conditions") ? pool.getAsJsonArray("conditions") : List.<JsonElement>of()) {
                builder.hostCondition(c.getAsJsonObject().get("condition").getAsString());
            }
            table.addPool(builder.m_79082_());
        }
        return table;
    }
}
