/*
 * Stand-in for Minecraft 1.21.1's StructureSet, holding only what the mod calls.
 */
package net.minecraft.world.level.levelgen.structure;

/** Only used as a registry element type; the stand-in places no structures. */
public final class StructureSet {
}
