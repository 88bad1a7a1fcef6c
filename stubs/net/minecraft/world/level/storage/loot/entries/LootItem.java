// Stand-in for the host (loot item entry): one item.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

/**
 * Holds one item and its weight; Minecraft's entry also has quality, functions and conditions.
 */
public class LootItem extends LootPoolEntryContainer {
    private final Item item;

    private LootItem(Item item, int weight) {
        super(weight);
        this.item = item;
    }

    public Item hostItem() { return item; }

    public static Builder m_79579_(ItemLike item) { return new Builder(item.m_5456_()); }

    public static class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final Item item;

        Builder(Item item) { this.item = item; }

        @Override protected Builder self() { return this; }
        @Override public LootPoolEntryContainer m_7512_() { return new LootItem(item, weight); }
    }
}
