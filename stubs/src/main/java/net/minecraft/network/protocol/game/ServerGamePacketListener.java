/*
 * Stand-in for Minecraft 1.21.1's ServerGamePacketListener, holding only what the mod calls.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
}
