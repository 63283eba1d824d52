/*
 * Stand-in for Minecraft 1.21.1's LootTable, holding only what the mod calls.
 */
package net.minecraft.world.level.storage.loot;

/** Only named through ResourceKey<LootTable>; the stand-in rolls no loot. */
public class LootTable {
}
