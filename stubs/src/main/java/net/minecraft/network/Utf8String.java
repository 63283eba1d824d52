/*
 * Stand-in for Minecraft 1.21.1's Utf8String, holding only what the mod calls.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.nio.charset.StandardCharsets;

/** A string as a VarInt byte count followed by its UTF-8 bytes, limited to maxLength chars. */
public class Utf8String {
    public static void write(ByteBuf buf, CharSequence s, int maxLength) {
        if (s.length() > maxLength) throw new EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }
    public static String read(ByteBuf buf, int maxLength) {
        int length = VarInt.read(buf);
        if (length < 0 || length > maxLength * 3) throw new DecoderException("String too long: " + length + " bytes");
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new DecoderException("String too long: " + s.length() + " characters");
        return s;
    }
}
