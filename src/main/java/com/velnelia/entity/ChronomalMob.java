/*
 * Marks the chronomantic mobs, which never fight one another. `is` answers for any entity: the
 * implementers of this interface count, and so do the grid encounter mobs, which belong to the
 * same family without implementing it.
 */
package com.velnelia.entity;

import net.minecraft.world.entity.Entity;

/** A mob of the chronomantic family; every such mob treats the others as allies. */
public interface ChronomalMob {

    /** Whether the entity is a chronomantic mob, whether or not it implements this interface. */
    static boolean is(Entity entity) {
        return entity instanceof ChronomalMob || entity instanceof GridEncounterMob;
    }
}
