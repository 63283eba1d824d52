/*
 * Stand-in for Minecraft 1.21.1's LivingEntity, holding only what the mod calls.
 */
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * Health, effects, attributes (from the type's supplier in DefaultAttributes) and equipment.
 * hurt() posts LivingIncomingDamageEvent, LivingDamageEvent.Pre/Post; die() posts LivingDeathEvent.
 * travel() does nothing: the stand-in has no physics.
 */
public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    private final AttributeSupplier attributeSupplier;
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final CombatTracker combatTracker = new CombatTracker(this);
    public int hurtTime, hurtDuration, deathTime;
    protected boolean dead;
    protected float lastHurt;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public float attackAnim, oAttackAnim;
    protected boolean jumping;
    public float xxa, yya, zza;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp, lastHurtMobTimestamp;
    private Entity lastHurtMob;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private float speed;
    private boolean fallFlying;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributeSupplier = DefaultAttributes.getSupplier(type);
        setHealth(getMaxHealth());
        this.yHeadRot = this.yBodyRot = getYRot();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(DATA_HEALTH_ID, 1.0F); }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.GRAVITY).add(Attributes.JUMP_STRENGTH);
    }

    // --- attributes and health --------------------------------------------------
    /** This entity's instance of the attribute, or null when its type does not have it. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute.value(), a -> attributeSupplier.createInstance(attribute));
    }
    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.getValue();
    }
    private double attributeOr(Holder<Attribute> attribute, double fallback) {
        AttributeInstance instance = getAttribute(attribute);
        return instance == null ? fallback : instance.getValue();
    }
    public int getArmorValue() { return (int) Math.floor(attributeOr(Attributes.ARMOR, 0.0)); }
    @Override protected double getDefaultGravity() { return attributeOr(Attributes.GRAVITY, 0.08); }

    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }
    public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Math.clamp(health, 0.0F, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (!event.isCanceled() && event.getAmount() > 0.0F && getHealth() > 0.0F) setHealth(getHealth() + event.getAmount());
    }

    // --- damage and death -------------------------------------------------------
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike the game's hurt, there is no shield blocking and no totem of undying check before
        // death.
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        float dealt = amount;
        // The game's 20-tick invulnerability: during its first half only a bigger hit counts, by the excess.
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            invulnerableTime = 20;
            hurtDuration = hurtTime = 10;
        }
        lastHurt = amount;
        actuallyHurt(source, dealt);
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        Entity direct = source.getDirectEntity();
        if (direct != null && !source.is(DamageTypeTags.NO_KNOCKBACK)) {
            knockback(0.4, direct.getX() - getX(), direct.getZ() - getZ());
            hurtMarked = true;
        }
        if (isDeadOrDying()) die(source);
        else playSound(getHurtSound(source));
        return true;
    }

    /** Armour reduction (CombatRules without toughness), then LivingDamageEvent.Pre/Post around the loss. */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            float armor = getArmorValue();
            float effective = Math.clamp(armor - amount / 2.0F, armor * 0.2F, 20.0F);
            amount *= 1.0F - effective / 25.0F;
        }
        // No Resistance effect, protection enchantments or absorption hearts reduce the damage
        // here, unlike the game.
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount));
        float damage = pre.getNewDamage();
        if (damage <= 0.0F) return;
        combatTracker.recordDamage(source, damage);
        setHealth(getHealth() - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, damage));
    }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) return;
        strength = event.getStrength() * (1.0 - attributeOr(Attributes.KNOCKBACK_RESISTANCE, 0.0));
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(event.getRatioX(), 0.0, event.getRatioZ()).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - push.z);
    }

    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        dead = true;
        playSound(getDeathSound());
        // Only custom loot drops here, with no loot table or experience as in the game. Recently
        // hit here means any remembered attacking mob, where the game needs a recent player hit.
        if (level() instanceof ServerLevel server && shouldDropLoot()) dropCustomDeathLoot(server, source, lastHurtByMob != null);
        setPose(Pose.DYING);
    }
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }
    protected boolean shouldDropLoot() { return !isBaby(); }
    public boolean shouldDropExperience() { return !isBaby(); }
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}
    /** Counts the death animation; removes the entity after 20 ticks. */
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    /** The last entity this one hurt. */
    public LivingEntity getLastHurtMob() { return lastHurtMob instanceof LivingEntity living ? living : null; }
    public void setLastHurtMob(Entity entity) { lastHurtMob = entity; lastHurtMobTimestamp = tickCount; }
    public CombatTracker getCombatTracker() { return combatTracker; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    /**
     * Unlike the game, a player target is not refused in peaceful difficulty.
     */
    public boolean canAttack(LivingEntity target) { return target.canBeSeenAsEnemy(); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && isAlive() && !isSpectator(); }
    public boolean isBaby() { return false; }
    public boolean isSleeping() { return getPose() == Pose.SLEEPING; }
    public boolean isFallFlying() { return fallFlying; }
    protected void setFallFlying(boolean fallFlying) { this.fallFlying = fallFlying; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }
    /**
     * Empty here, while in the game this pushes apart overlapping entities.
     */
    protected void pushEntities() {}

    // --- effects ----------------------------------------------------------------
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }
    /**
     * Always true here, while the game refuses some effects by entity kind, such as poison and
     * regeneration on undead.
     */
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    public final boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    /** Adds the effect, or merges it into a present one of the same kind; false if not accepted or unchanged. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance present = activeEffects.get(effect.getEffect().value());
        // No MobEffectEvent is posted and the effect's attribute modifiers are not applied, unlike
        // the game.
        if (present == null) {
            activeEffects.put(effect.getEffect().value(), effect);
            return true;
        }
        return present.update(effect);
    }
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect.value()) != null; }
    protected void tickEffects() { activeEffects.values().removeIf(effect -> !effect.tick()); }

    // --- equipment and hands ----------------------------------------------------
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    /** Moves the attribute modifiers of changed equipment: the old stack's off, the new stack's on. */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack old = lastEquipment.getOrDefault(slot, ItemStack.EMPTY), now = getItemBySlot(slot);
            // No LivingEquipmentChangeEvent is posted and nothing is sent to clients, unlike the
            // game.
            if (ItemStack.matches(old, now)) continue;
            old.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.removeModifier(modifier.id());
            });
            now.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) { instance.removeModifier(modifier.id()); instance.addTransientModifier(modifier); }
            });
            lastEquipment.put(slot, now.copy());
        }
    }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(slotFor(hand)); }
    private static EquipmentSlot slotFor(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }
    public abstract HumanoidArm getMainArm();

    public void swing(InteractionHand hand) {
        // Swing length is fixed at 6 ticks here, while the game changes it with Haste and Mining
        // Fatigue and sends the swing to clients.
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }
    protected void updateSwingTime() {
        if (swinging && ++swingTime >= 6) { swingTime = 0; swinging = false; }
        else if (!swinging) swingTime = 0;
        attackAnim = swingTime / 6.0F;
    }

    /** Starts using the held item for its use duration, unless LivingEntityUseItemEvent.Start is cancelled. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        LivingEntityUseItemEvent.Start event = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this)));
        if (event.isCanceled()) return;
        useItem = stack;
        useItemRemaining = event.getDuration();
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }

    // --- rotation and movement state --------------------------------------------
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    @Override public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public float getJumpPower() {
        MobEffectInstance boost = getEffect(MobEffects.JUMP);
        // No block jump factor applies, so honey does not lower the jump as it does in the game.
        return (float) attributeOr(Attributes.JUMP_STRENGTH, 0.42) + (boost == null ? 0.0F : 0.1F * (boost.getAmplifier() + 1));
    }
    /** Sets the upward motion of a jump (the stand-in does not move the entity by it). */
    public void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(getJumpPower(), motion.y), motion.z);
        // Sprinting adds no forward boost here, unlike the game.
        hasImpulse = true;
    }
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        return to.distanceTo(from) <= 128.0 && level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }
    public void calculateEntityAnimation(boolean includeHeight) {
        double dx = getX() - xo, dy = includeHeight ? getY() - yo : 0.0, dz = getZ() - zo;
        walkAnimation.update((float) Math.min(Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0, 1.0), 0.4F);
    }
    @Override public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }
    protected EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }

    // --- ticking ----------------------------------------------------------------
    @Override
    public void baseTick() {
        oAttackAnim = attackAnim;
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying()) tickDeath();
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        if (lastHurtMob != null && (!lastHurtMob.isAlive() || tickCount - lastHurtMobTimestamp > 100)) lastHurtMob = null;
        combatTracker.recheckStatus();
        tickEffects();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) detectEquipmentUpdates();
        // At zero the use just stops, while the game finishes the item (for example eating it) and
        // posts the Finish event.
        if (isUsingItem() && --useItemRemaining <= 0) stopUsingItem();
        aiStep();
        updateSwingTime();
    }

    /** The AI step: serverAiStep() where this side runs the AI, then travel() with the input. */
    public void aiStep() {
        if (isEffectiveAi() && !isDeadOrDying()) serverAiStep();
        travel(new Vec3(xxa, yya, zza));
    }
    protected void serverAiStep() {}
    public void travel(Vec3 input) {}

    // --- saving -----------------------------------------------------------------
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        ListTag attributeList = new ListTag();
        attributes.forEach((attribute, instance) -> {
            if (instance == null) return;
            CompoundTag entry = new CompoundTag();
            entry.putString("id", BuiltInRegistries.ATTRIBUTE.getKey(attribute).toString());
            // Only base values are saved here, not the modifiers the game also stores.
            entry.putDouble("base", instance.getBaseValue());
            attributeList.add(entry);
        });
        tag.put("attributes", attributeList);
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance effect : activeEffects.values()) effects.add(effect.save());
            tag.put("active_effects", effects);
        }
        // The game's LivingEntity saves no Equipment list (Mob uses ArmorItems and HandItems), so
        // these saves do not match its format.
        ListTag items = new ListTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) items.add(getItemBySlot(slot).saveOptional(registryAccess()));
        tag.put("Equipment", items);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        ListTag attributeList = tag.getList("attributes", Tag.TAG_COMPOUND);
        for (int i = 0; i < attributeList.size(); i++) {
            CompoundTag entry = attributeList.getCompound(i);
            BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(entry.getString("id"))).ifPresent(holder -> {
                AttributeInstance instance = getAttribute(holder);
                if (instance != null) instance.setBaseValue(entry.getDouble("base"));
            });
        }
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        activeEffects.clear();
        ListTag effects = tag.getList("active_effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < effects.size(); i++) {
            MobEffectInstance effect = MobEffectInstance.load(effects.getCompound(i));
            if (effect != null) activeEffects.put(effect.getEffect().value(), effect);
        }
        ListTag items = tag.getList("Equipment", Tag.TAG_COMPOUND);
        List<EquipmentSlot> slots = List.of(EquipmentSlot.values());
        for (int i = 0; i < items.size() && i < slots.size(); i++)
            setItemSlot(slots.get(i), ItemStack.parseOptional(registryAccess(), items.getCompound(i)));
    }
}
