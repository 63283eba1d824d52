/*
 * Stand-in for Minecraft 1.21.1's GameRules, holding only what the mod calls.
 */
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;

public class GameRules {
    private static final Map<Key<?>, Boolean> DEFAULTS = new LinkedHashMap<>();
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", true);
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = register("showDeathMessages", true);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = register("mobGriefing", true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", true);

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        DEFAULTS.forEach((key, value) -> rules.put(key, new BooleanValue(value)));
    }

    private static Key<BooleanValue> register(String id, boolean value) {
        Key<BooleanValue> key = new Key<>(id);
        DEFAULTS.put(key, value);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.get(key);
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public record Key<T extends Value<T>>(String getId) {
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        /**
         * The game's setter also takes the server and runs the rule's change callback; this one
         * only stores the value.
         */
        public void set(boolean value) {
            this.value = value;
        }
    }
}
