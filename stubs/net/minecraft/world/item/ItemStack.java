// Stand-in for the host (Minecraft): a stack of an item with count, NBT tag and damage.
package net.minecraft.world.item;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public Item m_41720_() { return this.m_41619_() ? Items.f_41852_ : this.item; }

    public boolean m_41619_() {
        return this == f_41583_ || this.item == null || this.item == Items.f_41852_ || this.count <= 0;
    }

    public boolean m_150930_(Item item) { return this.m_41720_() == item; }

    public boolean m_204117_(TagKey<Item> tag) {
        if (this.m_41619_()) return false;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this.item);
        return id != null && tag.contains(id);
    }

    // ---- count ----
    public int m_41613_() { return this.m_41619_() ? 0 : this.count; }
    public void m_41764_(int count) { this.count = count; }
    public void m_41769_(int amount) { this.count += amount; }
    public void m_41774_(int amount) { this.count -= amount; }
    public int m_41741_() { return this.m_41619_() ? 64 : this.item.getMaxStackSize(this); }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, this.count);
        ItemStack split = this.m_41777_();
        split.m_41764_(taken);
        this.m_41774_(taken);
        return split;
    }

    public ItemStack m_41777_() {
        if (this.m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(this.item, this.count);
        if (this.tag != null) copy.tag = this.tag.m_6426_();
        return copy;
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag);
    }

    // ---- tag ----
    public boolean m_41782_() { return this.tag != null; }
    public CompoundTag m_41783_() { return this.tag; }
    public void m_41751_(CompoundTag tag) { this.tag = tag; }

    public CompoundTag m_41784_() {
        if (this.tag == null) this.tag = new CompoundTag();
        return this.tag;
    }

    /** The enchantments kept in the tag, as the host stores them. */
    public boolean m_41793_() {
        return this.tag != null && this.tag.m_128425_("Enchantments", 9) && !this.tag.m_128437_("Enchantments", 10).isEmpty();
    }

    /** Forge: the level of one enchantment, read from the tag's enchantment list by id. */
    public int getEnchantmentLevel(net.minecraft.world.item.enchantment.Enchantment enchantment) {
        // Ids are compared as exact strings and the level is not clamped to 0..255, unlike
        // Minecraft.
        if (!this.m_41793_()) return 0;
        var list = this.tag.m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            if (e.m_128461_("id").equals(enchantment.id())) return e.m_128451_("lvl");
        }
        return 0;
    }

    // ---- damage ----
    public int m_41773_() { return this.tag == null ? 0 : this.tag.m_128451_("Damage"); }
    public void m_41721_(int damage) { this.m_41784_().m_128405_("Damage", Math.max(0, damage)); }
    public int m_41776_() { return this.m_41619_() ? 0 : this.item.m_41462_(); }
    /**
     * The Unbreakable tag is ignored here, unlike Minecraft.
     */
    public boolean m_41763_() { return this.m_41776_() > 0; }

    /** Adds damage; at the item's durability the stack breaks: onBroken runs and the stack empties. */
    public <T extends LivingEntity> void m_41622_(int amount, T user, Consumer<T> onBroken) {
        // Damage always lands in full here, with no Unbreaking roll, no skip for creative players
        // or the client, and no break statistic as in Minecraft.
        if (!this.m_41763_()) return;
        this.m_41721_(this.m_41773_() + amount);
        if (this.m_41773_() >= this.m_41776_()) {
            onBroken.accept(user);
            this.m_41774_(1);
            this.m_41721_(0);
        }
    }

    // ---- name ----
    public Component m_41786_() {
        // The name is read as plain text here, where Minecraft reads it as JSON text.
        if (this.tag != null && this.tag.m_128425_("display", 10)) {
            CompoundTag display = this.tag.m_128469_("display");
            if (display.m_128425_("Name", 8)) return Component.m_237113_(display.m_128461_("Name"));
        }
        return this.m_41720_().m_7626_(this);
    }

    public ItemStack m_41714_(Component name) {
        // The name is stored as plain text, which drops styles, where Minecraft stores JSON and
        // clears the name when given null.
        CompoundTag display = this.m_41784_().m_128469_("display");
        display.m_128359_("Name", name.getString());
        this.tag.m_128365_("display", display);
        return this;
    }

    // ---- use ----
    public boolean m_41614_() { return !this.m_41619_() && this.item.m_41472_(); }
    public int m_41779_() { return this.m_41619_() ? 0 : this.item.m_8105_(this); }
    public ItemStack m_41671_(Level level, LivingEntity user) { return this.m_41619_() ? this : this.item.m_5922_(this, level, user); }

    /** Forge: whether the item can do a tool action; a shield blocks. */
    public boolean canPerformAction(ToolAction action) {
        // Only a shield's block is known here, where in Forge each item answers its own actions.
        return action == ToolActions.SHIELD_BLOCK && this.m_150930_(Items.f_42740_);
    }

    // ---- save ----
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = this.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(this.item);
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        // Count is written as an int here, where Minecraft writes a byte.
        out.m_128405_("Count", this.m_41613_());
        if (this.tag != null) out.m_128365_("tag", this.tag.m_6426_());
        return out;
    }

    public static ItemStack m_41712_(CompoundTag in) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(in.m_128461_("id")));
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128451_("Count"));
        if (in.m_128425_("tag", 10)) stack.tag = in.m_128469_("tag").m_6426_();
        return stack;
    }

    @Override
    public String toString() {
        return this.m_41613_() + " " + this.m_41720_();
    }
}
