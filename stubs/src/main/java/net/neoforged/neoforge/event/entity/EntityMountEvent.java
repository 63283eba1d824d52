/*
 * Stand-in for NeoForge 21.1's EntityMountEvent, holding only what the mod calls.
 */
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityMountEvent extends EntityEvent implements ICancellableEvent {
    private final Entity mounting;
    private final boolean isMounting;

    /**
     * Ignores beingMounted and level, which NeoForge keeps for getEntityBeingMounted and getLevel.
     */
    public EntityMountEvent(Entity mounting, Entity beingMounted, Level level, boolean isMounting) {
        super(mounting);
        this.mounting = mounting;
        this.isMounting = isMounting;
    }

    public Entity getEntityMounting() {
        return mounting;
    }

    public boolean isMounting() {
        return isMounting;
    }
}
