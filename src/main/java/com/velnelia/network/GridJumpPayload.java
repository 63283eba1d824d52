/*
 * Sends one int face as a variable-length int in a custom packet under the grid_jump id.
 */
package com.velnelia.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GridJumpPayload(int face) implements CustomPacketPayload {
	/**
	 * These are special face values; the codec accepts any int, so the receiver has to tell these
	 * apart from ordinary faces.
	 */
	public static final int JUMP = -1;
	public static final int WALL_STEP = 6;

	public static final Type<GridJumpPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("velnelia", "grid_jump"));
	public static final StreamCodec<ByteBuf, GridJumpPayload> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_INT,
		GridJumpPayload::face,
		GridJumpPayload::new
	);

	@Override
	public Type<GridJumpPayload> type() {
		return TYPE;
	}
}
