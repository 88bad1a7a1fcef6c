package com.selranor.thehush.item;

import net.minecraft.world.item.Item;

/**
 * The bone tablet relic. It has no use of its own; the silence altar accepts it to start a ritual.
 */
public class BoneTabletItem extends RelicItem {

    public BoneTabletItem(Item.Properties properties) {
        super(properties);
    }
}
