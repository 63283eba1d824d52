/*
 * Keeps a server-side snapshot of the visible blocks around the grid node 64 blocks east of this
 * window's node center, and syncs it to clients. sample rescans at most once per game tick and
 * sends a client update only when the snapshot changed. getUpdateTag packs each entry into two
 * ints, and loadAdditional unpacks them; loadAdditional also reads an older 17-wide layout.
 * displayScale sizes the render from the same target node's layout.
 */
package com.velnelia.tesseract;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class FutureWindow extends BlockEntity {
	/**
	 * The offset is relative to the sampled node's center, not to this window.
	 */
	public record Sample(BlockPos offset, BlockState state) {}

	private List<Sample> display = List.of();
	/**
	 * Long.MIN_VALUE never equals a real game time, so the first call to sample always scans.
	 */
	private long sampledAt = Long.MIN_VALUE;

	public FutureWindow(BlockPos pos, BlockState state) {
		super(GridBlocks.WINDOW_TYPE.get(), pos, state);
	}

	public List<Sample> display() {
		return display;
	}

	public void sample(ServerLevel level) {
		long now = level.getGameTime();
		// The stamp is set before the border check, so a target outside the border is not tried
		// again until the next tick.
		if (sampledAt == now) return;
		sampledAt = now;
		BlockPos neighbor = futureNode();
		if (!level.getWorldBorder().isWithinBounds(neighbor)) return;
		GridTravel.loadNode(level, neighbor);
		GridLayout layout = GridSpace.layout(neighbor);
		boolean nested = GridSpace.nested(neighbor);

		List<Sample> next = new ArrayList<>();
		// The box spans the layout's x and z radii and runs from 8 below the node center up to its
		// ceiling.
		for (BlockPos pos : BlockPos.betweenClosed(
				neighbor.offset(-layout.xRadius(), -8, -layout.zRadius()),
				neighbor.offset(layout.xRadius(), layout.ceiling(), layout.zRadius()))) {
			BlockState state = level.getBlockState(pos);
			BlockPos local = pos.subtract(neighbor);
			BlockPos core = local.subtract(layout.core());
			boolean innerFrame = state.is(GridBlocks.FRAME.get())
					&& (GridSpace.isCoreFrame(core) || (nested && GridSpace.isCoreFrame(core, 4)));
			boolean hidden = state.isAir()
					|| state.is(GridBlocks.WINDOW.get())
					|| state.is(GridBlocks.FIELD.get())
					|| (state.is(GridBlocks.GLASS.get()) && !Boolean.TRUE.equals(state.getValue(ChronoGlass.LIT)))
					|| innerFrame;
			if (!hidden) next.add(new Sample(local, state));
		}
		// Record equality compares every offset and state, so an unchanged scan sends nothing;
		// UPDATE_CLIENTS pushes the change to clients.
		if (!next.equals(display)) {
			display = List.copyOf(next);
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	private BlockPos futureNode() {
		return GridSpace.center(worldPosition).east(64);
	}

	// scales the node's span down to 2.72 blocks
	public float displayScale() {
		// With no level it falls back to 0.16, which is what the formula gives for radius 8: 2.72
		// / 17.
		if (level == null) return 0.16F;
		int radius = GridSpace.layout(futureNode()).displayRadius();
		return 2.72F / (radius * 2 + 1);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		int[] cells = new int[display.size() * 2];
		int i = 0;
		for (Sample sample : display) {
			BlockPos pos = sample.offset();
			// Each coordinate is shifted by 16 and packed in base 32, so only offsets whose
			// components all lie in -16..15 round-trip. For example, (1,-2,3) gives 17*1024 +
			// 14*32 + 19 = 17875.
			cells[i++] = ((pos.getX() + 16) * 1024 + (pos.getY() + 16) * 32 + (pos.getZ() + 16));
			cells[i++] = Block.getId(sample.state());
		}
		tag.putIntArray("Cells32", cells);
		return tag;
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// Cells32 selects base 32 with margin 16; otherwise the Cells array is read as base 17
		// with margin 8. For example, 17875 decodes to 17-16, 558%32-16, 19-16 = (1,-2,3).
		boolean wide = tag.contains("Cells32");
		int[] cells = tag.getIntArray(wide ? "Cells32" : "Cells");
		int extent = wide ? 32 : 17;
		int margin = extent / 2;
		List<Sample> next = new ArrayList<>();
		// Stopping at i + 1 < length drops a trailing unpaired int.
		for (int i = 0; i + 1 < cells.length; i += 2) {
			int index = cells[i];
			next.add(new Sample(new BlockPos(
					index / (extent * extent) - margin,
					(index / extent) % extent - margin,
					index % extent - margin), Block.stateById(cells[i + 1])));
		}
		display = List.copyOf(next);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
