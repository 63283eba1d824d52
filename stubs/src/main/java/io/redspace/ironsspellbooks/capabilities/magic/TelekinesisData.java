/*
 * Stand-in for Iron's Spells's TelekinesisData, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.spells.ICastData;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** A held target: it is kept at distance blocks along the caster's look; ticks counts the hold. */
public class TelekinesisData implements ICastData {
    private final float distance;
    private final UUID targetId;
    private int ticks;

    public TelekinesisData(float distance, LivingEntity target, int ticks) {
        this.distance = distance;
        this.targetId = target.getUUID();
        this.ticks = ticks;
    }

    public float getDistance() { return distance; }
    public int getTicks() { return ticks; }
    public void tick() { ticks++; }

    public LivingEntity getTarget(ServerLevel level) {
        return level.getEntity(targetId) instanceof LivingEntity living ? living : null;
    }
}
