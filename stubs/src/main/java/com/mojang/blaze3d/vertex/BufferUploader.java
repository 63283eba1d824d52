/*
 * Stand-in for Minecraft 1.21.1's BufferUploader, holding only what the mod calls.
 */
package com.mojang.blaze3d.vertex;

/** Draws nothing; the mesh is released as after a real draw. */
public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
