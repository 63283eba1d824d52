/*
 * Stand-in for NeoForge 21.1's LivingShieldBlockEvent, holding only what the mod calls.
 */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when a living entity may block a hit with a shield; setBlocked decides. */
public class LivingShieldBlockEvent extends LivingEvent implements ICancellableEvent {
    private final boolean originalBlocked;
    private boolean blocked;

    public LivingShieldBlockEvent(LivingEntity blocker, DamageSource source, float damage, boolean originalBlocked) {
        super(blocker);
        this.originalBlocked = originalBlocked;
        this.blocked = originalBlocked;
    }

    public boolean getOriginalBlock() {
        return originalBlocked;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
