/*
 * Stand-in for Minecraft 1.21.1's SoundEvent, holding only what the mod calls.
 */
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** A sound id; a fixed range (none here) would override the volume-based hearing distance. */
public record SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, Optional.empty()); }

    public ResourceLocation getLocation() { return location; }
}
