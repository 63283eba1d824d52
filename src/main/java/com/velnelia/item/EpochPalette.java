/*
 * Two echo colours, each with a numeric id, a shader value, a packed RGB colour and an entity tag.
 * mark adds the tag to an entity, marked reads it back, and byId maps numeric ids back to
 * constants.
 */
package com.velnelia.item;

import net.minecraft.world.entity.Entity;

/**
 * Echo colors of the two spellbook eras: gold for Past re-casts, blue for
 * Future bonus casts. Spell effect entities are tagged with their palette and
 * the color reaches clients through the phase-step payload: broadcast after
 * spawn, resent on track-start.
 */
public enum EpochPalette {

    GOLD(1, 1.00f, 0xFFCD46, "velnelia.hourglass_echo"),
    BLUE(2, 0.00f, 0x51CFFF, "velnelia.future_echo");

    private final int id;
    private final float shader;
    private final int rgb;
    private final String tag;

    EpochPalette(int id, float shader, int rgb, String tag) {
        this.id = id;
        this.shader = shader;
        this.rgb = rgb;
        this.tag = tag;
    }

    public int id() {
        return id;
    }

    public float shader() {
        return shader;
    }

    /**
     * Channels are unpacked from the RGB value: for 0x123456, red is 0x12/255, green 0x34/255 and
     * blue 0x56/255.
     */
    public float red() {
        return ((rgb >> 16) & 255) / 255f;
    }

    public float green() {
        return ((rgb >> 8) & 255) / 255f;
    }

    public float blue() {
        return (rgb & 255) / 255f;
    }

    public void mark(Entity entity) {
        entity.addTag(tag);
    }

    /**
     * Ids other than 1 and 2 give null.
     */
    public static EpochPalette byId(int id) {
        return switch (id) {
            case 1 -> GOLD;
            case 2 -> BLUE;
            default -> null;
        };
    }

    /** The palette an entity is tagged with, or null. */
    public static EpochPalette marked(Entity entity) {
        // Gold is checked first, so an entity that carries both tags reads as gold.
        if (entity.getTags().contains(GOLD.tag)) {
            return GOLD;
        }
        return entity.getTags().contains(BLUE.tag) ? BLUE : null;
    }
}
