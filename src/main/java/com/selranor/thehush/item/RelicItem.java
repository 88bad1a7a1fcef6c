package com.selranor.thehush.item;

import net.minecraft.world.item.Item;

/**
 * Base class for relic items.
 */
public abstract class RelicItem extends Item {
    /**
     * This base class adds no behaviour of its own; CrackedCompassItem extends it.
     */
    public RelicItem(Properties properties) {
        super(properties);
    }
}
