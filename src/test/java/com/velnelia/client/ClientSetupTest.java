/*
 * C2/C3 (and W1's branch sky): what the client setup hooks up. Renderers are read back from the
 * client's dispatchers filled at the start, the book pack from the start's client packs. The start
 * throws away the shader and sky results it collects, so those mod-bus events (and the pack finders,
 * for a mod file without the book assets) are posted again, as a resource reload does, to a mod bus
 * joined by ChronoClientSetup.register the way VelneliaMod joins it.
 */
package com.velnelia.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.velnelia.StandInStart;
import com.velnelia.client.entity.OracleModel;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.tesseract.GridBlocks;
import com.velnelia.tesseract.GridCoreGlow;
import com.velnelia.tesseract.GridSpace;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test either renders through the client's own dispatchers or posts one mod-bus event again
 * to a fresh bus from clientModBus. It then checks what the client setup contributed, by the
 * resulting renders, registrations, maps or cancelled events.
 */
class ClientSetupTest {
    /**
     * The shared start supplies the server registries and the client packs collected when it ran;
     * every test in this class reads the same one.
     */
    private final StandInStart start = StandInStart.shared();
    /**
     * The client whose dispatchers, resource manager, level and player the tests read from.
     */
    private final Minecraft minecraft = Minecraft.getInstance();

    /**
     * Full brightness is passed to every render call, so the packed light is one fixed value
     * throughout.
     */
    private static final int LIGHT = LightTexture.FULL_BRIGHT;

    /**
     * Keeps the registry loops to the mod's own namespace, so vanilla and other mods' types are
     * skipped.
     */
    private static boolean ours(ResourceLocation id) {
        return id.getNamespace().equals("velnelia");
    }

    /** A mod bus carrying the client setup's mod-bus listeners; its game-bus half goes nowhere. */
    private static IEventBus clientModBus() {
        // The marker type makes the bus accept only IModBusEvent events, like a mod bus. Each call
        // builds a new bus, so listeners registered for one test never collect on another's bus.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ChronoClientSetup.register(modBus, BusBuilder.builder().build());
        return modBus;
    }

