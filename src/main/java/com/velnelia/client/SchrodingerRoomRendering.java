/*
 * Draws this mod's client-side skies and portal gates from two render stages: a full-screen sky
 * pass after the sky and translucent gate quads after particles. Network payloads set shared
 * static state that render reads on later frames. apply stores the trial exit and may copy the
 * current frame into a small offscreen texture. acceptBranch remembers one branch portal tied to
 * the level it arrived in, and clear frees the copied frame. Each draw uses its custom shader when
 * that shader loaded and no shader pack is active, and otherwise a textured fallback.
 */
package com.velnelia.client;

import com.velnelia.VelneliaMod;
import com.velnelia.entity.AxisPortalEntity;
import com.velnelia.network.BranchPortalPayload;
import com.velnelia.network.SchrodingerRoomPayload;
import com.velnelia.temporal.box.SchrodingerTrial;
import com.velnelia.tesseract.GridBossArenas;
import com.velnelia.tesseract.GridPortalGeometry;
import com.velnelia.tesseract.GridSpace;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/** Renders the Schrödinger Box sky and exit, the tesseract skies, and the axis and branch portal gates. */
public final class SchrodingerRoomRendering {
    private static final ResourceLocation WHITE = resource("textures/stasis_white.png");
    private static final ResourceLocation SKY_FALLBACK = resource("textures/environment/schrodinger_abyss.png");
    private static final ResourceLocation SKY_PAST = resource("textures/environment/tesseract_past.png");
    private static final ResourceLocation SKY_FUTURE = resource("textures/environment/tesseract_future.png");
    private static final ResourceLocation GATE_FALLBACK = resource("textures/environment/schrodinger_exit.png");
    private static final ResourceLocation AXIS_WATER = resource("textures/environment/axis_portal_water.png");

    /**
     * Both stay null until their registration callback runs; a null value sends drawing to the
     * fallback texture path.
     */
    private static ShaderInstance skyShader;
    private static ShaderInstance gateShader;
    /**
     * Block position of the trial exit from the last room payload; null when no exit is known.
     */
    private static BlockPos exit;
    /**
     * Downscaled copy of the frame taken in apply; owned here and released only through clear or a
     * failed capture.
     */
    private static RenderTarget departure;
    /**
     * Set each frame the trial sky is drawn, so the first frame outside the trial dimension calls
     * clear exactly once.
     */
    private static boolean drewTrial;
    /**
     * Valid only while branchPortalLevel is the current client level; render drops both when the
     * level object changes.
     */
    private static BranchPortalPayload branchPortal;
    private static ClientLevel branchPortalLevel;

    private SchrodingerRoomRendering() {
    }

    /**
     * Both fields are nulled first, so if a reload fails to load a shader the field stays null and
     * drawing falls back instead of keeping an older instance.
     */
    public static void registerShaders(RegisterShadersEvent event) {
        skyShader = null;
        gateShader = null;
        register(event, "schrodinger_abyss", DefaultVertexFormat.POSITION, shader -> skyShader = shader);
        register(event, "schrodinger_exit", DefaultVertexFormat.POSITION_TEX, shader -> gateShader = shader);
    }

