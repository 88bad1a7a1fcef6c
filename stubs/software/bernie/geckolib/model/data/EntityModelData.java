// Stand-in for the host (GeckoLib): the head angles of an entity being animated, in degrees.
package software.bernie.geckolib.model.data;

public record EntityModelData(float netHeadYaw, float headPitch) {
}
