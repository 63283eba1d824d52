/*
 * A GeckoLib-animated magic rapier that carries the spatial cut spell and adds combat hooks for
 * player strikes. ignoreHurtCooldown clears the target's hurt cooldown on rapier melee hits so
 * quick repeated strikes all land. showImpact sends an impact trail payload after damage from
 * those hits or from spatial cut rifts. Main-hand swings send a swing trail. The client renderer
 * is built lazily through the GeoRenderProvider, and the instance cache backs the looping idle eye
 * animation.
 */
package com.velnelia.item;

import com.velnelia.client.equipment.WatcherRapierRenderer;
import com.velnelia.entity.SpatialCutEntity;
import com.velnelia.network.RapierTrailPayload;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.registry.ChronoSpellRegistry;

import io.redspace.ironsspellbooks.api.item.weapons.ExtendedSwordItem;
import io.redspace.ironsspellbooks.api.item.weapons.MagicSwordItem;
import io.redspace.ironsspellbooks.api.registry.SpellDataRegistryHolder;
import io.redspace.ironsspellbooks.item.weapons.AttributeContainer;
import io.redspace.ironsspellbooks.item.weapons.ExtendedWeaponTier;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class WatcherRapierItem extends MagicSwordItem implements GeoItem {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    /**
     * Repairs with tesseract face, uses the netherite incorrect-block tag and adds no extra
     * attribute containers. The same tier also feeds the sword attributes built in the
     * constructor.
     */
    private static final ExtendedWeaponTier TIER = new ExtendedWeaponTier(
            2400, 5.0F, 3.0F, 22, BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
            () -> Ingredient.of(ChronoItemRegistry.TESSERACT_FACE.get()), new AttributeContainer[0]);

    /**
     * GeckoLib animation state for this item instance, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public WatcherRapierItem(Properties properties) {
        // Builds an epic, fire-resistant, unstackable sword whose spell slot holds spatial cut at
        // level 1.
        super(TIER,
                properties.rarity(net.minecraft.world.item.Rarity.EPIC)
                        .fireResistant()
                        .stacksTo(1)
                        .attributes(ExtendedSwordItem.createAttributes(TIER)),
                SpellDataRegistryHolder.of(new SpellDataRegistryHolder(() -> ChronoSpellRegistry.SPATIAL_CUT_SPELL, 1)));
    }

    /**
     * Rapier strikes from a player clear the target's hurt cooldown.
     */
    public static void ignoreHurtCooldown(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer striker)) {
            return;
        }
        // Zeroing invulnerableTime clears the cooldown the target kept from its previous hit, so
        // consecutive rapier strikes are not ignored.
        if (isRapierStrike(event.getSource(), striker)) {
            event.getEntity().invulnerableTime = 0;
        }
    }

    public static void showImpact(LivingDamageEvent.Post event) {
        // Zero or negative final damage shows nothing, and only damage caused by a server player
        // is considered.
        if (event.getNewDamage() <= 0.0f || !(event.getSource().getEntity() instanceof ServerPlayer striker)) {
            return;
        }
        DamageSource source = event.getSource();
        if (source.is(SpatialCutEntity.RIFT_HIT) || isRapierStrike(source, striker)) {
            // The last argument tells the payload whether the hit came from a rift rather than a
            // melee strike.
            RapierTrailPayload.impact(striker, event.getEntity(), source.is(SpatialCutEntity.RIFT_HIT));
        }
    }

    private static boolean isRapierStrike(DamageSource source, net.minecraft.world.entity.player.Player striker) {
        // Only direct melee with the rapier in the main hand counts; projectiles fail the
        // direct-entity check.
        return source.is(DamageTypes.PLAYER_ATTACK)
                && source.getDirectEntity() == striker
                && isHeld(striker.getMainHandItem());
    }

    @Override
    public boolean onEntitySwing(ItemStack stack, net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.InteractionHand hand) {
        // Only main-hand swings by players send a trail; other entities and off-hand swings send
        // nothing.
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND
                && entity instanceof net.minecraft.world.entity.player.Player player) {
            RapierTrailPayload.swing(player);
        }
        // Returning false lets the normal swing continue as usual.
        return false;
    }

    public static boolean isHeld(ItemStack stack) {
        return stack.getItem() instanceof WatcherRapierItem;
    }

    public static boolean isHeldBy(net.minecraft.world.entity.LivingEntity entity) {
        // Checks both hands, unlike isRapierStrike, which looks only at the main hand.
        return isHeld(entity.getMainHandItem()) || isHeld(entity.getOffhandItem());
    }

    @Override
    public Component getName(ItemStack stack) {
        // The name is copied before styling so the component returned by the parent is not
        // recoloured.
        return super.getName(stack).copy().withStyle(ChatFormatting.AQUA);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The eye controller uses zero transition ticks and keeps the idle loop running.
        controllers.add(new AnimationController<>(this, "eye", 0, state -> state.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private WatcherRapierRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is made on the first request and then reused, so it is only built
                // where rendering actually asks for it.
                if (renderer == null) {
                    renderer = new WatcherRapierRenderer();
                }
                return renderer;
            }
        });
    }
}
