/*
 * Stand-in for Minecraft 1.21.1's FastColor, holding only what the mod calls.
 */
package net.minecraft.util;

public class FastColor {
    /** Colours packed as 0xAARRGGBB. */
    public static class ARGB32 {
        /** Per-channel linear blend from a (t = 0) to b (t = 1). */
        public static int lerp(float t, int a, int b) {
            int out = 0;
            for (int shift = 0; shift < 32; shift += 8)
                out |= (Mth.lerpInt(t, a >>> shift & 0xFF, b >>> shift & 0xFF) & 0xFF) << shift;
            return out;
        }
    }
}
