/*
 * Carries a portal view: node and entrance positions, depth, length, three X values, and for each
 * of the forward, reverse and deeper directions a cell array and a player array. Writer and reader
 * list the fields in the same order, and the decoder reads all of them inside a single constructor
 * call.
 */
package com.velnelia.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GridPortalPayload(BlockPos node, BlockPos entrance, int depth, int length,
								int forwardX, int reverseX, int deeperX,
								int[] forward, int[] reverse, int[] deeper,
								int[] forwardPlayers, int[] reversePlayers, int[] deeperPlayers) implements CustomPacketPayload {
	public static final Type<GridPortalPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("velnelia", "grid_portal_view"));
	/**
	 * These are the read caps: a cell array longer than 24,000 or a player array longer than 256
	 * makes decoding throw.
	 */
	static final int MAX_CELLS = 24_000;
	static final int MAX_PLAYERS = 256;

	public static final StreamCodec<ByteBuf, GridPortalPayload> STREAM_CODEC = StreamCodec.of(
		(raw, value) -> {
			var buf = new FriendlyByteBuf(raw);
			buf.writeBlockPos(value.node);
			buf.writeBlockPos(value.entrance);
			buf.writeVarInt(value.depth);
			buf.writeVarInt(value.length);
			buf.writeVarInt(value.forwardX);
			buf.writeVarInt(value.reverseX);
			buf.writeVarInt(value.deeperX);
			buf.writeVarIntArray(value.forward);
			buf.writeVarIntArray(value.reverse);
			buf.writeVarIntArray(value.deeper);
			buf.writeVarIntArray(value.forwardPlayers);
			buf.writeVarIntArray(value.reversePlayers);
			buf.writeVarIntArray(value.deeperPlayers);
		},
		raw -> {
			var buf = new FriendlyByteBuf(raw);
			// Java evaluates arguments left to right, so the order in this call must match the
			// writer exactly; moving one argument misreads every field after it.
			return new GridPortalPayload(buf.readBlockPos(), buf.readBlockPos(), buf.readVarInt(),
				buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
				buf.readVarIntArray(MAX_CELLS), buf.readVarIntArray(MAX_CELLS), buf.readVarIntArray(MAX_CELLS),
				buf.readVarIntArray(MAX_PLAYERS), buf.readVarIntArray(MAX_PLAYERS), buf.readVarIntArray(MAX_PLAYERS));
		}
	);

	@Override
	public Type<GridPortalPayload> type() {
		return TYPE;
	}
}
