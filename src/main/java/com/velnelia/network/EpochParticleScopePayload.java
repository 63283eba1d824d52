/*
 * Sends a single int palette value as a custom payload.
 */
package com.velnelia.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EpochParticleScopePayload(int palette) implements CustomPacketPayload {
    public static final Type<EpochParticleScopePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("velnelia", "epoch_particle_scope"));
    /**
     * The codec maps the variable-length int codec straight to and from the record, so the wire
     * format is just that one integer.
     */
    public static final StreamCodec<ByteBuf, EpochParticleScopePayload> CODEC = ByteBufCodecs.VAR_INT
            .map(EpochParticleScopePayload::new, EpochParticleScopePayload::palette);

    @Override
    public Type<EpochParticleScopePayload> type() {
        return TYPE;
    }
}
