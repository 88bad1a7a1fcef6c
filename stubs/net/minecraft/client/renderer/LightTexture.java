// Stand-in for the host (packed light): block light in bits 4-7, sky light in bits 20-23.
package net.minecraft.client.renderer;

public final class LightTexture {
    private LightTexture() {
    }

    public static int m_109883_(int packedLight) {
        return (packedLight >> 4) & 0xF;
    }

    public static int m_109894_(int packedLight) {
        return (packedLight >> 20) & 0xF;
    }

    public static int m_109885_(int blockLight, int skyLight) {
        return (blockLight << 4) | (skyLight << 20);
    }
}
