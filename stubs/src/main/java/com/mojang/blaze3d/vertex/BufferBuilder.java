/*
 * Stand-in for Minecraft 1.21.1's BufferBuilder, holding only what the mod calls.
 */
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/** Collects the vertices written to it; nothing is sent to a GPU. */
public class BufferBuilder implements VertexConsumer {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final List<MeshData.Vertex> vertices = new ArrayList<>();
    private MeshData.Vertex current;
    private boolean built;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public BufferBuilder addVertex(float x, float y, float z) {
        if (built) throw new IllegalStateException("Not building!");
        current = new MeshData.Vertex(x, y, z);
        vertices.add(current);
        return this;
    }

    private MeshData.Vertex current() {
        if (current == null) throw new IllegalStateException("Not building a vertex");
        return current;
    }

    /**
     * Stores the value even when the format lacks that element; the real class skips it.
     */
    @Override
    public BufferBuilder setColor(int red, int green, int blue, int alpha) {
        current().color = (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
        return this;
    }

    @Override
    public BufferBuilder setUv(float u, float v) {
        current().u = u;
        current().v = v;
        return this;
    }

    @Override
    public BufferBuilder setUv1(int u, int v) {
        current().overlay = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public BufferBuilder setUv2(int u, int v) {
        current().light = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public BufferBuilder setNormal(float x, float y, float z) {
        current().nx = x;
        current().ny = y;
        current().nz = z;
        return this;
    }

    /** Null when no vertex was added. */
    public MeshData build() {
        if (built) throw new IllegalStateException("Not building!");
        built = true;
        return vertices.isEmpty() ? null : new MeshData(format, mode, List.copyOf(vertices));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
