// Stand-in for the host (GeckoLib): one named bone of a model: rotation (radians), position offset, scale and visibility.
package software.bernie.geckolib.core.animatable.model;

import software.bernie.geckolib.core.state.BoneSnapshot;

/**
 * A plain class holding one bone's pose, with no parent, children, pivot or cubes; in GeckoLib,
 * CoreGeoBone is an interface that GeoBone implements with all of those.
 */
public class CoreGeoBone {
    private final String name;
    private final BoneSnapshot initialSnapshot;
    private float rotX, rotY, rotZ, posX, posY, posZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden;

    public CoreGeoBone(String name, BoneSnapshot initialSnapshot) {
        this.name = name;
        this.initialSnapshot = initialSnapshot;
        this.rotX = initialSnapshot.getRotX();
        this.rotY = initialSnapshot.getRotY();
        this.rotZ = initialSnapshot.getRotZ();
        this.posX = initialSnapshot.getOffsetX();
        this.posY = initialSnapshot.getOffsetY();
        this.posZ = initialSnapshot.getOffsetZ();
    }

    public String getName() { return name; }
    public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotX(float v) { rotX = v; }
    public void setRotY(float v) { rotY = v; }
    public void setRotZ(float v) { rotZ = v; }
    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public void setPosX(float v) { posX = v; }
    public void setPosY(float v) { posY = v; }
    public void setPosZ(float v) { posZ = v; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public void setScaleX(float v) { scaleX = v; }
    public void setScaleY(float v) { scaleY = v; }
    public void setScaleZ(float v) { scaleZ = v; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean v) { hidden = v; }
}
