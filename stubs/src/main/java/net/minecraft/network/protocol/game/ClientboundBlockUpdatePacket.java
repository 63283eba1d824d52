/*
 * Stand-in for Minecraft 1.21.1's ClientboundBlockUpdatePacket, holding only what the mod calls.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** The block state at a position, as the server sees it now. */
public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockState blockState;

    public ClientboundBlockUpdatePacket(BlockGetter level, BlockPos pos) {
        this.pos = pos.immutable();
        this.blockState = level.getBlockState(pos);
    }

    public BlockPos getPos() { return pos; }
    public BlockState getBlockState() { return blockState; }
}
