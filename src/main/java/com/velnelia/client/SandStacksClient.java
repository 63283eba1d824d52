/*
 * The client's read of an entity's sands of time: its synced sand stacks as a fraction of the
 * most an entity can carry, which the entity render tints sand by.
 */
package com.velnelia.client;

import com.velnelia.temporal.SandsOfTime;

import net.minecraft.world.entity.Entity;

public final class SandStacksClient {
    private SandStacksClient() {
    }

    /** 0 without sand, up to 1 at the full stack count. */
    public static float strength(Entity entity) {
        return SandsOfTime.strength(entity);
    }
}
