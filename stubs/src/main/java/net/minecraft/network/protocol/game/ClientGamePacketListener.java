/*
 * Stand-in for Minecraft 1.21.1's ClientGamePacketListener, holding only what the mod calls.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
