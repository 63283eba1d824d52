/*
 * Stand-in for Minecraft 1.21.1's CustomPacketPayload, holding only what the mod calls.
 */
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** A mod's network message; its Type names the channel it is registered under. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
