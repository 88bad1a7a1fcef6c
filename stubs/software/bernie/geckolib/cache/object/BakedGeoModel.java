// Stand-in for the host (GeckoLib): a model's bones, read from its geo JSON on the classpath (bone names and rest
// rotations only); a missing file gives a model with no bones.
package software.bernie.geckolib.cache.object;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

/**
 * Keeps only bone names and rest rotations, and load exists only in this stub, while GeckoLib
 * bakes its models through its own cache.
 */
public final class BakedGeoModel {
    private final List<CoreGeoBone> bones;

    public BakedGeoModel(List<CoreGeoBone> bones) {
        this.bones = Collections.unmodifiableList(bones);
    }

    public List<CoreGeoBone> getBones() {
        return bones;
    }

    public static BakedGeoModel load(ResourceLocation location) {
        List<CoreGeoBone> bones = new ArrayList<>();
        String path = "assets/" + location.m_135827_() + "/" + location.toString().substring(location.m_135827_().length() + 1);
        try (InputStream in = BakedGeoModel.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // Bones from every geometry go into one flat list in file order; parents, pivots
                // and cubes are ignored, where GeckoLib bakes a tree of top-level bones with
                // children.
                for (JsonElement geometry : root.getAsJsonArray("minecraft:geometry")) {
                    JsonArray boneList = geometry.getAsJsonObject().getAsJsonArray("bones");
                    if (boneList == null) continue;
                    for (JsonElement element : boneList) {
                        JsonObject bone = element.getAsJsonObject();
                        float[] rot = new float[3];
                        JsonArray rotation = bone.getAsJsonArray("rotation");
                        for (int i = 0; rotation != null && i < 3; i++) {
                            rot[i] = (float) Math.toRadians(rotation.get(i).getAsFloat());
                        }
                        bones.add(new CoreGeoBone(bone.get("name").getAsString(),
                                new BoneSnapshot(rot[0], rot[1], rot[2], 0, 0, 0)));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable geo model " + location, e);
        }
        return new BakedGeoModel(bones);
    }
}
