/*
 * Stand-in for NeoForge 21.1's LivingBreatheEvent, holding only what the mod calls.
 */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** Posted each tick for air handling: whether the entity can breathe and how much air changes. */
public class LivingBreatheEvent extends LivingEvent {
    private boolean canBreathe;
    private final int consumeAirAmount;
    private int refillAirAmount;

    public LivingBreatheEvent(LivingEntity entity, boolean canBreathe, int consumeAirAmount, int refillAirAmount) {
        super(entity);
        this.canBreathe = canBreathe;
        this.consumeAirAmount = consumeAirAmount;
        this.refillAirAmount = refillAirAmount;
    }

    public boolean canBreathe() {
        return canBreathe;
    }

    public void setCanBreathe(boolean canBreathe) {
        this.canBreathe = canBreathe;
    }

    public int getConsumeAirAmount() {
        return consumeAirAmount;
    }

    public int getRefillAirAmount() {
        return refillAirAmount;
    }

    public void setRefillAirAmount(int amount) {
        refillAirAmount = amount;
    }
}
