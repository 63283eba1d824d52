/*
 * Stand-in for Minecraft 1.21.1's CompoundTag, holding only what the mod calls.
 */
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** A map of named tags. Getters answer 0 / "" / empty when the key is missing or holds another type. */
public class CompoundTag implements Tag {
    /** A compound written into any format as a map, and read back from one. */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag tag) { return DataResult.success(NbtOps.INSTANCE.convertTo(ops, tag)); }
        @Override public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).map(m -> (CompoundTag) ops.convertTo(NbtOps.INSTANCE, input));
        }
    };
    /**
     * Keeps keys in insertion order, so getAllKeys and the string form follow it, whereas the
     * game's CompoundTag keeps its tags in a HashMap with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override public byte getId() { return TAG_COMPOUND; }
    @Override public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        tags.forEach((k, v) -> out.tags.put(k, v.copy()));
        return out;
    }
    /**
     * Gives Map.toString text such as {a=1, b="x"}, not the game's SNBT text such as {a:1,b:"x"}.
     */
    @Override public String getAsString() { return tags.toString(); }

    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    /** True when the key holds a tag of that type (TAG_ANY_NUMERIC matches every number). */
    public boolean contains(String key, int type) {
        Tag t = tags.get(key);
        return t != null && (t.getId() == type || type == TAG_ANY_NUMERIC && t instanceof NumericTag);
    }
    public Tag get(String key) { return tags.get(key); }
    public Tag put(String key, Tag value) {
        if (value == null) throw new NullPointerException("Null tag for key " + key);
        return tags.put(key, value);
    }
    public void remove(String key) { tags.remove(key); }
    /** Copies the other tag's entries in, merging nested compounds. */
    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((k, v) -> {
            if (v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(k, v.copy());
        });
        return this;
    }

    public void putByte(String key, byte v) { put(key, ByteTag.valueOf(v)); }
    public void putShort(String key, short v) { put(key, ShortTag.valueOf(v)); }
    public void putInt(String key, int v) { put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { put(key, LongTag.valueOf(v)); }
    public void putFloat(String key, float v) { put(key, FloatTag.valueOf(v)); }
    public void putDouble(String key, double v) { put(key, DoubleTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }
    public void putString(String key, String v) { put(key, StringTag.valueOf(v)); }
    public void putIntArray(String key, int[] v) { put(key, new IntArrayTag(v)); }
    public void putIntArray(String key, List<Integer> v) { putIntArray(key, v.stream().mapToInt(Integer::intValue).toArray()); }
    public void putLongArray(String key, long[] v) { put(key, new LongArrayTag(v)); }
    public void putUUID(String key, UUID v) { put(key, NbtUtils.createUUID(v)); }

    private NumericTag number(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }
    public byte getByte(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsByte(); }
    public short getShort(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsShort(); }
    public int getInt(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsInt(); }
    public long getLong(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsLong(); }
    public float getFloat(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsFloat(); }
    public double getDouble(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsDouble(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public String getString(String key) { return tags.get(key) instanceof StringTag s ? s.getAsString() : ""; }
    public int[] getIntArray(String key) { return tags.get(key) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0]; }
    public long[] getLongArray(String key) { return tags.get(key) instanceof LongArrayTag a ? a.getAsLongArray() : new long[0]; }
    /** The stored compound itself, or a new detached empty one. */
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** The stored list if it is empty or holds elements of the given type, else a new detached empty list. */
    public ListTag getList(String key, int elementType) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType) ? l : new ListTag();
    }
    public boolean hasUUID(String key) { return tags.get(key) instanceof IntArrayTag a && a.getAsIntArray().length == 4; }
    public UUID getUUID(String key) { return NbtUtils.loadUUID(tags.get(key)); }

    @Override public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() { return getAsString(); }
}
