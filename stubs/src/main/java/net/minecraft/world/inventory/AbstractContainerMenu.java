/*
 * Stand-in for Minecraft 1.21.1's AbstractContainerMenu, holding only what the mod calls.
 */
package net.minecraft.world.inventory;

/** An open screen's slots on the server. */
public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    /** Sends changed slots to the viewing client; the stand-in's client reads the same slots, so nothing is sent. */
    public void broadcastChanges() {
    }
}
