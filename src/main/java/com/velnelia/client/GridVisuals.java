/*
 * Hooks client events that make the grid dimension look shifted. Each unpaused client tick records
 * every player's grid-local position, gravity rotation, pose and yaw into a per-player ring
 * buffer. The level-stage pass then replays those frames as fading echoes at every visible grid
 * node. A shift call stamps the game time that drives a ten-tick flash, which both the FOV hook
 * and the screen vignette read. Camera angles and the live player model are turned by gravity
 * orientation, and the drawingEcho flag stops that model turn from stacking on echoes, which carry
 * their own recorded rotation. All buffers are dropped when the client level changes.
 */
package com.velnelia.client;

import com.velnelia.client.entity.FrozenPose;
import com.velnelia.client.entity.TimePhaseRendering;
import com.velnelia.network.GridJumpPayload;
import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridSpace;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client renderer side of the grid: FOV change and screen vignette on a shift,
 * gravity-turned camera and player model, and delayed echoes of players.
 */
public final class GridVisuals {
    private static final ResourceLocation VIGNETTE =
            ResourceLocation.fromNamespaceAndPath("velnelia", "textures/environment/time_shift.png");
    /**
     * Replay lags in ticks, one picked per node by its seed. The longest lookback is 1200 + 39
     * (the largest phase lag) + 1 = 1240, which stays under the 1280-frame ring, so the slot read
     * has not been overwritten yet.
     */
    private static final int[] DELAYS = {200, 600, 1200};

    private record Frame(Vec3 local, Quaternionf rotation, FrozenPose pose, float yaw) {}

    /**
     * Ring buffer where count is the total number of frames ever recorded, so the next write goes
     * to slot count % 1280.
     */
    private static final class History {
        private final Frame[] frames = new Frame[1280];
        private long count;

        void record(AbstractClientPlayer player) {
            Vec3 local = GridSpace.local(GridGravity.body(player));
            // Positions outside the grid layout are skipped without advancing count, so echoes
            // only replay in-layout moments.
            if (!GridSpace.layout(player.blockPosition()).contains(local)) return;
            Quaternionf rotation = GridGravity.active(player)
                    ? GridGravity.orientation(player, 0.0F) : new Quaternionf();
            frames[(int) (count++ % frames.length)] =
                    new Frame(local, rotation, FrozenPose.of(player), player.getYRot());
        }
    }

    /**
     * Keyed by player object; tick prunes removed or other-level players, and updateWorld clears
     * it on a level change.
     */
    private static final Map<AbstractClientPlayer, History> histories = new HashMap<>();

    private static ClientLevel world;

    public static void register(IEventBus bus) {
        bus.addListener(GridVisuals::tick);
        bus.addListener(GridVisuals::camera);
        bus.addListener(GridVisuals::fov);
        bus.addListener(GridVisuals::tint);
        bus.addListener(GridVisuals::echoes);
        bus.addListener(GridPastRendering::render);
        bus.addListener(GridBridgeRendering::render);
        bus.addListener(GridCoreRendering::loadLegacyCores);
        bus.addListener(GridPortalRendering::render);
        bus.addListener(GridVisuals::turnModel);
        bus.addListener(ChunkEvent.Load.class, event -> bridgeChunkChanged(event));
        bus.addListener(ChunkEvent.Unload.class, event -> bridgeChunkChanged(event));
    }

    /**
     * Only chunk events from a client level in the grid dimension reach the bridge renderer, and
     * the work is queued on the client executor instead of running inside the event.
     */
    private static void bridgeChunkChanged(ChunkEvent event) {
        if (event.getLevel() instanceof ClientLevel level
                && level.dimension().equals(GridSpace.DIMENSION)) {
            ChunkPos chunk = event.getChunk().getPos();
            Minecraft.getInstance().execute(
                    () -> GridBridgeRendering.chunkChanged(level, chunk));
        }
    }

    /** A block changed; hand it to the bridge renderer on the client thread. */
    public static void bridgeBlockChanged(
            ClientLevel level, BlockPos pos) {
        // Copied before queuing because a mutable position could change before the deferred task
        // runs.
        BlockPos at = pos.immutable();
        Minecraft.getInstance().execute(
                () -> GridBridgeRendering.blockChanged(level, at));
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel current = mc.level;
        // Runs before the dimension check so that leaving the grid or switching level still clears
        // the echo buffers and the flash.
        updateWorld(current);
        if (mc.player == null || mc.isPaused() || !GridSpace.insideDimension(mc.player)) return;
        // Release the grid jump as soon as the raw jump key is up.
        if (!mc.options.keyJump.isDown()) GridGravity.releaseJump(mc.player);
        GridPortalRendering.innerMarkers(world);
        GridMobEchoes.tick(world, mc.player.position());

        // Pruning runs before recording so that players who left or changed level are not kept in
        // the map.
        histories.keySet().removeIf(p -> p.isRemoved() || p.level() != world);
        for (AbstractClientPlayer player : world.players())
            histories.computeIfAbsent(player, ignored -> new History()).record(player);
    }

