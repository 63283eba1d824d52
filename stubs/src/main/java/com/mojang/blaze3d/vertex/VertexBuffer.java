/*
 * Stand-in for Minecraft 1.21.1's VertexBuffer, holding only what the mod calls.
 */
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/** Keeps what was uploaded; draws nothing. */
public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;
    private final Usage usage;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private int vertexCount;
    private ByteBufferBuilder.Result indices;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    /**
     * Only records this buffer in a static field; unlike the real class, no OpenGL vertex array is
     * bound.
     */
    public void bind() {
        bound = this;
    }

    public static void unbind() {
        bound = null;
    }

    public void upload(MeshData mesh) {
        try (mesh) {
            if (closed) return;
            format = mesh.format();
            mode = mesh.mode();
            vertexCount = mesh.vertexCount();
            indices = mesh.indexBuffer();
        }
    }

    public void uploadIndexBuffer(ByteBufferBuilder.Result result) {
        try (result) {
            if (!closed) indices = result;
        }
    }

    /** Hands the matrices to the shader as the draw would. */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (closed || shader == null) return;
        shader.safeGetUniform("ModelViewMat").set(modelView);
        shader.safeGetUniform("ProjMat").set(projection);
    }

    public VertexFormat getFormat() {
        return format;
    }

    @Override
    public void close() {
        closed = true;
        if (bound == this) bound = null;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
