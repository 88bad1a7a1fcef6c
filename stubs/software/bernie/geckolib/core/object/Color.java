// Stand-in for the host (GeckoLib): an ARGB colour a renderer tints with.
package software.bernie.geckolib.core.object;

public record Color(int argbInt) {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    public static Color ofRGBA(float r, float g, float b, float a) {
        return new Color((channel(a) << 24) | (channel(r) << 16) | (channel(g) << 8) | channel(b));
    }

    private static int channel(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
    }

    public float getAlphaFloat() {
        return ((argbInt >>> 24) & 0xFF) / 255f;
    }

    public float getRedFloat() {
        return ((argbInt >> 16) & 0xFF) / 255f;
    }

    public float getGreenFloat() {
        return ((argbInt >> 8) & 0xFF) / 255f;
    }

    public float getBlueFloat() {
        return (argbInt & 0xFF) / 255f;
    }
}
