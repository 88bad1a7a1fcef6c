// Stand-in for the host (shader program): named only.
package net.minecraft.client.renderer;

public final class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
