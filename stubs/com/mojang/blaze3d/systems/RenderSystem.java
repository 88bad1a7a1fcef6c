// Stand-in for the host (render state): every state change is recorded on Minecraft.calls as "render ..."; nothing is drawn.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {
    private RenderSystem() {
    }

    private static void record(String call) {
        Minecraft.m_91087_().record("render " + call);
    }

    public static void enableBlend() { record("enableBlend"); }
    public static void disableBlend() { record("disableBlend"); }
    public static void defaultBlendFunc() { record("defaultBlendFunc"); }
    public static void enableDepthTest() { record("enableDepthTest"); }
    public static void disableDepthTest() { record("disableDepthTest"); }
    public static void depthMask(boolean flag) { record("depthMask " + flag); }
    public static void lineWidth(float width) { record("lineWidth " + width); }

    public static void setShader(Supplier<ShaderInstance> shader) {
        record("setShader " + shader.get());
    }

    public static void setShaderTexture(int unit, int textureId) {
        record("setShaderTexture " + unit + " " + textureId);
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        record("setShaderColor " + r + "," + g + "," + b + "," + a);
    }

    /** The client shares the caller's thread, which counts as the render thread. */
    public static boolean isOnRenderThreadOrInit() {
        return true;
    }

    public static void recordRenderCall(Runnable call) {
        call.run();
    }
}
