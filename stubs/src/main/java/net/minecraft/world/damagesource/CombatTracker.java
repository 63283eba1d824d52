/*
 * Stand-in for Minecraft 1.21.1's CombatTracker, holding only what the mod calls.
 */
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** The damage an entity took in its current fight; a fight ends 100 ticks after the last hit. */
public class CombatTracker {
    private final LivingEntity mob;
    private final List<DamageSource> sources = new ArrayList<>();
    private int lastDamageTime;

    public CombatTracker(LivingEntity mob) { this.mob = mob; }

    public void recordDamage(DamageSource source, float damage) {
        sources.add(source);
        lastDamageTime = mob.tickCount;
    }

    /** "death.attack.<msgId>" for the last hit, naming the killer if there was one. */
    public Component getDeathMessage() {
        if (sources.isEmpty()) return Component.translatable("death.attack.generic", mob.getDisplayName());
        return sources.getLast().getLocalizedDeathMessage(mob);
    }

    public void recheckStatus() {
        if (!sources.isEmpty() && mob.isAlive() && mob.tickCount - lastDamageTime > 100) sources.clear();
    }
}
