/*
 * Stand-in for Minecraft 1.21.1's GameRenderer, holding only what the mod calls.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Holds the main camera and the vanilla core shaders; none are loaded in the stand-in, so they stay null. */
public class GameRenderer {
    private static ShaderInstance positionColorShader;
    private static ShaderInstance positionTexShader;
    private static ShaderInstance positionTexColorShader;
    private static ShaderInstance rendertypeEntityCutoutNoCullShader;
    private static ShaderInstance rendertypeEntityTranslucentShader;
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public static ShaderInstance getPositionColorShader() {
        return positionColorShader;
    }

    public static ShaderInstance getPositionTexShader() {
        return positionTexShader;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return positionTexColorShader;
    }

    public static ShaderInstance getRendertypeEntityCutoutNoCullShader() {
        return rendertypeEntityCutoutNoCullShader;
    }

    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return rendertypeEntityTranslucentShader;
    }
}
