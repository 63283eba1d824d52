/*
 * Stand-in for Minecraft 1.21.1's Minecraft, holding only what the mod calls.
 */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client singleton. It always exists; level, player, gameMode and hitResult stay null until the
 * start joins a world (it sets those public fields). Nothing is drawn.
 */
public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    private final EntityRenderDispatcher entityRenderDispatcher =
            new EntityRenderDispatcher(blockRenderer, new ItemInHandRenderer(), modelManager);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(blockRenderer);
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final SkinManager skinManager = new SkinManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Client assets: {@code assets/<namespace>/<path>} on the classpath. */
    private final ResourceManager resourceManager = location -> {
        InputStream in = Minecraft.class.getClassLoader()
                .getResourceAsStream("assets/" + location.getNamespace() + "/" + location.getPath());
        if (in == null) throw new FileNotFoundException(location.toString());
        return in;
    };
    private RenderTarget mainRenderTarget;
    private MinecraftServer singleplayerServer;
    private boolean pause;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The start's client flag: join the integrated server's world as this level and player (added to the level). */
    public void joinWorld(MinecraftServer server, ClientLevel level, LocalPlayer player) {
        RenderSystem.initRenderThread();
        this.singleplayerServer = server;
        this.level = level;
        this.player = player;
        level.addEntity(player);
        this.gameMode = new MultiPlayerGameMode();
    }

    /**
     * The respawn packet's part when the server moves this client's player to another level: a new
     * client level of that dimension, its clock set to the level's, and the player moved into it.
     */
    public void respawn(Level to) {
        level = new ClientLevel(to.dimension(), to.registryAccess(), to.dimensionTypeRegistration());
        level.setGameTime(to.getGameTime());
        player.setLevel(level);
        player.clientLevel = level;
        level.addEntity(player);
    }

    /** Leaves the world: posts ClientPlayerNetworkEvent.LoggingOut, then drops level, player and server. */
    public void disconnect() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player));
        level = null;
        player = null;
        gameMode = null;
        hitResult = null;
        singleplayerServer = null;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** The window's framebuffer, created at vanilla's default window size on first use. */
    public RenderTarget getMainRenderTarget() {
        if (mainRenderTarget == null) mainRenderTarget = new TextureTarget(854, 480, true, ON_OSX);
        return mainRenderTarget;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** No atlas is stitched: every sprite name resolves to the atlas's missing sprite, which spans the whole atlas. */
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return name -> new TextureAtlasSprite(atlas, name, 0.0F, 1.0F, 0.0F, 1.0F);
    }

    public boolean isPaused() {
        return pause;
    }

    /** Queues a task for the client thread; queued tasks run at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: run queued tasks, then ClientTickEvent.Pre, the level's clock, sounds and particles, ClientTickEvent.Post. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (level != null && !pause) level.tick(() -> true);
        soundManager.tick();
        particleEngine.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
