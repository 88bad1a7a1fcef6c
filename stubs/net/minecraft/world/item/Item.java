// Stand-in for the host (Minecraft): an item kind with stack size, durability, rarity and food flag; subclasses answer use, tick, tooltip and repair.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean edible;

        public Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties m_41503_(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        Properties edible() {
            this.edible = true;
            return this;
        }
    }

    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final boolean edible;
    String fallbackId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.edible = properties.edible;
    }

    @Override
    public Item m_5456_() { return this; }

    public int getMaxStackSize(ItemStack stack) { return this.maxStackSize; }
    public int m_41462_() { return this.maxDamage; }
    public boolean m_41472_() { return this.edible; }

    public Rarity m_41460_(ItemStack stack) {
        // An enchanted rare item stays rare here, where Minecraft makes it epic.
        return stack.m_41793_() && this.rarity.ordinal() < Rarity.RARE.ordinal() ? Rarity.RARE : this.rarity;
    }

    /** "item.<namespace>.<path>" from the registered id. */
    public String m_5524_() {
        Object key = ForgeRegistries.ITEMS.getKey(this);
        String id = key != null ? key.toString() : this.fallbackId != null ? this.fallbackId : "minecraft:unknown";
        return "item." + id.replace(':', '.');
    }

    public Component m_7626_(ItemStack stack) { return Component.m_237115_(this.m_5524_()); }

    /** Food starts being eaten; other items do nothing. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // There is no hunger check here, so food starts being eaten even when the player is full,
        // where Minecraft fails.
        if (!this.edible) return InteractionResultHolder.m_19098_(player.m_21120_(hand));
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {}

    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}

    public boolean m_6832_(ItemStack toRepair, ItemStack repair) { return false; }

    /**
     * Food always takes 32 ticks here, where Minecraft gives fast food 16.
     */
    public int m_8105_(ItemStack stack) { return this.edible ? 32 : 0; }

    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
        // This only shrinks the stack by one, for creative players too, and gives no food value or
        // effects as Minecraft does.
        if (this.edible) stack.m_41774_(1);
        return stack;
    }

    @Override
    public String toString() {
        Object key = ForgeRegistries.ITEMS.getKey(this);
        return key != null ? key.toString() : String.valueOf(this.fallbackId);
    }
}
