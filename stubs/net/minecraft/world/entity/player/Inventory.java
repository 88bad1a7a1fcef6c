// Stand-in for the host (Minecraft): a player's 36 item slots, 4 armor slots, offhand and selected hotbar slot; carried items tick.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public int m_6643_() { return 41; }

    public ItemStack m_8020_(int slot) {
        if (slot < 36) return this.f_35974_.get(slot);
        if (slot < 40) return this.f_35975_.get(slot - 36);
        return this.f_35976_.get(0);
    }

    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 36) this.f_35974_.set(slot, stack);
        else if (slot < 40) this.f_35975_.set(slot - 36, stack);
        else this.f_35976_.set(0, stack);
    }

    public ItemStack m_8016_(int slot) {
        ItemStack old = this.m_8020_(slot);
        this.m_6836_(slot, ItemStack.f_41583_);
        return old;
    }

    public ItemStack m_36056_() { return this.f_35974_.get(this.f_35977_); }

    /** Adds the stack to matching stacks, then to empty slots; what fits is taken from it. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            ItemStack here = this.f_35974_.get(i);
            if (!here.m_41619_() && ItemStack.m_150942_(here, stack) && here.m_41613_() < here.m_41741_()) {
                int moved = Math.min(stack.m_41613_(), here.m_41741_() - here.m_41613_());
                here.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            if (this.f_35974_.get(i).m_41619_()) {
                this.f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
            }
        }
        return stack.m_41619_();
    }

    public void m_6596_() {}

    /** Each carried stack's item ticks with its slot in its compartment, the selected hotbar slot flagged, as the host does each player tick. */
    public void hostTick() {
        for (NonNullList<ItemStack> compartment : java.util.List.of(this.f_35974_, this.f_35975_, this.f_35976_)) {
            for (int i = 0; i < compartment.size(); i++) {
                ItemStack stack = compartment.get(i);
                if (!stack.m_41619_()) stack.m_41720_().m_6883_(stack, this.f_35978_.m_9236_(), this.f_35978_, i, compartment == this.f_35974_ && i == this.f_35977_);
            }
        }
    }
}
