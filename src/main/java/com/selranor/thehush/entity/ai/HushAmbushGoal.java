package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModSounds;

import java.util.EnumSet;

import net.minecraft.world.entity.player.Player;

// The watcher waits near the player while they aren't looking at it,
// then bursts into motion when they come close. Behaviour:
//   1. Attach when a valid target is within range, attention is between 35 and 80,
//      the player isn't looking at the entity, and the entity is not hunting or enraged.
//   2. Hold dead still while watching the player.
//   3. Once the player is within trigger range, leap toward them at high speed.
//   4. Do one fast attack when in range, then hold for a re-trigger cooldown.
public class HushAmbushGoal extends HushBaseGoal {

    // We start logically stalking if the player enters this range
    private static final double AMBUSH_RANGE = 20.0;
    // We burst when the player is almost on top of us
    private static final double TRIGGER_RANGE = 6.0;
    // Then lunge into close-range attack
    private static final double LUNGE_RANGE = 3.5;
    // How long we wait for the player to "not be looking"
    private static final int MAX_AMBUSH_TICKS = 100;

    /**
     * Counts ticks since start; once it passes MAX_AMBUSH_TICKS (100), the goal stops and the
     * 80-tick timeout cooldown applies.
     */
    private int ambushTicks   = 0;
    /**
     * Set only by burst(); because the continue check returns !hasBurst, the goal ends on the
     * check right after a burst.
     */
    private boolean hasBurst  = false;

    public HushAmbushGoal(HushEntity hush) {
        super(hush, EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (tickCooldown()) return false;
        if (!isAvailable()) return false;
        if (hush.isTopOutInProgress()) return false;
        if (hush.hasCommittedSqueeze()) return false;
        if (isHuntingOrEnraged()) return false;
        if (!attentionInRange(35, 80)) return false;

        Player player = getValidTarget();
        if (player == null) return false;

        double dist = hush.m_20270_(player);
        if (dist > AMBUSH_RANGE) return false;

        // Only ambush while the player isn't looking at us
        if (hush.isPlayerLookingAtMe(player)) return false;

        // The target is stored only after every check has passed.
        target = player;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (target == null || !target.m_6084_() || target.m_7500_() || target.m_5833_()) return false;
        if (!isAvailable()) return false;
        if (hush.isTopOutInProgress()) return false;
        if (hush.hasCommittedSqueeze()) return false;
        if (isHuntingOrEnraged()) return false;
        if (!attentionInRange(35, 80)) return false;
        if (hush.m_20270_(target) > AMBUSH_RANGE) return false;
        // The test is strict, so this check first fails when ambushTicks reaches 101.
        if (ambushTicks > MAX_AMBUSH_TICKS) return false;
        // Bail if the player turns to face us before we've burst
        if (hush.isPlayerLookingAtMe(target)) return false;
        return !hasBurst;
    }

    @Override
    public void m_8056_() {
        ambushTicks = 0;
        hasBurst    = false;
        hush.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (target == null) return;
        ambushTicks++;

        // Stand still and watch the target
        hush.m_21563_().m_24960_(target, 30.0f, 30.0f);
        hush.m_21573_().m_26573_();

        double dist = hush.m_20270_(target);

        // Player comes close: burst
        if (dist <= TRIGGER_RANGE) {
            // Runs at most once per activation, because hasBurst ends the goal on the next check.
            burst();
        }
    }

    private void burst() {
        if (target == null) return;

        // Acquire the target immediately for real
        hush.m_6710_(target);
        hush.m_5496_(ModSounds.HUSH_LUNGE.get(), 1.2f, 0.75f + hush.m_9236_().f_46441_.m_188501_() * 0.15f);

        // High-speed leap toward target
        double dx = target.m_20185_() - hush.m_20185_();
        // The rise is clamped to at least 0.1, so the leap always goes upward, even at a lower
        // target. For a target 4 blocks away on flat ground, len is about 4.001 and the velocity
        // is about (1.1, 0.014, 0).
        double dy = Math.max(target.m_20186_() - hush.m_20186_(), 0.1);
        double dz = target.m_20189_() - hush.m_20189_();
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (Math.sqrt(dx * dx + dz * dz) > 0.001) {
            hush.m_20334_(dx / len * 1.1, dy / len * 0.55, dz / len * 1.1);
        }

        // Immediate attack if in close range
        if (hush.m_20270_(target) <= LUNGE_RANGE && hush.m_142582_(target) && hush.canDoSmartAttack(target)) {
            hush.m_7327_(target);
            hush.applyFearEffects(target);
        }

        // Cooldown so it doesn't immediately ambush again
        cooldown = 100;
        hasBurst = true;
    }

    @Override
    public void m_8041_() {
        // Short cooldown after an ambush that timed out
        if (ambushTicks > MAX_AMBUSH_TICKS) {
            // Only a timeout sets this; ending because the player looked or left range keeps the
            // current cooldown.
            cooldown = 80;
        }
        target      = null;
        ambushTicks = 0;
        hasBurst    = false;
    }
}
