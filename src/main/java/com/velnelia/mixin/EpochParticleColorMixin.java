/*
 * Hooks the head of ParticleEngine.add, the one place every particle the client creates passes
 * through, and hands the particle to EpochBookClient.colorParticle. Between the two scope payloads
 * that EpochSpellParticlePacketMixin puts around an echo's particle packet, that gives the
 * particle the echo's palette colour.
 */
package com.velnelia.mixin;

import com.velnelia.client.EpochBookClient;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Colours the particles of an Epoch echo's particle packets with the echo's palette.
 */
@Mixin(ParticleEngine.class)
abstract class EpochParticleColorMixin {

    @Inject(method = "add", at = @At("HEAD"))
    private void velnelia$echoColor(Particle particle, CallbackInfo ci) {
        EpochBookClient.colorParticle(particle);
    }
}
