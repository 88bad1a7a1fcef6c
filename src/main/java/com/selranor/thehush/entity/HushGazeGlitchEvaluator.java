package com.selranor.thehush.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Short-lived "weird angle" stalking glitches — the Hush sometimes snaps its
 * look target off to the side, conveying subtle uncanny presence without
 * ever being a hard tell. Gated by attention level so it's subtle.
 */
@SuppressWarnings("null")
public class HushGazeGlitchEvaluator {

    private final HushEntity entity;

    public HushGazeGlitchEvaluator(HushEntity entity) {
        this.entity = entity;
    }

    /**
     * WRONG LOOK — Hush looks at something off-axis instead of the player
     * for 5-7 ticks. This breaks the "unbroken eye contact" illusion and makes
     * players doubt whether he's actually watching them.
     * Only fires while attention is building (not in combat).
     */
    public void tickWrongLook(@Nullable Player nearest) {
        if (entity.m_9236_().f_46443_) return;
        // Reset while no player is near or while he has a target
        if (nearest == null || entity.m_5448_() != null) { entity.setWrongLookTicks(0); entity.setWrongLookTarget(null); return; }

        int att = entity.getAttentionLevel();

        // Currently mid-glitch — keep looking at the wrong spot
        if (entity.getWrongLookTicks() > 0) {
            // The count is decremented before looking and the target cleared only when it hits
            // zero, so a count of 5 gives five off-axis looks.
            entity.setWrongLookTicks(entity.getWrongLookTicks() - 1);
            if (entity.getWrongLookTarget() != null) {
                entity.m_21563_().m_24946_(
                        entity.getWrongLookTarget().f_82479_,
                        entity.getWrongLookTarget().f_82480_,
                        entity.getWrongLookTarget().f_82481_);
            }
            if (entity.getWrongLookTicks() <= 0) entity.setWrongLookTarget(null);
            return;
        }

        // Only at mid attention, and only while WATCHING
        if (att >= 30 || att < 10) return;
        if (entity.isPlayerLookingAtMe(nearest)) return; // Player is already watching — can't do "wrong look"
        if (entity.getHushState() != HushEntity.HushState.WATCHING) return;

        // Low chance per tick — feels rare and uncanny
        if (entity.m_217043_().m_188501_() >= 0.003f) return;

        // Pick a random point off to the side of the Hush's own facing
        double offAngle = (entity.m_217043_().m_188500_() - 0.5) * 1.2; // ±34° horizontal
        double dist     = 3.0 + entity.m_217043_().m_188500_() * 5.0;
        // The offset is added to yaw in radians. The -sin/cos pair places the point 3–8 blocks
        // ahead along that rotated facing.
        double tx = entity.m_20185_() - Math.sin(entity.m_146908_() * Math.PI / 180.0 + offAngle) * dist;
        double tz = entity.m_20189_() + Math.cos(entity.m_146908_() * Math.PI / 180.0 + offAngle) * dist;
        double ty = entity.m_20186_() + entity.m_20192_() * 0.8
                + (entity.m_217043_().m_188500_() - 0.5) * 1.5; // slight vertical offset

        entity.setWrongLookTarget(new Vec3(tx, ty, tz));
        entity.setWrongLookTicks(5 + entity.m_217043_().m_188503_(3)); // 5-7 ticks
    }
}
