package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModSounds;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * HushWallSlamGoal: Lunges from a wall at a nearby player.
 *
 * Instead of dropping straight off the wall, the Hush slams laterally toward the
 * player with a short aggressive hop. If the player is close enough at launch,
 * it is hit and receives the Hush's fear effects.
 *
 * Only fires when a player is close horizontally, not level with the Hush,
 * and in line-of-sight.
 */
public class HushWallSlamGoal extends HushBaseGoal {

    private static final double TRIGGER_DIST = 4.0; // must be within this many blocks horizontally

    public HushWallSlamGoal(HushEntity hush) {
        // Claims MOVE, JUMP and LOOK so that no other goal holding those flags can steer the Hush
        // during the lunge.
        super(hush, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (tickCooldown()) return false;

        // Must be climbing a wall — not vanishing, not topping out
        if (hush.getClimbState() != HushEntity.ClimbState.CLIMBING_WALL) return false;
        if (hush.isTopOutInProgress()) return false;

        // Respect squeeze commit: if already committed to squeezing, prefer pounce instead
        if (hush.hasCommittedSqueeze()) return false;
        if (hush.isVanishing()) return false;

        Player nearest = hush.getPreferredStalkTarget();
        if (nearest == null) return false;

        // Distance is measured horizontally only. Height is judged separately by the level-band
        // check below.
        double dx = nearest.m_20185_() - hush.m_20185_();
        double dz = nearest.m_20189_() - hush.m_20189_();
        double horizDist = Math.sqrt(dx * dx + dz * dz);

        // Player must be close horizontally
        if (horizDist > TRIGGER_DIST) return false;

        // Skip when the player is roughly level with the Hush
        if (nearest.m_20186_() >= hush.m_20186_() - 0.25 && nearest.m_20186_() <= hush.m_20186_() + 0.5) return false;

        // Must have LOS
        if (!hush.m_142582_(nearest)) return false;

        // The start method picks the target and stores it. Stopping clears it, so a later start
        // never reuses an old player.
        target = nearest;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return false; // one-shot
    }

    @Override
    public void m_8056_() {
        if (target == null) return;

        // Detach from wall and lunge
        hush.setClimbState(HushEntity.ClimbState.GROUND);

        // Direction: toward the player
        Vec3 dir = target.m_20182_().m_82546_(hush.m_20182_());
        // When both stand at almost the same spot (squared length under 0.0001), normalizing would
        // be unstable. The target's m_20154_ vector is reversed instead.
        if (dir.m_82556_() < 0.0001) dir = target.m_20154_().m_82490_(-1.0);
        else dir = dir.m_82541_();

        // Forward + slight upward arc (aggressive lateral slam)
        hush.m_20334_(
            dir.f_82479_ * 0.95,
            0.38, // short upward hop — aggressive, not a long jump
            dir.f_82481_ * 0.95
        );
        hush.m_21563_().m_24960_(target, 30.0f, 30.0f);
        hush.m_6710_(target);

        hush.m_5496_(ModSounds.HUSH_LUNGE.get(), 1.1f,
            0.80f + hush.m_9236_().f_46441_.m_188501_() * 0.20f);

        // Auto-hit if close
        if (hush.m_20270_(target) <= 2.5) {
            // Distance is read just after velocity is set, before any movement. Only a target
            // within 2.5 blocks takes the hit and the fear effects.
            hush.m_7327_(target);
            hush.applyFearEffects(target);
        }

        // Particle: wall detach burst
        if (hush.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123762_,
                hush.m_20185_(), hush.m_20186_() + 0.8, hush.m_20189_(),
                10, 0.25, 0.3, 0.25, 0.03);
            sl.m_8767_(ParticleTypes.f_123759_,
                hush.m_20185_(), hush.m_20186_() + 0.5, hush.m_20189_(),
                6, 0.2, 0.2, 0.2, 0.01);
        }

        // A lunge always sets a cooldown of 80, which tickCooldown counts down before the next
        // start check can pass.
        cooldown = 80;
    }

    @Override
    public void m_8041_() {
        target = null;
    }
}
