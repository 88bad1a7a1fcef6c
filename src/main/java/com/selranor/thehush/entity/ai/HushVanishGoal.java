package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Makes the Hush break off and start a repositioning run away from the player
 * when the player is far away and not looking at it.
 */
public class HushVanishGoal extends HushBaseGoal {

    public HushVanishGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE));
        cooldown = 200;
    }

    @Override
    public boolean m_8036_() {
        if (tickCooldown()) return false;
        if (!isAvailable()) return false;
        // Never vanishes while screech ticks remain.
        if (hush.getScreechTicks() > 0) return false;
        
        Player player = getValidTarget();
        if (player == null) return false;
        
        int attention = hush.getAttentionLevel();
        // Only at mid attention, unseen and more than 10 blocks away
        boolean canVanish = attention >= 45
            && attention < 90
            && !hush.isPlayerLookingAtMe(player)
            && hush.m_20270_(player) > 10.0D;
        
        if (canVanish) target = player;
        return canVanish;
    }

    @Override
    public boolean m_8045_() {
        return false; // Execute once and finish
    }

    @Override
    public void m_8056_() {
        if (target != null) {
            hush.startRepositionRun(target, true);
        }
        // Next wait is 220 plus a random draw bounded by 120.
        cooldown = 220 + hush.m_9236_().f_46441_.m_188503_(120);
        target = null;
    }
}
