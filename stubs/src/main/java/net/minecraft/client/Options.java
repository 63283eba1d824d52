/*
 * Stand-in for Minecraft 1.21.1's Options, holding only what the mod calls.
 */
package net.minecraft.client;

public class Options {
    public final KeyMapping keyJump = new KeyMapping("key.jump", "key.categories.movement");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", "key.categories.gameplay");
    public boolean hideGui;
    /** View distance in chunks (vanilla's default 12). */
    public int renderDistance = 12;

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }
}
