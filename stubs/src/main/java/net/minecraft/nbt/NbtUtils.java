/*
 * Stand-in for Minecraft 1.21.1's NbtUtils, holding only what the mod calls.
 */
package net.minecraft.nbt;

import java.util.Map;
import java.util.UUID;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class NbtUtils {
    /** A UUID as four ints, most significant first. */
    public static IntArrayTag createUUID(UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }
    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.getAsIntArray().length != 4)
            throw new IllegalArgumentException("Expected a UUID tag of 4 ints, got " + tag);
        int[] v = a.getAsIntArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    /** {Name: block id, Properties: {property: value name}}. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            state.getValues().forEach((p, v) -> properties.putString(p.getName(), name(p, v)));
            tag.put("Properties", properties);
        }
        return tag;
    }
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) { return property.getName((T) value); }

    /** The state written by writeBlockState; an unknown block reads as air, unknown properties keep their default. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        // A malformed Name reads as air here, whereas the game's ResourceLocation.parse throws on
        // it.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        var holder = id == null ? java.util.Optional.<net.minecraft.core.Holder.Reference<Block>>empty()
                : blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = holder.get().value().defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (Map.Entry<Property<?>, Comparable<?>> e : Map.copyOf(state.getValues()).entrySet())
            if (properties.contains(e.getKey().getName(), Tag.TAG_STRING)) state = with(state, e.getKey(), properties.getString(e.getKey().getName()));
        return state;
    }
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
