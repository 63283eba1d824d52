/*
 * Builds an in-memory client resource pack from the irons_spellbooks book stack textures and
 * models, and serves it to the game. register runs generate once. generate reads the source sheets
 * and three-element models, then writes recoloured PNGs, enlarged and reordered model JSON, a pile
 * blockstate and pack.mcmeta into a map from path to bytes. The resource methods answer lookups
 * from that map, and only for the velnelia namespace. Nothing is read from disk after
 * generation, and every instance the supplier opens shares the same map.
 */
package com.velnelia.client;

import com.velnelia.VelneliaMod;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;

/**
 * Built-in client resource pack that generates every Epoch Book colour from
 * the ISS Book Stack assets: each palette is a recoloured copy of the upstream
 * texture sheet, and the ordered piles reuse the upstream model elements.
 */
public final class ForthcomingBookAssets extends AbstractPackResources {
    private static final String MOD = "velnelia";
    private static final String ISS = "irons_spellbooks";

    /**
     * Index-aligned with DARK and LIGHT: palette i is named PALETTES[i], and DARK[i] and LIGHT[i]
     * are the 0xRRGGBB ends of its gradient.
     */
    private static final String[] PALETTES = {"blue", "azure", "violet"};
    private static final String[] SHEETS = {"book_stack", "book_stack_alt"};
    private static final int[] DARK = {0x172950, 0x15384A, 0x302049};
    private static final int[] LIGHT = {0x4389DE, 0x68CCED, 0xAE8CDB};
    /**
     * All six permutations of the three palette indices. Entry 0 is the identity order, which gets
     * the plain model name.
     */
    private static final int[][] ORDERS = {
            {0, 1, 2}, {0, 2, 1}, {1, 0, 2},
            {1, 2, 0}, {2, 0, 1}, {2, 1, 0}
    };

    /**
     * Keys are pack-relative paths such as textures/block/... or models/block/..., except
     * pack.mcmeta, which sits at the pack root.
     */
    private final Map<String, byte[]> resources;

    private ForthcomingBookAssets(PackLocationInfo location, Map<String, byte[]> resources) {
        super(location);
        this.resources = resources;
    }

    /**
     * Registers the complete pack only after every source asset has been
     * generated successfully; otherwise the failure is logged and no pack is
     * added.
     */
    public static void register(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.CLIENT_RESOURCES) {
            return;
        }
        Map<String, byte[]> generated;
        try {
            // RuntimeException is caught as well, so malformed or unexpected JSON from Gson also
            // ends in the logged fallback.
            generated = generate();
        } catch (IOException | RuntimeException exception) {
            VelneliaMod.LOGGER.warn(
                    "Using fallback Forthcoming book models because ISS Book Stack assets could not be read",
                    exception);
            return;
        }

