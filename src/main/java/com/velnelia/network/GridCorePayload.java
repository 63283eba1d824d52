/*
 * Carries a room position and an int kind in one custom packet under the grid_core_view id; the
 * codec writes the position and then the kind as a variable-length int, and decoding reads them
 * back in that order into a new record.
 */
package com.velnelia.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GridCorePayload(BlockPos room, int kind) implements CustomPacketPayload {
	public static final Type<GridCorePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("velnelia", "grid_core_view"));
	public static final StreamCodec<ByteBuf, GridCorePayload> STREAM_CODEC = StreamCodec.composite(
		BlockPos.STREAM_CODEC,
		GridCorePayload::room,
		ByteBufCodecs.VAR_INT,
		GridCorePayload::kind,
		GridCorePayload::new
	);

	@Override
	public Type<GridCorePayload> type() {
		return TYPE;
	}
}
