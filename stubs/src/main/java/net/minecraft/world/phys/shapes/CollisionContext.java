/*
 * Stand-in for Minecraft 1.21.1's CollisionContext, holding only what the mod calls.
 */
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() {
        return Shapes.EMPTY_CONTEXT;
    }
}
