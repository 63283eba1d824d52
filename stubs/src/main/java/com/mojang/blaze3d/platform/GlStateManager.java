/*
 * Stand-in for Minecraft 1.21.1's GlStateManager, holding only what the mod calls.
 */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Keeps the GL state it is given (bindings, scissor) without a GL context; names come from a counter. */
public class GlStateManager {
    private static final Map<Integer, Integer> integers = new HashMap<>();
    private static int nextName = 1;
    private static boolean scissorTest;
    private static final int[] scissorBox = new int[4];

    /**
     * Only the two framebuffer bindings are ever stored here, so any other name gives 0. The real
     * method asks OpenGL for the state.
     */
    public static int _getInteger(int name) {
        return integers.getOrDefault(name, 0);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        if (target == GL30.GL_FRAMEBUFFER || target == GL30.GL_READ_FRAMEBUFFER) {
            integers.put(GL30.GL_READ_FRAMEBUFFER_BINDING, framebuffer);
        }
        if (target == GL30.GL_FRAMEBUFFER || target == GL30.GL_DRAW_FRAMEBUFFER) {
            integers.put(GL30.GL_DRAW_FRAMEBUFFER_BINDING, framebuffer);
        }
    }

    /**
     * Copies nothing, whereas the real method blits pixels between the bound read and draw
     * framebuffers.
     */
    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
            int dstX1, int dstY1, int mask, int filter) {
    }

    public static int glGenFramebuffers() {
        return nextName++;
    }

    public static int _genTexture() {
        return nextName++;
    }

    public static void _enableScissorTest() {
        scissorTest = true;
    }

    public static void _disableScissorTest() {
        scissorTest = false;
    }

    public static void _scissorBox(int x, int y, int width, int height) {
        scissorBox[0] = x;
        scissorBox[1] = y;
        scissorBox[2] = width;
        scissorBox[3] = height;
    }

    public enum SourceFactor {
        ZERO(GL11.GL_ZERO), ONE(GL11.GL_ONE), SRC_ALPHA(GL11.GL_SRC_ALPHA);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        ZERO(GL11.GL_ZERO), ONE(GL11.GL_ONE), ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
