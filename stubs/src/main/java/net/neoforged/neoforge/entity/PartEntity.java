/*
 * Stand-in for NeoForge 21.1's PartEntity, holding only what the mod calls.
 */
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** A part of a multipart entity: lives in the parent's level and is never saved on its own. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() { return parent; }
}
