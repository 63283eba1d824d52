/*
 * Stand-in for Minecraft 1.21.1's MeshData, holding only what the mod calls.
 */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.util.List;
import org.joml.Vector3f;

public class MeshData implements AutoCloseable {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final List<Vertex> vertices;
    private ByteBufferBuilder.Result indices;

    MeshData(VertexFormat format, VertexFormat.Mode mode, List<Vertex> vertices) {
        this.format = format;
        this.mode = mode;
        this.vertices = vertices;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int vertexCount() {
        return vertices.size();
    }

    public ByteBufferBuilder.Result indexBuffer() {
        return indices;
    }

    /** Orders the quads back to front for the given sorting and keeps the centres for later re-sorts. */
    public SortState sortQuads(ByteBufferBuilder buffer, VertexSorting sorting) {
        Vector3f[] centres = new Vector3f[vertices.size() / 4];
        for (int quad = 0; quad < centres.length; quad++) {
            Vector3f c = new Vector3f();
            for (int i = 0; i < 4; i++) {
                Vertex v = vertices.get(quad * 4 + i);
                c.add(v.x, v.y, v.z);
            }
            centres[quad] = c.div(4f);
        }
        SortState state = new SortState(centres);
        indices = state.buildSortedIndexBuffer(buffer, sorting);
        return state;
    }

    /** Heap-backed: nothing to free. */
    @Override
    public void close() {
    }

    /** One written vertex; colour is packed ARGB, overlay and light packed u | v << 16. */
    public static final class Vertex {
        final float x, y, z;
        float u, v, nx, ny, nz;
        int color = -1, overlay, light;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public record SortState(Vector3f[] centroids) {
        /** Six indices per quad (two triangles), quads in the order the sorting gives. */
        public ByteBufferBuilder.Result buildSortedIndexBuffer(ByteBufferBuilder buffer, VertexSorting sorting) {
            int[] order = sorting.sort(centroids);
            if (order.length == 0) return null;
            ByteBuffer out = buffer.reserve(order.length * 6 * 4);
            for (int quad : order) {
                int base = quad * 4;
                for (int corner : new int[] {0, 1, 2, 2, 3, 0}) out.putInt(base + corner);
            }
            return buffer.build();
        }
    }
}
