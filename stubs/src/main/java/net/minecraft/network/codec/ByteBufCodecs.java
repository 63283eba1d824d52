/*
 * Stand-in for Minecraft 1.21.1's ByteBufCodecs, holding only what the mod calls.
 */
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buf, s) -> Utf8String.write(buf, s, Short.MAX_VALUE),
            buf -> Utf8String.read(buf, Short.MAX_VALUE));

    /** A presence flag, then the value when present. */
    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, v) -> {
            buf.writeBoolean(v.isPresent());
            v.ifPresent(x -> codec.encode(buf, x));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    /** A VarInt count, then each element; reading more than maxSize elements throws. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> StreamCodec.of((buf, list) -> {
            // An oversized list throws a DecoderException on encode here, while Minecraft throws
            // an EncoderException.
            if (list.size() > maxSize) throw new DecoderException(list.size() + " elements exceeded max size of " + maxSize);
            VarInt.write(buf, list.size());
            for (V v : list) codec.encode(buf, v);
        }, buf -> {
            int size = VarInt.read(buf);
            if (size < 0 || size > maxSize) throw new DecoderException(size + " elements exceeded max size of " + maxSize);
            List<V> out = new ArrayList<>(size);
            for (int i = 0; i < size; i++) out.add(codec.decode(buf));
            return out;
        });
    }
}
