/*
 * Takes one qualifying item from a nearby target player's inventory, then punishes the player in
 * proportion to the item's tier. m_8036_ requires the feature to be enabled, attention of at least
 * 40, no hunting or enraged state, a distance of 2.5 blocks or less and no one looking, then
 * stores the player. m_8056_ scans the inventory, stashes a copy of the first match in The Hush
 * keyed by the player's UUID and empties the slot. It then applies an effect, plays sounds and
 * sets a cooldown chosen by getItemTier, marks the player with a time stamp, grants advancements
 * and forces a reposition run. Finding nothing gives a 100-tick retry.
 */
package com.selranor.thehush.entity.ai.sabotage;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushPlayerCues;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;

public class HushStealItemGoal extends HushBaseGoal {

    public HushStealItemGoal(HushEntity hush) {
        // Unlike the other sabotage goals here, this one claims the MOVE and LOOK flags.
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        setCooldown(200);
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null)
            return false;
        if (tickCooldown())
            return false;
        if (!HushConfig.canStealInventory())
            return false;
        if (isHuntingOrEnraged())
            return false;
        if (hush.getAttentionLevel() < 40)
            return false;
        if (!isAvailable())
            return false;

        Player player = getValidTarget();
        if (player == null)
            return false;
        if (hush.m_20270_(player) > 2.5)
            return false;
        if (hush.isPlayerLookingAtMe(player))
            return false;
        if (hush.isAnyPlayerLooking(10.0, player))
            return false;

