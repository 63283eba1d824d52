/*
 * Recolours entities in the mod's copper and temporal tints. The source wrappers pull the vertex
 * colour of every entity-format draw toward a colour by a strength and leave other draws alone:
 * copper for rift echoes, the Epoch palette blend from blue (0) to gold (1) for temporal spells,
 * cyan for Tachyon-arena black holes, sand by its strength and the Eternal Pendant by its tint,
 * gold while standing still and blue while moving. temporalType gives the Brass Sentinel its
 * charged look through the copper_echo shader, each type writing its Charge uniform; available
 * tells whether that shader can be used, so the sentinel can fall back to a colour blend.
 */
package com.velnelia.client;

import com.velnelia.VelneliaMod;
import com.velnelia.item.EpochPalette;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Copper, temporal, cyan, sand and pendant tints, and the charged sentinel type. */
public final class CopperEchoRendering {
    private static final int COPPER = 0xD98A5B, CYAN = 0x58E6FF, SAND = 0xE7C27D;
    /** The pendant tint at which its colour is full: four whole seconds of stillness or motion. */
    private static final float PENDANT_FULL = 4.0F;
    /** Charge is rounded to this many steps, which bounds the charged types per base type. */
    private static final int CHARGE_STEPS = 16;
    /** Charged variants of each base type, indexed by charge step; types live as long as the game. */
    private static final Map<RenderType, RenderType[]> CHARGED = new HashMap<>();
    private static ShaderInstance shader;

    private CopperEchoRendering() {
    }

    public static void registerShaders(RegisterShadersEvent event) {
        shader = null;
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("velnelia", "copper_echo"), DefaultVertexFormat.NEW_ENTITY),
                    loaded -> shader = loaded);
        } catch (IOException | RuntimeException error) {
            VelneliaMod.LOGGER.warn("Could not load the copper echo shader", error);
        }
    }

    /** Whether the copper_echo shader is loaded and no shader pack replaces it. */
    public static boolean available() {
        return shader != null && !ShaderPackCompat.isShaderPackActive();
    }

    /**
     * The base type drawn through the copper_echo shader at a charge from 0 to 1; the base type
     * itself while the shader is unavailable.
     */
    public static RenderType temporalType(RenderType base, float charge) {
        if (!available()) {
            return base;
        }
        int step = Math.round(Mth.clamp(charge, 0.0F, 1.0F) * CHARGE_STEPS);
        RenderType[] steps = CHARGED.computeIfAbsent(base, ignored -> new RenderType[CHARGE_STEPS + 1]);
        if (steps[step] == null) {
            float value = step / (float) CHARGE_STEPS;
            steps[step] = new RenderType("velnelia_temporal_charge", base.format(), base.mode(), 1536, true, false,
                    () -> {
                        base.setupRenderState();
                        RenderSystem.setShader(() -> charged(value));
                    },
                    base::clearRenderState) {
            };
        }
        return steps[step];
    }

    private static ShaderInstance charged(float charge) {
        ShaderInstance loaded = shader;
        if (loaded == null || ShaderPackCompat.isShaderPackActive()) {
            return GameRenderer.getRendertypeEntityCutoutNoCullShader();
        }
        loaded.safeGetUniform("Charge").set(charge);
        return loaded;
    }

    /** The temporal tint at a depth from 0, the blue (future) palette, to 1, the gold (past) one. */
    public static MultiBufferSource temporalSpell(MultiBufferSource source, float depth) {
        float t = Mth.clamp(depth, 0.0F, 1.0F);
        return tint(source, Mth.lerp(t, EpochPalette.BLUE.red(), EpochPalette.GOLD.red()),
                Mth.lerp(t, EpochPalette.BLUE.green(), EpochPalette.GOLD.green()),
                Mth.lerp(t, EpochPalette.BLUE.blue(), EpochPalette.GOLD.blue()), 1.0F);
    }

    public static MultiBufferSource cyanSpell(MultiBufferSource source) {
        return tint(source, CYAN, 1.0F);
    }

    /** The copper of a rift echo. */
    public static MultiBufferSource wrap(MultiBufferSource source) {
        return tint(source, COPPER, 1.0F);
    }

    /** The sand tint at a strength from 0 to 1. */
    public static MultiBufferSource wrap(MultiBufferSource source, float sand) {
        return tint(source, SAND, Mth.clamp(sand, 0.0F, 1.0F));
    }

    /**
     * The Eternal Pendant's tint: positive values (stillness) pull toward gold, negative ones
     * (motion) toward blue. With no tint the same source is returned, so callers can tell.
     */
    public static MultiBufferSource pendant(MultiBufferSource source, int tint) {
        if (tint == 0) {
            return source;
        }
        return tint(source, tint > 0 ? EpochPalette.GOLD : EpochPalette.BLUE, Math.min(1.0F, Math.abs(tint) / PENDANT_FULL));
    }

    static MultiBufferSource tint(MultiBufferSource source, EpochPalette palette, float strength) {
        return tint(source, palette.red(), palette.green(), palette.blue(), strength);
    }

    private static MultiBufferSource tint(MultiBufferSource source, int rgb, float strength) {
        return tint(source, (rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F, strength);
    }

    /** Pulls each channel factor from 1 toward the colour by strength. */
    private static MultiBufferSource tint(MultiBufferSource source, float red, float green, float blue, float strength) {
        float r = 1.0F + (red - 1.0F) * strength;
        float g = 1.0F + (green - 1.0F) * strength;
        float b = 1.0F + (blue - 1.0F) * strength;
        return type -> type.format() == DefaultVertexFormat.NEW_ENTITY
                ? new VanillaPhase.Tint(source.getBuffer(type), r, g, b, 1.0F) : source.getBuffer(type);
    }
}