        PackLocationInfo info = new PackLocationInfo(
                "velnelia:forthcoming_books",
                Component.literal("Forthcoming book palettes"),
                PackSource.BUILT_IN,
                Optional.empty());
        // Both open methods return a new view over the same generated map, so reopening the pack
        // does no further I/O.
        Pack.ResourcesSupplier supplier = new Pack.ResourcesSupplier() {
            @Override
            public PackResources openPrimary(PackLocationInfo location) {
                return new ForthcomingBookAssets(location, generated);
            }

            @Override
            public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
                return openPrimary(location);
            }
        };
        // readMetaAndCreate reads pack.mcmeta through getRootResource. When the result is null,
        // nothing is added.
        Pack pack = Pack.readMetaAndCreate(info, supplier, PackType.CLIENT_RESOURCES,
                new PackSelectionConfig(true, Pack.Position.TOP, true));
        if (pack != null) {
            event.addRepositorySource(output -> output.accept(pack.hidden()));
        }
    }

    private static Map<String, byte[]> generate() throws IOException {
        Map<String, byte[]> out = new HashMap<>();
        // Uses the running game's client pack format, so the metadata matches the current version.
        int packVersion = SharedConstants.getCurrentVersion().getPackVersion(PackType.CLIENT_RESOURCES);
        JsonObject metadata = new JsonObject();
        JsonObject pack = new JsonObject();
        pack.addProperty("pack_format", packVersion);
        pack.addProperty("description", "Forthcoming book palettes");
        metadata.add("pack", pack);
        out.put("pack.mcmeta", bytes(metadata.toString()));

        // Recolour each source texture sheet once per palette.
        for (String sheet : SHEETS) {
            // The source bytes are read once per sheet but decoded afresh for each palette,
            // because each pass rewrites pixels in place. Try-with-resources frees the native
            // image after its bytes are taken.
            byte[] source = Files.readAllBytes(issAsset("textures/block/" + sheet + ".png"));
            for (int palette = 0; palette < PALETTES.length; palette++) {
                try (NativeImage image = NativeImage.read(source)) {
                    for (int y = 0; y < image.getHeight(); y++) {
                        for (int x = 0; x < image.getWidth(); x++) {
                            image.setPixelRGBA(x, y, recolor(image.getPixelRGBA(x, y), palette));
                        }
                    }
                    out.put("textures/block/" + sheet + "_" + PALETTES[palette] + ".png",
                            image.asByteArray());
                }
            }
        }

        // Enlarge the three books of layout 02 to fill the block, once per palette order.
        JsonArray layout02 = readBooks("02");
        for (int i = 0; i < ORDERS.length; i++) {
            int[] order = ORDERS[i];
            JsonArray books = new JsonArray();
            // The books are stacked bottom (y 0-5), middle (5-10) and top (10-16) from source
            // elements 0, 2 and 1. Books slot k then takes palette order[k] in putModel.
            books.add(enlarge(layout02.get(0).getAsJsonObject(), .45D, 0D,
                    .65D, 15.6D, 5D, 15.4D));
            books.add(enlarge(layout02.get(2).getAsJsonObject(), 2.15D, 5D,
                    2.1D, 13.85D, 10D, 13.9D));
            books.add(enlarge(layout02.get(1).getAsJsonObject(), .8D, 10D,
                    1.55D, 15D, 16D, 15.55D));
            // For example, ORDERS[3] = {1, 2, 0} yields forthcoming_books_azure_violet_blue.
            String name = i == 0 ? "forthcoming_books"
                    : "forthcoming_books_" + PALETTES[order[0]] + "_"
                    + PALETTES[order[1]] + "_" + PALETTES[order[2]];
            putModel(out, name, books, order);
        }
        // Each small layout gets one palette order and four rotations in the pile blockstate.
        String[] smallDesigns = {"02", "06", "14"};
        JsonArray pileVariants = new JsonArray();
        for (int i = 0; i < smallDesigns.length; i++) {
            String name = "forthcoming_book_pile_" + smallDesigns[i];
            // ORDERS[i * 2] picks {0,1,2}, {1,0,2} and {2,0,1}. readBooks returns a fresh array
            // each call, so putModel may rewrite its faces.
            putModel(out, name, readBooks(smallDesigns[i]), ORDERS[i * 2]);
            for (int turn = 0; turn < 4; turn++) {
                JsonObject variant = new JsonObject();
                variant.addProperty("model", "velnelia:block/" + name);
                variant.addProperty("y", turn * 90);
                pileVariants.add(variant);
            }
        }
        JsonObject state = new JsonObject();
        JsonObject variants = new JsonObject();
        // All twelve model and rotation entries sit in one array under the empty variant key, so
        // the game picks one of them for each placed block.
        variants.add("", pileVariants);
        state.add("variants", variants);
        out.put("blockstates/forthcoming_book_pile.json", bytes(state.toString()));
        // Map.copyOf yields an unmodifiable map, which is then shared by every pack instance.
        return Map.copyOf(out);
    }

    private static JsonArray readBooks(String layout) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(
                issAsset("models/block/book_stack_" + layout + ".json"))) {
            JsonArray books = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("elements");
            // generate indexes elements 0-2 and putModel assigns one palette per element, so any
            // other count is rejected. register then logs the error and skips the pack.
            if (books.size() != 3) {
                throw new IOException("Expected three elements in ISS Book Stack " + layout);
            }
            return books;
        }
    }

    private static Path issAsset(String path) {
        // Resolves the path inside the irons_spellbooks mod file, under assets/irons_spellbooks/.
        return ModList.get().getModFileById(ISS).getFile()
                .findResource("assets", ISS, path);
    }

    /**
     * Deep-copies the element, so the layout array that generate reads is reused unchanged for all
     * six orders. Only the box and any rotation pivot are replaced, and the pivot moves to the new
     * box centre. For example, (.45,0,.65)-(15.6,5,15.4) pivots at (8.025, 2.5, 8.025).
     */
    private static JsonObject enlarge(JsonObject element, double x1, double y1, double z1,
                                      double x2, double y2, double z2) {
        JsonObject result = element.deepCopy();
        result.add("from", position(x1, y1, z1));
        result.add("to", position(x2, y2, z2));
        if (result.has("rotation")) {
            result.getAsJsonObject("rotation").add("origin", position(
                    (x1 + x2) * .5D, (y1 + y2) * .5D, (z1 + z2) * .5D));
        }
        return result;
    }

    private static JsonArray position(double x, double y, double z) {
        JsonArray values = new JsonArray();
        values.add(x);
        values.add(y);
        values.add(z);
        return values;
    }

    /**
     * Mutates the face objects in source, so callers must pass arrays they own. Each slot
     * registers both sheet textures of its palette; repeated palettes just overwrite the same
     * keys. Every face is then pointed at those textures: faces whose texture is #2 use
     * book_stack_alt, and all others use book_stack.
     */
    private static void putModel(Map<String, byte[]> out, String name, JsonArray source, int[] order) {
        JsonObject model = new JsonObject();
        JsonObject textures = new JsonObject();
        textures.addProperty("particle", "irons_spellbooks:block/book_stack_particle");
        model.addProperty("parent", "minecraft:block/block");
        model.addProperty("ambientocclusion", false);
        model.add("textures", textures);
        model.add("elements", source);
        for (int slot = 0; slot < source.size(); slot++) {
            String palette = PALETTES[order[slot]];
            for (String sheet : SHEETS) {
                textures.addProperty(sheet + "_" + palette,
                        "velnelia:block/" + sheet + "_" + palette);
            }
            for (Map.Entry<String, JsonElement> faceEntry : source.get(slot).getAsJsonObject()
                    .getAsJsonObject("faces").entrySet()) {
                JsonObject face = faceEntry.getValue().getAsJsonObject();
                String sheet = face.get("texture").getAsString().equals("#2")
                        ? SHEETS[1] : SHEETS[0];
                face.addProperty("texture", "#" + sheet + "_" + palette);
            }
        }
        out.put("models/block/" + name + ".json", bytes(model.toString()));
    }

    /**
     * Maps an ABGR texel's brightness onto the palette's dark-to-light
     * gradient. Bright warm texels are only shifted slightly instead.
     */
    private static int recolor(int abgr, int palette) {
        // NativeImage pixels are ABGR, so red is the low byte and blue occupies bits 16-23.
        int alpha = abgr >>> 24;
        int red = abgr & 255;
        int green = (abgr >>> 8) & 255;
        int blue = (abgr >>> 16) & 255;
        // Fully transparent texels are returned untouched.
        if (alpha == 0) {
            return abgr;
        }
        // Warm highlight test. For example, (r,g,b) = (220,200,150) passes because green 200 is at
        // least 191.4. It becomes red 209, green 205, blue 176.
        if (red >= 193 && green >= 175 && blue >= 132 && green >= red * .87D) {
            return (alpha << 24)
                    | (Math.min(255, blue + 26) << 16)
                    | (Math.min(255, green + 5) << 8)
                    | (red * 95 / 100);
        }
        // The weights sum to 1. t is 0 at luma .06 or below and reaches 1 at about .60. A grey of
        // 128 gives luma .502 and t ≈ .818, so the blue palette's red channel becomes 23 + 44 ×
        // .818 ≈ 59.
        double luma = (.22D * red + .67D * green + .11D * blue) / 255D;
        double t = Math.clamp((luma - .06D) * 1.85D, 0D, 1D);
        int dark = DARK[palette];
        int light = LIGHT[palette];
        // DARK and LIGHT are 0xRRGGBB, so their low byte (blue) goes to bits 16-23 and their high
        // byte (red) to the low byte, matching ABGR.
        return (alpha << 24)
                | (mix(dark & 255, light & 255, t) << 16)
                | (mix((dark >> 8) & 255, (light >> 8) & 255, t) << 8)
                | mix(dark >> 16, light >> 16, t);
    }

    private static int mix(int a, int b, double t) {
        // Linear interpolation rounded to the nearest integer. With t in [0,1] and both ends in
        // 0-255, the result stays in range.
        return (int) Math.round(a + (b - a) * t);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        // Only the root pack.mcmeta is served; any other root path returns null, meaning absent.
        return path.length == 1 && path[0].equals("pack.mcmeta")
                ? input(resources.get("pack.mcmeta")) : null;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        // The location path is looked up directly in the map, so it must match a generated key
        // exactly.
        return type == PackType.CLIENT_RESOURCES
                && location.getNamespace().equals(MOD)
                ? input(resources.get(location.getPath())) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        if (type != PackType.CLIENT_RESOURCES || !namespace.equals(MOD)) {
            return;
        }
        resources.forEach((resourcePath, bytes) -> {
            // Prefix match on path plus a slash. For path textures, every generated PNG is listed,
            // while pack.mcmeta, which has no slash, never is.
            if (resourcePath.startsWith(path + "/")) {
                output.accept(ResourceLocation.fromNamespaceAndPath(MOD, resourcePath), input(bytes));
            }
        });
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        return type == PackType.CLIENT_RESOURCES ? Set.of(MOD) : Set.of();
    }

    /**
     * Nothing to release, since all data lives in the shared byte map.
     */
    @Override
    public void close() {
    }

    private static IoSupplier<InputStream> input(byte[] bytes) {
        // Each call opens a new stream over the same bytes, so a resource can be read any number
        // of times. A null entry yields null, meaning absent.
        return bytes == null ? null : () -> new ByteArrayInputStream(bytes);
    }
}
