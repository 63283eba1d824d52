/*
 * Stand-in for Minecraft 1.21.1's EntityTypeTest, holding only what the mod calls.
 */
package net.minecraft.world.level.entity;

/** Picks the entities of one kind out of a base type (EntityType is one). */
public interface EntityTypeTest<B, T extends B> {
    T tryCast(B entity);

    Class<? extends B> getBaseClass();
}
