/*
 * Axis-aligned overlap test: a section hits the padded column only when its ranges intersect on
 * all three axes.
 */
package com.velnelia.client;

/** A column at (x, z) spanning minY..maxY, padded by radius; tests 16-block sections against it. */
public record HorizonBounds(int x, int minY, int maxY, int z, int radius) {
    /**
     * For x=0 and radius 2, originX from -17 to 2 passes.
     */
    public boolean containsSection(int originX, int originY, int originZ) {
        return originX <= x + radius && originX + 15 >= x - radius
                && originZ <= z + radius && originZ + 15 >= z - radius
                && originY <= maxY + radius && originY + 15 >= minY - radius;
    }
}
