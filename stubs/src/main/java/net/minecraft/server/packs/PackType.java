/*
 * Stand-in for Minecraft 1.21.1's PackType, holding only what the mod calls.
 */
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES, SERVER_DATA
}
