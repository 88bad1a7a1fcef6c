// Stand-in for the host (ItemTags): the vanilla item tags the mod tests, with their plain members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private ItemTags() {}

    /**
     * Candle ids are set in code here; in the game, tag contents come only from data packs.
     */
    public static final TagKey<Item> f_144319_ = vanilla("candles")
            .with("minecraft:candle", "minecraft:white_candle", "minecraft:orange_candle", "minecraft:magenta_candle",
                    "minecraft:light_blue_candle", "minecraft:yellow_candle", "minecraft:lime_candle",
                    "minecraft:pink_candle", "minecraft:gray_candle", "minecraft:light_gray_candle",
                    "minecraft:cyan_candle", "minecraft:purple_candle", "minecraft:blue_candle",
                    "minecraft:brown_candle", "minecraft:green_candle", "minecraft:red_candle",
                    "minecraft:black_candle");

    public static TagKey<Item> create(ResourceLocation id) { return TagKey.m_203882_(Registries.ITEM, id); }

    private static TagKey<Item> vanilla(String path) { return create(new ResourceLocation("minecraft", path)); }
}
