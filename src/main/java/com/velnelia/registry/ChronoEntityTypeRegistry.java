/*
 * Declares every entity type of the mod as a deferred entry and registers the attribute sets of
 * the living ones. The three grid bosses share one class and differ by arena, so their factories
 * pass the arena along; the three room mobs share GridEncounterMob and differ by type, which the
 * mob reads back as its kind.
 */
package com.velnelia.registry;

import com.velnelia.entity.AxisEchoEntity;
import com.velnelia.entity.AxisPortalEntity;
import com.velnelia.entity.BranchDoubleEntity;
import com.velnelia.entity.ChronoDoubleEntity;
import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.entity.ForthcomingPageEntity;
import com.velnelia.entity.GridBoss;
import com.velnelia.entity.GridEncounterMob;
import com.velnelia.entity.ParadoxDecoyEntity;
import com.velnelia.entity.PhasingCreeper;
import com.velnelia.entity.PhasingEnderman;
import com.velnelia.entity.PhasingSkeleton;
import com.velnelia.entity.PhasingZombie;
import com.velnelia.entity.PlayerEchoEntity;
import com.velnelia.entity.PrimevalArrow;
import com.velnelia.entity.PrimevalBacktrackOrb;
import com.velnelia.entity.RiftMakerEntity;
import com.velnelia.entity.SchrodingerTestMageEntity;
import com.velnelia.entity.SpatialCutEntity;
import com.velnelia.entity.TachyonInterceptor;
import com.velnelia.entity.TimeDilationFieldEntity;
import com.velnelia.entity.TimeParadoxEntity;
import com.velnelia.tesseract.GridBossArenas;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ChronoEntityTypeRegistry {
    /**
     * Every holder below is queued here under the velnelia namespace and resolves only after
     * register attaches this to the mod bus.
     */
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "velnelia");

    // --- Bosses -------------------------------------------------------------
    public static final DeferredHolder<EntityType<?>, EntityType<GridBoss>> LIVING_TESSERACT =
            boss(GridBossArenas.Arena.EYE, 3.0F, 3.0F);
    /**
     * Boss holders take their registry name from arena.id(), so PRIMEVAL is registered under the
     * STASIS arena's id. Each width and height pair is the hitbox in blocks, for example 2.0 wide
     * by 4.0 tall here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GridBoss>> PRIMEVAL =
            boss(GridBossArenas.Arena.STASIS, 2.0F, 4.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<GridBoss>> FORTHCOMING =
            boss(GridBossArenas.Arena.TACHYON, 1.2F, 3.2F);
    /**
     * Unlike the bosses, the Rift Maker has its own class and a fixed name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RiftMakerEntity>> RIFT_MAKER =
            type("rift_maker", RiftMakerEntity::new, MobCategory.MONSTER, 1.4F, 3.0F);

    // --- Grid mobs ----------------------------------------------------------
    public static final DeferredHolder<EntityType<?>, EntityType<GridEncounterMob>> BRASS_SENTINEL =
            type(GridEncounterMob.Kind.SENTINEL.id, GridEncounterMob::new, MobCategory.MONSTER, 0.9F, 1.9F);
    /**
     * The three room mobs use the same GridEncounterMob::new factory, and only the Kind.id name
     * tells their types apart. Those ids must differ from each other and from every other name
     * here, because one DeferredRegister cannot register a name twice.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GridEncounterMob>> TIME_ANCHOR =
            type(GridEncounterMob.Kind.ANCHOR.id, GridEncounterMob::new, MobCategory.MONSTER, 1.2F, 1.6F);
    public static final DeferredHolder<EntityType<?>, EntityType<GridEncounterMob>> CHRONO_PARASITE =
            type(GridEncounterMob.Kind.PARASITE.id, GridEncounterMob::new, MobCategory.MONSTER, 0.75F, 1.0F);
    /**
     * A 0.9 cube, square in width and height.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TachyonInterceptor>> TACHYON_INTERCEPTOR =
            type("tachyon_interceptor", TachyonInterceptor::new, MobCategory.MONSTER, 0.9F, 0.9F);
    public static final DeferredHolder<EntityType<?>, EntityType<ChronomalyEntity>> CHRONOMALY =
            type("chronomaly", ChronomalyEntity::new, MobCategory.MONSTER, 0.7F, 1.4F);
    /**
     * The four phasing sizes are the vanilla zombie, skeleton, creeper and enderman boxes, and
     * their attribute sets below reuse the vanilla builders too.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PhasingZombie>> PHASING_ZOMBIE =
            type("phasing_zombie", PhasingZombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final DeferredHolder<EntityType<?>, EntityType<PhasingSkeleton>> PHASING_SKELETON =
            type("phasing_skeleton", PhasingSkeleton::new, MobCategory.MONSTER, 0.6F, 1.99F);
    public static final DeferredHolder<EntityType<?>, EntityType<PhasingCreeper>> PHASING_CREEPER =
            type("phasing_creeper", PhasingCreeper::new, MobCategory.MONSTER, 0.6F, 1.7F);
    public static final DeferredHolder<EntityType<?>, EntityType<PhasingEnderman>> PHASING_ENDERMAN =
            type("phasing_enderman", PhasingEnderman::new, MobCategory.MONSTER, 0.6F, 2.9F);
    /**
     * A MONSTER-category type whose attributes are the plain Monster base set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SchrodingerTestMageEntity>> SCHRODINGER_TEST_MAGE =
            type("schrodinger_test_mage", SchrodingerTestMageEntity::new, MobCategory.MONSTER, 0.6F, 1.8F);

    // --- Echoes and doubles -------------------------------------------------
    public static final DeferredHolder<EntityType<?>, EntityType<PlayerEchoEntity>> PLAYER_ECHO =
            type("player_echo", PlayerEchoEntity::new, MobCategory.MONSTER, 0.6F, 1.8F);
    /**
     * The decoy is MISC, not MONSTER like the echo, yet it is given the same PlayerEchoEntity
     * attribute set below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ParadoxDecoyEntity>> PARADOX_DECOY =
            type("paradox_decoy", ParadoxDecoyEntity::new, MobCategory.MISC, 0.6F, 1.8F);
    public static final DeferredHolder<EntityType<?>, EntityType<BranchDoubleEntity>> BRANCH_DOUBLE =
            type("branch_double", BranchDoubleEntity::new, MobCategory.MISC, 0.6F, 1.8F);
    /**
     * The doubles and echoes in this group share the 0.6 by 1.8 player-sized box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChronoDoubleEntity>> CHRONO_DOUBLE =
            type("chrono_double", ChronoDoubleEntity::new, MobCategory.MISC, 0.6F, 1.8F);
    public static final DeferredHolder<EntityType<?>, EntityType<AxisEchoEntity>> AXIS_ECHO =
            type("axis_echo", AxisEchoEntity::new, MobCategory.MISC, 0.6F, 1.8F);

    // --- Projectiles, rifts and markers -------------------------------------
    public static final DeferredHolder<EntityType<?>, EntityType<ForthcomingPageEntity>> FORTHCOMING_PAGE =
            type("forthcoming_page", ForthcomingPageEntity::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<PrimevalBacktrackOrb>> PRIMEVAL_BACKTRACK_ORB =
            type("primeval_backtrack_orb", PrimevalBacktrackOrb::new, MobCategory.MISC, 0.6F, 0.6F);
    public static final DeferredHolder<EntityType<?>, EntityType<PrimevalArrow>> PRIMEVAL_ARROW =
            type("primeval_arrow", PrimevalArrow::new, MobCategory.MISC, 0.5F, 0.5F);
    /**
     * A thin, tall box: 0.5 wide and 3.0 high.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpatialCutEntity>> SPATIAL_CUT =
            type("spatial_cut", SpatialCutEntity::new, MobCategory.MISC, 0.5F, 3.0F);
    /**
     * The largest non-boss box here, 2.0 wide and 3.0 high.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AxisPortalEntity>> AXIS_PORTAL =
            type("axis_portal", AxisPortalEntity::new, MobCategory.MISC, 2.0F, 3.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<TimeParadoxEntity>> TIME_PARADOX =
            type("time_paradox", TimeParadoxEntity::new, MobCategory.MISC, 1.0F, 1.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<TimeDilationFieldEntity>> TIME_DILATION_FIELD =
            type("time_dilation_field", TimeDilationFieldEntity::new, MobCategory.MISC, 1.0F, 1.0F);

    private ChronoEntityTypeRegistry() {}

    /**
     * The builder runs inside the supplier, so each EntityType is created only when the
     * entity-type registry event fires. The same name is used both as the registry key and as the
     * builder id, which keeps them in step. Width and height go straight to sized.
     */
    private static <T extends Entity> DeferredHolder<EntityType<?>, EntityType<T>> type(
            String name, EntityType.EntityFactory<T> factory, MobCategory category, float width, float height) {
        return ENTITY_TYPES.register(name, () -> EntityType.Builder.of(factory, category)
                .sized(width, height).build(name));
    }

    /**
     * The factory lambda captures arena, so every GridBoss that this type creates, whether spawned
     * or loaded, is constructed with that arena. The type's name is arena.id().
     */
    private static DeferredHolder<EntityType<?>, EntityType<GridBoss>> boss(
            GridBossArenas.Arena arena, float width, float height) {
        return type(arena.id(), (type, level) -> new GridBoss(type, level, arena),
                MobCategory.MONSTER, width, height);
    }

    /** The attribute sets of every living type; posted on the mod bus once the types exist. */
    private static void attributes(EntityAttributeCreationEvent event) {
        // The arena passed to GridBoss.attributes must be the one given to boss() for the same
        // holder (EYE, STASIS, TACHYON); otherwise a boss would spawn with another arena's stats.
        event.put(LIVING_TESSERACT.get(), GridBoss.attributes(GridBossArenas.Arena.EYE).build());
        event.put(PRIMEVAL.get(), GridBoss.attributes(GridBossArenas.Arena.STASIS).build());
        event.put(FORTHCOMING.get(), GridBoss.attributes(GridBossArenas.Arena.TACHYON).build());
        event.put(RIFT_MAKER.get(), RiftMakerEntity.createAttributes().build());
        // The same Kind pairing holds for the room mobs: the Kind used for the attributes must
        // match the one whose id named the type.
        event.put(BRASS_SENTINEL.get(), GridEncounterMob.attributes(GridEncounterMob.Kind.SENTINEL).build());
        event.put(TIME_ANCHOR.get(), GridEncounterMob.attributes(GridEncounterMob.Kind.ANCHOR).build());
        event.put(CHRONO_PARASITE.get(), GridEncounterMob.attributes(GridEncounterMob.Kind.PARASITE).build());
        event.put(TACHYON_INTERCEPTOR.get(), TachyonInterceptor.attributes().build());
        event.put(CHRONOMALY.get(), ChronomalyEntity.createAttributes().build());
        // The phasing mobs take the attribute sets of their vanilla counterparts without changes.
        event.put(PHASING_ZOMBIE.get(), Zombie.createAttributes().build());
        event.put(PHASING_SKELETON.get(), AbstractSkeleton.createAttributes().build());
        event.put(PHASING_CREEPER.get(), Creeper.createAttributes().build());
        event.put(PHASING_ENDERMAN.get(), EnderMan.createAttributes().build());
        event.put(SCHRODINGER_TEST_MAGE.get(), Monster.createMonsterAttributes().build());
        event.put(PLAYER_ECHO.get(), PlayerEchoEntity.createAttributes().build());
        // PARADOX_DECOY reuses the echo's attribute builder, not one of its own.
        event.put(PARADOX_DECOY.get(), PlayerEchoEntity.createAttributes().build());
        event.put(BRANCH_DOUBLE.get(), BranchDoubleEntity.createAttributes().build());
    }

    /**
     * The types are registered before the attributes listener is added. The listener calls get()
     * on each holder, which only works once the types are in the registry.
     */
    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        modBus.addListener(ChronoEntityTypeRegistry::attributes);
    }
}
