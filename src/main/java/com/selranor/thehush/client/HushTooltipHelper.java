/*
 * Adds item-specific lines to a tooltip list for the ward candle, the cracked compass, and wool or
 * carpet items. appendTooltips reads the shift key once, checks the item against each case in
 * order and stops at the first match. The candle and compass cases pass the shift state to
 * addCounterplayTooltip, which adds either the full counterplay section or a hold-shift hint.
 */
package com.selranor.thehush.client;

import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Builds rich tooltips for counterplay items with shift-hover expansion.
 */
@OnlyIn(Dist.CLIENT)
public final class HushTooltipHelper {

	private HushTooltipHelper() {}

	public static void appendTooltips(ItemStack stack, List<Component> tooltip) {
		// Empty stacks or a null list add nothing.
		if (stack.m_41619_() || tooltip == null) {
			return;
		}
		Item item = stack.m_41720_();
		boolean shiftDown = Screen.m_96638_();

		// The candle is a block, so it is compared through its item form.
		if (item == ModBlocks.HUSH_WARD_CANDLE.get().m_5456_()) {
			tooltip.add(Component.m_237115_("block.thehush.hush_ward_candle.desc").m_130940_(ChatFormatting.GOLD));
			tooltip.add(Component.m_237115_("block.thehush.hush_ward_candle.hint").m_130940_(ChatFormatting.GRAY));
			addCounterplayTooltip(tooltip, "tooltip.thehush.ward_candle.counterplay", ChatFormatting.DARK_GREEN, shiftDown);
			return;
		}

		if (item == ModItems.CRACKED_COMPASS.get()) {
			// Unlike the candle, the compass shows no hold-shift hint, so without shift it adds
			// nothing.
			if (shiftDown) {
				addCounterplayTooltip(tooltip, "tooltip.thehush.cracked_compass.counterplay", ChatFormatting.DARK_AQUA, true);
			}
			return;
		}

		// Wool and wool carpets get a stealth-dampening tooltip.
		if (item == Items.f_42463_ || isWoolOrWoolCarpetKey(item.m_5524_())) {
			// The second test above matches by description key, so any vanilla item whose key
			// ends in "_wool" or names a wool carpet gets these lines.
			tooltip.add(Component.m_237115_("tooltip.thehush.stealth_dampening").m_130944_(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC));
			if (shiftDown) {
				tooltip.add(Component.m_237115_("tooltip.thehush.stealth_dampening.counterplay").m_130940_(ChatFormatting.GRAY));
			}
		}
	}

	private static boolean isWoolOrWoolCarpetKey(String key) {
		if (!key.startsWith("block.minecraft.")) {
			return false;
		}
		// Moss carpet is excluded, so "block.minecraft.white_carpet" matches but
		// "block.minecraft.moss_carpet" does not.
		return key.endsWith("_wool") || (key.endsWith("_carpet") && !key.equals("block.minecraft.moss_carpet"));
	}

	public static void addCounterplayTooltip(List<Component> tooltip, String counterplayKey,
			ChatFormatting color, boolean shiftDown) {
		if (shiftDown) {
			// An empty literal adds a blank spacer line above the header.
			tooltip.add(Component.m_237113_(""));
			tooltip.add(Component.m_237115_("tooltip.thehush.counterplay_header").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
			tooltip.add(Component.m_237115_(counterplayKey).m_130940_(color));
		} else {
			tooltip.add(Component.m_237115_("tooltip.thehush.hold_shift_hint").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
		}
	}
}
