/*
 * Stand-in for Minecraft 1.21.1's Blender, holding only what the mod calls.
 */
package net.minecraft.world.level.levelgen.blending;

/** Blending with old terrain; the stand-in only has the empty blender. */
public class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() {
        return EMPTY;
    }
}
