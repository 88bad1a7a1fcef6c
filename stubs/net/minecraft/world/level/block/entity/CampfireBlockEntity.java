// Stand-in for the host (campfire block entity): four cooking slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's campfire, nothing cooks here, the update tag stays empty and no update packet
 * is sent.
 */
public class CampfireBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(4, ItemStack.f_41583_);
    private final int[] cookingTimes = new int[4];
    private final int[] cookingTotalTimes = new int[4];

    public CampfireBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.f_58911_, pos, state); }

    public NonNullList<ItemStack> m_59065_() { return items; }

    /** The item sync tag: the four items and their cooking times. */
    public CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, items);
        tag.m_128385_("CookingTimes", cookingTimes.clone());
        tag.m_128385_("CookingTotalTimes", cookingTotalTimes.clone());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        items.clear();
        ContainerHelper.m_18980_(tag, items);
        int[] t = tag.m_128465_("CookingTimes");
        System.arraycopy(t, 0, cookingTimes, 0, Math.min(4, t.length));
        int[] tt = tag.m_128465_("CookingTotalTimes");
        System.arraycopy(tt, 0, cookingTotalTimes, 0, Math.min(4, tt.length));
    }
}
