/*
 * Owns the time-phase shaders, the render types built on them and the phase timing shared by the
 * phasing renderers. registerShaders loads the time_phase and stasis_dial shaders, and the eye-beam
 * flare shader of this package along with them. Every type reads its shader through a supplier
 * that also writes the type's uniforms (PhaseMode, PhaseParams, PhaseTime), and falls back to
 * vanilla's translucent entity shader while its shader is missing or a shader pack is active.
 * Types are built once per texture or base type, mode and parameters, the parameters rounded to
 * sixteenths. phaseAt cuts time into cycles that each open with a phase running for a share of the
 * cycle; ghosts are afterimages left along an entity's path a few ticks apart that fade with age.
 */
package com.velnelia.client.entity;

import com.velnelia.VelneliaMod;
import com.velnelia.client.ShaderPackCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Time-phase shaders, render types, phase timing and ghost trails. */
public final class TimePhaseRendering {
    /** Values of the PhaseMode uniform, one look each. */
    public static final int DISSOLVE = 0, SHELL = 1, PARADOX = 2, ECHO = 3, BLUE_RUSH = 4, SPELL_DEATH = 5;
    private static final int DIAL = -1;
    /** Parameters are rounded to this many steps per unit, which bounds the number of types. */
    private static final float STEPS = 16.0F;
    /** Ticks between two ghosts, how many a trail keeps, and how long one takes to fade out. */
    private static final int GHOST_SPACING = 4, GHOST_COUNT = 5;
    private static final float GHOST_LIFETIME = 20.0F, GHOST_ALPHA = 0.4F;

    /** Keyed by texture or base type with mode and rounded parameters; types live as long as the game. */
    private static final Map<Key, RenderType> TYPES = new HashMap<>();
    private static final Map<LivingEntity, ArrayDeque<Ghost>> TRAILS = new WeakHashMap<>();
    private static ShaderInstance phaseShader;
    private static ShaderInstance dialShader;

    private record Key(Object source, int mode, int a, int b) {
    }

    private TimePhaseRendering() {
    }

    public static void registerShaders(RegisterShadersEvent event) {
        // Cleared first, so a failed reload falls back instead of keeping a stale shader.
        phaseShader = null;
        dialShader = null;
        load(event, "time_phase", loaded -> phaseShader = loaded);
        load(event, "stasis_dial", loaded -> dialShader = loaded);
        // The flare shader belongs to this package and loads with the phase shaders.
        EyeBeamFlares.registerShaders(event);
    }

