// Stand-in for the host (GeckoLib): an animated entity; triggerAnim starts a triggerable animation on the entity's own controllers.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;

public interface GeoEntity extends GeoAnimatable {
    default void triggerAnim(String controllerName, String animName) {
        AnimatableManager<GeoEntity> manager =
                getAnimatableInstanceCache().getManagerForId(((Entity) this).m_19879_());
        manager.tryTriggerAnimation(controllerName, animName);
    }
}
