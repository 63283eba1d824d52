/*
 * Stand-in for Minecraft 1.21.1's ServerGamePacketListenerImpl, holding only what the mod calls.
 */
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A player's game connection. Custom payloads sent through it (alone or in a bundle) reach their
 * registered handlers through PacketDistributor; every packet is recorded on the Connection. The
 * client's packets come in through handle.
 */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public final ServerPlayer player;
    private Vec3 lastAccepted;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        super(connection);
        this.player = player;
        this.lastAccepted = player.position();
    }

    @Override public void send(Packet<?> packet, PacketSendListener listener) {
        super.send(packet, listener);
        deliver(packet);
    }
    private void deliver(Packet<?> packet) {
        if (packet instanceof ClientboundCustomPayloadPacket custom) PacketDistributor.sendToPlayer(player, custom.payload());
        else if (packet instanceof ClientboundBundlePacket bundle) bundle.subPackets().forEach(this::deliver);
    }

    /** A packet from the player's client, as the integrated server hands it on: a shift-key press makes the player sneak. */
    public void handle(Packet<?> packet) {
        if (packet instanceof ServerboundPlayerCommandPacket command
                && command.getAction() == ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY) player.setShiftKeyDown(true);
    }

    /** Moves the player and accepts the new place as its last known position. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        resetPosition();
    }
    /** Accepts the player's current position as the last known one (no movement check against it). */
    public void resetPosition() { lastAccepted = player.position(); }
    public Vec3 lastAcceptedPosition() { return lastAccepted; }
}
