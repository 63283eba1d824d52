/*
 * Stand-in for Minecraft 1.21.1's PacketSendListener, holding only what the mod calls.
 */
package net.minecraft.network;

/** Told when a packet has been sent. */
public interface PacketSendListener {
    void onSuccess();
}
