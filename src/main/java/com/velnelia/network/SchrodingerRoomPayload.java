/*
 * Carries an exit position and a captureDeparture flag in one custom packet under the
 * schrodinger_room id; the codec writes the position and then the flag as one boolean, and reads
 * them back in the same order.
 */
package com.velnelia.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SchrodingerRoomPayload(BlockPos exit, boolean captureDeparture) implements CustomPacketPayload {
	public static final Type<SchrodingerRoomPayload> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("velnelia", "schrodinger_room")
	);

	public static final StreamCodec<ByteBuf, SchrodingerRoomPayload> STREAM_CODEC = StreamCodec.composite(
		BlockPos.STREAM_CODEC,
		SchrodingerRoomPayload::exit,
		ByteBufCodecs.BOOL,
		SchrodingerRoomPayload::captureDeparture,
		SchrodingerRoomPayload::new
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
