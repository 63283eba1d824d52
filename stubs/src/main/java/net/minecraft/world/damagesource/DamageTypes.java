/*
 * Stand-in for Minecraft 1.21.1's DamageTypes, holding only what the mod calls.
 */
package net.minecraft.world.damagesource;

import java.util.function.BiConsumer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> FALLING_ANVIL = key("falling_anvil");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** Hands every vanilla type above to the registry being built (the server's RegistryAccess). */
    public static void bootstrap(BiConsumer<ResourceKey<DamageType>, DamageType> register) {
        // The game's bootstrap registers through a BootstrapContext and also gives these types
        // damage scaling and effects; here each gets only its message id and exhaustion.
        register.accept(GENERIC, new DamageType("generic", 0.0F));
        register.accept(MAGIC, new DamageType("magic", 0.0F));
        register.accept(EXPLOSION, new DamageType("explosion", 0.1F));
        register.accept(FALLING_ANVIL, new DamageType("anvil", 0.1F));
        register.accept(INDIRECT_MAGIC, new DamageType("indirectMagic", 0.0F));
        register.accept(MOB_ATTACK, new DamageType("mob", 0.1F));
        register.accept(PLAYER_ATTACK, new DamageType("player", 0.1F));
        register.accept(FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0.0F));
        register.accept(GENERIC_KILL, new DamageType("genericKill", 0.0F));
    }
}
