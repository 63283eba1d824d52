/*
 * Carries a dimension, a block position and a past flag as a custom payload. The hand-written
 * codec wraps the raw buffer, writes the three fields in a fixed order and reads them back in that
 * same order to rebuild the record.
 */
package com.velnelia.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BranchPortalPayload(ResourceLocation dimension, BlockPos position, boolean past)
        implements CustomPacketPayload {
    public static final Type<BranchPortalPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("velnelia", "branch_portal_surface"));
    public static final StreamCodec<ByteBuf, BranchPortalPayload> STREAM_CODEC = StreamCodec.of(
            (raw, value) -> {
                // The raw ByteBuf is wrapped so the resource location and block position helpers
                // are available. The writes here and the reads below must keep the same field
                // order.
                FriendlyByteBuf buffer = new FriendlyByteBuf(raw);
                buffer.writeResourceLocation(value.dimension);
                buffer.writeBlockPos(value.position);
                buffer.writeBoolean(value.past);
            },
            raw -> {
                FriendlyByteBuf buffer = new FriendlyByteBuf(raw);
                // Java evaluates constructor arguments left to right, so the reads run in the
                // order dimension, position, flag, matching the encoder.
                return new BranchPortalPayload(buffer.readResourceLocation(), buffer.readBlockPos(), buffer.readBoolean());
            }
    );

    @Override
    public Type<BranchPortalPayload> type() {
        return TYPE;
    }
}
