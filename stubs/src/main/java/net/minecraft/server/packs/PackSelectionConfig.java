/*
 * Stand-in for Minecraft 1.21.1's PackSelectionConfig, holding only what the mod calls.
 */
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

/** Whether a pack is always enabled, where it goes in the list, and whether it may be moved. */
public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