    /**
     * Renders a fresh instance of each mod entity type and each mod block entity type, so a
     * missing or broken renderer fails as a throw or a null renderer, tagged with the type's id.
     */
    @Test
    void everyEntityAndBlockEntityTypeGetsItsRenderer() {
        // Both loops draw into the client's shared buffer source; only that the calls succeed is
        // checked, not what lands in it.
        MultiBufferSource buffers = minecraft.renderBuffers().bufferSource();
        int entities = 0;
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (!ours(BuiltInRegistries.ENTITY_TYPE.getKey(type))) continue;
            Entity entity = type.create(minecraft.level);
            // A fresh entity of the type draws through its registered renderer.
            assertDoesNotThrow(() -> minecraft.getEntityRenderDispatcher().render(entity, 0, 0, 0, 0F, 0F, new PoseStack(), buffers, LIGHT),
                    BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
            entities++;
        }
        // A lower bound rather than an exact count, so adding entity types does not break the
        // test; at least 25 must have been rendered.
        assertTrue(entities >= 25, "the mod's entity types were all seen: " + entities);
        // The Oracle is drawn from its shipped pose data: its one face in the texture's translucent pass.
        Map<RenderType, BufferBuilder> drawn = new HashMap<>();
        minecraft.getEntityRenderDispatcher().render(ChronoEntityTypeRegistry.FORTHCOMING.get().create(minecraft.level), 0, 0, 0, 0F, 0F,
                new PoseStack(), type -> drawn.computeIfAbsent(type, t -> Tesselator.getInstance().begin(t.mode(), t.format())), LIGHT);
        // The key is built the same way as the model's render type, so the Oracle must draw with
        // the translucent entity type for OracleModel.TEXTURE.
        assertTrue(drawn.containsKey(RenderType.entityTranslucent(OracleModel.TEXTURE)), "the Oracle draws its model");
        // Four vertices make a single quad; buildOrThrow fails the test outright if the builder
        // received nothing.
        assertEquals(4, drawn.get(RenderType.entityTranslucent(OracleModel.TEXTURE)).buildOrThrow().vertexCount());
        for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE) {
            if (!ours(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type))) continue;
            // Built at the origin with the default state of the first valid block for the type; a
            // type with no valid blocks makes next() throw here.
            BlockEntity blockEntity = type.create(BlockPos.ZERO, type.getValidBlocks().iterator().next().defaultBlockState());
            blockEntity.setLevel(minecraft.level);
            // getRenderer gives null when no renderer is registered for the type, which the
            // assertion turns into a failure naming that type.
            BlockEntityRenderer<BlockEntity> renderer = minecraft.getBlockEntityRenderDispatcher().getRenderer(blockEntity);
            assertNotNull(renderer, BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).toString());
            renderer.render(blockEntity, 0F, new PoseStack(), buffers, LIGHT, OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * The shaders the setup registers must match, one for one in count, the program .json files
     * shipped in the mod's core shader folder.
     */
    @Test
    void everyShippedShaderProgramIsRegistered() throws IOException {
        List<ShaderInstance> registered = new ArrayList<>();
        // The anonymous subclass records each shader and then passes it on, so the real
        // registration with its onLoaded callback still happens.
        clientModBus().post(new RegisterShadersEvent(minecraft.getResourceManager()) {
            @Override
            public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
                registered.add(shader);
                super.registerShader(shader, onLoaded);
            }
        });
        long programs;
        // The path is relative to the working directory, so the test runs from the project root;
        // try-with-resources closes the directory stream.
        try (var files = Files.list(Path.of("src/main/resources/assets/velnelia/shaders/core"))) {
            // Only .json program definitions are counted; any other files in the folder are
            // ignored.
            programs = files.filter(file -> file.toString().endsWith(".json")).count();
        }
        // A program left unregistered or a shader registered twice both break this equality.
        assertEquals(programs, registered.size());
        assertTrue(CopperEchoRendering.available());
    }

    /**
     * Collects the dimension effects into a plain map, then looks them up by the effects location
     * of the two branch dimension types in the server's registry.
     */
    @Test
    void branchDimensionsGetTheirEraSkies() {
        Map<ResourceLocation, DimensionSpecialEffects> effects = new HashMap<>();
        clientModBus().post(new RegisterDimensionSpecialEffectsEvent(effects));
        var types = start.server.registryAccess().registryOrThrow(Registries.DIMENSION_TYPE);
        // An unknown dimension id or an unregistered effects location gives null, and the calls
        // below then throw instead of asserting.
        DimensionSpecialEffects past = effects.get(types.get(ResourceLocation.fromNamespaceAndPath("velnelia", "past_branch")).effectsLocation());
        DimensionSpecialEffects future = effects.get(types.get(ResourceLocation.fromNamespaceAndPath("velnelia", "future_branch")).effectsLocation());
        // Mid grey has equal channels, so any tint the effects apply shows as one channel
        // exceeding another.
        Vec3 grey = new Vec3(0.5, 0.5, 0.5);
        // A brightness of 1 is full daylight; 0 is used below for night.
        Vec3 warm = past.getBrightnessDependentFogColor(grey, 1F), blue = future.getBrightnessDependentFogColor(grey, 1F);
        assertTrue(warm.x > warm.z, "the past's fog is warm");
        assertTrue(blue.z > blue.x, "the future's fog is blue");
        // Vector length compares overall brightness: the same dimension's fog at brightness 0 must
        // be dimmer than at 1.
        assertTrue(past.getBrightnessDependentFogColor(grey, 0F).length() < warm.length(), "and darkens at night");
    }

    /**
     * Places a tachyon core at the origin and a frame at the brace position in a client level,
     * renders the core's block entity, and records the alpha of every vertex colour.
     */
    @Test
    void aTachyonCoreInTheGridShinesABeamToItsBrace() {
        // Shader registration is posted again before the core is drawn.
        clientModBus().post(new RegisterShadersEvent(minecraft.getResourceManager()));
        ServerLevel grid = start.server.getLevel(GridSpace.DIMENSION);
        // A fresh client level on the grid dimension's type, separate from minecraft.level, so the
        // blocks placed here affect nothing else.
        ClientLevel level = new ClientLevel(GridSpace.DIMENSION, start.server.registryAccess(), grid.dimensionTypeRegistration());
        BlockState core = GridBlocks.TACHYON_CORE.get().defaultBlockState();
        level.setBlock(BlockPos.ZERO, core, Block.UPDATE_ALL);
        // The frame goes where GridCoreRendering.brace puts it, giving the beam a brace to reach.
        level.setBlock(GridCoreRendering.brace(0, GridCoreRendering.BRACE_DISTANCE), GridBlocks.FRAME.get().defaultBlockState(), Block.UPDATE_ALL);
        // A separate block entity object is created from the registered type and pointed at the
        // fresh level.
        GridCoreGlow glow = GridBlocks.CORE_TYPE.get().create(BlockPos.ZERO, core);
        glow.setLevel(level);
        List<Integer> alphas = new ArrayList<>();
        // The render call below answers every render type with this one builder, which notes each
        // alpha before storing the colour.
        BufferBuilder mesh = new BufferBuilder(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR) {
            @Override
            public BufferBuilder setColor(int red, int green, int blue, int alpha) {
                alphas.add(alpha);
                return super.setColor(red, green, blue, alpha);
            }
        };
        minecraft.getBlockEntityRenderDispatcher().getRenderer(glow).render(glow, 0F, new PoseStack(), type -> mesh, LIGHT, OverlayTexture.NO_OVERLAY);
        // The beam's quad and the glow's, both drawn with additive blending that scales by alpha.
        assertEquals(8, alphas.size());
        assertTrue(alphas.stream().allMatch(alpha -> alpha > 0), "every vertex adds light: " + alphas);
    }

    /**
     * Posts the boss-bar overlay event for a half-full purple bar with the given name and reports
     * whether a game-bus listener cancelled it, which keeps the default bar from being drawn.
     */
    private static boolean cancels(Component name) {
        // A random UUID keeps each bar distinct; only the name differs between calls.
        LerpingBossEvent bar = new LerpingBossEvent(UUID.randomUUID(), name, 0.5F, BossEvent.BossBarColor.PURPLE,
                BossEvent.BossBarOverlay.PROGRESS);
        return NeoForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.BossEventProgress(new GuiGraphics(427, 240),
                partial -> 0F, bar, 122, 12, 19)).isCanceled();
    }

    /**
     * Only the bar's name changes between the three posts, so the name alone decides whether the
     * event is cancelled.
     */
    @Test
    void bossBarsOfTheModsBossesReplaceTheVanillaBar() {
        assertTrue(cancels(Component.translatable("entity.velnelia.primeval")), "hidden: drawn from the arena instead");
        assertTrue(cancels(Component.translatable("entity.velnelia.living_tesseract")), "restyled");
        assertFalse(cancels(Component.translatable("entity.minecraft.wither")), "other bosses keep theirs");
    }

    /**
     * Builds a survival player at the given position, sets a camera on it, and returns the roll
     * left on ComputeCameraAngles after listeners run, starting from 0.
     */
    private float cameraRoll(ClientLevel level, Vec3 at) {
        // Reuses the client player's profile and connection so a new LocalPlayer can be built for
        // the given level.
        LocalPlayer player = new LocalPlayer(level, minecraft.player.getGameProfile(), GameType.SURVIVAL, minecraft.player.connection);
        player.tickCount = 1;
        player.setPos(at);
        Camera camera = new Camera();
        // Not detached and not mirrored, at partial tick 0, so the camera follows the player
        // directly.
        camera.setup(level, player, false, false, 0F);
        return NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(minecraft.gameRenderer, camera, 0, 0F, 0F, 0F)).getRoll();
    }

    /**
     * Compares the roll six blocks below HOME with six blocks east of it; 1e-3 allows for float
     * rounding.
     */
    @Test
    void gridCameraTurnsWithTheGravityFace() {
        ServerLevel grid = start.server.getLevel(GridSpace.DIMENSION);
        ClientLevel level = new ClientLevel(GridSpace.DIMENSION, start.server.registryAccess(), grid.dimensionTypeRegistration());
        // The block centre is the origin for the offsets, so each position is exactly six blocks
        // from the middle of HOME.
        Vec3 home = Vec3.atCenterOf(GridSpace.HOME);
        assertEquals(0F, cameraRoll(level, home.add(0, -6, 0)), 1e-3, "upright on the floor");
        assertEquals(90F, cameraRoll(level, home.add(6, 0, 0)), 1e-3, "rolled onto the east wall");
    }

    /** The packs the client setup adds for client resources. */
    private static List<Pack> bookPacks(PackType type) {
        List<Pack> found = new ArrayList<>();
        // Each pack the setup's finder offers is collected into the list instead of a repository;
        // an empty list means it offered none.
        clientModBus().post(new AddPackFindersEvent(type, source -> source.loadPacks(found::add)));
        return found;
    }

    /**
     * Reads a resource in the mod's namespace in full; getResource gives null for a missing path,
     * so this throws NullPointerException rather than returning empty bytes.
     */
    private static byte[] read(PackResources pack, String path) throws IOException {
        try (InputStream in = pack.getResource(PackType.CLIENT_RESOURCES, ResourceLocation.fromNamespaceAndPath("velnelia", path)).get()) {
            return in.readAllBytes();
        }
    }

    /**
     * Checks the pack built at the start, both its model wiring and a recoloured texel, then
     * points the irons_spellbooks mod file at an empty folder and checks the finder yields
     * nothing.
     */
    @Test
    void bookPackIsBuiltFromIronsBookStacksAndSkippedWithoutThem(@TempDir Path bare) throws IOException {
        // Generated at the start from the Book Stack sheets and three-book layouts in Iron's mod file.
        assertEquals(1, start.clientPacks.size());
        // Hidden packs are not listed for players to pick, yet stay loaded.
        assertTrue(start.clientPacks.getFirst().isHidden());
        PackResources pack = start.clientPacks.getFirst().open();
        JsonObject model = JsonParser.parseString(new String(read(pack, "models/block/forthcoming_books.json"))).getAsJsonObject();
        // The top book is layout book 1 in the third palette: its #1 face on the sheet, its #2 face on the alt sheet.
        JsonObject top = model.getAsJsonArray("elements").get(2).getAsJsonObject().getAsJsonObject("faces");
        assertEquals("#book_stack_violet", top.getAsJsonObject("up").get("texture").getAsString());
        assertEquals("#book_stack_alt_violet", top.getAsJsonObject("north").get("texture").getAsString());
        try (NativeImage violet = NativeImage.read(read(pack, "textures/block/book_stack_violet.png"))) {
            // NativeImage packs alpha in the top byte and red in the low byte, with green just
            // above it.
            int texel = violet.getPixelRGBA(0, 0);
            // Grey has red equal to green, for example 0xFF808080 gives 0x80 for both and fails;
            // the tint must lift red above green while staying opaque.
            assertTrue(texel >>> 24 == 0xFF && (texel & 255) > (texel >>> 8 & 255), "the blank grey sheet turned violet");
        }

        // The real root is kept so the finally block can restore it.
        Path shipped = ModList.get().getModFileById("irons_spellbooks").getFile().root();
        // An empty temporary folder as the mod's file, so the Book Stack assets cannot be found.
        ModList.get().addModFile("irons_spellbooks", bare);
        try {
            // A fresh bus posts AddPackFindersEvent again, because the start's packs were built
            // before the mod file was swapped.
            assertTrue(bookPacks(PackType.CLIENT_RESOURCES).isEmpty(), "no pack without Iron's Book Stack assets");
        } finally {
            // Restored even when the assertion fails, so later tests see the shipped mod file.
            ModList.get().addModFile("irons_spellbooks", shipped);
        }
    }
}
