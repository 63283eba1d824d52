/*
 * Stand-in for Minecraft 1.21.1's RenderSystem, holding only what the mod calls.
 */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;

/** Keeps the render state it is given; issues no GL calls. */
public class RenderSystem {
    private static Thread renderThread;
    private static ShaderInstance shader;
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static final int[] shaderTextures = new int[12];
    /** Stands in for the texture manager: one texture name per location. */
    private static final Map<ResourceLocation, Integer> textures = new HashMap<>();
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static boolean blend, depthTest, cull = true, depthMask = true;
    private static int depthFunc = GL11.GL_LESS;
    private static final int[] blendFunc = {GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE, GL11.GL_ZERO};
    private static final int[] viewport = new int[4];
    private static final boolean[] colorMask = {true, true, true, true};

    /** Marks the calling thread as the render thread (the client start does this). */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    /**
     * Fetches and stores the shader at once, on any thread. The real method defers calls made off
     * the render thread to the render queue.
     */
    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShaderTexture(int unit, int texture) {
        shaderTextures[unit] = texture;
    }

    /**
     * Gives each new location a fresh name from the GlStateManager counter and reuses it
     * afterwards; no texture is loaded, unlike the real texture manager lookup.
     */
    public static void setShaderTexture(int unit, ResourceLocation location) {
        shaderTextures[unit] = textures.computeIfAbsent(location, l -> GlStateManager._genTexture());
    }

    public static int getShaderTexture(int unit) {
        return shaderTextures[unit];
    }

    public static Matrix4fStack getModelViewStack() {
        return modelViewStack;
    }

    public static void applyModelViewMatrix() {
        modelViewMatrix.set(modelViewStack);
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
        blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcRgb, GlStateManager.DestFactor dstRgb,
            GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
        blendFuncSeparate(srcRgb.value, dstRgb.value, srcAlpha.value, dstAlpha.value);
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        blendFunc[0] = srcRgb;
        blendFunc[1] = dstRgb;
        blendFunc[2] = srcAlpha;
        blendFunc[3] = dstAlpha;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthFunc(int function) {
        depthFunc = function;
    }

    public static void depthMask(boolean write) {
        depthMask = write;
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        colorMask[0] = red;
        colorMask[1] = green;
        colorMask[2] = blue;
        colorMask[3] = alpha;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    /**
     * Kept only here and never passed to GlStateManager, which the real method calls.
     */
    public static void viewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }
}
