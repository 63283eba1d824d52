/*
 * Tells on the client which phasing mobs are rift echoes, the mobs a Rift Maker lets out of its
 * rifts 3 to 6 blocks from itself. The server's rift mark is not synced, so a phasing mob counts
 * as one when, the first time the client asks, a living Rift Maker stands within RIFT_REACH of
 * it. The answer is kept for the mob's life on this client, so it stays copper once the boss is
 * gone; clear forgets every answer.
 */
package com.velnelia.client;

import com.velnelia.entity.PhasingMob;
import com.velnelia.entity.RiftMakerEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

public final class RiftEchoClient {
    /** A little beyond the 6 blocks at which rifts open. */
    private static final double RIFT_REACH = 7.0;
    private static final Map<Entity, Boolean> ECHOES = new WeakHashMap<>();

    private RiftEchoClient() {
    }

    public static boolean isCopper(Entity entity) {
        if (!(entity instanceof PhasingMob)) {
            return false;
        }
        return ECHOES.computeIfAbsent(entity, mob -> !mob.level().getEntitiesOfClass(RiftMakerEntity.class,
                mob.getBoundingBox().inflate(RIFT_REACH), RiftMakerEntity::isAlive).isEmpty());
    }

    public static void clear() {
        ECHOES.clear();
    }
}
