/*
 * Stand-in for Minecraft 1.21.1's BiomeManager, holding only what the mod calls.
 */
package net.minecraft.world.level.biome;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BiomeManager {
    /** The first 8 bytes (little-endian) of the SHA-256 of the seed's little-endian bytes. */
    public static long obfuscateSeed(long seed) {
        try {
            byte[] bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(seed).array();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            return ByteBuffer.wrap(hash, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
