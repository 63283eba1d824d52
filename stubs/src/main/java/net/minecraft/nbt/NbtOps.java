/*
 * Stand-in for Minecraft 1.21.1's NbtOps, holding only what the mod calls.
 */
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Codecs to and from NBT: numbers keep their kind, booleans are bytes, maps are compounds. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    /**
     * Keeps the Number's own kind, whereas the game's NbtOps.createNumeric always makes a
     * DoubleTag.
     */
    @Override public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(n.doubleValue());
    }
    @Override public Tag createBoolean(boolean b) { return ByteTag.valueOf((byte) (b ? 1 : 0)); }
    @Override public Tag createString(String s) { return StringTag.valueOf(s); }
    /**
     * Mixed element types make ListTag.add throw here, whereas the game wraps such elements in
     * compounds.
     */
    @Override public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }
    @Override public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::put);
        return tag;
    }

    @Override public DataResult<Number> getNumberValue(Tag t) {
        return t instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + t);
    }
    @Override public DataResult<String> getStringValue(Tag t) {
        return t instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + t);
    }
    @Override public DataResult<List<Tag>> getList(Tag t) {
        return t instanceof ListTag l ? DataResult.success(List.copyOf(l)) : DataResult.error(() -> "Not a list: " + t);
    }
    @Override public DataResult<Map<String, Tag>> getMap(Tag t) {
        if (!(t instanceof CompoundTag c)) return DataResult.error(() -> "Not a compound: " + t);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String k : c.getAllKeys()) out.put(k, c.get(k));
        return DataResult.success(out);
    }
}
