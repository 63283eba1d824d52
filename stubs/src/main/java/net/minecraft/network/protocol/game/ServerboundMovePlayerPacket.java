/*
 * Stand-in for Minecraft 1.21.1's ServerboundMovePlayerPacket, holding only what the mod calls.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundMovePlayerPacket implements Packet<ServerGamePacketListener> {
}
