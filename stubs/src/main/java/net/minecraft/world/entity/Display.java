/*
 * Stand-in for Minecraft 1.21.1's Display, holding only what the mod calls.
 */
package net.minecraft.world.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A display entity: shown by the client, no physics; parameters come from its saved tag. */
public abstract class Display extends Entity {
    private int teleportDuration;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    /**
     * Defines no synched data, unlike the game, which syncs display transforms, interpolation and
     * render settings; here the block state is a plain field, so nothing reaches a client.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("teleport_duration")) teleportDuration = Math.clamp(tag.getInt("teleport_duration"), 0, 59);
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("teleport_duration", teleportDuration); }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }

        public BlockState getBlockState() { return blockState; }
        public void setBlockState(BlockState state) { blockState = state; }

        @Override protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("block_state")) blockState = NbtUtils.readBlockState(registryAccess().lookupOrThrow(Registries.BLOCK), tag.getCompound("block_state"));
        }
        @Override protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.put("block_state", NbtUtils.writeBlockState(blockState));
        }
    }
}
