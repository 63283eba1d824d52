/*
 * Stand-in for Minecraft 1.21.1's VertexSorting, holding only what the mod calls.
 */
package com.mojang.blaze3d.vertex;

import java.util.Comparator;
import java.util.stream.IntStream;
import org.joml.Vector3f;

public interface VertexSorting {
    /** Returns the primitive indices in draw order. */
    int[] sort(Vector3f[] centroids);

    /** Farthest first from the given point. */
    static VertexSorting byDistance(float x, float y, float z) {
        return byDistance(new Vector3f(x, y, z));
    }

    static VertexSorting byDistance(Vector3f origin) {
        return centroids -> IntStream.range(0, centroids.length).boxed()
                .sorted(Comparator.comparingDouble((Integer i) -> -origin.distanceSquared(centroids[i])))
                .mapToInt(Integer::intValue).toArray();
    }
}
