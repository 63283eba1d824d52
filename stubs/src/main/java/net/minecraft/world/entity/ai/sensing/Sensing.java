/*
 * Stand-in for Minecraft 1.21.1's Sensing, holding only what the mod calls.
 */
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Line-of-sight questions for a mob's AI. */
public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) { this.mob = mob; }

    public boolean hasLineOfSight(Entity entity) { return mob.hasLineOfSight(entity); }
}
