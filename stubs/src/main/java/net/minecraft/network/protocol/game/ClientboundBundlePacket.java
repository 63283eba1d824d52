/*
 * Stand-in for Minecraft 1.21.1's ClientboundBundlePacket, holding only what the mod calls.
 */
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;

/** Packets the client handles together, in order. */
public class ClientboundBundlePacket implements Packet<ClientGamePacketListener> {
    private final List<Packet<? super ClientGamePacketListener>> packets;

    public ClientboundBundlePacket(Iterable<Packet<? super ClientGamePacketListener>> packets) {
        java.util.ArrayList<Packet<? super ClientGamePacketListener>> list = new java.util.ArrayList<>();
        packets.forEach(list::add);
        this.packets = List.copyOf(list);
    }

    public Iterable<Packet<? super ClientGamePacketListener>> subPackets() { return packets; }
}
