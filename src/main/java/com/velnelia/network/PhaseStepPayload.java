/*
 * Tells a client about a short timed state of one entity, chosen by code: 3 boxed, 4 caged, 5/6 a
 * grid epoch shift forward/back, 7/8/9 a spell death (box, yellow, blue) and 10/11 an Epoch book
 * mark (gold, blue). ticks is how long it lasts and points carries any geometry the effect needs.
 */
package com.velnelia.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record PhaseStepPayload(int entityId, int code, int ticks, List<Vec3> points) implements CustomPacketPayload {
    public static final Type<PhaseStepPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("velnelia", "phase_step"));
    private static final StreamCodec<ByteBuf, Vec3> POINT = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, Vec3::x, ByteBufCodecs.DOUBLE, Vec3::y, ByteBufCodecs.DOUBLE, Vec3::z,
            Vec3::new);
    public static final StreamCodec<ByteBuf, PhaseStepPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PhaseStepPayload::entityId,
            ByteBufCodecs.VAR_INT, PhaseStepPayload::code,
            ByteBufCodecs.VAR_INT, PhaseStepPayload::ticks,
            POINT.apply(ByteBufCodecs.list(16)), PhaseStepPayload::points,
            PhaseStepPayload::new);

    @Override
    public Type<PhaseStepPayload> type() {
        return TYPE;
    }
}
