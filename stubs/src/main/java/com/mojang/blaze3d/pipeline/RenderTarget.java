/*
 * Stand-in for Minecraft 1.21.1's RenderTarget, holding only what the mod calls.
 */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Holds a framebuffer's names, size and settings; the names come from GlStateManager, no GL memory is used. */
public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    public int filterMode = GL11.GL_NEAREST;
    private final float[] clearChannels = {1f, 1f, 1f, 0f};

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.width = width;
        this.height = height;
        frameBufferId = GlStateManager.glGenFramebuffers();
        colorTextureId = GlStateManager._genTexture();
        if (useDepth) depthBufferId = GlStateManager._genTexture();
    }

    public void destroyBuffers() {
        frameBufferId = colorTextureId = depthBufferId = -1;
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    /**
     * Binds this target for writing, leaves it bound and clears nothing. The real class also fills
     * it with the clear colour, clears depth when useDepth is set, and then unbinds it.
     */
    public void clear(boolean clearError) {
        bindWrite(true);
    }

    public void bindWrite(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) RenderSystem.viewport(0, 0, viewWidth, viewHeight);
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }
}
