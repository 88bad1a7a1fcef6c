// Stand-in for the host (world renderer): the main camera and the named shaders the mod selects.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private final Camera mainCamera = new Camera();

    public Camera m_109153_() {
        return mainCamera;
    }

    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    public static ShaderInstance m_172817_() {
        return POSITION_TEX;
    }
}
