/*
 * Decides, under a cooldown, when the entity may vanish, then hands the current target to
 * startRepositionRunForced. canUse requires no pending hunt screech, attention from 45 to 89, a
 * target not looking at it and more than 10 blocks away. Because canContinueToUse is always false,
 * start runs once per trigger.
 */
package com.selranor.thehush.entity.ai.stalking;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Goal: Vanishing.
 *
 * While unseen and far enough away, HUSH starts a forced reposition run away from the target.
 */
public class HushVanishGoal extends HushBaseGoal {

    public HushVanishGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE));
        // Initial cooldown before the first vanish; start replaces it with a randomized value
        // after each vanish.
        setCooldown(200);
    }
    @Override
    public boolean m_8036_() {
        // No level: nothing to do.
        if (hush.m_9236_() == null) {
            return false;
        }

        if (tickCooldown()) return false;

        if (!isAvailable()) return false;
        if (hush.getHuntScreechTicks() > 0) return false;

        Player player = getValidTarget();
        if (player == null) return false;

        int attentionLevel = hush.getAttentionLevel();
        // For example, attention 60 at distance 12 while unseen passes, but attention 90 fails.
        boolean canVanish = attentionLevel >= 45
                && attentionLevel < 90
                && !hush.isPlayerLookingAtMe(player)
                && hush.m_20270_(player) > 10.0;

        if (canVanish) {
            setGoalTarget(player);
        }

        return canVanish;
    }
    @Override
    public boolean m_8045_() {
        // Vanish is a one-tick action.
        return false;
    }
    @Override
    public void m_8056_() {
        if (getGoalTarget() != null) {
            hush.startRepositionRunForced(getGoalTarget());
        }

        // nextInt(120) yields 0 to 119, so the next cooldown is 220 to 339.
        setCooldown(220 + hush.m_9236_().f_46441_.m_188503_(120));
        // The target is cleared so that only a later canUse that passes sets it again.
        setGoalTarget(null);
    }
}
