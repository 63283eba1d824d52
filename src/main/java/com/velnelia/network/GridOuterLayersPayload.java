/*
 * Carries a node position and one to four int arrays in one custom packet under the
 * grid_outer_layers id. The writer sends the array count before the arrays. The reader checks that
 * count and caps each array at 24,000 entries, and it throws a DecoderException when either limit
 * is broken.
 */
package com.velnelia.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GridOuterLayersPayload(BlockPos node, int[][] layers) implements CustomPacketPayload {
	public static final Type<GridOuterLayersPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("velnelia", "grid_outer_layers"));
	public static final StreamCodec<ByteBuf, GridOuterLayersPayload> STREAM_CODEC = StreamCodec.of(
		(raw, payload) -> {
			FriendlyByteBuf buf = new FriendlyByteBuf(raw);
			buf.writeBlockPos(payload.node);
			// The writer does no count check of its own, so a payload with zero layers or more
			// than four encodes without error but the reader rejects it.
			buf.writeVarInt(payload.layers.length);
			for (int[] layer : payload.layers) {
				buf.writeVarIntArray(layer);
			}
		},
		raw -> {
			FriendlyByteBuf buf = new FriendlyByteBuf(raw);
			BlockPos node = buf.readBlockPos();
			int count = buf.readVarInt();
			if (count < 1 || count > 4) {
				throw new DecoderException("Invalid enclosing layer count: " + count);
			}
			int[][] layers = new int[count][];
			for (int index = 0; index < count; index++) {
				layers[index] = buf.readVarIntArray(GridPortalPayload.MAX_CELLS);
			}
			return new GridOuterLayersPayload(node, layers);
		}
	);

	@Override
	public Type<GridOuterLayersPayload> type() {
		return TYPE;
	}
}
