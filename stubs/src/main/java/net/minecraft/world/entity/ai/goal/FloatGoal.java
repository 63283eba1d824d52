/*
 * Stand-in for Minecraft 1.21.1's FloatGoal, holding only what the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

/** Keeps jumping while in water. */
public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) { this.mob = mob; setFlags(EnumSet.of(Flag.JUMP)); }

    @Override public boolean canUse() { return mob.isInWater(); }
    @Override public boolean requiresUpdateEveryTick() { return true; }
    @Override public void tick() { mob.setJumping(mob.getRandom().nextFloat() < 0.8F); }
    @Override public void stop() { mob.setJumping(false); }
}
