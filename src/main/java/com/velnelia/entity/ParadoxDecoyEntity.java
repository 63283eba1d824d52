/*
 * A server-side decoy body that stands still in place of the entity that set it up, and it only
 * works once configure has been called. For a player owner it copies the skin and name, and each
 * tick it copies body and head rotation, main arm and equipment, sending the equipment to clients
 * through its own synced item slots. For a grid encounter mob it shows as a parasite instead, and
 * that changes its size. A synced surface direction reshapes its bounding box under altered
 * gravity. It is discarded when its time runs out or its owner is gone, and any real hit is handed
 * to ParadoxDecoys.trigger instead of costing health.
 */
package com.velnelia.entity;

import com.velnelia.tesseract.GridGravity;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Short-lived copy of its owner that has no goals of its own and bursts when struck. */
public final class ParadoxDecoyEntity extends PlayerEchoEntity implements GeoEntity {
    /**
     * Appearance code: 0 (the default) is a player copy, 1 a parasite and 2 a projected parasite.
     * Only configure sets it, and any non-zero value switches to the parasite size.
     */
    private static final EntityDataAccessor<Integer> APPEARANCE =
            SynchedEntityData.defineId(ParadoxDecoyEntity.class, EntityDataSerializers.INT);
    /**
     * Stores the gravity "down" direction as its 3D data value, so clients can rebuild the same
     * rotated bounding box.
     */
    private static final EntityDataAccessor<Integer> FACE =
            SynchedEntityData.defineId(ParadoxDecoyEntity.class, EntityDataSerializers.INT);
    /**
     * The parasite hitbox is 0.75 wide and 1.0 tall, and it replaces the type's own size whenever
     * isParasite is true.
     */
    private static final EntityDimensions PARASITE_SIZE = EntityDimensions.scalable(0.75F, 1.0F);

    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.chrono_parasite.idle");
    private static final RawAnimation CLOCK = RawAnimation.begin()
            .thenLoop("animation.chrono_parasite.clock");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Each visualSlot() call registers a new synced ID, so each of the six slots gets its own key.
     * Clients read these copies instead of real equipment.
     */
    private static final Map<EquipmentSlot, EntityDataAccessor<ItemStack>> VISUAL_EQUIPMENT =
            Map.of(EquipmentSlot.MAINHAND, visualSlot(), EquipmentSlot.OFFHAND, visualSlot(),
                    EquipmentSlot.HEAD, visualSlot(), EquipmentSlot.CHEST, visualSlot(),
                    EquipmentSlot.LEGS, visualSlot(), EquipmentSlot.FEET, visualSlot());

    /**
     * Stays null until configure runs. tickEcho discards a decoy that has no owner, and hurt
     * ignores damage to it.
     */
    private UUID ownerId;
    /**
     * An absolute game time, not a tick count. tickEcho discards the decoy once the server time
     * reaches it.
     */
    private long expires;
    private float blastDamage;

    public ParadoxDecoyEntity(EntityType<? extends PlayerEchoEntity> type, Level level) {
        super(type, level);
        // The decoy hovers where it was placed and is kept through despawn checks. Its base armor
        // of zero does not matter, because hurt never applies damage.
        setNoGravity(true);
        setPersistenceRequired();
        getAttribute(Attributes.ARMOR).setBaseValue(0.0);
    }

    /**
     * spawn calls this before moveTo and addFreshEntity. Only a Player source fills the name, skin
     * and equipment; any other source besides GridEncounterMob leaves APPEARANCE at 0.
     */
    void configure(LivingEntity source, Direction down, long expireAt, float damage) {
        ownerId = source.getUUID();
        expires = expireAt;
        blastDamage = damage;
        entityData.set(FACE, down.get3DDataValue());
        if (source instanceof Player player) {
            setSkinOwner(player);
            setCustomName(Component.literal(player.getGameProfile().getName()));
            setCustomNameVisible(true);
            syncAppearance(player);
        } else if (source instanceof GridEncounterMob mob) {
            entityData.set(APPEARANCE, mob.isProjection() ? 2 : 1);
        }
    }

    public boolean isParasite() {
        // Returns false while entityData is still null, so size lookups made before the synced
        // data exists fall back to the normal size.
        return entityData != null && entityData.get(APPEARANCE) != 0;
    }

