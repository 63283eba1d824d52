/*
 * Stand-in for Minecraft 1.21.1's SoundType, holding only what the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = of("stone");
    public static final SoundType WOOD = of("wood");
    public static final SoundType GRASS = of("grass");
    /**
     * Minecraft's crop sound uses block.crop.break, item.crop.plant to place and the grass step,
     * hit and fall sounds; this stub names block.crop.* for all five.
     */
    public static final SoundType CROP = of("crop");
    public static final SoundType SAND = of("sand");
    public static final SoundType GLASS = of("glass");
    public static final SoundType CHAIN = of("chain");
    public static final SoundType COPPER = of("copper");
    public static final SoundType DEEPSLATE = of("deepslate");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
                     SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    /** The block.NAME.{break,step,place,hit,fall} sounds at full volume and pitch. */
    private static SoundType of(String name) {
        return new SoundType(1.0F, 1.0F, sound(name, "break"), sound(name, "step"), sound(name, "place"),
                sound(name, "hit"), sound(name, "fall"));
    }

    private static SoundEvent sound(String name, String action) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + "." + action));
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

}
