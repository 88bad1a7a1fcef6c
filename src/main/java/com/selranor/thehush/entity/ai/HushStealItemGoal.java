/*
 * Takes one item from a nearby player who is not looking, then sends the Hush off on a reposition
 * run. m_8036_ passes when the cooldown allows, attention is at least 40, and the target is within
 * 2.5 blocks and not looking. Because m_8045_ always returns false, m_8056_ does all the work in a
 * single pass.
 */
package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.util.HushAdvancements;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Steals a non-essential item from the player's inventory when very close.
 * This starts a repositioning run afterward.
 */
public class HushStealItemGoal extends HushBaseGoal {

    public HushStealItemGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        // Initial cooldown; m_8056_ replaces it with 1200 after a steal and 100 after a search
        // that found nothing.
        cooldown = 200;
    }

    @Override
    public boolean m_8036_() {
        if (tickCooldown()) return false;
        if (hush.getAttentionLevel() < 40) return false;
        if (!isAvailable()) return false;
        
        Player player = getValidTarget();
        if (player == null || hush.m_20270_(player) > 2.5D) return false;
        if (hush.isPlayerLookingAtMe(player)) return false;
        
        target = player;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return false;
    }

    @Override
    public void m_8056_() {
        if (target == null) return;
        
        hush.triggerHushAnimation("steal");
        
        boolean stole = false;
        // Scans inventory slots 0 to 35 in order and takes a single item from the first stack
        // isNonEssential accepts, so lower slots lose items first.
        for (int i = 0; i < 36; i++) {
            ItemStack stack = target.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && isNonEssential(stack)) {
                stack.m_41774_(1);
                stole = true;
                break;
            }
        }
        
        if (stole) {
            // Only a successful steal applies the 80-tick effect, stores HushMarked and the game
            // time in persistent data, grants both advancements to server players, and starts the
            // run.
            target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0, false, true));
            target.getPersistentData().m_128379_("HushMarked", true);
            target.getPersistentData().m_128356_("HushMarkedTime", hush.m_9236_().m_46467_());
            if (target instanceof ServerPlayer sp) {
                HushAdvancements.grant(sp, "first_encounter");
                HushAdvancements.grant(sp, "missing_something");
            }
            hush.m_9236_().m_5594_(null, hush.m_20183_(),
                    SoundEvents.f_12019_,
                    SoundSource.HOSTILE,
                    0.4F, 0.6F);
            hush.startRepositionRun(target, true);
            cooldown = 1200;
        } else {
            cooldown = 100;
        }
    }

    /**
     * Accepts four specific item types plus any item whose m_41472_ check is true.
     */
    private boolean isNonEssential(ItemStack stack) {
        return stack.m_150930_(Items.f_42594_)
            || stack.m_150930_(Items.f_42329_)
            || stack.m_150930_(Items.f_42000_)
            || stack.m_150930_(Items.f_42053_)
            || stack.m_41720_().m_41472_();
    }
}
