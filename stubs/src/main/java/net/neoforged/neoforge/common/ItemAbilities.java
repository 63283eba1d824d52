/*
 * Stand-in for NeoForge 21.1's ItemAbilities, holding only what the mod calls.
 */
package net.neoforged.neoforge.common;

public final class ItemAbilities {
    public static final ItemAbility SHIELD_BLOCK = ItemAbility.get("shield_block");

    private ItemAbilities() {}
}
