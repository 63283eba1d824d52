/*
 * Stand-in for Minecraft 1.21.1's StructureManager, holding only what the mod calls.
 */
package net.minecraft.world.level;

/** Handed to generators; the stand-in has no structures, so it only knows its level. */
public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }
}
