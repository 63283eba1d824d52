/*
 * Stand-in for Minecraft 1.21.1's Mth, holding only what the mod calls.
 */
package net.minecraft.util;

public class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = PI / 2;
    public static final float TWO_PI = PI * 2;
    public static final float DEG_TO_RAD = PI / 180;
    public static final float RAD_TO_DEG = 180 / PI;

    /**
     * Exact Math.sin and Math.cos; the game's Mth reads a 65536-entry lookup table, so its results
     * differ slightly.
     */
    public static float sin(float a) { return (float) Math.sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }
    public static float abs(float v) { return Math.abs(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static float frac(float v) { return v - (float) Math.floor(v); }

    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static int lerpInt(float t, int a, int b) { return a + floor(t * (b - a)); }

    /** An angle in degrees moved into [-180, 180). */
    public static float wrapDegrees(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }
    public static float rotLerp(float t, float from, float to) { return from + t * wrapDegrees(to - from); }
    public static float approachDegrees(float from, float to, float maxStep) {
        return from + clamp(wrapDegrees(to - from), -maxStep, maxStep);
    }

    /** A random (version 4) UUID from a non-cryptographic random. */
    public static java.util.UUID createInsecureUUID() {
        java.util.concurrent.ThreadLocalRandom r = java.util.concurrent.ThreadLocalRandom.current();
        return new java.util.UUID(r.nextLong() & ~0xF000L | 0x4000L, r.nextLong() & 0x3FFFFFFFFFFFFFFFL | Long.MIN_VALUE);
    }

    /** A deterministic hash of three coordinates (splitmix-style mixing). */
    public static long getSeed(int x, int y, int z) {
        // Mixes differently from the game's getSeed, so the same coordinates give other seeds than
        // in Minecraft.
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ h >>> 30) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 27) * 0x94D049BB133111EBL;
        return h ^ h >>> 31;
    }
}
