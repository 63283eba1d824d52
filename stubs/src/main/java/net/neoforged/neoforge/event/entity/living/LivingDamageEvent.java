/*
 * Stand-in for NeoForge 21.1's LivingDamageEvent, holding only what the mod calls.
 */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Pre: damage about to be taken from health (may be changed). Post: what was taken. */
public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;
    protected float newDamage;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source, float originalDamage, float newDamage) {
        super(entity);
        this.source = source;
        this.newDamage = newDamage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public static class Pre extends LivingDamageEvent {
        public Pre(LivingEntity entity, DamageSource source, float damage) {
            super(entity, source, damage, damage);
        }

        public void setNewDamage(float damage) {
            newDamage = damage;
        }
    }

    public static class Post extends LivingDamageEvent {
        public Post(LivingEntity entity, DamageSource source, float originalDamage, float newDamage) {
            super(entity, source, originalDamage, newDamage);
        }
    }
}
