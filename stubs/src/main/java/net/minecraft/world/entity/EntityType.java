/*
 * Stand-in for Minecraft 1.21.1's EntityType, holding only what the mod calls.
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** A kind of entity: its factory, category and size. Vanilla ones register under minecraft:<name>. */
public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    /**
     * Eye height comes out at 1.53 (0.85 of 1.8), while the game's player type sets 1.62.
     */
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).clientTrackingRange(32));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).clientTrackingRange(6));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block", Builder.<FallingBlockEntity>of(FallingBlockEntity::new, MobCategory.MISC).sized(0.98F, 0.98F).clientTrackingRange(10));
    public static final EntityType<Arrow> ARROW = register("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F).clientTrackingRange(4));
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display", Builder.<Display.BlockDisplay>of(Display.BlockDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F).clientTrackingRange(10));
    // Only compared against by the mod; the stand-in has no dragon or wither to create.
    public static final EntityType<Monster> ENDER_DRAGON = register("ender_dragon", Builder.<Monster>createNothing(MobCategory.MONSTER).sized(16.0F, 8.0F).clientTrackingRange(10));
    public static final EntityType<Monster> WITHER = register("wither", Builder.<Monster>createNothing(MobCategory.MONSTER).sized(0.9F, 3.5F).clientTrackingRange(10));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, int clientTrackingRange) {
        this.clientTrackingRange = clientTrackingRange;
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    /** A new entity of this type in the level, or null for types the host makes by other means. */
    public T create(Level level) { return factory.create(this, level); }

    /** How far (in chunks) clients are sent this entity. */
    public int clientTrackingRange() { return clientTrackingRange; }
    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public AABB getSpawnAABB(double x, double y, double z) { return dimensions.makeBoundingBox(x, y, z); }

    public boolean is(TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag); }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
            descriptionId = "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @SuppressWarnings("unchecked")
    @Override public T tryCast(Entity entity) { return entity.getType() == this ? (T) entity : null; }
    @Override public Class<? extends Entity> getBaseClass() { return Entity.class; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private int clientTrackingRange = 5;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((type, level) -> null, category); }

        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }

        public Builder<T> clientTrackingRange(int chunks) { clientTrackingRange = chunks; return this; }

        /**
         * The id is ignored here, while the game's build uses it to look up a data-fixer type.
         */
        public EntityType<T> build(String id) { return new EntityType<>(factory, category, dimensions, clientTrackingRange); }
    }
}
