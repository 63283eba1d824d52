/*
 * Stand-in for Minecraft 1.21.1's ServerboundPlayerCommandPacket, holding only what the mod calls.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** A player action (e.g. pressing sneak) sent by the client. */
public class ServerboundPlayerCommandPacket implements Packet<ServerGamePacketListener> {
    private final int id;
    private final Action action;

    public ServerboundPlayerCommandPacket(Entity entity, Action action) { this.id = entity.getId(); this.action = action; }

    public int getId() { return id; }
    public Action getAction() { return action; }

    public enum Action { PRESS_SHIFT_KEY }
}