    /** Asks the server to flip gravity: sends a shift-key press and a jump payload of -1. */
    public static void requestFlip() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.getConnection() == null) return;
        mc.getConnection().send(new ServerboundPlayerCommandPacket(
                mc.player, ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY));
        PacketDistributor.sendToServer(new GridJumpPayload(-1));
    }

    /** Starts the shift flash and plays the shift sound. */
    public static void shift(boolean next) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Must come before flashStart is set, because a level change inside updateWorld resets
        // flashStart to -100 and would erase the new flash.
        updateWorld(level);
        future = next;
        flashStart = level.getGameTime();
        Minecraft.getInstance().getSoundManager().play(new GridShiftSound(next));
    }

    /** Echo buffers are scoped to the level they were captured in. */
    private static void updateWorld(ClientLevel level) {
        if (world == level) return;
        world = level;
        histories.clear();
        GridMobEchoes.clear();
        flashStart = -100L;
    }

    private static long flashStart = -100L;
    private static boolean future;

    /**
     * Flash strength falls from 1 to 0 over ten ticks with a quadratic curve: at age 5 it is (1 -
     * 0.5)^2 = 0.25. The result is 0 when the current level is not the one the flash was stamped
     * in, and the -100 default always gives 0.
     */
    private static float flash(float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level != world) return 0.0F;
        float age = level.getGameTime() - flashStart + partial;
        return age < 0.0F || age >= 10.0F ? 0.0F : (1.0F - age / 10.0F) * (1.0F - age / 10.0F);
    }

    private static void fov(ViewportEvent.ComputeFov event) {
        if (!event.usedConfiguredFov()) return;
        // A forward shift narrows the view by up to 19% and a backward one widens it by up to 12%,
        // so at age 0 a 70-degree FOV becomes 56.7 or 78.4.
        event.setFOV(event.getFOV() * (1.0 + flash((float) event.getPartialTick()) * (future ? -0.19 : 0.12)));
    }

    /** The screen's time vignette, present only mid-shift. */
    private static void tint(RenderGuiEvent.Post event) {
        float alpha = flash(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        if (alpha <= 0.0F) return;
        GuiGraphics gui = event.getGuiGraphics();
        int w = gui.guiWidth();
        int h = gui.guiHeight();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Forward shifts tint the vignette blue and backward ones amber, with alpha following the
        // flash.
        gui.setColor(future ? 0.22F : 1.0F, future ? 0.79F : 0.65F, future ? 1.0F : 0.23F, alpha);
        gui.blit(VIGNETTE, 0, 0, 0.0F, 0.0F, w, h, w, h);
        gui.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    /** Rotates the camera angles by the player's gravity orientation. */
    private static void camera(ViewportEvent.ComputeCameraAngles event) {
        if (!(event.getCamera().getEntity() instanceof AbstractClientPlayer player)
                || !GridGravity.active(player)) return;
        float rad = Mth.DEG_TO_RAD;
        // Builds the vanilla view rotation as a quaternion (yaw mirrored through PI, pitch and
        // roll negated), applies the gravity orientation on top, then reads YXZ Euler angles back
        // and undoes the same sign conventions.
        Quaternionf q = GridGravity.orientation(player, (float) event.getPartialTick())
                .mul(new Quaternionf().rotationYXZ(Mth.PI - event.getYaw() * rad, -event.getPitch() * rad, -event.getRoll() * rad));
        Vector3f e = q.getEulerAnglesYXZ(new Vector3f());
        event.setYaw(180.0F - e.y / rad);
        event.setPitch(-e.x / rad);
        event.setRoll(-e.z / rad);
    }

    private static void turnModel(RenderPlayerEvent.Pre event) {
        if (drawingEcho || !GridGravity.active(event.getEntity())) return;
        PoseStack pose = event.getPoseStack();
        double h = event.getEntity().getBbHeight() / 2.0;
        // Raising by half the bounding height, rotating and lowering again turns the model about
        // its middle instead of its feet.
        pose.translate(0.0, h, 0.0);
        pose.mulPose(GridGravity.orientation(event.getEntity(), event.getPartialTick()));
        pose.translate(0.0, -h, 0.0);
    }

    private static boolean drawingEcho;

    private static void echoes(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ShaderPackCompat.isShadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || !GridSpace.insideDimension(player) || world != player.level()) return;
        GridMobEchoes.Pass mobEchoes = new GridMobEchoes.Pass(event, world.getGameTime());

        GridPastRendering.visibleNodes(event, (node, distance) -> {
        for (var entry : histories.entrySet())
            drawHistory(event, node, entry.getKey(), entry.getValue());
        mobEchoes.drawAt(node, distance);
        });
    }

    private static void drawHistory(RenderLevelStageEvent event, BlockPos node, AbstractClientPlayer player, History history) {
        // Per-node seed from the packed position; it fixes both the node's delay band and its
        // phase offset.
        int nodeSeed = Long.hashCode(node.asLong() * 0x9E3779B97F4A7C15L);
        // Phase advances by one per recorded frame and wraps at 80, so each echo loops on an
        // 80-frame cycle that is staggered per node.
        int phase = Math.floorMod(history.count + nodeSeed, 80);
        int band = Math.floorMod(nodeSeed, DELAYS.length);
        int delay = DELAYS[band];
        while (history.count <= delay + 40 && band > 0) delay = DELAYS[--band];
        // Reaches back an extra half phase: count 300, delay 200 and phase 79 give 300 - 1 - 200 -
        // 39 = 60. A negative index means there is too little history, and nothing is drawn.
        long index = history.count - 1L - delay - phase / 2;
        if (index < 0L) return;

        Frame frame = history.frames[(int) (index % history.frames.length)];
        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        var renderer = mc.getEntityRenderDispatcher().getRenderer(player);
        // Fades in over the first six phase steps and out over the last six: phase 0 gives 1/6,
        // phase 5 gives 1 and phase 79 gives 1/6.
        float fade = Math.min(1.0F, Math.min((phase + 1) / 6.0F, (80 - phase) / 6.0F));
        Vec3 pos = Vec3.atCenterOf(node).add(frame.local).subtract(event.getCamera().getPosition());
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        try {
            pose.translate(pos.x, pos.y, pos.z);
            pose.mulPose(frame.rotation);
            // Rotates about the recorded point, then drops the model by half its height, which
            // matches the mid-body pivot used by turnModel.
            pose.translate(0.0, -player.getBbHeight() / 2.0, 0.0);
            MultiBufferSource echo = echoBuffer(buffers, fade);
            // Set only for the nested render so that turnModel leaves this pose alone; the finally
            // block clears it and pops the pose even if rendering throws.
            drawingEcho = true;
            frame.pose.render(player, 0.0F, () -> VanillaPhase.withSource(echo,
                    () -> renderer.render(player, frame.yaw, 0.0F, pose, echo, LightTexture.FULL_BRIGHT)));
        } finally {
            drawingEcho = false;
            pose.popPose();
        }
    }

    /** Buffer source for echoes: the phase shader when available, otherwise a brass tint. */
    static MultiBufferSource echoBuffer(MultiBufferSource buffers, float fade) {
        return TimePhaseRendering.available()
                ? VanillaPhase.echoSource(buffers, 0.5F * fade)
                : brassFallback(buffers, fade);
    }

    private static MultiBufferSource brassFallback(MultiBufferSource buffers, float fade) {
        RenderType brass = RenderType.entityTranslucent(
                ResourceLocation.fromNamespaceAndPath("velnelia", "textures/stasis_white.png"));
        // Only layers in the standard entity vertex format are tinted; every other render type
        // goes to a no-op consumer and draws nothing.
        return (VanillaPhase.SilhouetteSource) type -> type.format() != DefaultVertexFormat.NEW_ENTITY
                ? VanillaPhase.NoopConsumer.INSTANCE
                : new BrassTint(buffers, brass, fade);
    }

    private static final class BrassTint implements VertexConsumer {
        private final MultiBufferSource buffers;
        private final RenderType type;
        private final float fade;
        private VertexConsumer vertex;

        BrassTint(MultiBufferSource buffers, RenderType type, float fade) {
            this.buffers = buffers;
            this.type = type;
            this.fade = fade;
        }

        @Override
        public BrassTint addVertex(float x, float y, float z) {
            // The target buffer is fetched on each addVertex, so every other setter relies on an
            // addVertex having come first.
            vertex = buffers.getBuffer(type);
            vertex.addVertex(x, y, z);
            return this;
        }

        @Override
        public BrassTint setColor(int r, int g, int b, int a) {
            // Incoming colour is replaced by a fixed brass RGB, and alpha is scaled by 0.36 and
            // the fade, so a=255 at full fade becomes 91.
            vertex.setColor(222, 159, 72, (int) (a * 0.36F * fade));
            return this;
        }

        @Override
        public BrassTint setUv(float u, float v) {
            vertex.setUv(u, v);
            return this;
        }

        @Override
        public BrassTint setUv1(int u, int v) {
            vertex.setUv1(u, v);
            return this;
        }

        @Override
        public BrassTint setUv2(int u, int v) {
            vertex.setUv2(u, v);
            return this;
        }

        @Override
        public BrassTint setNormal(float x, float y, float z) {
            vertex.setNormal(x, y, z);
            return this;
        }
    }
}