    private static void load(RegisterShadersEvent event, String name, Consumer<ShaderInstance> sink) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("velnelia", name), DefaultVertexFormat.NEW_ENTITY), sink);
        } catch (IOException | RuntimeException error) {
            VelneliaMod.LOGGER.warn("Could not load the {} shader", name, error);
        }
    }

    /** Whether the phase shader has loaded, so the phase types draw their own look. */
    public static boolean available() {
        return phaseShader != null;
    }

    /** Whether stasis dials can be drawn: their shader has loaded and no shader pack is active. */
    public static boolean stasisDialShaderActive() {
        return dialShader != null && !ShaderPackCompat.isShaderPackActive();
    }

    /** White with the given alpha, as a packed ARGB colour. */
    public static int whiteWithAlpha(float alpha) {
        return (int) (Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F + 0.5F) << 24 | 0xFFFFFF;
    }

    /** The model fading away as it phases out. */
    public static RenderType geoDissolve(ResourceLocation texture) {
        return textured("geo_dissolve", texture, DISSOLVE, 0.0F, 0.0F, true);
    }

    /** The shell drawn over the whole model. */
    public static RenderType geoShell(ResourceLocation texture) {
        return textured("geo_shell", texture, SHELL, 0.0F, 0.0F, false);
    }

    /** The shell tinted by projectile immunity (0 to 1). */
    public static RenderType geoShellImmune(ResourceLocation texture, float immunity) {
        return textured("geo_shell", texture, SHELL, immunity, 0.0F, false);
    }

    /** The shell tinted by projectile immunity and the solar shell, both 0 to 1. */
    public static RenderType geoShellSolar(ResourceLocation texture, float immunity, float solar) {
        return textured("geo_shell", texture, SHELL, immunity, solar, false);
    }

    /** Translucent full-bright geometry in the paradox look, for warning shells. */
    public static RenderType paradoxShell(ResourceLocation texture) {
        return textured("paradox_shell", texture, PARADOX, 0.0F, 0.0F, false);
    }

    /**
     * A clock dial drawn by the stasis_dial shader; vertex colours carry its progress, struck flag
     * and radius instead of a colour.
     */
    public static RenderType stasisDial(ResourceLocation texture) {
        return TYPES.computeIfAbsent(new Key(texture, DIAL, 0, 0), key -> create("stasis_dial", texture,
                () -> shader(dialShader, DIAL, 0.0F, 0.0F), false));
    }

    /**
     * The base type's state with the phase shader in the given mode swapped in and blending on,
     * so any entity draw can take a phase look while keeping its texture.
     */
    public static RenderType phased(RenderType base, int mode, float a, float b) {
        int stepA = Math.round(a * STEPS);
        int stepB = Math.round(b * STEPS);
        return TYPES.computeIfAbsent(new Key(base, mode, stepA, stepB), key -> new RenderType(
                "velnelia_phase_" + mode, base.format(), base.mode(), 1536, false, true,
                () -> {
                    base.setupRenderState();
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                    RenderSystem.setShader(() -> shader(phaseShader, mode, stepA / STEPS, stepB / STEPS));
                },
                () -> {
                    base.clearRenderState();
                    RenderSystem.disableBlend();
                }) {
        });
    }

    private static RenderType textured(String name, ResourceLocation texture, int mode, float a, float b,
            boolean writeDepth) {
        int stepA = Math.round(Mth.clamp(a, 0.0F, 1.0F) * STEPS);
        int stepB = Math.round(Mth.clamp(b, 0.0F, 1.0F) * STEPS);
        return TYPES.computeIfAbsent(new Key(texture, mode, stepA, stepB), key -> create(name, texture,
                () -> shader(phaseShader, mode, stepA / STEPS, stepB / STEPS), writeDepth));
    }

    private static RenderType create(String name, ResourceLocation texture, Supplier<ShaderInstance> shader,
            boolean writeDepth) {
        return RenderType.create("velnelia_" + name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                1536, true, true, RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(shader))
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setLightmapState(RenderStateShard.LIGHTMAP)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .setWriteMaskState(writeDepth ? RenderStateShard.COLOR_DEPTH_WRITE : RenderStateShard.COLOR_WRITE)
                        .createCompositeState(false));
    }

    /** The loaded shader with this type's uniforms written, or vanilla's translucent entity shader. */
    private static ShaderInstance shader(ShaderInstance loaded, int mode, float a, float b) {
        if (loaded == null || ShaderPackCompat.isShaderPackActive()) {
            return GameRenderer.getRendertypeEntityTranslucentShader();
        }
        loaded.safeGetUniform("PhaseMode").set(mode);
        loaded.safeGetUniform("PhaseParams").set(a, b);
        loaded.safeGetUniform("PhaseTime").set(Util.getMillis() % 84000L / 50.0F);
        return loaded;
    }

    /**
     * The phase running at a time in ticks, or null between phases. Time is cut into cycles of
     * period ticks; each cycle opens with a phase lasting share of it, whose selector is a
     * non-negative hash of seed and cycle. About one tick in eight of a phase is a glitch frame.
     */
    public static Phase phaseAt(int seed, float time, int period, float share) {
        int cycle = Mth.floor(time / period);
        float length = period * share;
        float within = time - cycle * (float) period;
        if (within >= length) {
            return null;
        }
        int hash = mix(seed, cycle);
        int glitch = mix(hash, Mth.floor(time));
        return new Phase(within / length, hash >>> 1, (glitch & 7) == 0, (glitch & 8) == 0 ? 1 : -1);
    }

    private static int mix(int a, int b) {
        int h = a * 0x9E3779B1 + b;
        h = (h ^ h >>> 16) * 0x85EBCA6B;
        h = (h ^ h >>> 13) * 0xC2B2AE35;
        return h ^ h >>> 16;
    }

    /**
     * The entity's ghost trail, oldest first. A ghost is recorded at the entity's position, body
     * yaw and given down face whenever GHOST_SPACING ticks passed since the last one.
     */
    public static Iterable<Ghost> ghosts(LivingEntity entity, Direction down) {
        ArrayDeque<Ghost> trail = TRAILS.computeIfAbsent(entity, ignored -> new ArrayDeque<>());
        Ghost last = trail.peekLast();
        // A tick count below the last ghost's means the entity was re-added, so it restarts.
        if (last != null && entity.tickCount < last.born) {
            trail.clear();
            last = null;
        }
        if (last == null || entity.tickCount - last.born >= GHOST_SPACING) {
            trail.addLast(new Ghost(entity.getX(), entity.getY(), entity.getZ(), entity.yBodyRot, down,
                    entity.tickCount));
            if (trail.size() > GHOST_COUNT) {
                trail.removeFirst();
            }
        }
        return trail;
    }

    /**
     * One running phase: progress runs 0 to 1 over it, selector picks what phases, and on glitch
     * frames the phased part jolts sideways by glitchSign.
     */
    public record Phase(float progress, int selector, boolean glitchFrame, int glitchSign) {
    }

    /** An afterimage of an entity where it stood; its fields are read directly by the phase passes. */
    public static final class Ghost {
        public final double x, y, z;
        public final float yaw;
        public final Direction down;
        /** The entity's tick count when the ghost was left. */
        private final int born;

        Ghost(double x, double y, double z, float yaw, Direction down, int born) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.down = down;
            this.born = born;
        }

        /** Fades linearly from GHOST_ALPHA to 0 over GHOST_LIFETIME ticks of the entity's clock. */
        public float alpha(float clock) {
            float age = clock - born;
            return age < 0.0F || age >= GHOST_LIFETIME ? 0.0F : GHOST_ALPHA * (1.0F - age / GHOST_LIFETIME);
        }
    }
}
