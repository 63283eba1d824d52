/*
 * Stand-in for Minecraft 1.21.1's Unbreakable, holding only what the mod calls.
 */
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

/** Marks a stack as taking no damage. */
public record Unbreakable(boolean showInTooltip) {
    public static final Codec<Unbreakable> CODEC = Codec.BOOL.xmap(Unbreakable::new, Unbreakable::showInTooltip);
}
