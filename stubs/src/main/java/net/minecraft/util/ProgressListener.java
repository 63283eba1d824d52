/*
 * Stand-in for Minecraft 1.21.1's ProgressListener, holding only what the mod calls.
 */
package net.minecraft.util;

/** Told about the progress of a long task (saving); nothing reports to it here. */
public interface ProgressListener {
}
