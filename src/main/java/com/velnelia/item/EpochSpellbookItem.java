/*
 * Defines a twelve-slot spell book item, animated and rendered through GeckoLib, whose era picks
 * both its model and what its tooltip adds. In the future era the tooltip gets one coloured line
 * per school from EpochBookCasting.schoolPoints. In the past era it gets a single 30-point line
 * for the remembered school, and nothing if there is none. The era's model string feeds the
 * animation name as well as the model and texture paths, so all three must exist under that name.
 */
package com.velnelia.item;

import com.velnelia.client.equipment.ClockworkGeoModel;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.item.SpellBook;
import io.redspace.ironsspellbooks.registries.ComponentRegistry;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A 12-slot spell book in a future or past era; its tooltip lists the
 * school bonuses it grants.
 */
public final class EpochSpellbookItem extends SpellBook implements GeoItem {
    public enum Era {
        FUTURE("unwritten_future"),
        PAST("hourglass_book");

        /**
         * Asset key reused for the animation name and the model and texture paths, for example
         * textures/item/hourglass_book_model.png for the past era.
         */
        final String model;

        Era(String model) { this.model = model; }
    }

    private final Era era;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public EpochSpellbookItem(Era era, Properties properties) {
        // The book's slot count and the container capacity are both 12. The container is set as a
        // default component, so every new stack starts with it.
        super(12, properties.component(ComponentRegistry.SPELL_CONTAINER,
                ISpellContainer.create(12, true, true)));
        this.era = era;
    }

    public Era era() {
        return era;
    }

    @Override
    public void appendHoverText(ItemStack book, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag advanced) {
        super.appendHoverText(book, context, tooltip, advanced);
        if (era == Era.FUTURE) {
            EpochBookCasting.schoolPoints(book).forEach((school, points) ->
                    tooltip.add(bonus(school, points.intValue())));
        } else {
            SchoolType school = EpochBookCasting.rememberedSchool(book);
            if (school != null) tooltip.add(bonus(school, 30));
        }
    }

    private static Component bonus(SchoolType school, int points) {
        // Targeting colour components are floats. Each is clamped to 0..1 and scaled to 0..255
        // before packing as 0xRRGGBB; for example (1.0, 0.5, 0.0) gives 255<<16 | 127<<8 | 0 =
        // 0xFF7F00.
        Vector3f color = school.getTargetingColor();
        int rgb = ((int) (Math.clamp(color.x, 0f, 1f) * 255) << 16)
                | ((int) (Math.clamp(color.y, 0f, 1f) * 255) << 8)
                | (int) (Math.clamp(color.z, 0f, 1f) * 255);
        return Component.translatable("item.velnelia.epoch_book.school_power",
                school.getDisplayName(), points).withColor(rgb);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Loops animation.<model>.cycle, for example animation.unwritten_future.cycle, with a
        // zero-tick transition so it starts immediately.
        RawAnimation cycle = RawAnimation.begin().thenLoop("animation." + era.model + ".cycle");
        controllers.add(new AnimationController<>(this, "emblem", 0,
                state -> state.setAndContinue(cycle)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private GeoItemRenderer<EpochSpellbookItem> renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // Built lazily on first request and reused afterwards, so the renderer only exists
                // where rendering is asked for.
                if (renderer == null) {
                    renderer = new GeoItemRenderer<>(new ClockworkGeoModel<>(
                            era.model, "textures/item/" + era.model + "_model.png"));
                }
                return renderer;
            }
        });
    }
}
