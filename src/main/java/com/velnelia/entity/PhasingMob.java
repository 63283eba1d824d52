/*
 * Chronomantic mobs that walk grid-room faces supply one PhasingCore. The default methods read the
 * current face from that core, or mount the mob by passing the room position, face and feet point
 * to the core's mount.
 */
package com.velnelia.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * A chronomantic mob that walks grid-room faces; its placement and wall
 * mechanics are delegated to {@link PhasingCore}.
 */
public interface PhasingMob extends ChronomalMob {

    /** Marks this mob as having come from a rift. */
    void markFromRift();

    /** The shared mount/chase machinery (see {@link PhasingCore}). */
    PhasingCore phasingCore();

    /** The face it stands on; {@code Direction.DOWN} is the floor. */
    default Direction gridFace() {
        return phasingCore().face();
    }

    /** Mounts it on the given face of a grid room. */
    default void placeOnGridFace(BlockPos room, Direction face, Vec3 feet) {
        phasingCore().mount(room, face, feet);
    }
}
