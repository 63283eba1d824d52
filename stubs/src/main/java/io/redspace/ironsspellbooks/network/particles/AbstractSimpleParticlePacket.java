/*
 * Stand-in for Iron's Spells's AbstractSimpleParticlePacket, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.network.particles;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** A particle burst at one position, sent to clients by spells. */
public abstract class AbstractSimpleParticlePacket implements CustomPacketPayload {
    protected final Vec3 pos;

    protected AbstractSimpleParticlePacket(Vec3 pos) {
        this.pos = pos;
    }
}
