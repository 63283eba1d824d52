/*
 * Carries two block positions, a room and an origin, in one custom packet under the grid_horizon
 * id. The codec writes room before origin and reads them in that same order, so swapping the two
 * fields in the composite would swap them on the receiving side.
 */
package com.velnelia.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GridHorizonPayload(BlockPos room, BlockPos origin) implements CustomPacketPayload {
	public static final Type<GridHorizonPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("velnelia", "grid_horizon"));
	public static final StreamCodec<ByteBuf, GridHorizonPayload> STREAM_CODEC = StreamCodec.composite(
		BlockPos.STREAM_CODEC,
		GridHorizonPayload::room,
		BlockPos.STREAM_CODEC,
		GridHorizonPayload::origin,
		GridHorizonPayload::new
	);

	@Override
	public Type<GridHorizonPayload> type() {
		return TYPE;
	}
}
