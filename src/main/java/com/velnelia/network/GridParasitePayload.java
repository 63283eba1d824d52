/*
 * Carries a room position and an optional offset position in one custom packet under the
 * grid_parasite_view id.
 */
package com.velnelia.network;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GridParasitePayload(BlockPos room, Optional<BlockPos> offset) implements CustomPacketPayload {
	public static final Type<GridParasitePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("velnelia", "grid_parasite_view"));
	/**
	 * The optional codec writes a presence boolean ahead of the offset, so an empty Optional costs
	 * one byte and decodes back to empty; the room is always written first.
	 */
	public static final StreamCodec<ByteBuf, GridParasitePayload> STREAM_CODEC = StreamCodec.composite(
		BlockPos.STREAM_CODEC,
		GridParasitePayload::room,
		ByteBufCodecs.optional(BlockPos.STREAM_CODEC),
		GridParasitePayload::offset,
		GridParasitePayload::new
	);

	@Override
	public Type<GridParasitePayload> type() {
		return TYPE;
	}
}
