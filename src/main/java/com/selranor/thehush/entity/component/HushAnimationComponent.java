package com.selranor.thehush.entity.component;

import com.selranor.thehush.entity.HushAnimations;
import com.selranor.thehush.entity.HushEntity;

import java.util.HashSet;
import java.util.Set;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Animation component of a {@link HushEntity}: owns the GeckoLib instance cache, the synced
 * animation flag bitfield ({@code DATA_ANIM_FLAGS_ID}) and the per-tick trigger guard.
 */
public final class HushAnimationComponent {
    private final HushEntity entity;

    private final AnimatableInstanceCache geoCache;

    /**
     * Guard against firing the same named animation more than once per tick. Populated by
     * {@link #triggerHushAnimation} and cleared by {@link #clearTriggersThisTick}.
     */
    private final Set<String> firedTriggersThisTick = new HashSet<>();

    public HushAnimationComponent(HushEntity entity) {
        this.entity = entity;
        this.geoCache = GeckoLibUtil.createInstanceCache(entity);
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /**
     * Bits of the synced animation flag byte.
     *
     * <p>Bit 0 - target present
     * Bit 1 - panic move ticks {@code > 0}
     * Bit 2 - pressure combo ticks {@code > 0}
     * Bit 3 - moving while not on the ground (walls / ceilings)
     */
    public static final byte ANIM_TARGET_BIT = 1;

    public static final byte ANIM_PANIC_BIT = 2;
    public static final byte ANIM_COMBO_BIT = 4;
    public static final byte ANIM_SURFACE_MOTION_BIT = 8;

    /**
     * These readers decode the synced byte, so they work on either side; the bits are written only
     * by syncAnimFlags.
     */
    public boolean hasTargetClient() {
        return (entity.m_20088_().m_135370_(HushEntity.DATA_ANIM_FLAGS_ID) & ANIM_TARGET_BIT) != 0;
    }

    public boolean isPanicMovingClient() {
        return (entity.m_20088_().m_135370_(HushEntity.DATA_ANIM_FLAGS_ID) & ANIM_PANIC_BIT) != 0;
    }

    public boolean hasPressureComboClient() {
        return (entity.m_20088_().m_135370_(HushEntity.DATA_ANIM_FLAGS_ID) & ANIM_COMBO_BIT) != 0;
    }

    public boolean isSurfaceMovingClient() {
        return (entity.m_20088_().m_135370_(HushEntity.DATA_ANIM_FLAGS_ID) & ANIM_SURFACE_MOTION_BIT) != 0;
    }

    public void syncAnimFlags() {
        // The byte is rebuilt from zero on every call, so a bit clears as soon as its condition
        // stops holding.
        byte flags = 0;
        if (entity.m_5448_() != null) {
            flags |= ANIM_TARGET_BIT;
        }
        if (entity.getPanicMoveTicks() > 0) {
            flags |= ANIM_PANIC_BIT;
        }
        if (entity.getPressureComboTicks() > 0) {
            flags |= ANIM_COMBO_BIT;
        }
        var climbState = entity.getClimbState();
        if (climbState != HushEntity.ClimbState.GROUND) {
            // Displacement from the stored f_19854_/f_19855_/f_19856_ coordinates, used as a
            // second motion test beside velocity.
            double dx = entity.m_20185_() - entity.f_19854_;
            double dy = entity.m_20186_() - entity.f_19855_;
            double dz = entity.m_20189_() - entity.f_19856_;
            // Both tests compare squared lengths against 2.5e-5, which is 0.005 blocks per tick.
            // Either one is enough, so a position change with near-zero velocity still counts.
            if (entity.m_20184_().m_82556_() > 2.5e-5
                    || dx * dx + dy * dy + dz * dz > 2.5e-5) {
                flags |= ANIM_SURFACE_MOTION_BIT;
            }
        }
        // The write is skipped when the synced byte already matches.
        if (entity.m_20088_().m_135370_(HushEntity.DATA_ANIM_FLAGS_ID) != flags) {
            entity.m_20088_().m_135381_(HushEntity.DATA_ANIM_FLAGS_ID, flags);
        }
    }

    /**
     * Trigger a Hush animation by name on the controller resolved by {@code HushAnimations}.
     * No-ops on the client and dedupes through {@code firedTriggersThisTick} so the same
     * animation can't fire twice before the guard is cleared.
     */
    public void triggerHushAnimation(String animationName) {
        // Triggers are issued only on the server; client calls return before touching the guard.
        if (entity.m_9236_().f_46443_) {
            return;
        }
        // Set.add returns false for a name already fired since the last clear, which drops the
        // duplicate.
        if (!firedTriggersThisTick.add(animationName)) {
            return;
        }
        String controller = HushAnimations.resolveController(animationName);
        entity.triggerAnim(controller, animationName);
    }

    /**
     * Clear the per-tick trigger guard.
     */
    public void clearTriggersThisTick() {
        // Until this runs, each animation name can fire only once.
        firedTriggersThisTick.clear();
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        HushAnimations.register(controllers, entity);
    }
}
