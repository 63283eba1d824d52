/*
 * Stand-in for Minecraft 1.21.1's Ingredient, holding only what the mod calls.
 */
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What a recipe slot accepts: any of some items and item tags. EMPTY accepts only an empty slot. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());
    /** {"item": id}, {"tag": id}, or a list of those. */
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Ingredient ingredient) {
            List<T> out = new ArrayList<>();
            for (Object v : ingredient.values) {
                Map<String, T> map = new LinkedHashMap<>();
                if (v instanceof Item item) map.put("item", ops.createString(BuiltInRegistries.ITEM.getKey(item).toString()));
                else map.put("tag", ops.createString(((TagKey<?>) v).location().toString()));
                out.add(ops.createMap(map));
            }
            return DataResult.success(out.size() == 1 ? out.get(0) : ops.createList(out));
        }

        @Override
        public <T> DataResult<Ingredient> parse(DynamicOps<T> ops, T input) {
            DataResult<List<T>> list = ops.getList(input);
            List<T> entries = list.isSuccess() ? list.getOrThrow() : List.of(input);
            List<Object> values = new ArrayList<>();
            for (T entry : entries) {
                DataResult<Map<String, T>> map = ops.getMap(entry);
                if (map.isError()) return DataResult.error(() -> "Ingredient entry is not an object");
                Map<String, T> m = map.getOrThrow();
                if (m.containsKey("item")) {
                    ResourceLocation id = ResourceLocation.parse(ops.getStringValue(m.get("item")).getOrThrow());
                    Item item = BuiltInRegistries.ITEM.get(id);
                    if (item == null) return DataResult.error(() -> "Unknown item " + id);
                    values.add(item);
                } else if (m.containsKey("tag")) {
                    values.add(TagKey.create(Registries.ITEM, ResourceLocation.parse(ops.getStringValue(m.get("tag")).getOrThrow())));
                } else {
                    return DataResult.error(() -> "Ingredient entry needs item or tag");
                }
            }
            return DataResult.success(new Ingredient(values));
        }
    };
    /** Sends the items the ingredient resolves to. */
    public static final StreamCodec<ByteBuf, Ingredient> CONTENTS_STREAM_CODEC =
            ResourceLocation.STREAM_CODEC.apply(ByteBufCodecs.list(Integer.MAX_VALUE)).map(
                    ids -> new Ingredient(new ArrayList<>(ids.stream().map(BuiltInRegistries.ITEM::get).toList())),
                    ingredient -> List.of(ingredient.getItems()).stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem())).toList());

    /** Items and TagKey<Item>s. */
    private final List<Object> values;

    private Ingredient(List<Object> values) {
        this.values = values;
    }

    public static Ingredient of(ItemLike... items) {
        List<Object> values = new ArrayList<>();
        for (ItemLike item : items) values.add(item.asItem());
        return values.isEmpty() ? EMPTY : new Ingredient(values);
    }

    /** One stack per accepted item. */
    @SuppressWarnings("unchecked")
    public ItemStack[] getItems() {
        List<ItemStack> out = new ArrayList<>();
        for (Object v : values) {
            if (v instanceof Item item) out.add(new ItemStack(item));
            else for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty((TagKey<Item>) v)) out.add(new ItemStack(h.value()));
        }
        return out.toArray(ItemStack[]::new);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean test(ItemStack stack) {
        // A null stack throws here, whereas the game's Ingredient returns false for null.
        if (values.isEmpty()) return stack.isEmpty();
        for (Object v : values) {
            if (v instanceof Item item ? stack.is(item) : stack.is((TagKey<Item>) v)) return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }
}
