/*
 * Stand-in for Minecraft 1.21.1's DamageSources, holding only what the mod calls.
 */
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;

/** Makes sources of the vanilla damage types; each level holds one built from its RegistryAccess. */
public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registries) { this.damageTypes = registries.registryOrThrow(Registries.DAMAGE_TYPE); }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(damageTypes.getHolderOrThrow(key)); }
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource indirectMagic(Entity cause, Entity owner) { return new DamageSource(damageTypes.getHolderOrThrow(DamageTypes.INDIRECT_MAGIC), cause, owner); }
    public DamageSource anvil(Entity entity) { return new DamageSource(damageTypes.getHolderOrThrow(DamageTypes.FALLING_ANVIL), entity); }
    /** Blast damage from the exploding entity (a creeper, say), or from no entity. */
    public DamageSource explosion(Explosion explosion) {
        Entity source = explosion.getDirectSourceEntity();
        return new DamageSource(damageTypes.getHolderOrThrow(DamageTypes.EXPLOSION), source, source);
    }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(damageTypes.getHolderOrThrow(DamageTypes.MOB_ATTACK), mob); }
}
