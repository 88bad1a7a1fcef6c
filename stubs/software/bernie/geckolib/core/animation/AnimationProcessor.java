// Stand-in for the host (GeckoLib): the bones of the model last baked for a GeoModel, by name.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new HashMap<>();

    public void setActiveModel(Iterable<CoreGeoBone> modelBones) {
        bones.clear();
        for (CoreGeoBone bone : modelBones) bones.put(bone.getName(), bone);
    }

    public CoreGeoBone getBone(String boneName) {
        return bones.get(boneName);
    }
}
