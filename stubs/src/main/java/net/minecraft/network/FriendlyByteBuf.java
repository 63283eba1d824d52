/*
 * Stand-in for Minecraft 1.21.1's FriendlyByteBuf, holding only what the mod calls.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.SwappedByteBuf;
import io.netty.handler.codec.DecoderException;
import java.nio.ByteOrder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * A view of another ByteBuf that shares its bytes and reader/writer indexes (writes through it
 * are visible in the source). The delegation comes from netty's SwappedByteBuf applied to the
 * source's little-endian view: the two swaps cancel, so numbers stay big-endian like the source.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source.order(ByteOrder.LITTLE_ENDIAN)); }

    public FriendlyByteBuf writeVarInt(int value) { VarInt.write(this, value); return this; }
    public int readVarInt() { return VarInt.read(this); }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int v : values) writeVarInt(v);
        return this;
    }
    /** Throws when the array is longer than maxLength. */
    public int[] readVarIntArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) throw new DecoderException("VarIntArray with size " + length + " is bigger than allowed " + maxLength);
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = readVarInt();
        return values;
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeUtf(String s) { Utf8String.write(this, s, Short.MAX_VALUE); return this; }
    public String readUtf() { return Utf8String.read(this, Short.MAX_VALUE); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf()); }
}
