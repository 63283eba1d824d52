/*
 * Stand-in for Minecraft 1.21.1's BooleanOp, holding only what the mod calls.
 */
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp AND = (first, second) -> first && second;

    boolean apply(boolean first, boolean second);
}
