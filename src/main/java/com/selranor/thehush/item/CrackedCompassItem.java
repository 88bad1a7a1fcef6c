/*
 * Compass relic with two parts linked only by the stack's tag. Once every 20 game ticks on the
 * server, the inventory tick finds the nest from HushNestSavedData closest to the holder in the
 * current dimension and stores its block coordinates in the tag as TargetX/Y/Z with a HasTarget
 * flag. On right-click, limited by a 20-tick item cooldown, the item plays a click and reads the
 * tag back through getTargetPos. It then shows the truncated distance to that nest, or a plain
 * pulse message when no target is stored. A stack whose tag has not yet been refreshed therefore
 * shows the plain message.
 */
package com.selranor.thehush.item;

import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.worldgen.HushNestSavedData;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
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
 * Tracks the nearest nest from {@link HushNestSavedData}; right-click reports the distance to it.
 */
public class CrackedCompassItem extends RelicItem {
    private static final int USE_COOLDOWN_TICKS = 20;

    public CrackedCompassItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // While the cooldown is active, the stack is returned with a pass result, so no sound,
        // message or new cooldown is applied.
        if (player.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // The cooldown is started on both sides before the side check, so client and server agree
        // on when the next use may happen.
        player.m_36335_().m_41524_(this, USE_COOLDOWN_TICKS);
        if (!level.f_46443_) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.HUSH_CLICK.get(), SoundSource.PLAYERS, 0.6F, 0.9F);
            BlockPos target = getTargetPos(stack);
            if (target != null) {
                // Distance is measured to the nest block's centre and truncated by the int cast.
                // For example, a squared distance of 150 gives about 12.25, shown as 12.
                double dist = Math.sqrt(player.m_20275_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5));
                player.m_5661_(Component.m_237110_("item.thehush.cracked_compass.pulse_distance", (int) dist)
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            } else {
                player.m_5661_(Component.m_237115_("item.thehush.cracked_compass.pulse")
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            }
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        if (level.f_46443_ || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // The scan runs only when game time is a multiple of 20, so the stored target can lag the
        // holder's movement by up to 19 ticks.
        if (level.m_46467_() % 20 != 0) {
            return;
        }
        HushNestSavedData data = HushNestSavedData.get(serverLevel);
        Set<BlockPos> nests = data.getNests(serverLevel.m_46472_());
        BlockPos nearest = null;
        double bestDistSq = Double.MAX_VALUE;
        // A linear scan compares squared distances to each nest's block centre. Ties keep the
        // first candidate seen, and an empty set leaves nearest null.
        for (BlockPos candidate : nests) {
            double distSq = entity.m_20275_(candidate.m_123341_() + 0.5, candidate.m_123342_() + 0.5, candidate.m_123343_() + 0.5);
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                nearest = candidate;
            }
        }
        CompoundTag tag = stack.m_41784_();
        if (nearest != null) {
            tag.m_128405_("TargetX", nearest.m_123341_());
            tag.m_128405_("TargetY", nearest.m_123342_());
            tag.m_128405_("TargetZ", nearest.m_123343_());
            tag.m_128379_("HasTarget", true);
        } else {
            // Old coordinates stay in the tag when no nest is found; only the false HasTarget flag
            // stops getTargetPos from returning them.
            tag.m_128379_("HasTarget", false);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.thehush.cracked_compass.lore")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        tooltip.add(Component.m_237115_("item.thehush.cracked_compass.hint")
                .m_130940_(ChatFormatting.GRAY));
    }

    @Nullable
    public static BlockPos getTargetPos(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack that has never been ticked on the server has no tag or no HasTarget flag, so no
        // position is returned.
        if (tag == null || !tag.m_128471_("HasTarget")) {
            return null;
        }
        return new BlockPos(tag.m_128451_("TargetX"), tag.m_128451_("TargetY"), tag.m_128451_("TargetZ"));
    }
}
