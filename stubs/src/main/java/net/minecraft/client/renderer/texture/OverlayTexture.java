/*
 * Stand-in for Minecraft 1.21.1's OverlayTexture, holding only what the mod calls.
 */
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates u | v << 16; v 10 is the untinted row. */
public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
