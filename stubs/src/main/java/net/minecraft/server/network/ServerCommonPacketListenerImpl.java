/*
 * Stand-in for Minecraft 1.21.1's ServerCommonPacketListenerImpl, holding only what the mod calls.
 */
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The server's end of a client connection: everything sent goes through send(packet, listener). */
public class ServerCommonPacketListenerImpl {
    protected final Connection connection;

    public ServerCommonPacketListenerImpl(Connection connection) { this.connection = connection; }

    public Connection getConnection() { return connection; }
    /** Whether the payload type is registered (client and server share one registry here). */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return NetworkRegistry.hasChannel(type); }

    public void send(Packet<?> packet) { send(packet, null); }
    public void send(Packet<?> packet, PacketSendListener listener) {
        connection.send(packet);
        if (listener != null) listener.onSuccess();
    }
}