    /**
     * If the ShaderInstance constructor throws IOException, registerShader is never called, so the
     * callback does not run and the field stays null.
     */
    private static void register(RegisterShadersEvent event, String name, VertexFormat format,
                                 Consumer<ShaderInstance> callback) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    resource(name), format), callback);
        } catch (IOException exception) {
            VelneliaMod.LOGGER.warn("Could not load {} shader, using its fallback texture",
                    name, exception);
        }
    }

    public static void apply(SchrodingerRoomPayload payload) {
        // Clearing first frees any earlier snapshot before a new one can replace it, and resets
        // drewTrial.
        clear();
        exit = payload.exit();
        Minecraft minecraft = Minecraft.getInstance();
        // Capture needs a level, must not run inside the trial dimension itself, and must be on
        // the render thread because it issues GL calls; shader packs also skip it.
        if (payload.captureDeparture() && minecraft.level != null
                && !minecraft.level.dimension().equals(SchrodingerTrial.DIMENSION)
                && RenderSystem.isOnRenderThread() && !ShaderPackCompat.isShaderPackActive()) {
            capture(minecraft.getMainRenderTarget());
        }
    }

    public static void acceptBranch(BranchPortalPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        // A payload for another dimension is ignored, and the level object is stored so a later
        // level change can be detected by identity.
        if (level != null && payload.dimension().equals(level.dimension().location())) {
            branchPortal = payload;
            branchPortalLevel = level;
        }
    }

    public static void clear() {
        exit = null;
        drewTrial = false;
        if (departure != null) {
            // The read and draw bindings are queried before the target is destroyed and rebound
            // afterwards, so the caller's framebuffers stay bound.
            int read = GlStateManager._getInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int draw = GlStateManager._getInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            departure.destroyBuffers();
            departure = null;
            restoreFramebuffers(read, draw);
        }
    }

    private static void capture(RenderTarget source) {
        // An unallocated or zero-sized source would give an empty blit or a divide by zero in the
        // aspect ratio, so nothing is captured.
        if (source.frameBufferId <= 0 || source.viewWidth <= 0 || source.viewHeight <= 0) {
            return;
        }
        int read = GlStateManager._getInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GlStateManager._getInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int width = Math.min(640, source.viewWidth);
        // Width is capped at 640 and height keeps the aspect ratio, never below 1: a 1920x1080
        // view gives 640x360, and an 800x1 view gives 640x1.
        int height = Math.max(1, Math.round(width * (source.viewHeight / (float) source.viewWidth)));
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer viewport = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            // On a RuntimeException any partly built target is destroyed and departure stays null,
            // so the exit gate falls back to texture id 0.
            try {
                departure = new TextureTarget(width, height, false, Minecraft.ON_OSX);
                departure.setFilterMode(GL11.GL_LINEAR);
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.frameBufferId);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, departure.frameBufferId);
                GlStateManager._glBlitFrameBuffer(0, 0, source.viewWidth, source.viewHeight,
                        0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            } catch (RuntimeException exception) {
                if (departure != null) {
                    departure.destroyBuffers();
                    departure = null;
                }
                VelneliaMod.LOGGER.warn("Could not capture the view for Schrödinger's Box", exception);
            } finally {
                // The viewport and both framebuffer bindings are restored in finally, whether the
                // capture succeeded or failed.
                RenderSystem.viewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
                restoreFramebuffers(read, draw);
            }
        }
    }

    private static void restoreFramebuffers(int read, int draw) {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
    }

    public static void render(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (stage != RenderLevelStageEvent.Stage.AFTER_SKY
                && stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Sky ids: 2 for the stasis arena, 3 for the tachyon arena, 1 for the rest of grid space,
        // 0 elsewhere. An isolated arena wins over the plain grid check.
        boolean trial = level.dimension().equals(SchrodingerTrial.DIMENSION);
        GridBossArenas.Arena arena = GridBossArenas.isolated(level);
        int sky = arena == GridBossArenas.Arena.STASIS ? 2
                : arena == GridBossArenas.Arena.TACHYON ? 3
                : level.dimension().equals(GridSpace.DIMENSION) ? 1 : 0;
        // Runs before the shadow-pass return, so leaving the trial frees the snapshot even on a
        // frame that only has shadow passes.
        if (!trial && drewTrial) {
            clear();
        }
        if (ShaderPackCompat.isShadowPass()) {
            return;
        }
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            if (trial) {
                drewTrial = true;
                // With an exit, the basin is fixed 18 below and 13 toward negative Z of the exit's
                // bottom centre. Without one it follows the camera, so the eye offset is always
                // (0, 18, -10).
                Vec3 basin = exit == null
                        ? event.getCamera().getPosition().add(0.0, -18.0, 10.0)
                        : Vec3.atBottomCenterOf(exit).add(0.0, -18.0, -13.0);
                drawSky(event, basin, 0);
            } else if (sky != 0) {
                LocalPlayer player = Minecraft.getInstance().player;
                // The tachyon sky (3) is skipped while the player is blind; the other skies ignore
                // blindness.
                if (sky != 3 || player == null || !player.hasEffect(MobEffects.BLINDNESS)) {
                    drawSky(event, Vec3.ZERO, sky);
                }
            }
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        // Identity comparison: a new ClientLevel after a dimension change or rejoin discards the
        // stored branch portal.
        if (branchPortalLevel != level) {
            branchPortal = null;
            branchPortalLevel = null;
        }
        if (branchPortal != null) {
            // Inside grid space the chamber walls show only when the player's cell centre equals
            // the portal position. Elsewhere a flat pool in mode 5 is drawn within 64 blocks, with
            // progress 1 for past and 0 for future.
            if (level.dimension().equals(GridSpace.DIMENSION)) {
                LocalPlayer player = Minecraft.getInstance().player;
                if (player != null && GridSpace.center(player.blockPosition()).equals(branchPortal.position())) {
                    drawBranchFaces(Vec3.atCenterOf(branchPortal.position()).subtract(camera), branchPortal.past());
                }
            } else if (Vec3.atBottomCenterOf(branchPortal.position()).distanceToSqr(camera) < 64.0 * 64.0) {
                drawGate(Vec3.atBottomCenterOf(branchPortal.position()).subtract(camera), 0.0F,
                        0.87F, AXIS_WATER, 0, null, true, 5,
                        branchPortal.past() ? 1.0F : 0.0F);
            }
        }
        if (trial && exit != null) {
            // The six-argument overload picks mode 1 when a captured frame exists and mode 0 when
            // departure is null.
            Vec3 at = Vec3.atBottomCenterOf(exit).subtract(camera);
            drawGate(at, 0.0F, 1.0F, GATE_FALLBACK,
                    departure == null ? 0 : departure.getColorTextureId(), null);
        }
        // Each axis portal within 96 blocks gets a flat pool in mode 2. While its formation age is
        // from 0 to below 22, a larger overlay in mode 3 is added with progress age/22, so an age
        // of 11 gives 0.5.
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof AxisPortalEntity portal && portal.distanceToSqr(camera) < 96.0 * 96.0) {
                Vec3 offset = portal.position().subtract(camera);
                drawGate(offset, portal.getYRot(), 1.25F, AXIS_WATER, 0, null, true, 2, 0.0F);
                float age = portal.formationAge(event.getPartialTick().getGameTimeDeltaPartialTick(false));
                if (age >= 0.0F && age < AxisPortalEntity.FORMATION_TICKS && gateShader != null
                        && !ShaderPackCompat.isShaderPackActive()) {
                    // The overlay is lifted 0.025 above the pool so the two coplanar quads do not
                    // fight for depth.
                    drawGate(offset.add(0.0, 0.025, 0.0), portal.getYRot(), 2.1F,
                            AXIS_WATER, 0, null, true, 3, age / AxisPortalEntity.FORMATION_TICKS);
                }
            }
        }
    }

    private static void drawSky(RenderLevelStageEvent event, Vec3 basin, int sky) {
        boolean axis = sky != 0;
        // Depth testing and depth writes are off so the sky never hides world geometry. The
        // finally block turns them back on, including after the early panorama return.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // Only the axis skies use a camera-derived X value; the trial sky passes 0.
        float axisX = axis ? (float) GridPortalRendering.skyX(event.getCamera().getPosition().x) : 0.0F;
        try {
            if (skyShader == null || ShaderPackCompat.isShaderPackActive()) {
                drawPanorama(event.getModelViewMatrix(), axisX, sky);
                return;
            }

            // Axis skies use a zero eye offset and stay centred on the camera. The trial sky
            // passes the camera position relative to the basin.
            Vec3 eye = axis ? Vec3.ZERO : event.getCamera().getPosition().subtract(basin);
            skyShader.safeGetUniform("EyeOffset").set((float) eye.x, (float) eye.y, (float) eye.z);
            // Inverse projection and view matrices let the shader turn each covered pixel back
            // into a world-space view direction.
            skyShader.safeGetUniform("InvProjection").set(new Matrix4f(event.getProjectionMatrix()).invert());
            skyShader.safeGetUniform("InvView").set(new Matrix4f(event.getModelViewMatrix()).invert());
            skyShader.safeGetUniform("PhaseTime").set(time());
            skyShader.safeGetUniform("AxisX").set(axisX);
            skyShader.safeGetUniform("TesseractSky").set(sky);
            RenderSystem.setShader(() -> skyShader);
            BufferBuilder quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION);
            // The four vertices span -1 to 1 at depth 0, the whole clip-space square, so the quad
            // covers the screen.
            quad.addVertex(-1.0F, -1.0F, 0.0F);
            quad.addVertex(1.0F, -1.0F, 0.0F);
            quad.addVertex(1.0F, 1.0F, 0.0F);
            quad.addVertex(-1.0F, 1.0F, 0.0F);
            BufferUploader.drawWithShader(quad.buildOrThrow());
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    private static void drawGate(Vec3 offset, float yaw, float scale,
                                 ResourceLocation fallbackTexture, int capturedFrame,
                                 ResourceLocation vista) {
        // Upright gate with no impact progress; mode is 0 unless a captured frame or a vista is
        // supplied.
        drawGate(offset, yaw, scale, fallbackTexture, capturedFrame, vista, false,
                capturedFrame == 0 && vista == null ? 0 : 1, 0.0F);
    }

    private static void drawGate(Vec3 offset, float yaw, float scale,
                                 ResourceLocation fallbackTexture, int capturedFrame,
                                 ResourceLocation vista, boolean flat, int mode, float impactProgress) {
        float x = (float) offset.x;
        float y = (float) offset.y;
        float z = (float) offset.z;
        beginGate();
        try {
            gateMaterial(fallbackTexture, capturedFrame, vista, mode, impactProgress);
            BufferBuilder quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX);
            // Upright extent runs from 0.22*scale below to 3.5*scale above y, with half-width
            // 1.62*scale along the yaw direction. At scale 1.25 and yaw 0: dx = 2.025, dz = 0,
            // upper = y + 4.375, lower = y - 0.275.
            float upper = y + 3.5F * scale;
            float lower = y - 0.22F * scale;
            double angle = Math.toRadians(yaw);
            float dx = (float) Math.cos(angle) * 1.62F * scale;
            float dz = (float) Math.sin(angle) * 1.62F * scale;
            if (flat) {
                // Yaw selects the pool's long axis; turned pools are
                // rectangular, not square stamps.
                float lx = (float) Math.sin(angle) * 1.86F * scale;
                float lz = -(float) Math.cos(angle) * 1.86F * scale;
                // The pool sits 0.045 above the offset height. Its half-extents are 1.62*scale
                // along yaw and 1.86*scale across, so at scale 0.87 it is about 2.82 by 3.24
                // blocks.
                float floor = y + 0.045F;
                // Reverse one local axis so the flat texture still reads upright.
                quad.addVertex(x - dx - lx, floor, z - dz - lz).setUv(1.0F, 1.0F);
                quad.addVertex(x + dx - lx, floor, z + dz - lz).setUv(0.0F, 1.0F);
                quad.addVertex(x + dx + lx, floor, z + dz + lz).setUv(0.0F, 0.0F);
                quad.addVertex(x - dx + lx, floor, z - dz + lz).setUv(1.0F, 0.0F);
            } else {
                // Reverse the local U axis so the upright texture is mirrored
                // along the gate's width.
                quad.addVertex(x - dx, lower, z - dz).setUv(1.0F, 1.0F);
                quad.addVertex(x + dx, lower, z + dz).setUv(0.0F, 1.0F);
                quad.addVertex(x + dx, upper, z + dz).setUv(0.0F, 0.0F);
                quad.addVertex(x - dx, upper, z - dz).setUv(1.0F, 0.0F);
            }
            BufferUploader.drawWithShader(quad.buildOrThrow());
        } finally {
            endGate();
        }
    }

    /**
     * Draws the walls of a branch chamber around the given camera-relative
     * centre, skipping faces for which the camera is not behind the wall plane.
     */
    private static void drawBranchFaces(Vec3 offset, boolean past) {
        // Walls sit at 2.497 from the centre, just inside a 2.5 half-cell, and each square spans 2
        // * 1.497 = 2.994.
        double radius = 2.497;
        double opening = 1.497;
        beginGate();
        try {
            gateMaterial(AXIS_WATER, 0, null, 4, past ? 1.0F : 0.0F);
            BufferBuilder quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX);
            for (Direction face : Direction.values()) {
                // The negated comparison draws a face when the along value is at most -radius, and
                // also when it is NaN.
                if (!(GridPortalGeometry.along(offset, face) > -radius)) {
                    Vec3 middle = offset.relative(face, radius);
                    Direction u = GridPortalGeometry.width(face);
                    Direction v = GridPortalGeometry.height(face);
                    branchVertex(quad, middle.relative(u, -opening).relative(v, -opening), 0.0F, 1.0F);
                    branchVertex(quad, middle.relative(u, opening).relative(v, -opening), 1.0F, 1.0F);
                    branchVertex(quad, middle.relative(u, opening).relative(v, opening), 1.0F, 0.0F);
                    branchVertex(quad, middle.relative(u, -opening).relative(v, opening), 0.0F, 0.0F);
                }
            }
            // build() can return null when no face passed the test, so the mesh is drawn only when
            // one was built.
            MeshData mesh = quad.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        } finally {
            endGate();
        }
    }

    private static void branchVertex(BufferBuilder quad, Vec3 p, float u, float v) {
        quad.addVertex((float) p.x, (float) p.y, (float) p.z).setUv(u, v);
    }

    private static void beginGate() {
        // The depth test stays on so the world occludes gates, while depth writes are off so
        // overlapping translucent quads do not hide each other. Culling is off so quads show from
        // both sides.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * The depth test is left enabled, matching beginGate, and blending is switched back off.
     */
    private static void endGate() {
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    private static void gateMaterial(ResourceLocation fallbackTexture, int capturedFrame,
                                     ResourceLocation vista, int mode, float progress) {
        // With the gate shader, mode goes to HasScene and the bound texture is the captured GL
        // texture id when nonzero, else the vista, else plain white. The fallback shader only
        // shows the fallback texture and ignores mode and progress.
        if (gateShader != null && !ShaderPackCompat.isShaderPackActive()) {
            RenderSystem.setShader(() -> gateShader);
            gateShader.safeGetUniform("PhaseTime").set(time());
            gateShader.safeGetUniform("HasScene").set(mode);
            gateShader.safeGetUniform("ImpactProgress").set(progress);
            if (capturedFrame != 0) {
                RenderSystem.setShaderTexture(0, capturedFrame);
            } else {
                RenderSystem.setShaderTexture(0, vista == null ? WHITE : vista);
            }
        } else {
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, fallbackTexture);
        }
    }

    /**
     * Fallback sky without the sky shader: textured sphere layers, blended
     * past/future layers for the tesseract sky, and the time stream for axis skies.
     */
    private static void drawPanorama(Matrix4f view, float axisX, int sky) {
        boolean axis = sky != 0;
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        Matrix4fStack matrices = RenderSystem.getModelViewStack();
        // The event's view matrix replaces the model-view for these draws, so the sphere stays
        // centred on the camera. It is popped and reapplied in finally.
        matrices.pushMatrix().set(view);
        RenderSystem.applyModelViewMatrix();
        try {
            // The base layer is opaque. In grid space (1) the past and future layers are then
            // alpha-blended over it with eras -1 and 1, and every axis sky adds the streaks.
            drawPanoramaLayer(sky == 2 ? SKY_PAST : sky == 3 ? SKY_FUTURE : SKY_FALLBACK,
                    axisX, 0, axis);
            if (axis) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                if (sky == 1) {
                    drawPanoramaLayer(SKY_PAST, axisX, -1, true);
                    drawPanoramaLayer(SKY_FUTURE, axisX, 1, true);
                }
                drawPanoramaStream(sky);
            }
        } finally {
            RenderSystem.disableBlend();
            matrices.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.enableCull();
        }
    }

    private static void drawPanoramaLayer(ResourceLocation texture, float axisX, int era,
                                          boolean axis) {
        RenderSystem.setShaderTexture(0, texture);
        BufferBuilder sphere = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        // 20 rows by 40 columns give 800 quads on a sphere of radius 12, with each quad's corners
        // wound in grid order.
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 40; col++) {
                sphereVertex(sphere, col, row, axisX, era, axis);
                sphereVertex(sphere, col + 1, row, axisX, era, axis);
                sphereVertex(sphere, col + 1, row + 1, axisX, era, axis);
                sphereVertex(sphere, col, row + 1, axisX, era, axis);
            }
        }
        BufferUploader.drawWithShader(sphere.buildOrThrow());
    }

    private static void sphereVertex(BufferBuilder sphere, int col, int row,
                                     float axisX, int era, boolean axis) {
        // u maps to a yaw from -π to π and v to a polar angle from 0 to π, so row 0 is the top
        // pole (y = 12).
        float u = col / 40.0F;
        float v = row / 20.0F;
        double yaw = (u - 0.5) * Math.PI * 2.0;
        double polar = v * Math.PI;
        float horizontal = (float) Math.sin(polar) * 12.0F;
        float x = (float) Math.cos(yaw) * horizontal;
        float y = (float) Math.cos(polar) * 12.0F;
        float alpha = 1.0F;
        if (era != 0) {
            // sight is taken before the axis swap below, so it measures along the final X axis.
            float sight = y / 12.0F;
            // Dominance rises as |axisX| goes from 256 to 3008 and fades near the poles. Alpha
            // then follows sight blended toward sign(axisX). With axisX = 0 the era 1 layer is
            // fully opaque where sight is at least 0.84 and hidden where it is 0.03 or less; era
            // -1 mirrors this.
            float dominance = smoothstep(256.0F, 3008.0F, Math.abs(axisX))
                    * (1.0F - smoothstep(0.4F, 0.9F, Math.abs(sight)));
            float direction = Mth.lerp(dominance, sight, Math.signum(axisX));
            alpha = smoothstep(0.03F, 0.84F, direction * era);
        }
        // Axis skies rotate the sphere, mapping (x, y) to (y, -x), so the poles lie on the X axis.
        sphere.addVertex(axis ? y : x, axis ? -x : y, (float) Math.sin(yaw) * horizontal)
                .setUv(u, v).setColor(1.0F, 1.0F, 1.0F, alpha);
    }

    private static void drawPanoramaStream(int sky) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder streaks = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        // Phase rises by 1 every 24 seconds, so each streak sweeps its polar angle from π to 0 and
        // then wraps.
        double phase = time() / 24.0;
        for (int i = 0; i < 640; i++) {
            // Golden-ratio steps for progress and golden-angle steps for azimuth spread the 640
            // streaks evenly without a visible grid.
            double progress = i * 0.61803398875 + phase;
            double polar = (1.0 - (progress - Math.floor(progress))) * Math.PI;
            double azimuth = i * 2.39996322973;
            // Streaks fade out where sin(polar) drops below 0.16, near the poles.
            float alpha = 0.66F * smoothstep(0.03F, 0.16F, (float) Math.sin(polar));
            // Colour blends from orange (1, 0.39, 0.09) to blue (0.18, 0.70, 1.0). Sky 2 stays
            // orange, sky 3 stays blue, and other axis skies blend by cos(polar).
            float future = sky == 2 ? 0.0F : sky == 3 ? 1.0F
                    : smoothstep(-0.65F, 0.78F, (float) Math.cos(polar));
            float red = Mth.lerp(future, 1.0F, 0.18F);
            float green = Mth.lerp(future, 0.39F, 0.70F);
            float blue = Mth.lerp(future, 0.09F, 1.0F);
            // Each streak is a thin diamond whose tips, at polar ± 0.005, are transparent and
            // whose sides, at azimuth ± 0.002, carry the alpha.
            streamVertex(streaks, polar + 0.005, azimuth, red, green, blue, 0.0F);
            streamVertex(streaks, polar, azimuth + 0.002, red, green, blue, alpha);
            streamVertex(streaks, polar - 0.005, azimuth, red, green, blue, 0.0F);
            streamVertex(streaks, polar, azimuth - 0.002, red, green, blue, alpha);
        }
        BufferUploader.drawWithShader(streaks.buildOrThrow());
    }

    private static void streamVertex(BufferBuilder streaks, double polar, double azimuth,
                                     float red, float green, float blue, float alpha) {
        // Radius 11.9 sits just inside the 12-unit sphere, and the polar angle is measured from
        // the X axis, the same axis the rotated sphere's poles lie on.
        double side = Math.sin(polar) * 11.9;
        streaks.addVertex((float) (Math.cos(polar) * 11.9),
                        (float) (Math.cos(azimuth) * side),
                        (float) (Math.sin(azimuth) * side))
                .setColor(red, green, blue, alpha);
    }

    private static float smoothstep(float lower, float upper, float value) {
        // Clamped cubic Hermite ease: smoothstep(0, 1, 0.5) gives 0.5, and inputs outside the
        // range give 0 or 1. lower must differ from upper.
        float t = Math.clamp((value - lower) / (upper - lower), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float time() {
        // Milliseconds wrap every hour and become seconds from 0 to just under 3600, which keeps
        // the float small enough to hold its precision; the animation jumps once at each wrap.
        return Util.getMillis() % 3_600_000L * 0.001F;
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("velnelia", path);
    }
}
