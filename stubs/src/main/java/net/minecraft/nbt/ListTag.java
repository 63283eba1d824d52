/*
 * Stand-in for Minecraft 1.21.1's ListTag, holding only what the mod calls.
 */
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

/** A list of tags that all have the same type. */
public class ListTag extends java.util.AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }
    /** The id of the elements' type, or TAG_END while the list is empty. */
    public int getElementType() { return list.isEmpty() ? TAG_END : list.get(0).getId(); }
    @Override public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : list) out.list.add(t.copy());
        return out;
    }
    @Override public String getAsString() { return list.toString(); }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    /**
     * A one-element list may change type here, whereas the game's ListTag keeps its type and
     * throws.
     */
    @Override public Tag set(int i, Tag t) { check(t, size() == 1); return list.set(i, t); }
    @Override public void add(int i, Tag t) { check(t, isEmpty()); list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }
    private void check(Tag t, boolean free) {
        if (!free && t.getId() != getElementType())
            throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + getElementType());
    }

    public CompoundTag getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    /**
     * Any number type is read here, whereas the game's getters read only their exact tag type and
     * otherwise give 0.
     */
    private NumericTag number(int i) { return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n : null; }
    public int getInt(int i) { NumericTag n = number(i); return n == null ? 0 : n.getAsInt(); }
    public float getFloat(int i) { NumericTag n = number(i); return n == null ? 0 : n.getAsFloat(); }
    public double getDouble(int i) { NumericTag n = number(i); return n == null ? 0 : n.getAsDouble(); }
    public String getString(int i) { return i >= 0 && i < size() && get(i) instanceof StringTag s ? s.getAsString() : ""; }
}