    public boolean isProjectedParasite() {
        return entityData.get(APPEARANCE) == 2;
    }

    public Direction surface() {
        // Falls back to DOWN while entityData is null, and in that case makeBoundingBox uses the
        // standard box.
        return entityData == null
                ? Direction.DOWN
                : Direction.from3DDataValue(entityData.get(FACE));
    }

    UUID ownerId() {
        return ownerId;
    }

    float blastDamage() {
        return blastDamage;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(APPEARANCE, 0)
                .define(FACE, Direction.DOWN.get3DDataValue());
        // Every visual slot starts empty until syncAppearance fills it from a player owner.
        VISUAL_EQUIPMENT.values().forEach(slot -> builder.define(slot, ItemStack.EMPTY));
    }

    private static EntityDataAccessor<ItemStack> visualSlot() {
        return SynchedEntityData.defineId(ParadoxDecoyEntity.class,
                EntityDataSerializers.ITEM_STACK);
    }

    public ItemStack getVisualItem(EquipmentSlot slot) {
        var key = VISUAL_EQUIPMENT.get(slot);
        return key != null && entityData != null ? entityData.get(key) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        // On the client the rendered equipment comes from the synced copies. The server still
        // answers with the decoy's own slots.
        return level().isClientSide() ? getVisualItem(slot) : super.getItemBySlot(slot);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (APPEARANCE.equals(key)) {
            // A change of appearance arrives after spawn on the client, so the dimensions must be
            // recomputed to pick up PARASITE_SIZE.
            refreshDimensions();
        }
        if (FACE.equals(key)) {
            // A new surface direction only changes the box orientation, so the box is rebuilt
            // without changing the dimensions.
            setBoundingBox(makeBoundingBox());
        }
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return isParasite() ? PARASITE_SIZE : super.getDefaultDimensions(pose);
    }

    @Override
    protected AABB makeBoundingBox() {
        var down = surface();
        if (down == Direction.DOWN) {
            return super.makeBoundingBox();
        }
        // Centres the rotated box half a height above the position, with height and width laid out
        // along the given down direction.
        return GridGravity.boundsAt(position().add(0.0, getBbHeight() / 2.0F, 0.0),
                down, getBbHeight(), getBbWidth());
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void tickEcho() {
        // The owner is looked up only in this decoy's own level. An owner that is in another
        // dimension, dead or missing makes the decoy vanish at once.
        if (level() instanceof ServerLevel server) {
            if (server.getGameTime() >= expires || ownerId == null
                    || !(server.getEntity(ownerId) instanceof LivingEntity owner)
                    || !owner.isAlive()) {
                discard();
                return;
            }
            if (owner instanceof Player player) {
                syncAppearance(player);
            }
        }
        // Velocity is cleared every tick on both sides, so knockback and other pushes never move
        // the decoy.
        setDeltaMovement(Vec3.ZERO);
    }

    private void syncAppearance(Player owner) {
        setYRot(owner.yBodyRot);
        setYBodyRot(owner.yBodyRot);
        setYHeadRot(owner.getYHeadRot());
        setXRot(owner.getXRot());
        setLeftHanded(owner.getMainArm() == HumanoidArm.LEFT);
        VISUAL_EQUIPMENT.forEach((slot, key) -> {
            var item = owner.getItemBySlot(slot);
            // Sets the value only when the stack differs, which avoids resyncing every tick. The
            // copy keeps the synced value from sharing the owner's live stack.
            if (!ItemStack.matches(item, entityData.get(key))) {
                entityData.set(key, item.copy());
            }
        });
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Zero or negative damage, client calls, removed decoys and unconfigured decoys do
        // nothing. Otherwise trigger detonates the decoy and always reports the hit as taken.
        if (amount <= 0.0F || isRemoved()
                || !(level() instanceof ServerLevel server) || ownerId == null) {
            return false;
        }
        return ParadoxDecoys.trigger(server, this, source);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Both controllers loop at the same time with no transition, so the idle and clock
        // animations play together.
        controllers.add(new AnimationController<>(this, "idle", 0, state ->
                state.setAndContinue(IDLE)));
        controllers.add(new AnimationController<>(this, "clock", 0, state ->
                state.setAndContinue(CLOCK)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
