// Stand-in for the host (GeckoLib): a bone's rest rotation (radians) and offset.
package software.bernie.geckolib.core.state;

public record BoneSnapshot(float getRotX, float getRotY, float getRotZ, float getOffsetX, float getOffsetY, float getOffsetZ) {
}
