/*
 * Defines an unstackable, fire-resistant epic magic sword whose tier also supplies its attribute
 * bonuses and repair material, with the rift spell bound at level 1. Use first goes through the
 * item cooldown gate. The server then tries AxisWorld.useSword and, on success, sets an 8-tick
 * cooldown; when that declines, the normal MagicSwordItem use runs instead. The displayed name is
 * recoloured gold, no animation controllers are registered, and rendering goes through a lazily
 * created RiftCreatorRenderer.
 */
package com.velnelia.item;

import com.velnelia.axis.AxisWorld;
import com.velnelia.client.equipment.RiftCreatorRenderer;
import com.velnelia.registry.ChronoAttributes;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.registry.ChronoSpellRegistry;

import io.redspace.ironsspellbooks.api.item.weapons.ExtendedSwordItem;
import io.redspace.ironsspellbooks.api.item.weapons.MagicSwordItem;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellDataRegistryHolder;
import io.redspace.ironsspellbooks.item.weapons.AttributeContainer;
import io.redspace.ironsspellbooks.item.weapons.ExtendedWeaponTier;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A magic sword carrying the rift spell. Using it first tries the axis-world
 * sword action on a short cooldown and otherwise falls back to the normal
 * spell cast.
 */
public final class RiftCreatorItem extends MagicSwordItem implements GeoItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Repaired with chronomaly shards; boosts velnelia spell power and cooldown reduction. */
    public static final ExtendedWeaponTier TIER = new ExtendedWeaponTier(
            2600, 11.0F, -2.4F, 22, BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
            () -> Ingredient.of(new ItemLike[]{ChronoItemRegistry.CHRONOMALY_SHARD.get()}),
            new AttributeContainer[]{
                    new AttributeContainer(ChronoAttributes.VELNELIA_SPELL_POWER, 0.2,
                            AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
                    new AttributeContainer(AttributeRegistry.COOLDOWN_REDUCTION, 0.1,
                            AttributeModifier.Operation.ADD_MULTIPLIED_BASE)});

    public RiftCreatorItem(Properties properties) {
        // Rarity, fire resistance, stack size and the tier's attribute modifiers are applied to
        // the passed properties here, so whatever the caller set for these is overridden.
        super(TIER, properties.rarity(Rarity.EPIC)
                        .fireResistant()
                        .stacksTo(1)
                        .attributes(ExtendedSwordItem.createAttributes(TIER)),
                SpellDataRegistryHolder.of(
                        new SpellDataRegistryHolder(() -> ChronoSpellRegistry.RIFT_SPELL, 1)));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // While the cooldown runs, use passes without trying either the sword action or the spell
        // cast. The 8-tick cooldown set below therefore blocks everything for 0.4 seconds after a
        // sword action.
        if (player.getCooldowns().isOnCooldown(this)) {
            return InteractionResultHolder.pass(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // When useSword reports nothing done, the normal spell-casting use decides the result
            // and no cooldown is set here.
            if (!AxisWorld.useSword(serverPlayer)) return super.use(level, player, hand);
            player.getCooldowns().addCooldown(this, 8);
        } else if (!level.isClientSide()) {
            return super.use(level, player, hand);
        }
        // On the client neither path runs; success is returned so the hand swings, while the
        // server's result governs the actual effect.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public Component getName(ItemStack stack) {
        // copy() gives a fresh mutable component, so the gold style is applied to it rather than
        // to the component getName returned.
        return super.getName(stack).copy().withStyle(ChatFormatting.GOLD);
    }

    /**
     * Registers nothing, so this item drives no GeckoLib animation.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private RiftCreatorRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // Created on first request only, then reused for every later render.
                if (renderer == null) renderer = new RiftCreatorRenderer();
                return renderer;
            }
        });
    }
}
