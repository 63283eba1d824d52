/*
 * Stand-in for Minecraft 1.21.1's KeyMapping, holding only what the mod calls.
 */
package net.minecraft.client;

/** A named key binding and whether it is held. */
public class KeyMapping {
    private final String name;
    private final String category;
    private boolean isDown;

    public KeyMapping(String name, String category) {
        this.name = name;
        this.category = category;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }
}
