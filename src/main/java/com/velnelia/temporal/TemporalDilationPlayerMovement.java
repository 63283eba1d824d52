/*
 * Turns a player's time rate into movement. The server writes the rate as one transient
 * modifier on movement speed (and, below normal rate, on jump strength); attributes reach the
 * player's client, so slowFactor reads the same factor back on either side for the parts of
 * movement that no attribute covers, such as air control and the sprint-jump push.
 */
package com.velnelia.temporal;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class TemporalDilationPlayerMovement {
    private static final ResourceLocation DILATION =
            ResourceLocation.fromNamespaceAndPath("velnelia", "temporal_dilation");

    private TemporalDilationPlayerMovement() {
    }

    /** The factor time dilation applies to the player's movement: 1 normally, 0 when stopped. */
    public static double slowFactor(Player player) {
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeModifier modifier = movement == null ? null : movement.getModifier(DILATION);
        return modifier == null ? 1.0 : 1.0 + modifier.amount();
    }

    /**
     * Sets the player's movement to rate: speed scales with it, and jumps shrink with it below 1
     * but do not grow above it, so a stopped player can neither walk nor jump.
     */
    static void apply(ServerPlayer player, double rate) {
        modify(player, Attributes.MOVEMENT_SPEED, rate - 1.0);
        modify(player, Attributes.JUMP_STRENGTH, Math.min(rate, 1.0) - 1.0);
    }

    /**
     * A zero amount is the modifier's absence, and the attribute is touched only when the amount
     * changes, so a steady rate sends no attribute updates.
     */
    private static void modify(Player player, Holder<Attribute> attribute, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier old = instance.getModifier(DILATION);
        if (old == null ? amount == 0.0 : old.amount() == amount) return;
        if (old != null) instance.removeModifier(DILATION);
        // ADD_MULTIPLIED_TOTAL scales the final value by 1 + amount, so -0.75 leaves a quarter.
        if (amount != 0.0) instance.addTransientModifier(
                new AttributeModifier(DILATION, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
}
