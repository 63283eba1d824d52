/*
 * Stand-in for Minecraft 1.21.1's VertexFormat, holding only what the mod calls.
 */
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A named vertex layout; formats are compared by identity. */
public class VertexFormat {
    private final String name;
    private final List<String> elements;

    public VertexFormat(String name, List<String> elements) {
        this.name = name;
        this.elements = List.copyOf(elements);
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + ": " + elements + "]";
    }

    public enum Mode {
        DEBUG_LINES, QUADS
    }
}
