/*
 * Stand-in for Iron's Spells's TargetEntityCastData, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.spells.ICastData;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** The target chosen before a cast, kept by UUID. */
public class TargetEntityCastData implements ICastData {
    private final UUID targetId;

    public TargetEntityCastData(LivingEntity target) {
        this.targetId = target.getUUID();
    }

    public UUID getTargetUUID() {
        return targetId;
    }

    /** The target if it is still a living entity in that level, else null. */
    public LivingEntity getTarget(ServerLevel level) {
        return level.getEntity(targetId) instanceof LivingEntity living ? living : null;
    }
}
