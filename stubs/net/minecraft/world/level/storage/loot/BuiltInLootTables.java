// Stand-in for the host (built-in loot tables): ids of the vanilla chest tables the mod extends.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only eight chest-table ids, while Minecraft's class lists every built-in table.
 */
public final class BuiltInLootTables {
    private BuiltInLootTables() {}

    public static final ResourceLocation f_78742_ = chest("simple_dungeon");
    public static final ResourceLocation f_78759_ = chest("abandoned_mineshaft");
    public static final ResourceLocation f_230876_ = chest("ancient_city");
    public static final ResourceLocation f_230877_ = chest("ancient_city_ice_box");
    public static final ResourceLocation f_78763_ = chest("stronghold_library");
    public static final ResourceLocation f_78762_ = chest("stronghold_crossing");
    public static final ResourceLocation f_78761_ = chest("stronghold_corridor");
    public static final ResourceLocation f_78701_ = chest("buried_treasure");

    private static ResourceLocation chest(String name) { return new ResourceLocation("minecraft", "chests/" + name); }
}
