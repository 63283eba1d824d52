/*
 * Stand-in for Minecraft 1.21.1's Uniform, holding only what the mod calls.
 */
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

/** A named shader uniform that keeps the last values set on it. */
public class Uniform {
    private final String name;
    private float[] floats = new float[0];
    private int[] ints = new int[0];

    public Uniform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void set(float... values) {
        floats = values.clone();
    }

    public void set(int value) {
        ints = new int[] {value};
    }

    public void set(int x, int y) {
        ints = new int[] {x, y};
    }

    public void set(Matrix4f matrix) {
        floats = matrix.get(new float[16]);
    }

    public float[] getFloatBuffer() {
        return floats.clone();
    }

    public int[] getIntBuffer() {
        return ints.clone();
    }
}
