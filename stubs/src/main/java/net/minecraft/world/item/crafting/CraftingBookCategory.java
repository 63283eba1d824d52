/*
 * Stand-in for Minecraft 1.21.1's CraftingBookCategory, holding only what the mod calls.
 */
package net.minecraft.world.item.crafting;

import java.util.Locale;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** The recipe book tab of a crafting recipe. */
public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC;

    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.xmap(
            name -> valueOf(name.toUpperCase(Locale.ROOT)), c -> c.name().toLowerCase(Locale.ROOT));
    public static final StreamCodec<ByteBuf, CraftingBookCategory> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(i -> values()[i], Enum::ordinal);
}
