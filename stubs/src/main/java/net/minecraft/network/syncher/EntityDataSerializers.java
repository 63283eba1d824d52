/*
 * Stand-in for Minecraft 1.21.1's EntityDataSerializers, holding only what the mod calls.
 */
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * None of these is registered or given a network id, unlike Minecraft, which registers each
 * serializer with one.
 */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.of();
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.of();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.of();
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.of();
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.of();
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = EntityDataSerializer.of();
    public static final EntityDataSerializer<Direction> DIRECTION = EntityDataSerializer.of();
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = EntityDataSerializer.of();
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = EntityDataSerializer.of();
    public static final EntityDataSerializer<Vector3f> VECTOR3 = EntityDataSerializer.of();
}
