/*
 * Keeps Hush watching a player within 28 blocks, freezing while watched and creeping closer
 * otherwise. It runs while attention is in the 10–80 band and no hunt or enrage is active. Each
 * tick Hush faces the target. Being looked at stops navigation and arms an 18-tick hold that keeps
 * Hush still after the player looks away. After the hold, Hush walks toward the target at 0.45
 * speed only when it is farther than its preferred distance.
 */
package com.selranor.thehush.entity.ai.stalking;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * HushObserveGoal — lets the Hush passively track a target at watching range.
 */
public class HushObserveGoal extends HushBaseGoal {

    private static final double WATCH_RANGE = 28.0;

    /**
     * Counts down the ticks Hush stays frozen after the player stops looking; it is reset to 18 on
     * every watched tick.
     */
    private int panHysteresisTick = 0;

    public HushObserveGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    // ── canUse ─────────────────────────────────────────────────────────────────

    @Override
    public boolean m_8036_() {
        if (!isAvailable())                                  return false;
        if (!attentionInRange(10, 80))                       return false;
        if (!isNotHuntingOrEnraged())                        return false;

        Player p = getValidTarget();
        if (p == null)                               return false;
        if (hush.m_20270_(p) > WATCH_RANGE)          return false;

        setGoalTarget(p);
        return true;
    }

    // ── canContinueToUse ───────────────────────────────────────────────────────

    @Override
    public boolean m_8045_() {
        return getGoalTarget() != null
                && getGoalTarget().m_6084_()
                && !getGoalTarget().m_7500_()
                && !getGoalTarget().m_5833_()
                && hush.m_20270_(getGoalTarget()) <= WATCH_RANGE
                && attentionInRange(10, 80)
                && isAvailable()
                && isNotHuntingOrEnraged();
    }

    // ── tick ───────────────────────────────────────────────────────────────────

    @Override
    public void m_8037_() {
        if (getGoalTarget() == null) return;

        hush.m_21563_().m_24960_(getGoalTarget(), 30.0f, 30.0f);

        double dist = hush.m_20270_(getGoalTarget());
        boolean looking = hush.isPlayerLookingAtMe(getGoalTarget());

        if (looking) {
            // If a player glances over for one tick and looks away, Hush still holds still for the
            // next 18 ticks before it can move again.
            panHysteresisTick = 18;
            hush.m_21573_().m_26573_();
        } else {
            if (panHysteresisTick > 0) {
                panHysteresisTick--;
                hush.m_21573_().m_26573_();
            } else if (dist > hush.getPreferredDistance() && dist < WATCH_RANGE) {
                if (shouldRepath(10)) {
                    tryMoveToPlayer(getGoalTarget(), 0.45);
                }
            } else {
                // Inside the preferred distance Hush stops in place rather than retreating.
                hush.m_21573_().m_26573_();
            }
        }
    }

    // ── stop ───────────────────────────────────────────────────────────────────

    @Override
    public void m_8041_() {
        cleanup();
        // Clearing the hold means a later start can move at once instead of finishing an old
        // freeze.
        panHysteresisTick = 0;
    }
}
