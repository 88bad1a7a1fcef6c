/*
 * Defines an item that, when used by a ServerPlayer while the level's f_46443_ flag is false,
 * reads that player's codex unlock bitmask from HushCodexProgress. It picks the lowest unlocked
 * page, sends a HushOpenPagePacket with that page and the full mask to that player alone, and
 * plays two sounds at the player's position. Its tooltip gets two styled entries, lore then hint.
 */
package com.selranor.thehush.item;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.network.HushOpenPagePacket;
import com.selranor.thehush.util.HushCodexProgress;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class CodexItem extends Item {
    public CodexItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // When this check passes, the method returns at once with the unchanged stack, so no
        // packet is sent and no sound plays.
        if (player.m_5833_()) return InteractionResultHolder.m_19098_(stack);

        // Packet and sounds happen only when both conditions hold; otherwise control falls through
        // to the final return.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            int mask = HushCodexProgress.getUnlockedBitmask(serverPlayer);
            // Open the codex at the first unlocked page (page 0 if none)
            int firstUnlocked = 0;
            // Scans bits 0 to 21 from lowest up and stops at the first set one: for mask 12
            // (binary 1100), bits 0 and 1 are clear, so page 2 is chosen. Bits 22 and above are
            // never checked, so a mask with only those set still opens page 0.
            for (int i = 0; i < 22; i++) {
                if ((mask & (1 << i)) != 0) { firstUnlocked = i; break; }
            }
            // The whole mask is sent along with the chosen page, not just the index.
            TheHushMod.NETWORK.send(
                PacketDistributor.PLAYER.with(() -> serverPlayer),
                new HushOpenPagePacket(firstUnlocked, mask)
            );
            // Opening sounds
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11714_, SoundSource.PLAYERS, 0.9f, 1.0f);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11713_, SoundSource.PLAYERS, 1.1f, 0.9f);
        }

        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The lore entry is added first in dark purple italic, then the hint in yellow, and the
        // tooltip keeps that order.
        tooltip.add(Component.m_237115_("item.thehush.explorers_codex.lore")
            .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC}));
        tooltip.add(Component.m_237115_("item.thehush.explorers_codex.hint")
            .m_130940_(ChatFormatting.YELLOW));
    }
}
