/*
 * I10 Spellbook upgrade recipes: the shipped recipe files, read by the serializers they name,
 * turn a Book of Time Management into an Epoch book that keeps the book's spells.
 */
package com.velnelia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.registry.ChronoSpellRegistry;
import com.velnelia.tesseract.GridBlocks;

import io.netty.buffer.Unpooled;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.registries.ComponentRegistry;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

class SpellbookUpgradeRecipeTest {
    @Test
    @SuppressWarnings("unchecked")
    void upgradeRecipesKeepTheBooksSpells() throws Exception {
        // Registry access is needed to build the network buffer and to assemble the results.
        var registries = ItemHost.START.server.registryAccess();
        var level = ItemHost.START.server.overworld();
        ItemStack book = new ItemStack(ChronoItemRegistry.BOOK_OF_TIME_MANAGMENT.get());
        // The book's spell container is copied into a mutable form, Blue Shift is added, and the
        // container is written back. The book now carries a spell that every result must keep.
        ISpellContainerMutable spells = ISpellContainer.get(book).mutableCopy();
        spells.addSpellAtIndex(ChronoSpellRegistry.BLUE_SHIFT_SPELL, 1, 0, false);
        ISpellContainer.set(book, spells.toImmutable());

        // hourglass_book is shapeless (core and book in any order), unwritten_future shaped (core above book).
        Block stasis = GridBlocks.STASIS_CORE.get(), tachyon = GridBlocks.TACHYON_CORE.get();
        // There is one case per recipe file: the core that fits, the other core that must not fit,
        // the Epoch item produced, and whether slot order matters.
        record Case(String file, Block core, Block wrong, Item epoch, boolean shaped) {}
        for (Case c : List.of(new Case("hourglass_book", stasis, tachyon, ChronoItemRegistry.EPOCH_PAST.get(), false),
                new Case("unwritten_future", tachyon, stasis, ChronoItemRegistry.EPOCH_FUTURE.get(), true))) {
            // Read with the serializer the file's "type" names, as the recipe manager does.
            JsonObject json;
            // The recipe JSON is read from the test classpath under data/velnelia/recipe.
            try (Reader in = new InputStreamReader(getClass().getClassLoader().getResourceAsStream("data/velnelia/recipe/" + c.file + ".json"))) {
                json = JsonParser.parseReader(in).getAsJsonObject();
            }
            // The serializer is looked up by the id in the file's type field. The unchecked cast
            // to a crafting serializer is why the method suppresses warnings.
            var serializer = (RecipeSerializer<CraftingRecipe>) BuiltInRegistries.RECIPE_SERIALIZER
                    .get(ResourceLocation.parse(json.get("type").getAsString()));
            // codec() returns a MapCodec, and its own codec() wraps it as a Codec that parses the
            // whole JSON object. getOrThrow fails the test if parsing fails.
            CraftingRecipe recipe = serializer.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow();
            // The parsed recipe must report the same serializer that read it.
            assertEquals(serializer, recipe.getSerializer(), c.file);

            // The grid is one wide and two tall, with the core in the top slot and the book below
            // it.
            CraftingInput input = CraftingInput.of(1, 2, List.of(new ItemStack(c.core), book));
            CraftingInput swapped = CraftingInput.of(1, 2, List.of(book, new ItemStack(c.core)));
            assertTrue(recipe.matches(input, level), c.file);
            // The swapped grid matches only when the recipe is shapeless. !shaped is true for
            // hourglass_book and false for unwritten_future.
            assertEquals(!c.shaped, recipe.matches(swapped, level), c.file);
            // The wrong core must not match in either recipe.
            assertFalse(recipe.matches(CraftingInput.of(1, 2, List.of(new ItemStack(c.wrong), book)), level), c.file);

            // Also as a client reads it from the server.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
            // The recipe is encoded into the buffer and then decoded back. The loop checks that
            // both the parsed form and the decoded form assemble the same way.
            serializer.streamCodec().encode(buf, recipe);
            for (CraftingRecipe form : List.of(recipe, serializer.streamCodec().decode(buf))) {
                ItemStack result = form.assemble(input, registries);
                assertTrue(result.is(c.epoch), c.file);
                // Comparing the spell container components checks that the spells carry over, not
                // just the item type.
                assertEquals(book.get(ComponentRegistry.SPELL_CONTAINER), result.get(ComponentRegistry.SPELL_CONTAINER),
                        c.file + ": the Epoch book keeps the spells");
            }
        }
    }
}
