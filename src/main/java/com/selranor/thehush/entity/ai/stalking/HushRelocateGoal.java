/*
 * A one-shot goal: when attention is at least 45 and below 90, the state is neither hunting nor
 * enraged, no hunt screech is playing, and the target is farther than 10 blocks and not looking,
 * it asks the entity to begin a forced reposition run. A run that starts sets a 220 to 339-tick
 * cooldown, and a refusal retries after 20 ticks.
 */
package com.selranor.thehush.entity.ai.stalking;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.HushBaseGoal;

import java.util.EnumSet;

import net.minecraft.world.entity.player.Player;

/**
 * HushRelocateGoal.
 * Calls {@link HushEntity#startRepositionRunForced} so the Hush sprint-
 * repositions, letting the run picker decide the spot.
 */
public class HushRelocateGoal extends HushBaseGoal {

    public HushRelocateGoal(HushEntity hush) {
        super(hush, EnumSet.of(Flag.MOVE));
        setCooldown(200);
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        if (tickCooldown()) return false;
        if (!isAvailable()) return false;
        if (hush.getHuntScreechTicks() > 0) return false;

        Player p = getValidTarget();
        if (p == null) return false;

        HushEntity.HushState state = hush.getHushState();
        int a = hush.getAttentionLevel();

        // For example, attention 90 fails the upper bound, so relocation stops once attention is
        // that high.
        boolean canRelocate =
                a >= 45 && a < 90
             && state != HushEntity.HushState.HUNTING
             && state != HushEntity.HushState.ENRAGED
             && !hush.isPlayerLookingAtMe(p)
             && hush.m_20270_(p) > 10.0;
        if (canRelocate) setGoalTarget(p);
        return canRelocate;
    }

    @Override
    public boolean m_8045_() { return false; }

    @Override
    public void m_8056_() {
        if (getGoalTarget() != null) {
            boolean started = hush.startRepositionRunForced(getGoalTarget());
            // 220-339t cooldown if the run started, otherwise retry soon
            if (started) {
                // A random bound of 120 gives 220 + 0..119, or 220 to 339 ticks.
                setCooldown(220 + hush.m_9236_().f_46441_.m_188503_(120));
            } else {
                setCooldown(20);
            }
        } else {
            setCooldown(20);
        }
        // The goal target is cleared at once, because nothing runs after start.
        setGoalTarget(null);
    }
}
