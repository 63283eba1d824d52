/*
 * Stand-in for Iron's Spells's BloodSiphonParticlesPacket, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.network.particles;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** A particle line between two points. */
public class BloodSiphonParticlesPacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BloodSiphonParticlesPacket> TYPE = new CustomPacketPayload.Type<>(IronsSpellbooks.id("blood_siphon_particles"));
    private final Vec3 from;
    private final Vec3 to;

    public BloodSiphonParticlesPacket(Vec3 from, Vec3 to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public CustomPacketPayload.Type<BloodSiphonParticlesPacket> type() {
        return TYPE;
    }
}
