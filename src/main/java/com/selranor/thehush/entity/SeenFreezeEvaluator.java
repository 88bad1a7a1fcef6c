/*
 * Runs a short decoy gaze for the entity, with all state kept on the entity as its wrong-look tick
 * counter and target point, so tickWrongLook is meant to be called repeatedly. A call either
 * counts down an active decoy and points m_21563_ at the stored target, or, with small odds, picks
 * a new point ahead of the entity's facing. A null player or a non-null m_5448_ clears both
 * values.
 */
package com.selranor.thehush.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Wrong-look misdirection: occasionally steers Hush's gaze toward a decoy point
 * while it is in the {@code WATCHING} state.
 */
public class SeenFreezeEvaluator {

    private final HushEntity entity;

    public SeenFreezeEvaluator(HushEntity entity) {
        this.entity = entity;
    }

    public void tickWrongLook(@Nullable Player nearest) {
        if (entity.m_9236_().f_46443_) return;

        // Clearing both values cancels a decoy in progress, so a countdown never resumes once the
        // player is lost.
        if (nearest == null || entity.m_5448_() != null) {
            entity.setWrongLookTicks(0);
            entity.setWrongLookTarget(null);
            return;
        }

        int att = entity.getAttentionLevel();

        if (entity.getWrongLookTicks() > 0) {
            entity.setWrongLookTicks(entity.getWrongLookTicks() - 1);
            if (entity.getWrongLookTarget() != null) {
                entity.m_21563_().m_24946_(
                        entity.getWrongLookTarget().f_82479_,
                        entity.getWrongLookTarget().f_82480_,
                        entity.getWrongLookTarget().f_82481_);
            }
            // The target is dropped on the same call that the counter reaches zero, so the next
            // call may start a fresh decoy.
            if (entity.getWrongLookTicks() <= 0) {
                entity.setWrongLookTarget(null);
            }
            return;
        }

        // New decoys start only at attention 10 through 29; for example, 9 or 30 returns here.
        if (att >= 30 || att < 10) return;

        if (entity.isPlayerLookingAtMe(nearest)) return;
        if (entity.getHushState() != HushEntity.HushState.WATCHING) return;
        // Passes only when m_188501_ returns a value below 0.003.
        if (entity.m_217043_().m_188501_() >= 0.003f) return;

        // With a draw r, the offset is (r - 0.5) * 1.2, so r = 0.9 adds 0.48 radians; dist is 3
        // plus five times another draw, so 0.4 gives 5.
        double offAngle = (entity.m_217043_().m_188500_() - 0.5) * 1.2;
        double dist = 3.0 + entity.m_217043_().m_188500_() * 5.0;
        // With yaw 0 and no offset, tx stays at the entity's x and tz becomes z + dist.
        double tx = entity.m_20185_()
                - Math.sin(entity.m_146908_() * Math.PI / 180.0 + offAngle) * dist;
        double tz = entity.m_20189_()
                + Math.cos(entity.m_146908_() * Math.PI / 180.0 + offAngle) * dist;
        // Aims near 0.8 of the m_20192_ height above the base, then adds a vertical jitter of (r -
        // 0.5) * 1.5.
        double ty = entity.m_20186_() + entity.m_20192_() * 0.8
                + (entity.m_217043_().m_188500_() - 0.5) * 1.5;

        entity.setWrongLookTarget(new Vec3(tx, ty, tz));
        // For example, a draw of 2 holds the decoy for 7 calls.
        entity.setWrongLookTicks(5 + entity.m_217043_().m_188503_(3));
    }
}
