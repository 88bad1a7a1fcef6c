// Stand-in for the host (container block entity): a block entity holding a row of item stacks, saved as "Items".
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    protected NonNullList<ItemStack> items;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    @Override public int m_6643_() { return items.size(); }
    @Override public boolean m_7983_() { for (ItemStack s : items) if (!s.m_41619_()) return false; return true; }
    @Override public ItemStack m_8020_(int slot) { return items.get(slot); }
    @Override public ItemStack m_7407_(int slot, int count) { ItemStack s = ContainerHelper.m_18969_(items, slot, count); if (!s.m_41619_()) m_6596_(); return s; }
    @Override public ItemStack m_8016_(int slot) { return ContainerHelper.m_18966_(items, slot); }
    @Override public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); m_6596_(); }
    /**
     * Always true, where Minecraft's containers refuse players too far from the block.
     */
    @Override public boolean m_6542_(Player player) { return true; }
    @Override public void m_6211_() { items.clear(); }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.items = NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, items);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Saves only the items; Minecraft also saves the lock and custom name.
        ContainerHelper.m_18973_(tag, items);
    }
}
