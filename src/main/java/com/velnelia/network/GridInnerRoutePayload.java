/*
 * Carries a node position, up to two inner bridge links, two int arrays and a list of eye site
 * positions in one custom packet. Writer and reader must agree field for field: node, link count
 * and links, preview, actors, then the site count and sites. Decoding throws on counts outside
 * fixed ranges and on walls that are not horizontal, and it returns unmodifiable lists.
 */
package com.velnelia.network;

import com.velnelia.tesseract.GridInnerBridges;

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

public record GridInnerRoutePayload(BlockPos node, List<GridInnerBridges.Link> links, int[] preview, int[] actors, List<BlockPos> eyeSites) implements CustomPacketPayload {
	public static final Type<GridInnerRoutePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("velnelia", "grid_inner_route"));

	public static final StreamCodec<ByteBuf, GridInnerRoutePayload> STREAM_CODEC = StreamCodec.of(
		(raw, data) -> {
			FriendlyByteBuf buf = new FriendlyByteBuf(raw);
			buf.writeBlockPos(data.node);
			buf.writeVarInt(data.links.size());
			for (GridInnerBridges.Link link : data.links) {
				buf.writeBlockPos(link.lower());
				buf.writeEnum(link.wall());
			}
			buf.writeVarIntArray(data.preview);
			buf.writeVarIntArray(data.actors);
			buf.writeVarInt(data.eyeSites.size());
			for (BlockPos site : data.eyeSites) {
				buf.writeBlockPos(site);
			}
		},
		raw -> {
			FriendlyByteBuf buf = new FriendlyByteBuf(raw);
			BlockPos node = buf.readBlockPos();
			int count = buf.readVarInt();
			// Only zero, one or two links are accepted; a negative or larger count read from the
			// wire throws before any list is allocated.
			if (count < 0 || count > 2) {
				throw new DecoderException("Invalid inner bridge count: " + count);
			}
			List<GridInnerBridges.Link> links = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				BlockPos lower = buf.readBlockPos();
				Direction wall = buf.readEnum(Direction.class);
				// Each link's wall must be one of the four horizontal directions; up or down
				// aborts the whole decode.
				if (!wall.getAxis().isHorizontal()) {
					throw new DecoderException("Invalid inner bridge wall");
				}
				links.add(new GridInnerBridges.Link(lower, wall));
			}

			// Both reads throw when the sent length is above the cap: 24,000 entries for preview,
			// 256 for actors.
			int[] preview = buf.readVarIntArray(24_000);
			int[] actors = buf.readVarIntArray(256);
			// The eye site list is optional at the end of the buffer.
			int sites = buf.isReadable() ? buf.readVarInt() : 0;
			// With the buffer already drained, the count defaults to zero, so a packet that ends
			// right after actors decodes to an empty site list; a count that is present but above
			// 8192 throws.
			if (sites < 0 || sites > 8192) {
				throw new DecoderException("Invalid eye site count: " + sites);
			}
			List<BlockPos> eyeSites = new ArrayList<>(sites);
			for (int i = 0; i < sites; i++) {
				eyeSites.add(buf.readBlockPos());
			}
			// Copying makes both lists unmodifiable; the two int arrays are passed on exactly as
			// read.
			return new GridInnerRoutePayload(node, List.copyOf(links), preview, actors, List.copyOf(eyeSites));
		}
	);

	// Packs a relative position into one int: each axis offset by 96, one byte per axis.
	public static int pack(BlockPos pos) {
		// Y and Z plus 96 must stay in 0..255 or they spill into the neighbouring byte; for
		// example (1, -2, 3) becomes 97<<16 | 94<<8 | 99 = 6,381,155.
		return ((pos.getX() + 96) << 16) | ((pos.getY() + 96) << 8) | (pos.getZ() + 96);
	}

	/**
	 * X comes from the high bits without a mask, while Y and Z are masked to one byte each;
	 * 6,381,155 yields (1, -2, 3) again.
	 */
	public static BlockPos unpack(int raw) {
		return new BlockPos((raw >> 16) - 96, ((raw >> 8) & 255) - 96, (raw & 255) - 96);
	}

	@Override
	public Type<GridInnerRoutePayload> type() {
		return TYPE;
	}
}
