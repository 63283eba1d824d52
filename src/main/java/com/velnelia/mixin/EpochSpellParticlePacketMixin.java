/*
 * Rewrites the packet argument at the head of ServerCommonPacketListenerImpl.send whenever
 * EpochSpellScope.palette() is non-null. A qualifying particle packet is replaced by a
 * three-packet bundle: a scope payload carrying the palette's id, then the original packet, then a
 * scope payload carrying 0. The palette selection therefore brackets that single packet and
 * nothing else.
 */
package com.velnelia.mixin;

import com.velnelia.item.EpochPalette;
import com.velnelia.item.EpochSpellScope;
import com.velnelia.network.EpochParticleScopePayload;

import io.redspace.ironsspellbooks.network.particles.AbstractSimpleParticlePacket;
import io.redspace.ironsspellbooks.network.particles.BloodSiphonParticlesPacket;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * While an Epoch palette is in scope, wraps each outgoing particle packet in a bundle that selects the palette
 * before it and clears it (id 0) after it.
 *
 * <p>Covers vanilla level-particle packets and the Iron's Spellbooks simple and blood siphon particle payloads;
 * every other packet passes through untouched.
 */
@Mixin(ServerCommonPacketListenerImpl.class)
abstract class EpochSpellParticlePacketMixin {

    @ModifyVariable(method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V",
            at = @At("HEAD"), argsOnly = true)
    private Packet<?> velnelia$colorSpellParticles(Packet<?> packet) {
        // With no palette in scope, the same packet object is returned, so ordinary traffic costs
        // only this one lookup.
        EpochPalette palette = EpochSpellScope.palette();
        if (palette == null) {
            return packet;
        }
        // Typed to Packet<? super ClientGamePacketListener> because that is the element type the
        // bundle list accepts, and both accepted packet types fit that bound.
        Packet<? super ClientGamePacketListener> particles;
        if (packet instanceof ClientboundLevelParticlesPacket level) {
            particles = level;
        } else if (packet instanceof ClientboundCustomPayloadPacket custom
                && (custom.payload() instanceof AbstractSimpleParticlePacket
                        || custom.payload() instanceof BloodSiphonParticlesPacket)) {
            particles = custom;
        } else {
            return packet;
        }
        // The order is fixed by List.of: the palette id first, the particles second, and the
        // clearing id 0 last. All three are sent as one bundle, so they travel to the client
        // together.
        return new ClientboundBundlePacket(List.<Packet<? super ClientGamePacketListener>>of(
                new ClientboundCustomPayloadPacket(new EpochParticleScopePayload(palette.id())),
                particles,
                new ClientboundCustomPayloadPacket(new EpochParticleScopePayload(0))));
    }
}
