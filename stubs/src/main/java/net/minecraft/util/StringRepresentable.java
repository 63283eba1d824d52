/*
 * Stand-in for Minecraft 1.21.1's StringRepresentable, holding only what the mod calls.
 */
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
