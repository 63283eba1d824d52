/*
 * Stand-in for Iron's Spells's EntityRegistry, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.entity.spells.EarthquakeAoe;
import io.redspace.ironsspellbooks.entity.spells.black_hole.BlackHole;
import io.redspace.ironsspellbooks.entity.spells.small_magic_arrow.SmallMagicArrow;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class EntityRegistry {
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, IronsSpellbooks.MODID);

    public static final DeferredHolder<EntityType<?>, EntityType<BlackHole>> BLACK_HOLE = ENTITIES.register("black_hole",
            () -> EntityType.Builder.<BlackHole>of(BlackHole::new, MobCategory.MISC).sized(2, 2).build("black_hole"));
    public static final DeferredHolder<EntityType<?>, EntityType<EarthquakeAoe>> EARTHQUAKE_AOE = ENTITIES.register("earthquake_aoe",
            () -> EntityType.Builder.<EarthquakeAoe>of(EarthquakeAoe::new, MobCategory.MISC).sized(1, 0.5F).build("earthquake_aoe"));
    public static final DeferredHolder<EntityType<?>, EntityType<SmallMagicArrow>> SMALL_MAGIC_ARROW = ENTITIES.register("small_magic_arrow",
            () -> EntityType.Builder.<SmallMagicArrow>of(SmallMagicArrow::new, MobCategory.MISC).sized(0.5F, 0.5F).build("small_magic_arrow"));

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
