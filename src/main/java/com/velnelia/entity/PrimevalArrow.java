/*
 * An arrow whose pickup and base damage are fixed at construction; the server removes it after 65
 * ticks, while clients emit a wisp each tick it is in flight.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoParticleRegistry;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

/**
 * A weak arrow that cannot be picked up, trails temporal wisps while in
 * flight and is removed after 65 ticks.
 */
public final class PrimevalArrow extends Arrow {
    public PrimevalArrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
        this.pickup = AbstractArrow.Pickup.DISALLOWED;
        this.setBaseDamage(1.4);
    }

    @Override
    public void tick() {
        super.tick();
        // Removal runs only on the server, which then drops it from clients. A tickCount above 65
        // means it goes on its 66th tick, about 3.3 seconds at 20 ticks a second.
        if (!this.level().isClientSide && this.tickCount > 65) this.discard();
        if (this.level().isClientSide && !this.inGround) {
            this.level().addParticle(ChronoParticleRegistry.TEMPORAL_WISP.get(),
                    this.getX(), this.getY(), this.getZ(), 0, 0.03, 0);
        }
    }
}
