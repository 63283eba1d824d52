/*
 * Stand-in for Minecraft 1.21.1's Packet, holding only what the mod calls.
 */
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message handled by listeners of type T. */
public interface Packet<T extends PacketListener> {
}
