/*
 * Loading (L1–L5): the mod loaded as the start loads it has registered its content, attributes,
 * spells, payloads and game-bus listeners; its mixin config lists every mixin on its side; its
 * /locate structure targets answer.
 */
package com.velnelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.velnelia.entity.RiftMakerEntity;
import com.velnelia.network.GridJumpPayload;
import com.velnelia.network.RapierTrailPayload;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.registry.ChronoSpellRegistry;
import com.velnelia.tesseract.GridSpace;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

public class LoadingTest {
    /**
     * StandInStart.shared() loads once per JVM and hands every test the same server, player and
     * global registries, so anything a test adds to a level it must remove again, as the rift test
     * does in its finally block.
     */
    private final StandInStart start = StandInStart.shared();

    /**
     * Every id checked below is looked up in the "velnelia" namespace, so a registration under
     * another namespace fails these tests.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("velnelia", path);
    }

    @Test
    void registersContentUnderTheModsIds() {
        // Comparing with the holder's value checks both that the key exists and that the object
        // registered under it is the one the mod's registry holds.
        assertEquals(ChronoItemRegistry.TIME_SAND.get(), BuiltInRegistries.ITEM.get(id("time_sand")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("chronal_frame")), "grid block items");
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("axis_slice_key")), "axis items");
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("axis_chronostone")));
        assertTrue(BuiltInRegistries.CHUNK_GENERATOR.containsKey(id("tesseract_grid")));
        // hasSupplier turns true only when the mod's listener for EntityAttributeCreationEvent has
        // run and given this boss type its attributes.
        assertTrue(DefaultAttributes.hasSupplier(ChronoEntityTypeRegistry.PRIMEVAL.get()), "boss attributes");
        assertEquals(ChronoSpellRegistry.SCHRODINGER_BOX_SPELL, SpellRegistry.getSpell(id("schrodinger_box")));
        // The level exists only if the server built the mod's dimension during its start, so a
        // missing dimension or chunk generator shows up here.
        assertNotNull(start.server.getLevel(GridSpace.DIMENSION), "grid dimension loaded");
    }

    @Test
    void registersPayloads() {
        // hasChannel is true only once RegisterPayloadHandlersEvent has reached the mod's handler
        // and registered the payload type.
        assertTrue(NetworkRegistry.hasChannel(GridJumpPayload.TYPE));
        assertTrue(NetworkRegistry.hasChannel(RapierTrailPayload.TYPE));
    }

    /**
     * Reads through the class loader that loaded VelneliaMod, so the files checked are the ones
     * shipped beside the mod's classes, decoded as UTF-8.
     */
    private static String resource(String path) throws Exception {
        try (InputStream in = VelneliaMod.class.getClassLoader().getResourceAsStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Every @Mixin class of com.velnelia.mixin is listed once, under "client" exactly when it reaches
     * client-only code (which a dedicated server cannot load); the plugin exists; the mod's toml names
     * the config and the access transformer opening ShapedRecipe.pattern.
     */
    @Test
    void mixinConfigListsEveryMixinOnItsSide() throws Exception {
        String toml = resource("META-INF/neoforge.mods.toml");
        // Both checks are plain substring matches, so the toml must spell each key, the spaces
        // around "=" and the quotes exactly as written here.
        assertTrue(toml.contains("config = \"velnelia.mixins.json\"") && toml.contains("file = \"META-INF/accesstransformer.cfg\""));
        // Each line must equal the entry exactly, so trailing spaces or a comment on that line
        // fail the check.
        assertTrue(resource("META-INF/accesstransformer.cfg").lines()
                .anyMatch("public net.minecraft.world.item.crafting.ShapedRecipe pattern"::equals));
        JsonObject config = JsonParser.parseString(resource("velnelia.mixins.json")).getAsJsonObject();
        assertEquals("com.velnelia.mixin", config.get("package").getAsString());
        // Class.forName throws when the plugin name cannot be loaded, which fails the test before
        // the interface check.
        assertTrue(IMixinConfigPlugin.class.isAssignableFrom(Class.forName(config.get("plugin").getAsString())));

        // Sorted by name so the per-mixin checks at the end run, and fail, in a stable order.
        Map<String, Boolean> mixins = new TreeMap<>();
        Path dir = Path.of(VelneliaMod.class.getClassLoader().getResource("com/velnelia/mixin").toURI());
        // Files.list reads only this directory, so classes in subpackages of the mixin package are
        // not inspected.
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                byte[] bytes = Files.readAllBytes(file);
                ClassNode node = new ClassNode();
                // @Mixin has class retention, so it shows up among invisibleAnnotations; SKIP_CODE
                // is enough because only annotations and the name are needed.
                new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
                // Nested or helper classes without @Mixin are skipped and need no entry in the
                // config.
                if (node.invisibleAnnotations == null || node.invisibleAnnotations.stream()
                        .noneMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;"))) continue;
                // ISO-8859-1 maps each byte to one char, so the raw class file, constant pool
                // included, can be searched: slash forms match internal type names, the dotted
                // form matches names written as dotted strings.
                String text = new String(bytes, StandardCharsets.ISO_8859_1);
                // The key is the name relative to the package, e.g. "com/velnelia/mixin/SomeMixin"
                // becomes "SomeMixin", which is how the config lists it.
                mixins.put(node.name.substring("com/velnelia/mixin/".length()), Stream.of(
                        "net/minecraft/client/", "com/velnelia/client/", "com/mojang/blaze3d/", ".client.").anyMatch(text::contains));
            }
        }
        Set<String> listed = new HashSet<>(), client = new HashSet<>();
        // Set.add returns false on a repeat, so a name listed twice fails here.
        config.getAsJsonArray("mixins").forEach(name -> assertTrue(listed.add(name.getAsString()), "listed once: " + name));
        // Because of the short-circuit, a name already under "mixins" fails before it reaches the
        // client set, so a mixin cannot sit in both lists.
        config.getAsJsonArray("client").forEach(name -> assertTrue(listed.add(name.getAsString()) && client.add(name.getAsString()),
                "listed once: " + name));
        // Equal sets mean every @Mixin class is listed and every listed name has a class.
        assertEquals(mixins.keySet(), listed);
        mixins.forEach((mixin, clientOnly) -> assertEquals(clientOnly, client.contains(mixin), mixin + " in the wrong list"));
    }

    /** Runs a command through the dispatcher the mod's commands are registered into, as the server does. */
    public static int run(String command, CommandSourceStack source) throws CommandSyntaxException {
        // A fresh dispatcher each call; posting RegisterCommandsEvent on the game bus lets every
        // listener register into it, and execute returns the command's result, which for locate is
        // the distance.
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher.execute(command, source);
    }

    /** The coordinates of the [x y z] link in a /locate answer. */
    public static BlockPos answer(CommandSourceStack source) {
        // Only the first feedback message is read, so each query needs a fresh source; on no match
        // the assertion prints all the feedback.
        Matcher link = Pattern.compile("\\[(-?\\d+) (-?\\d+) (-?\\d+)]").matcher(source.getFeedback().getFirst().getContents().toString());
        assertTrue(link.find(), source.getFeedback().toString());
        return new BlockPos(Integer.parseInt(link.group(1)), Integer.parseInt(link.group(2)), Integer.parseInt(link.group(3)));
    }

    @Test
    void locateStructureFindsTheGridsSitesAndRiftMakers() throws CommandSyntaxException {
        ServerLevel grid = start.server.getLevel(GridSpace.DIMENSION), overworld = start.server.overworld();
        Vec3 origin = Vec3.atCenterOf(GridSpace.HOME);
        for (String target : List.of("living_tesseract", "primeval", "forthcoming", "time_branch")) {
            // Permission level 2 is what locate needs; a new source per target keeps the previous
            // answer out of getFirst().
            CommandSourceStack source = new CommandSourceStack(grid, origin, null, 2);
            int distance = run("locate structure velnelia:" + target, source);
            BlockPos found = answer(source);
            // The result must be the block distance rounded down: a site 3 blocks east and 4 south
            // of HOME gives distSqr 25 and so 5.
            assertEquals((int) Math.sqrt(found.distSqr(BlockPos.containing(origin))), distance, target);
            // The past's arenas lie west of x -1000, the future's east of x 1000.
            if (target.equals("primeval") || target.equals("forthcoming")) {
                assertTrue(target.equals("primeval") ? found.getX() <= -1000 : found.getX() >= 1000, target + ": " + found);
            }
        }
        CommandSourceStack elsewhere = new CommandSourceStack(overworld, origin, null, 2);
        // The same query from the overworld returns 0 and reports a failure instead of an answer.
        assertEquals(0, run("locate structure velnelia:forthcoming", elsewhere));
        assertEquals("grid_boss.velnelia.locate_dimension", elsewhere.getFailures().getFirst().getString());
        // At level 0 the requirement hides the command node, so parsing fails with an exception
        // rather than returning 0.
        assertThrows(CommandSyntaxException.class, () -> run("locate structure velnelia:primeval",
                new CommandSourceStack(grid, origin, null, 0)), "needs permission level 2");

        // A point far from anything the shared level holds, so no rift maker is near it yet.
        Vec3 here = new Vec3(42_000.5, 90, 42_000.5);
        CommandSourceStack nobody = new CommandSourceStack(overworld, here, null, 2);
        assertEquals(0, run("locate structure velnelia:rift_maker", nobody));
        assertEquals("grid_boss.velnelia.locate_rift_missing", nobody.getFailures().getFirst().getString());
        RiftMakerEntity rift = new RiftMakerEntity(ChronoEntityTypeRegistry.RIFT_MAKER.get(), overworld);
        // 30 blocks south on the same x and y: the feet block (42000, 90, 42030) lies 30 from
        // (42000, 90, 42000), so the expected answer is 30.
        rift.setPos(here.add(0, 0, 30));
        overworld.addFreshEntity(rift);
        try {
            CommandSourceStack source = new CommandSourceStack(overworld, here, null, 2);
            assertEquals(30, run("locate structure velnelia:rift_maker", source));
            assertEquals(rift.blockPosition(), answer(source));
        } finally {
            // Discarded in finally so the shared overworld does not keep the rift for later tests,
            // even when an assertion above fails.
            rift.discard();
        }
    }
}
