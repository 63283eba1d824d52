/*
 * Stand-in for Minecraft 1.21.1's FallingBlockEntity, holding only what the mod calls.
 */
package net.minecraft.world.entity.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A block in flight, with the data of its block entity; the stand-in moves it by no physics. */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    public int time;
    public CompoundTag blockData;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }
    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.FALLING_BLOCK, level);
        this.blockState = state;
        setPos(x, y, z);
        setDeltaMovement(0.0, 0.0, 0.0);
        setOldPosAndRot();
    }

    public BlockState getBlockState() { return blockState; }

    /**
     * Only counts time in this stub: there is no gravity, landing, block placement or item drop,
     * all of which Minecraft's tick performs.
     */
    @Override public void tick() {
        super.tick();
        time++;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    /**
     * Writes only BlockState, Time and TileEntityData, whereas Minecraft also saves the drop and
     * hurt settings.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("BlockState", NbtUtils.writeBlockState(blockState));
        tag.putInt("Time", time);
        if (blockData != null) tag.put("TileEntityData", blockData);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        blockState = NbtUtils.readBlockState(registryAccess().lookupOrThrow(Registries.BLOCK), tag.getCompound("BlockState"));
        time = tag.getInt("Time");
        if (tag.contains("TileEntityData")) blockData = tag.getCompound("TileEntityData").copy();
    }
}
