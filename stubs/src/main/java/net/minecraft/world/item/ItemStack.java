/*
 * Stand-in for Minecraft 1.21.1's ItemStack, holding only what the mod calls.
 */
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * A stack: item, count, damage, and its component changes over the item's defaults (a map from
 * type to value, Optional.empty() marking a removed default).
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private static final String DAMAGE_KEY = "minecraft:damage";
    /** {"id": item, "count": n} as in recipe files; an unknown id gives the empty stack. */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("id").forGetter(s -> BuiltInRegistries.ITEM.getKey(s.getItem())),
            Codec.INT.optionalFieldOf("count").forGetter(s -> Optional.of(s.getCount()))
    ).apply(i, (id, count) -> new ItemStack(BuiltInRegistries.ITEM.get(id), count.orElse(1))));
    /** Count (0: empty), item id, damage, then each component change through its type's stream codec. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(ItemStack::write, ItemStack::read);

    private final Item item;
    private int count;
    /**
     * Damage lives in this field rather than in a damage component as in Minecraft, so
     * get(DataComponents.DAMAGE) never sees it in this stub.
     */
    private int damage;
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    /**
     * Read from the item's default, not from the stack's max stack size component as Minecraft
     * does, so a per-stack override has no effect here.
     */
    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag);
    }

    // --- components ---------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Optional<?> changed = patch.get(type);
        return changed != null ? (T) changed.orElse(null) : (T) item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets the component and returns the previous value; an empty stack keeps nothing. */
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (isEmpty()) return null;
        @SuppressWarnings("unchecked") T previous = (T) get(type);
        if (value == null) remove(type);
        else patch.put(type, Optional.of(value));
        return previous;
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        T previous = get(type);
        if (item.components().containsKey(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return previous;
    }

    /** The changes from the item's defaults. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        patch.forEach((type, value) -> {
            if (value.isPresent()) builder.set((DataComponentType) type, value.get());
            else builder.remove(type);
        });
        return builder.build();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyComponents(DataComponentPatch changes) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : changes.entrySet()) {
            if (e.getValue().isPresent()) set((DataComponentType) e.getKey(), e.getValue().get());
            else remove(e.getKey());
        }
    }

    // --- damage -------------------------------------------------------------------------------
    public int getMaxDamage() {
        // Also taken from the item, while Minecraft reads the stack's max damage component.
        return getItem().getMaxDamage();
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        this.damage = Math.clamp(damage, 0, Math.max(0, getMaxDamage()));
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE);
    }

    // --- item behaviour -----------------------------------------------------------------------
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        // Skips the item name component that Minecraft checks between the custom name and the
        // item's own name.
        return custom != null ? custom : getItem().getName(this);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public boolean canPerformAction(ItemAbility ability) {
        return !isEmpty() && item.canPerformAction(this, ability);
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return !isEmpty() && item.isCorrectToolForDrops(this, state);
    }

    /** Each attribute modifier the item gives in that slot. */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // Only the item's default modifiers are visited. Minecraft uses the stack's attribute
        // modifiers component and enchantment effects instead.
        if (!isEmpty()) item.getDefaultAttributeModifiers().forEach(slot, action);
    }

    // --- copies and comparison ----------------------------------------------------------------
    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.patch.putAll(patch);
        return copy;
    }

    /** Same item, damage and components; the counts may differ. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.item == b.item && a.damage == b.damage && a.patch.equals(b.patch);
    }

    /** Same count, item, damage and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // --- saving -------------------------------------------------------------------------------
    /** {id, count, components}; components are saved when their type has a persistent codec. */
    public Tag save(HolderLookup.Provider registries) {
        // The registries argument is ignored and components are encoded with plain NbtOps, whereas
        // Minecraft encodes through registry-aware ops.
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag components = new CompoundTag();
        if (damage > 0) components.putInt(DAMAGE_KEY, damage);
        patch.forEach((type, value) -> {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (id == null || type.codec() == null) return;
            if (value.isPresent()) components.put(id.toString(), encode(type, value.get()));
            else components.put("!" + id, new CompoundTag());
        });
        if (!components.isEmpty()) tag.put("components", components);
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    /** Empty for a tag without a known item. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null) return Optional.empty();
        ItemStack stack = new ItemStack(item, compound.contains("count") ? compound.getInt("count") : 1);
        CompoundTag components = compound.getCompound("components");
        for (String key : components.getAllKeys()) {
            if (key.equals(DAMAGE_KEY)) {
                stack.damage = components.getInt(key);
                continue;
            }
            boolean removed = key.startsWith("!");
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(removed ? key.substring(1) : key));
            if (type == null || type.codec() == null) continue;
            // A component that fails to decode throws here, whereas Minecraft's parse logs the
            // error instead.
            stack.patch.put(type, removed ? Optional.empty() : Optional.of(type.codec().parse(NbtOps.INSTANCE, components.get(key)).getOrThrow()));
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    private static void write(RegistryFriendlyByteBuf buf, ItemStack stack) {
        buf.writeVarInt(stack.getCount());
        if (stack.isEmpty()) return;
        buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.item));
        buf.writeVarInt(stack.damage);
        buf.writeVarInt(stack.patch.size());
        stack.patch.forEach((type, value) -> {
            buf.writeResourceLocation(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> send(buf, type, v));
        });
    }

    private static ItemStack read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(buf.readResourceLocation()), count);
        stack.damage = buf.readVarInt();
        for (int n = buf.readVarInt(); n > 0; n--) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(buf.readResourceLocation());
            stack.patch.put(type, buf.readBoolean() ? Optional.of(type.streamCodec().decode(buf)) : Optional.empty());
        }
        return stack;
    }

    @SuppressWarnings("unchecked")
    private static <T> void send(RegistryFriendlyByteBuf buf, DataComponentType<T> type, Object value) {
        type.streamCodec().encode(buf, (T) value);
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value) {
        return type.codec().encodeStart(NbtOps.INSTANCE, (T) value).getOrThrow();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
