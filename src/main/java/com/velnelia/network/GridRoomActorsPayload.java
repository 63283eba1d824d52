/*
 * Sends one room's position, a sealed flag and up to 120 actor snapshots in one custom packet
 * under the grid_room_actors id. Each snapshot carries an id, a type, a layer, a position, a down
 * direction, three angles, three flags and a guard value. The writer and reader walk these fields
 * in one fixed order.
 */
package com.velnelia.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record GridRoomActorsPayload(BlockPos room, boolean sealed, List<Actor> actors) implements CustomPacketPayload {
	/**
	 * One actor snapshot. A new field needs a matching write and read at the same position in the
	 * stream, or every later field is misread.
	 */
	public record Actor(int id, ResourceLocation type, int layer, Vec3 position, Direction down,
		float bodyYaw, float headYaw, float pitch, boolean walking, boolean baby, boolean bow, float guard) {
	}

	public static final Type<GridRoomActorsPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("velnelia", "grid_room_actors"));

	public static final StreamCodec<ByteBuf, GridRoomActorsPayload> STREAM_CODEC = StreamCodec.of(
		(raw, value) -> {
			FriendlyByteBuf buf = new FriendlyByteBuf(raw);
			buf.writeBlockPos(value.room());
			buf.writeBoolean(value.sealed());
			buf.writeVarInt(value.actors().size());
			for (Actor actor : value.actors()) {
				buf.writeVarInt(actor.id());
				buf.writeResourceLocation(actor.type());
				// The layer goes out as one byte and is read back signed, so only -128..127
				// survive unchanged; 200 would come back as -56.
				buf.writeByte(actor.layer());
				// Coordinates are narrowed to float, so only float precision of the double
				// position reaches the receiver.
				buf.writeFloat((float) actor.position().x);
				buf.writeFloat((float) actor.position().y);
				buf.writeFloat((float) actor.position().z);
				buf.writeEnum(actor.down());
				buf.writeFloat(actor.bodyYaw());
				buf.writeFloat(actor.headYaw());
				buf.writeFloat(actor.pitch());
				buf.writeBoolean(actor.walking());
				buf.writeBoolean(actor.baby());
				buf.writeBoolean(actor.bow());
				buf.writeFloat(actor.guard());
			}
		},
		raw -> {
			FriendlyByteBuf buf = new FriendlyByteBuf(raw);
			BlockPos room = buf.readBlockPos();
			boolean sealed = buf.readBoolean();
			int count = buf.readVarInt();
			// A negative count or one over 120 throws before the list is allocated, which bounds
			// the work done for each packet.
			if (count < 0 || count > 120) {
				throw new DecoderException("Invalid tesseract actor count");
			}
			List<Actor> actors = new ArrayList<>(count);
			for (int index = 0; index < count; index++) {
				int id = buf.readVarInt();
				ResourceLocation type = buf.readResourceLocation();
				int layer = buf.readByte();
				Vec3 position = new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat());
				// The position is read before this call; the remaining arguments are then read
				// left to right, matching the writer from the down direction through guard.
				actors.add(new Actor(id, type, layer, position, buf.readEnum(Direction.class), buf.readFloat(),
					buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
					buf.readFloat()));
			}
			return new GridRoomActorsPayload(room, sealed, List.copyOf(actors));
		}
	);

	@Override
	public Type<GridRoomActorsPayload> type() {
		return TYPE;
	}
}
