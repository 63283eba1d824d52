/*
 * Stand-in for Minecraft 1.21.1's Player, holding only what the mod calls.
 */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** A player: profile, inventory (which backs the equipment slots), abilities, cooldowns, attack charge. */
public abstract class Player extends LivingEntity {
    private static final EntityDimensions STANDING_DIMENSIONS = EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    /**
     * All seven parts start shown and nothing here changes this field; in Minecraft the value is
     * synced data that starts at 0.
     */
    private int modelCustomisation = 0x7F;
    protected int attackStrengthTicker;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        refreshDimensions();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Omits luck, block interaction range and the mining attributes that Minecraft's player
        // also gets.
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public void onUpdateAbilities() {}
    public abstract boolean isCreative();
    @Override public abstract boolean isSpectator();
    /** Players with invulnerable abilities (creative, spectator) ignore damage that does not bypass it. */
    @Override public boolean isInvulnerableTo(DamageSource source) {
        // The drowning, fall, fire and freeze gamerule checks that Minecraft adds are absent here.
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
    @Override public boolean canBeSeenAsEnemy() { return !abilities.invulnerable && super.canBeSeenAsEnemy(); }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    /** No teams in the stand-in, so any player may harm any other. */
    public boolean canHarmPlayer(Player other) { return true; }
    public boolean isModelPartShown(PlayerModelPart part) { return (modelCustomisation & part.getMask()) == part.getMask(); }
    /** Right-handed, the client option's default (the stand-in has no client options). */
    @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    @Override public SoundSource getSoundSource() { return SoundSource.PLAYERS; }
    public void displayClientMessage(Component message, boolean overlay) {}

    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }
    public boolean canInteractWithEntity(AABB box, double extra) {
        double range = entityInteractionRange() + extra;
        return box.distanceToSqr(getEyePosition()) < range * range;
    }

    /** Mining speed on the block: the held item's speed, slowed by mining fatigue and by being airborne. */
    public float getDestroySpeed(BlockState state) {
        float speed = getMainHandItem().getDestroySpeed(state);
        MobEffectInstance fatigue = getEffect(MobEffects.DIG_SLOWDOWN);
        // Haste, efficiency, the break-speed attribute and the underwater slowdown are skipped;
        // fatigue amplifier 2 gives 0.3^3 = 0.027 here, where Minecraft uses 0.0027.
        if (fatigue != null) speed *= (float) Math.pow(0.3, Math.min(fatigue.getAmplifier() + 1, 4));
        return onGround() ? speed : speed / 5.0F;
    }
    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }

    public void startFallFlying() { setFallFlying(true); }
    public void stopFallFlying() { setFallFlying(false); }

    public float getCurrentItemAttackStrengthDelay() { return (float) (20.0 / getAttributeValue(Attributes.ATTACK_SPEED)); }
    public float getAttackStrengthScale(float partial) {
        return Math.clamp((attackStrengthTicker + partial) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** Hands and armour live in the inventory. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
        };
    }
    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
        }
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // Every pose but standing gets a 0.2 by 0.2 box in this stub, whereas Minecraft gives
        // crouching, swimming and fall-flying larger boxes, such as 0.6 by 1.5 when crouching.
        return pose == Pose.STANDING ? STANDING_DIMENSIONS : EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(pose == Pose.DYING ? 1.62F : 0.2F);
    }

    @Override
    public void tick() {
        super.tick();
        attackStrengthTicker++;
        cooldowns.tick();
    }
}
