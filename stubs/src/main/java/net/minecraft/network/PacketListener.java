/*
 * Stand-in for Minecraft 1.21.1's PacketListener, holding only what the mod calls.
 */
package net.minecraft.network;

/** The receiving side of a connection. */
public interface PacketListener {
}
