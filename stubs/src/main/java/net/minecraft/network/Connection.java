/*
 * Stand-in for Minecraft 1.21.1's Connection, holding only what the mod calls.
 */
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.network.protocol.Packet;

/** A connection that records the packets sent through it (the latest 256). No socket. */
public class Connection {
    private static final int KEEP = 256;
    private final Deque<Packet<?>> sent = new ArrayDeque<>();
    private boolean connected = true;

    public void send(Packet<?> packet) {
        if (!connected) return;
        if (sent.size() == KEEP) sent.removeFirst();
        sent.addLast(packet);
    }
    public List<Packet<?>> sentPackets() { return List.copyOf(sent); }
    public boolean isConnected() { return connected; }
    public void disconnect() { connected = false; }
}
