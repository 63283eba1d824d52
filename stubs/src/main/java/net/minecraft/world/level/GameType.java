/*
 * Stand-in for Minecraft 1.21.1's GameType, holding only what the mod calls.
 */
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0), CREATIVE(1), ADVENTURE(2), SPECTATOR(3);

    private final int id;

    GameType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** Unknown ids give SURVIVAL, as in the game. */
    public static GameType byId(int id) {
        for (GameType type : values()) if (type.id == id) return type;
        return SURVIVAL;
    }
}
