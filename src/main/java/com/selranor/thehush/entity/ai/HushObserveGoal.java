package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Watches the player at a distance. When the player faces it, Hush
 * freezes in place and stays still for a short while after.
 */
public class HushObserveGoal extends HushBaseGoal {

    private static final double WATCH_RANGE = 28.0;
    /**
     * Ticks left to stay frozen after the player looks away.
     */
    private int panHysteresisTick = 0;

    public HushObserveGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!isAvailable()) return false;
        // Watching covers attention 10 to 40. Leaving that range ends the goal through the
        // continue check.
        if (!attentionInRange(10, 40)) return false;
        if (!isNotHuntingOrEnraged()) return false;
        Player p = getValidTarget();
        if (p == null) return false;
        if (hush.m_20270_(p) > WATCH_RANGE) return false;
        this.target = p;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return target != null && target.m_6084_() && !target.m_7500_()
                && !target.m_5833_()
                && hush.m_20270_(target) <= WATCH_RANGE
                && attentionInRange(10, 40)
                && isAvailable()
                && isNotHuntingOrEnraged();
    }

    @Override
    public void m_8037_() {
        if (target == null) return;
        hush.m_21563_().m_24960_(target, 30f, 30f);

        double dist = hush.m_20270_(target);

        // Player is looking — freeze, with hysteresis so it stays still briefly afterwards.
        if (hush.isPlayerLookingAtMe(target)) {
            // Re-armed every tick while watched, so the 18-tick hold begins only once the gaze
            // leaves.
            panHysteresisTick = 18;
            hush.m_21573_().m_26573_();
            return;
        }

        if (panHysteresisTick > 0) {
            panHysteresisTick--;
            hush.m_21573_().m_26573_();
            return;
        }

        // Player not looking: drift toward preferred distance band
        if (dist > hush.getPreferredDistance() && dist < WATCH_RANGE) {
            if (shouldRepath(10)) {
                // Slow approach at speed 0.45, with repathing throttled by shouldRepath(10).
                tryMoveToPlayer(target, 0.45);
            }
        } else {
            hush.m_21573_().m_26573_();
        }
    }

    @Override
    public void m_8041_() {
        cleanup();
        // Clears the hold so the next start does not begin frozen.
        panHysteresisTick = 0;
    }
}
