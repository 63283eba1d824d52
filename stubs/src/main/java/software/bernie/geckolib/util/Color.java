/*
 * Stand-in for GeckoLib's Color, holding only what the mod calls.
 */
package software.bernie.geckolib.util;

/** An ARGB colour. */
public record Color(int argbInt) {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    public static Color ofRGBA(float red, float green, float blue, float alpha) {
        return new Color(channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue));
    }

    private static int channel(float value) {
        return Math.round(Math.clamp(value, 0.0F, 1.0F) * 255.0F);
    }
}
