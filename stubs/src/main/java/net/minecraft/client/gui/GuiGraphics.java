/*
 * Stand-in for Minecraft 1.21.1's GuiGraphics, holding only what the mod calls.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A GUI of the given scaled size; draws nothing, but the colour it is given reaches RenderSystem. */
public class GuiGraphics {
    private final int guiWidth;
    private final int guiHeight;

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void setColor(float red, float green, float blue, float alpha) {
        RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth,
            int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth,
            int vHeight, int textureWidth, int textureHeight) {
    }

    /** Returns the x just past the drawn text, as the real method does. */
    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }
}
