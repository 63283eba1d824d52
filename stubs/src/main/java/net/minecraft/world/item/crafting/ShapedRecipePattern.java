/*
 * Stand-in for Minecraft 1.21.1's ShapedRecipePattern, holding only what the mod calls.
 */
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A shaped grid of ingredients, from the "pattern" rows and the "key" of its symbols (space: empty). */
public final class ShapedRecipePattern {
    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<ShapedRecipePattern> decode(DynamicOps<T> ops, Map<String, T> input) {
            if (!input.containsKey("key") || !input.containsKey("pattern")) return DataResult.error(() -> "Missing key or pattern");
            Map<Character, Ingredient> key = new LinkedHashMap<>();
            for (Map.Entry<String, T> e : ops.getMap(input.get("key")).getOrThrow().entrySet()) {
                if (e.getKey().length() != 1 || e.getKey().equals(" ")) return DataResult.error(() -> "Invalid key symbol " + e.getKey());
                DataResult<Ingredient> ingredient = Ingredient.CODEC.parse(ops, e.getValue());
                if (ingredient.isError()) return DataResult.error(() -> ingredient.error().get());
                key.put(e.getKey().charAt(0), ingredient.getOrThrow());
            }
            List<String> rows = new ArrayList<>();
            for (T row : ops.getList(input.get("pattern")).getOrThrow()) rows.add(ops.getStringValue(row).getOrThrow());
            try {
                return DataResult.success(of(key, rows));
            } catch (IllegalArgumentException e) {
                return DataResult.error(e::getMessage);
            }
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(ShapedRecipePattern pattern, DynamicOps<T> ops, Map<String, T> out) {
            Map<String, T> key = new LinkedHashMap<>();
            for (Map.Entry<Character, Ingredient> e : pattern.key.entrySet())
                key.put(String.valueOf(e.getKey()), Ingredient.CODEC.encodeStart(ops, e.getValue()).getOrThrow());
            out.put("key", ops.createMap(key));
            out.put("pattern", ops.createList(pattern.rows.stream().map(ops::createString).toList()));
            return DataResult.success(out);
        }
    };
    /** Width, height, then every cell's ingredient. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipePattern> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.width);
        buf.writeVarInt(p.height);
        for (Ingredient i : p.ingredients) Ingredient.CONTENTS_STREAM_CODEC.encode(buf, i);
    }, buf -> {
        int width = buf.readVarInt(), height = buf.readVarInt();
        NonNullList<Ingredient> cells = NonNullList.withSize(width * height, Ingredient.EMPTY);
        for (int i = 0; i < cells.size(); i++) cells.set(i, Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
        return new ShapedRecipePattern(width, height, cells, Map.of(), List.of());
    });

    private final int width, height;
    private final NonNullList<Ingredient> ingredients;
    private final Map<Character, Ingredient> key;
    private final List<String> rows;

    private ShapedRecipePattern(int width, int height, NonNullList<Ingredient> ingredients, Map<Character, Ingredient> key, List<String> rows) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.key = key;
        this.rows = rows;
    }

    /**
     * The game trims blank outer rows and columns, caps the pattern at three by three, and rejects
     * key symbols the rows never use. This stub does none of these and keeps every space as an
     * empty cell.
     */
    public static ShapedRecipePattern of(Map<Character, Ingredient> key, List<String> rows) {
        if (rows.isEmpty()) throw new IllegalArgumentException("Empty pattern");
        int width = rows.get(0).length(), height = rows.size();
        NonNullList<Ingredient> cells = NonNullList.withSize(width * height, Ingredient.EMPTY);
        for (int y = 0; y < height; y++) {
            String row = rows.get(y);
            if (row.length() != width) throw new IllegalArgumentException("Pattern rows differ in width");
            for (int x = 0; x < width; x++) {
                char c = row.charAt(x);
                if (c == ' ') continue;
                Ingredient ingredient = key.get(c);
                if (ingredient == null) throw new IllegalArgumentException("Pattern references undefined symbol '" + c + "'");
                cells.set(x + y * width, ingredient);
            }
        }
        return new ShapedRecipePattern(width, height, cells, Map.copyOf(key), List.copyOf(rows));
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public NonNullList<Ingredient> ingredients() {
        return ingredients;
    }

    /** The grid must be the pattern's size; the pattern may also match mirrored left to right. */
    public boolean matches(CraftingInput input) {
        // Because this stub's CraftingInput keeps the grid untrimmed, this exact size check makes
        // a small pattern miss inside a larger grid. The game trims the input first, so the same
        // pattern matches anywhere in the grid.
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient want = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                if (!want.test(input.getItem(x, y))) return false;
            }
        }
        return true;
    }
}
