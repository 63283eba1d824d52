/*
 * Stand-in for Minecraft 1.21.1's RandomSource, holding only what the mod calls.
 */
package net.minecraft.util;

import java.util.Random;

/** A seedable pseudo-random source (java.util.Random underneath). */
public interface RandomSource {
    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();

    default int nextIntBetweenInclusive(int min, int max) { return min + nextInt(max - min + 1); }
    /** A value in [origin, bound). */
    default int nextInt(int origin, int bound) { return origin + nextInt(bound - origin); }
    /** A value in (mode - spread, mode + spread), more likely near mode. */
    default double triangle(double mode, double spread) { return mode + spread * (nextDouble() - nextDouble()); }

    static RandomSource create() { return create(new Random().nextLong()); }
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public void setSeed(long s) { random.setSeed(s); }
            @Override public int nextInt() { return random.nextInt(); }
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public long nextLong() { return random.nextLong(); }
            @Override public boolean nextBoolean() { return random.nextBoolean(); }
            @Override public float nextFloat() { return random.nextFloat(); }
            @Override public double nextDouble() { return random.nextDouble(); }
        };
    }
}
