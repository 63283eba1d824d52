/*
 * Stand-in for Minecraft 1.21.1's RenderChunkRegion, holding only what the mod calls.
 */
package net.minecraft.client.renderer.chunk;

import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;

/** The view of a level that section meshing reads through; sections are not meshed in the stand-in. */
public abstract class RenderChunkRegion implements BlockAndTintGetter {
    protected final Level level;

    protected RenderChunkRegion(Level level) {
        this.level = level;
    }
}
