// Stand-in for the host (Minecraft): the item of a block, named as its block; the block learns its item from it.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        block.hostSetItem(this);
    }

    public Block m_40614_() { return this.block; }

    /** A block's item goes by its block's name. */
    @Override
    public String m_5524_() { return this.block.m_7705_(); }
}
