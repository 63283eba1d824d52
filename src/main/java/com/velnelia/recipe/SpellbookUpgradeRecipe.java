/*
 * Crafting recipes whose result is an upgraded book that keeps the data of the Book of Time
 * Management used to craft it. The record hands matching, size checks, display result,
 * ingredients, category and group to a wrapped shapeless recipe. It changes only assembly, where
 * inheritBook copies the book's component patch onto the freshly built result. Shaped does the
 * same job by extending ShapedRecipe. Both serializers wrap the shapeless and shaped codecs
 * inherited from RecipeSerializer, so the JSON and network formats stay the same as the wrapped
 * kinds. register must attach the shared deferred register to the mod event bus.
 */
package com.velnelia.recipe;

import com.velnelia.registry.ChronoItemRegistry;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * A crafting recipe that upgrades the Book of Time Management while keeping
 * its data: the result inherits the components of the book used as an
 * ingredient. Wraps a shapeless recipe.
 */
public record SpellbookUpgradeRecipe(ShapelessRecipe recipe) implements CraftingRecipe {

    /**
     * Static fields initialize in textual order, so this register exists before the two holders
     * below are created from it.
     */
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "velnelia");
    /**
     * The holders are bound only once the register has run on the bus, so getSerializer can be
     * used only after that has happened.
     */
    private static final DeferredHolder<RecipeSerializer<?>, Serializer> SERIALIZER =
            SERIALIZERS.register("spellbook_upgrade", Serializer::new);
    private static final DeferredHolder<RecipeSerializer<?>, ShapedSerializer> SHAPED_SERIALIZER =
            SERIALIZERS.register("shaped_spellbook_upgrade", ShapedSerializer::new);

    /**
     * Must be given the mod event bus during startup, or neither serializer id is registered and
     * both holders stay unbound.
     */
    public static void register(IEventBus bus) {
        SERIALIZERS.register(bus);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return recipe.matches(input, level);
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        // The wrapped recipe builds the base result, and inheritBook then overlays the ingredient
        // book's data onto that new stack before it is returned.
        return inheritBook(input, recipe.assemble(input, registries));
    }

    /** Copies the component patch of the first Book of Time Management ingredient onto the result. */
    private static ItemStack inheritBook(CraftingInput input, ItemStack upgraded) {
        // Scans the grid in input.items() order and stops at the first match, so with two books
        // only the earlier one contributes, and with none the result comes back unchanged.
        for (ItemStack ingredient : input.items()) {
            if (ingredient.is(ChronoItemRegistry.BOOK_OF_TIME_MANAGMENT.get())) {
                // The patch replaces the result's value for every component the book changed and
                // also applies the book's removals, so the upgraded item keeps the book's stored
                // data.
                upgraded.applyComponents(ingredient.getComponentsPatch());
                break;
            }
        }
        return upgraded;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return recipe.canCraftInDimensions(width, height);
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // There is no grid input here, so the displayed result is the plain one from the wrapped
        // recipe, with no inherited book data.
        return recipe.getResultItem(registries);
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return recipe.getIngredients();
    }

    @Override
    public CraftingBookCategory category() {
        return recipe.category();
    }

    @Override
    public String getGroup() {
        return recipe.getGroup();
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER.get();
    }

    /** Reuses the shapeless recipe codecs by wrapping them. */
    private static final class Serializer implements RecipeSerializer<SpellbookUpgradeRecipe> {
        @Override
        public MapCodec<SpellbookUpgradeRecipe> codec() {
            // xmap wraps each decoded shapeless recipe and unwraps it through the record accessor
            // when encoding, so recipe files use exactly the shapeless layout.
            return SHAPELESS_RECIPE.codec()
                    .xmap(SpellbookUpgradeRecipe::new, SpellbookUpgradeRecipe::recipe);
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, SpellbookUpgradeRecipe> streamCodec() {
            // Network sync wraps and unwraps the same way, so client and server exchange a plain
            // shapeless recipe.
            return SHAPELESS_RECIPE.streamCodec()
                    .map(SpellbookUpgradeRecipe::new, SpellbookUpgradeRecipe::recipe);
        }
    }

    /**
     * The shaped variant: a {@link ShapedRecipe} wrapping a shaped recipe,
     * whose result also inherits the book's components.
     */
    public static final class Shaped extends ShapedRecipe {
        private final ShapedRecipe recipe;

        /**
         * Builds the shaped state from the decoded recipe and keeps the original, so the
         * serializer can encode that original back unchanged.
         */
        private Shaped(ShapedRecipe recipe) {
            super(recipe.getGroup(), recipe.category(), recipe.pattern,
                    recipe.getResultItem(null), recipe.showNotification());
            this.recipe = recipe;
        }

        @Override
        public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
            // Applies the same book inheritance as the shapeless form, to the stack that the
            // shaped assembly produced.
            return inheritBook(input, super.assemble(input, registries));
        }

        @Override
        public RecipeSerializer<?> getSerializer() {
            return SHAPED_SERIALIZER.get();
        }
    }

    private static final class ShapedSerializer implements RecipeSerializer<Shaped> {
        @Override
        public MapCodec<Shaped> codec() {
            // Encoding writes the stored original recipe, not fields rebuilt from this subclass.
            return SHAPED_RECIPE.codec().xmap(Shaped::new, shaped -> shaped.recipe);
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, Shaped> streamCodec() {
            return SHAPED_RECIPE.streamCodec().map(Shaped::new, shaped -> shaped.recipe);
        }
    }
}
