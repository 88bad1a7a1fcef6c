package com.selranor.thehush.item;

import net.minecraft.world.item.Item;

/**
 * The pocket watch relic. It has no use of its own; the silence altar accepts it to start a ritual.
 */
public class PocketWatchItem extends RelicItem {

    public PocketWatchItem(Item.Properties properties) {
        super(properties);
    }
}
