/*
 * Stand-in for Minecraft 1.21.1's PackLocationInfo, holding only what the mod calls.
 */
package net.minecraft.server.packs;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.repository.PackSource;

/** A pack's id, title, where it comes from, and (for vanilla-known packs) its known identity. */
public record PackLocationInfo(String id, Component title, PackSource source, Optional<KnownPack> knownPackInfo) {
}
