/*
 * Stand-in for NeoForge 21.1's LivingFallEvent, holding only what the mod calls.
 */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingFallEvent extends LivingEvent implements ICancellableEvent {
    private final float distance;

    public LivingFallEvent(LivingEntity entity, float distance, float damageMultiplier) {
        super(entity);
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }
}
