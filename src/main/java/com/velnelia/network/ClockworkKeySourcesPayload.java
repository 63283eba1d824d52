/*
 * Sends a dimension and a list of acceleration sources to the other side. Each source is a 3D
 * position and a rate multiplier. The encoder writes a count and then four doubles per source. The
 * decoder reads them back in that order, checks the count and every multiplier as it goes, and
 * returns an unmodifiable list.
 */
package com.velnelia.network;

import com.velnelia.item.ClockworkKeyAcceleration;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record ClockworkKeySourcesPayload(ResourceLocation dimension, List<ClockworkKeyAcceleration.Source> sources) implements CustomPacketPayload {
    /**
     * The decoder enforces this limit. The encoder writes whatever size the list has.
     */
    public static final int MAX_SOURCES = 64;
    public static final Type<ClockworkKeySourcesPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("velnelia", "clockwork_key_sources"));
    public static final StreamCodec<ByteBuf, ClockworkKeySourcesPayload> STREAM_CODEC = StreamCodec.of(
            (raw, payload) -> {
                FriendlyByteBuf buffer = new FriendlyByteBuf(raw);
                buffer.writeResourceLocation(payload.dimension);
                buffer.writeVarInt(payload.sources.size());
                for (ClockworkKeyAcceleration.Source source : payload.sources) {
                    buffer.writeDouble(source.position().x);
                    buffer.writeDouble(source.position().y);
                    buffer.writeDouble(source.position().z);
                    buffer.writeDouble(source.multiplier());
                }
            },
            raw -> {
                FriendlyByteBuf buffer = new FriendlyByteBuf(raw);
                ResourceLocation dimension = buffer.readResourceLocation();
                int count = buffer.readVarInt();
                // The count is checked before the list is presized below, so a negative or
                // oversized count from the wire never reaches the ArrayList constructor.
                if (count < 0 || count > MAX_SOURCES) {
                    throw new DecoderException("Invalid Clockwork Key source count");
                }
                ArrayList<ClockworkKeyAcceleration.Source> sources = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // Arguments evaluate left to right, so the x, y, z reads line up with the
                    // encoder's writes.
                    Vec3 position = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                    double multiplier = buffer.readDouble();
                    // Only finite rates from 1.0 to 9.0 inclusive are accepted. For example, 9.0
                    // passes, while 0.5, 9.5 and NaN all make the whole packet fail.
                    if (!Double.isFinite(multiplier) || multiplier < 1.0D || multiplier > 9.0D) {
                        throw new DecoderException("Invalid Clockwork Key rate");
                    }
                    sources.add(new ClockworkKeyAcceleration.Source(position, multiplier));
                }
                // List.copyOf makes the decoded list unmodifiable.
                return new ClockworkKeySourcesPayload(dimension, List.copyOf(sources));
            }
    );

    @Override
    public Type<ClockworkKeySourcesPayload> type() {
        return TYPE;
    }
}
