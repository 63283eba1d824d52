/*
 * Stand-in for Minecraft 1.21.1's Mob, holding only what the mod calls.
 */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * A mob with goals, a target, navigation (no pathfinding: paths are straight lines) and look control.
 * The server AI step ticks the target and goal selectors, then customServerAiStep().
 */
public abstract class Mob extends LivingEntity implements Targeting {
    protected int xpReward;
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected final PathNavigation navigation;
    protected final LookControl lookControl;
    private final Sensing sensing;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1.0F;
    private boolean persistenceRequired, noAi, leftHanded, aggressive, canPickUpLoot;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this, level);
        this.lookControl = new LookControl(this);
        this.sensing = new Sensing(this);
        if (level != null && !level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {}
    protected void customServerAiStep() {}

    @Override
    protected final void serverAiStep() {
        if (noAi) return;
        // As in the game: full goal selection every other tick, in between only goals that ask for it.
        boolean full = (tickCount + getId()) % 2 == 0 || tickCount <= 1;
        // Sensing is never ticked and there is no move or jump control here, unlike the game's AI
        // step.
        targetSelector.tick(full);
        goalSelector.tick(full);
        navigation.tick();
        customServerAiStep();
        lookControl.tick();
    }

    /** Turns the body and head toward the entity, by at most the given degrees. */
    public void lookAt(Entity entity, float maxYRot, float maxXRot) {
        double dx = entity.getX() - getX(), dz = entity.getZ() - getZ();
        // The middle of the target's box is used even for living targets, where the game aims at
        // their eye height.
        double dy = (entity.getBoundingBox().minY + entity.getBoundingBox().maxY) / 2.0 - getEyeY();
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        float pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG);
        setXRot(getXRot() + Mth.clamp(Mth.wrapDegrees(pitch - getXRot()), -maxXRot, maxXRot));
        setYRot(getYRot() + Mth.clamp(Mth.wrapDegrees(yaw - getYRot()), -maxYRot, maxYRot));
    }
    public boolean isWithinRestriction(BlockPos pos) {
        return restrictRadius < 0.0F || restrictCenter.distSqr(pos) < restrictRadius * restrictRadius;
    }
    public void restrictTo(BlockPos center, int radius) { restrictCenter = center; restrictRadius = radius; }

    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public Sensing getSensing() { return sensing; }

    @Override public LivingEntity getTarget() { return target; }
    /** Sets the target after LivingChangeTargetEvent, which may cancel it or swap the new target. */
    public void setTarget(LivingEntity target) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target));
        if (!event.isCanceled()) this.target = event.getNewAboutToBeSetTarget();
    }

    public boolean doHurtTarget(Entity target) {
        // Only the attack damage attribute counts here, with no enchantment bonus, attack
        // knockback or weapon effects as in the game.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hit = target.hurt(damageSources().mobAttack(this), damage);
        if (hit) setLastHurtMob(target);
        return hit;
    }
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        double reach = Math.sqrt(2.04) - 0.6;
        return getBoundingBox().inflate(reach, 0.0, reach).intersects(target.getBoundingBox());
    }

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData spawnData) {
        // No random follow-range spawn bonus is added, unlike the game.
        setLeftHanded(random.nextFloat() < 0.05F);
        return spawnData;
    }
    protected boolean shouldDespawnInPeaceful() { return false; }
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return true; }
    /** Gone in peaceful if it should be; else, unless persistent, gone when no player is within 128 blocks. */
    @Override public void checkDespawn() {
        if (level() instanceof ServerLevel server && server.getDifficulty() == Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
            discard();
        } else if (!persistenceRequired) {
            // Only the far rule runs here, while the game also despawns idle mobs at random beyond
            // 32 blocks.
            Entity player = level().getNearestPlayer(this, -1.0);
            if (player != null && player.distanceToSqr(this) > 128.0 * 128.0 && removeWhenFarAway(player.distanceToSqr(this))) discard();
        }
    }

    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isLeftHanded() { return leftHanded; }
    public void setLeftHanded(boolean leftHanded) { this.leftHanded = leftHanded; }
    @Override public HumanoidArm getMainArm() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
    public boolean canPickUpLoot() { return canPickUpLoot; }
    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
    /** Plain mobs have no baby form; kinds that do (Zombie) keep it. */
    public void setBaby(boolean baby) {}
    protected SoundEvent getAmbientSound() { return null; }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    /** Drops equipment by slot chance (default 8.5%); a chance above 1 always drops. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = dropChances.getOrDefault(slot, 0.085F);
            if (!stack.isEmpty() && (recentlyHit || chance > 1.0F) && random.nextFloat() < chance) {
                // Drops keep full durability and curses of vanishing are not checked, unlike the
                // game.
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        leftHanded = tag.getBoolean("LeftHanded");
        noAi = tag.getBoolean("NoAI");
    }
}
