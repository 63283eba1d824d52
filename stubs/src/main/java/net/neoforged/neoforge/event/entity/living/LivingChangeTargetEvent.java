/*
 * Stand-in for NeoForge 21.1's LivingChangeTargetEvent, holding only what the mod calls.
 */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when a mob picks a new target; listeners may replace it or cancel the change. */
public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
    private final LivingEntity originalTarget;
    private LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity originalTarget) {
        super(entity);
        this.originalTarget = originalTarget;
        this.newTarget = originalTarget;
    }

    public LivingEntity getOriginalAboutToBeSetTarget() {
        return originalTarget;
    }

    public LivingEntity getNewAboutToBeSetTarget() {
        return newTarget;
    }

    public void setNewAboutToBeSetTarget(LivingEntity target) {
        newTarget = target;
    }
}