        setGoalTarget(player);
        return true;
    }

    @Override
    public boolean m_8045_() {
        return false;
    }

    @Override
    public void m_8056_() {
        Player target = getGoalTarget();
        if (target == null)
            return;

        hush.triggerHushAnimation("steal");

        boolean stole = false;
        int itemTier = 1;
        // The slot at this index is skipped in both passes, so the item at that index is never
        // taken.
        int selected = target.m_150109_().f_35977_;

        // Slots 9 to 35 are scanned before the hotbar slots 0 to 8, so hotbar items are only taken
        // when nothing qualifies elsewhere. Indices 36 and above are never scanned. Breaking out
        // of outer limits each call to a single theft.
        outer: for (int pass = 0; pass < 2; pass++) {
            int start = pass == 0 ? 9 : 0; // pass 0 = main inventory, pass 1 = hotbar
            int end = pass == 0 ? 36 : 9;
            for (int i = start; i < end; i++) {
                if (i == selected)
                    continue;
                ItemStack stack = target.m_150109_().m_8020_(i);
                if (!stack.m_41619_() && isStealTarget(stack)) {
                    // The tier is read before the slot is cleared, because the stack object is
                    // still the one sitting in the slot.
                    itemTier = getItemTier(stack);
                    // The stashed stack comes from m_41777_ and is taken before the slot is
                    // overwritten with ItemStack.f_41583_.
                    hush.stashStolenItem(stack.m_41777_(), target.m_20148_());
                    target.m_150109_().m_6836_(i, ItemStack.f_41583_);
                    target.m_150109_().m_6596_();
                    target.f_36096_.m_38946_();
                    stole = true;
                    break outer;
                }
            }
        }

        if (stole) {
            // Only tier 3 uses the 200-tick effect, the jumpscare sound and a 2400-tick cooldown.
            // A non-ServerPlayer target gets the jumpscare as a world sound at The Hush's position
            // instead.
            if (itemTier == 3) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 200, 0, false, true)); // 10s in tier 3
                if (target instanceof ServerPlayer sp)
                    HushPlayerCues.playHeadSound(sp,
                            ModSounds.HUSH_JUMPSCARE.get(), SoundSource.HOSTILE, 1.5f,
                            1.0f,
                            hush.m_9236_().f_46441_);
                else
                    hush.m_9236_().m_5594_(null, hush.m_20183_(),
                            ModSounds.HUSH_JUMPSCARE.get(), SoundSource.HOSTILE, 1.5f,
                            1.0f);
                setCooldown(2400); // 2min cooldown for rare items
            } else if (itemTier == 2) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0, false, true)); // 4s
                hush.m_9236_().m_5594_(null, hush.m_20183_(), SoundEvents.f_12019_, SoundSource.HOSTILE, 0.4f, 0.6f);
                hush.m_9236_().m_5594_(null, target.m_20183_(),
                        ModSounds.HUSH_CLICK.get(), SoundSource.HOSTILE, 1.5f, 1.0f);
                setCooldown(1800); // 1.5min cooldown for mid items
            } else {
                target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0, false, true)); // 4s
                hush.m_9236_().m_5594_(null, hush.m_20183_(), SoundEvents.f_12019_, SoundSource.HOSTILE, 0.4f, 0.6f);
                setCooldown(1200); // 1min cooldown for common items
            }

            // The mark and the level's m_46467_ value are written on every successful theft, so a
            // repeat theft refreshes the time stamp.
            target.getPersistentData().m_128379_("thehush:marked", true);
            target.getPersistentData().m_128356_("thehush:marked_time", hush.m_9236_().m_46467_());

            // Advancements
            if (target instanceof ServerPlayer sp) {
                // Each advancement has its own flag, so a later tier-3 theft still grants
                // taken_alive even after the first two have been given.
                if (!sp.getPersistentData().m_128471_("thehush:granted_first_encounter")) {
                    sp.getPersistentData().m_128379_("thehush:granted_first_encounter", true);
                    HushAdvancements.grant(sp, "first_encounter");
                }
                if (!sp.getPersistentData().m_128471_("thehush:granted_missing_something")) {
                    sp.getPersistentData().m_128379_("thehush:granted_missing_something", true);
                    HushAdvancements.grant(sp, "missing_something");
                }
                if (itemTier == 3) {
                    if (!sp.getPersistentData().m_128471_("thehush:granted_taken_alive")) {
                        sp.getPersistentData().m_128379_("thehush:granted_taken_alive", true);
                        HushAdvancements.grant(sp, "taken_alive");
                    }
                }
            }

            // Full reposition run after stealing — force a fresh destination
            // so The Hush retreats to a completely new position instead of
            // persisting toward the old goal.
            hush.startRepositionRunForced(target);
        } else {
            setCooldown(100);
        }
    }

    /**
     * A stack qualifies if it is one of the listed items, if its item's m_41472_ is true, or if it
     * is any pickaxe, axe, shovel or sword.
     */
    private boolean isStealTarget(ItemStack stack) {
        return stack.m_150930_(Items.f_42594_) ||
                stack.m_150930_(Items.f_42329_) ||
                stack.m_150930_(Items.f_42000_) ||
                stack.m_150930_(Items.f_42053_) ||
                stack.m_41720_().m_41472_() ||
                stack.m_41720_() instanceof PickaxeItem ||
                stack.m_41720_() instanceof AxeItem ||
                stack.m_41720_() instanceof ShovelItem ||
                stack.m_41720_() instanceof SwordItem ||
                stack.m_150930_(Items.f_42416_) ||
                stack.m_150930_(Items.f_42417_) ||
                stack.m_150930_(Items.f_42415_) ||
                stack.m_150930_(Items.f_42616_) ||
                stack.m_150930_(Items.f_42418_) ||
                stack.m_150930_(Items.f_42412_) ||
                stack.m_150930_(Items.f_42411_) ||
                stack.m_150930_(Items.f_42717_);
    }

    /**
     * The checks run in order, so a stack that matches tier 3 (including any stack whose m_41793_
     * is true) never reaches the tier 2 test. Pickaxes, axes, shovels and the remaining listed
     * items fall to tier 1 unless m_41793_ is true.
     */
    private int getItemTier(ItemStack stack) {
        if (stack.m_150930_(Items.f_42415_) || stack.m_150930_(Items.f_42418_) || stack.m_41793_())
            return 3;
        if (stack.m_150930_(Items.f_42416_) || stack.m_150930_(Items.f_42417_) || stack.m_150930_(Items.f_42616_) ||
                stack.m_150930_(Items.f_42411_) || stack.m_150930_(Items.f_42717_)
                || stack.m_41720_() instanceof SwordItem)
            return 2;
        return 1;
    }
}
