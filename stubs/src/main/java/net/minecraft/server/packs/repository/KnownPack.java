/*
 * Stand-in for Minecraft 1.21.1's KnownPack, holding only what the mod calls.
 */
package net.minecraft.server.packs.repository;

/** A pack both sides know by namespace, id and version. */
public record KnownPack(String namespace, String id, String version) {
}
