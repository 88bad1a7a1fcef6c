package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * HushWorldStealGoal: Steals items from furnace output slots or campfire items.
 *
 * Activates when attention >= 50 and a nearby player is not looking at the Hush,
 * then scans for a furnace or campfire within 6 blocks. After stealing, the Hush
 * enters a long cooldown — indicating it "took" something.
 */
public class HushWorldStealGoal extends HushBaseGoal {

    private static final int SCAN_RADIUS      = 6;
    private static final int COOLDOWN_SUCCESS = 800; // 40 seconds before trying again
    private static final int COOLDOWN_FAIL    = 160; // 8 seconds retry if nothing found

    public HushWorldStealGoal(HushEntity hush) {
        super(hush, EnumSet.noneOf(Goal.Flag.class)); // no flags — does not block movement/stalking
        this.cooldown = 200; // longer startup warmup
    }

    @Override
    public boolean m_8036_() {
        if (tickCooldown()) return false;
        // The steal is gated on attention of at least 50.
        if (hush.getAttentionLevel() < 50) return false;
        if (!isAvailable()) return false;

        Player player = getValidTarget();
        if (player == null) return false;

        // A nearby player must not be looking at Hush
        if (hush.m_20270_(player) < 12.0 && hush.isPlayerLookingAtMe(player)) return false;

        return true;
    }

    @Override
    public boolean m_8045_() { return false; } // instant action

    @Override
    public void m_8056_() {
        // The player is fetched again here, not reused from the start check, so it may differ.
        // With no player the goal takes the short retry cooldown.
        Player player = hush.getPreferredStalkTarget();
        if (player == null) { cooldown = COOLDOWN_FAIL; return; }

        // The scan box is 13×5×13 (845 positions). The first qualifying block in iteration order
        // wins, and at most one item is taken per activation.
        BlockPos center = hush.m_20183_();
        boolean stole = false;

        // Scan for furnace or campfire with items
outer:
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-SCAN_RADIUS, -2, -SCAN_RADIUS),
                center.m_7918_( SCAN_RADIUS,  2,  SCAN_RADIUS))) {

            if (!hush.m_9236_().m_46749_(pos)) continue;
            BlockState blockState = hush.m_9236_().m_8055_(pos);

            boolean isFurnaceType = blockState.m_60734_() instanceof AbstractFurnaceBlock;
            boolean isCampfireType = blockState.m_204336_(BlockTags.f_13087_);
            if (!isFurnaceType && !isCampfireType) continue;

            if (isFurnaceType) {
                if (hush.m_9236_().m_7702_(pos) instanceof AbstractFurnaceBlockEntity furnace) {
                    // Only slot 2 is emptied. All other furnace slots are left as they were.
                    ItemStack result = furnace.m_8020_(2);
                    if (!result.m_41619_()) {
                        furnace.m_6836_(2, ItemStack.f_41583_);
                        furnace.m_6596_();
                        stole = true;
                        // This break leaves the scan loop itself, because no inner loop surrounds
                        // it.
                        break;
                    }
                }
            }

            if (isCampfireType) {
                if (hush.m_9236_().m_7702_(pos) instanceof CampfireBlockEntity campfire) {
                    NonNullList<ItemStack> items = campfire.m_59065_();
                    for (int i = 0; i < items.size(); i++) {
                        if (!items.get(i).m_41619_()) {
                            // Only the first non-empty campfire slot is cleared. The labelled
                            // break is needed to escape both loops.
                            items.set(i, ItemStack.f_41583_);
                            campfire.m_6596_();
                            // Flag 3 notifies neighbours and sends the change to clients, so the
                            // removed item also disappears visually.
                            hush.m_9236_().m_7260_(pos, blockState, blockState, 3);
                            stole = true;
                            break outer;
                        }
                    }
                }
            }
        }

        if (stole) {
            hush.m_9236_().m_5594_(null, hush.m_20183_(), SoundEvents.f_12019_,
                SoundSource.HOSTILE, 0.3f, 0.5f);
            // 800 ticks after a theft versus 160 after an empty scan, matching the 40 s and 8 s in
            // the constants.
            cooldown = COOLDOWN_SUCCESS;
        } else {
            cooldown = COOLDOWN_FAIL;
        }
    }
}
