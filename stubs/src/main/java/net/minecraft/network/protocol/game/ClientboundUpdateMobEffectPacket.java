/*
 * Stand-in for Minecraft 1.21.1's ClientboundUpdateMobEffectPacket, holding only what the mod calls.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffectInstance;

/** Tells clients that an entity has (or refreshed) an effect. */
public record ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance effect, boolean blend)
        implements Packet<ClientGamePacketListener> {
}
