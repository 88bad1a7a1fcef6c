/*
 * Consumable codex page whose stack tag holds a PageVariant number. The number is rolled at random
 * in 0..21 on first server-side use when absent, or set ahead of time by withRandomVariant. On the
 * server, right-click unlocks that page in HushCodexProgress, tells the player whether it was new
 * or already known, and plays two sounds. It removes one page unless f_35937_ is set in the
 * player's m_150110_ abilities. On the client, the same click spawns a burst of darkness
 * particles. While a page is selected in low light, the client tick sometimes emits one particle,
 * and the tooltip shows fragment text only once a variant is stored.
 */
package com.selranor.thehush.item;

import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.util.HushCodexProgress;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Codex page: each stack carries a variant ({@code 0..21}) that is unlocked for the player on right-click,
 * consuming the page.
 */
public class CursedPageItem extends Item {

    /**
     * Variants are 0-based while messages and headers show variant + 1, so pages 0..21 appear as
     * 1..22.
     */
    public static final int VARIANT_COUNT = 22;

    public CursedPageItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // A player for whom m_5833_ is true gets a pass result on both sides, with no unlock,
        // sound, particles or consumption.
        if (player.m_5833_()) {
            return InteractionResultHolder.m_19098_(stack);
        }

        if (!level.f_46443_) {
            CompoundTag tag = stack.m_41784_();
            // A variant is written only when none is stored, so every later use of the same stack
            // unlocks the same page.
            if (!tag.m_128441_("PageVariant")) {
                tag.m_128405_("PageVariant", level.f_46441_.m_188503_(VARIANT_COUNT));
            }

            if (player instanceof ServerPlayer serverPlayer) {
                int variant = getVariant(stack);
                // wasUnlocked is read before unlockPage so the message can tell a new page from a
                // repeat. The page is still consumed and the sounds still play in both cases.
                boolean wasUnlocked = HushCodexProgress.isPageUnlocked(serverPlayer, variant);
                HushCodexProgress.unlockPage(serverPlayer, variant);

                if (!wasUnlocked) {
                    serverPlayer.m_5661_(
                            Component.m_237110_("item.thehush.cursed_page.absorbed", variant + 1)
                                    .m_130940_(ChatFormatting.GOLD),
                            true
                    );
                } else {
                    serverPlayer.m_5661_(
                            Component.m_237110_("item.thehush.cursed_page.already_unlocked", variant + 1)
                                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                            true
                    );
                }

                level.m_6263_(
                        null,
                        player.m_20185_(),
                        player.m_20186_(),
                        player.m_20189_(),
                        SoundEvents.f_11887_,
                        SoundSource.PLAYERS,
                        0.8F,
                        1.2F
                );
                level.m_6263_(
                        null,
                        player.m_20185_(),
                        player.m_20186_(),
                        player.m_20189_(),
                        SoundEvents.f_11713_,
                        SoundSource.PLAYERS,
                        0.9F,
                        0.8F
                );

                // The stack shrinks by one only inside the ServerPlayer branch, and never when
                // f_35937_ is set.
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
            }
        } else {
            // The client burst spawns 12 particles in a 0.8-wide square around the player, 0.8 to
            // 1.6 blocks above the feet, each drifting upward at 0.04.
            for (int i = 0; i < 12; i++) {
                double rx = player.m_20185_() + (level.f_46441_.m_188500_() - 0.5) * 0.8;
                double ry = player.m_20186_() + 0.8 + level.f_46441_.m_188500_() * 0.8;
                double rz = player.m_20189_() + (level.f_46441_.m_188500_() - 0.5) * 0.8;
                level.m_7106_(ModParticles.HUSH_DARKNESS.get(), rx, ry, rz, 0.0, 0.04, 0.0);
            }
        }

        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        if (!level.m_5776_() || !isSelected || !(entity instanceof Player player)) {
            return;
        }
        // On a client tick with the page selected, a particle appears only when a random float
        // falls below 0.25 (about one tick in four) and m_46803_ at the player's position is 4 or
        // less.
        if (!(level.f_46441_.m_188501_() < 0.25F && level.m_46803_(player.m_20183_()) <= 4)) {
            return;
        }
        double rx = player.m_20185_() + (level.f_46441_.m_188500_() - 0.5) * 0.8;
        double ry = player.m_20186_() + 0.5 + level.f_46441_.m_188500_() * 0.8;
        double rz = player.m_20189_() + (level.f_46441_.m_188500_() - 0.5) * 0.8;
        level.m_7106_(ModParticles.HUSH_DARKNESS.get(), rx, ry, rz, 0.0, 0.02, 0.0);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_("PageVariant")) {
            // No variant is stored yet; one is rolled on first use, so no fragment is shown.
            tooltip.add(Component.m_237115_("item.thehush.cursed_page.open_hint").m_130940_(ChatFormatting.YELLOW));
            return;
        }
        int variant = getVariant(stack);
        tooltip.add(Component.m_237110_("item.thehush.cursed_page.fragment_header", variant + 1)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // The fragment key is built from the wrapped variant, so it always names one of variant_0
        // through variant_21.
        tooltip.add(Component.m_237115_("item.thehush.cursed_page.variant_" + variant)
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        tooltip.add(Component.m_237115_("item.thehush.cursed_page.open_hint").m_130940_(ChatFormatting.YELLOW));
    }

    /** Stores a random variant on the stack. */
    public static ItemStack withRandomVariant(ItemStack stack, RandomSource random) {
        // Unlike use, this overwrites any variant already stored, and it returns the same stack it
        // was given.
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_("PageVariant", random.m_188503_(VARIANT_COUNT));
        return stack;
    }

    public static int getVariant(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return 0;
        }
        // floorMod wraps any stored integer, including negatives, into 0..21. For example, 25
        // gives 3 and -1 gives 21. A stack with no tag reports variant 0.
        return Math.floorMod(tag.m_128451_("PageVariant"), VARIANT_COUNT);
    }
}
