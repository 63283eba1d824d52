/*
 * Stand-in for Minecraft 1.21.1's DefaultVertexFormat, holding only what the mod calls.
 */
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("position", List.of("Position"));
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", List.of("Position", "Color"));
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", List.of("Position", "UV0"));
    public static final VertexFormat POSITION_TEX_COLOR =
            new VertexFormat("position_tex_color", List.of("Position", "UV0", "Color"));
    /**
     * No trailing padding element here, though the real NEW_ENTITY and BLOCK formats end with one.
     */
    public static final VertexFormat NEW_ENTITY =
            new VertexFormat("new_entity", List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
    public static final VertexFormat BLOCK =
            new VertexFormat("block", List.of("Position", "Color", "UV0", "UV2", "Normal"));
}
