/*
 * Stand-in for Minecraft 1.21.1's NumericTag, holding only what the mod calls.
 */
package net.minecraft.nbt;

/** An immutable number tag; the subclass fixes the id and the kind of number. */
public abstract class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(int id, Number value) { this.id = (byte) id; this.value = value; }

    @Override public byte getId() { return id; }
    @Override public Tag copy() { return this; }
    @Override public String getAsString() { return value.toString(); }
    public Number getAsNumber() { return value; }
    public byte getAsByte() { return value.byteValue(); }
    public short getAsShort() { return value.shortValue(); }
    public int getAsInt() { return value.intValue(); }
    public long getAsLong() { return value.longValue(); }
    public float getAsFloat() { return value.floatValue(); }
    public double getAsDouble() { return value.doubleValue(); }

    @Override public boolean equals(Object o) { return o instanceof NumericTag t && t.id == id && t.value.equals(value); }
    @Override public int hashCode() { return value.hashCode() * 31 + id; }
    @Override public String toString() { return getAsString(); }
}
