/*
 * Wraps the single EntityRenderer.render call inside the dispatcher and runs an ordered chain of
 * checks. The first check that matches renders the entity once, usually through a replacement
 * buffer source, and returns, so earlier branches win over later ones. Many branches also register
 * the chosen source with VanillaPhase.withSource for the length of the call. Most effects are
 * skipped during a shader shadow pass, or when the incoming source is already a silhouette source.
 */
package com.velnelia.mixin;

import com.velnelia.axis.PortalBlackHole;
import com.velnelia.client.CopperEchoRendering;
import com.velnelia.client.EpochBookClient;
import com.velnelia.client.RiftEchoClient;
import com.velnelia.client.SandStacksClient;
import com.velnelia.client.ShaderPackCompat;
import com.velnelia.client.SpellCopperClient;
import com.velnelia.client.SpellDeathRendering;
import com.velnelia.client.TemporalStasisClientState;
import com.velnelia.client.VanillaPhase;
import com.velnelia.client.entity.TimePhaseRendering;
import com.velnelia.entity.ChronoDoubleEntity;
import com.velnelia.entity.ForthcomingFight;
import com.velnelia.entity.GridBoss;
import com.velnelia.item.EpochPalette;
import com.velnelia.item.TemporalCurios;
import com.velnelia.temporal.ChronalRates;
import com.velnelia.temporal.shift.BlueShift;
import com.velnelia.tesseract.GridBossArenas;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import io.redspace.ironsspellbooks.entity.spells.black_hole.BlackHole;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Swaps the buffer source around each entity renderer call to apply Velnelia's render
 * effects: spell deaths, stasis silhouettes, blue shift, folded and Tachyon black holes, epoch
 * palettes, phase profiles, copper echoes, rate tints, sand and pendant tints.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class CopperEchoDispatchMixin {

    @WrapOperation(
            method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V")
    )
    private <E extends Entity> void velnelia$copperEcho(EntityRenderer<? super E> renderer, E entity,
                                                           float yaw, float partialTick, PoseStack poseStack,
                                                           MultiBufferSource source, int light,
                                                           Operation<Void> original) {
        // A dying boss at the oracle's DYING stage bypasses every effect below, spell-death
        // rendering included.
        if (entity instanceof GridBoss boss && boss.oracleStage() == ForthcomingFight.DYING && boss.isDeadOrDying()) {
            original.call(renderer, entity, yaw, partialTick, poseStack, source, light);
            return;
        }
        // SpellDeathRendering returns true when it has drawn the entity itself, calling back with
        // its own buffers and partial tick 0. On false the chain continues.
        if (!(source instanceof VanillaPhase.SilhouetteSource)
                && SpellDeathRendering.render(entity, partialTick, poseStack, source,
                buffers -> original.call(renderer, entity, yaw, 0f,
                        poseStack, buffers, light))) return;
        // Stasis rendering needs TimePhaseRendering to be available; otherwise a boxed entity
        // falls through to the later checks. It passes partial tick 0 instead of the frame's
        // value.
        if (TemporalStasisClientState.isBoxed(entity.getId()) && TimePhaseRendering.available()) {
            MultiBufferSource box = VanillaPhase.echoSource(source, 0.82f);
            VanillaPhase.withSource(box, () -> original.call(renderer, entity, yaw,
                    0f, poseStack, box, light));
            return;
        }
        if (BlueShift.active(entity) && !ShaderPackCompat.isShadowPass()
                && !(source instanceof VanillaPhase.SilhouetteSource)) {
            MultiBufferSource blue = VanillaPhase.blueRushSource(source);
            VanillaPhase.withSource(blue, () -> original.call(renderer, entity, yaw, partialTick,
                    poseStack, blue, light));
            return;
        }
        // A black hole that is neither folded nor owned by a Tachyon-arena boss goes on to the
        // palette checks.
        if (entity instanceof BlackHole hole
                && !ShaderPackCompat.isShadowPass()
                && !(source instanceof VanillaPhase.SilhouetteSource)) {
            // The cast relies on PortalBlackHole being applied to BlackHole. A negative value
            // means the hole has not folded.
            long foldAt = ((PortalBlackHole) hole).velnelia$foldedAt();
            if (foldAt >= 0) {
                double t = hole.level().getGameTime() - foldAt + partialTick;
                // depth rises from 0 to 1 and back over 14 ticks: t = 0 gives 0, t = 3.5 gives
                // 0.5, and t = 7 gives 1.
                float depth = (float) (0.5 - 0.5 * Math.cos(t * Math.PI / 7.0));
                original.call(renderer, entity, yaw, partialTick, poseStack,
                        CopperEchoRendering.temporalSpell(source, depth), light);
                return;
            }
            // Black holes cast by a boss in the Tachyon arena render cyan
            if (hole.getOwner() instanceof GridBoss boss
                    && boss.arena() == GridBossArenas.Arena.TACHYON) {
                original.call(renderer, entity, yaw, partialTick, poseStack,
                        CopperEchoRendering.cyanSpell(source), light);
                return;
            }
        }
        EpochPalette epochPalette = EpochBookClient.palette(entity);
        // Epoch palettes apply to silhouette sources too; only the shadow pass skips them.
        if (epochPalette != null && !ShaderPackCompat.isShadowPass()) {
            original.call(renderer, entity, yaw, partialTick, poseStack,
                    SpellCopperClient.wrap(source, epochPalette), light);
            return;
        }
        boolean copperEcho = RiftEchoClient.isCopper(entity);
        // A boss playing the Oracle shell game skips phase rendering.
        boolean oracleRecess = entity instanceof GridBoss boss && boss.oracleShellGame();
        // Entities with a phase profile render through VanillaPhase.
        VanillaPhase.Profile animated = oracleRecess ? null : VanillaPhase.profileOf(entity);
        // pushPose and popPose in try/finally keep the pose stack balanced even if the wrapped
        // render throws.
        if (animated != null) {
            VanillaPhase.render(entity, partialTick, poseStack, source, animated,
                    buffers -> {
                        poseStack.pushPose();
                        try {
                            VanillaPhase.withSource(buffers,
                                    () -> original.call(renderer, entity, yaw, partialTick, poseStack, buffers, light));
                        } finally {
                            poseStack.popPose();
                        }
                    });
            return;
        }
        EpochPalette palette = entity instanceof ChronoDoubleEntity claw
                ? claw.epochPalette() : null;
        // Sand is forced to 0 for copper echoes, which the first choice below already covers.
        float sand = copperEcho ? 0f : SandStacksClient.strength(entity);
        // Rate tints are computed only on client-side levels, and only outside shadow and
        // silhouette passes.
        EpochPalette rateTint = entity.level().isClientSide
                && !ShaderPackCompat.isShadowPass()
                && !(source instanceof VanillaPhase.SilhouetteSource)
                ? ChronalRates.entityTint(entity) : null;
        // Precedence is copper echo, then the ChronoDoubleEntity palette, then spell copper, then
        // rate tint, then sand strength, and otherwise the original source.
        MultiBufferSource buffersToUse = copperEcho
                ? CopperEchoRendering.wrap(source)
                : palette != null
                        ? CopperEchoRendering.temporalSpell(source, palette.shader())
                        : SpellCopperClient.isCopper(entity)
                                ? SpellCopperClient.wrap(source)
                                : rateTint != null
                                        ? SpellCopperClient.wrap(source, rateTint)
                                        : sand > 0f
                                                ? CopperEchoRendering.wrap(source, sand)
                                                : source;
        // The pendant tint is tried only when no other wrapper was chosen. If pendant returns the
        // same source there is no tint, and the code falls through to the plain call.
        if (buffersToUse == source
                && entity instanceof Player player
                && !ShaderPackCompat.isShadowPass()
                && !(source instanceof VanillaPhase.SilhouetteSource)) {
            MultiBufferSource pendant = CopperEchoRendering.pendant(source,
                    TemporalCurios.pendantTint(player));
            if (pendant != source) {
                VanillaPhase.withSource(pendant,
                        () -> original.call(renderer, entity, yaw, partialTick, poseStack, pendant, light));
                return;
            }
        }
        // Only copper-echo, palette and rate-tint sources are registered with withSource.
        // Spell-copper sources, sand sources and the plain source render with null registered.
        VanillaPhase.withSource(copperEcho || palette != null || rateTint != null
                ? buffersToUse : null,
                () -> original.call(renderer, entity, yaw, partialTick, poseStack, buffersToUse, light));
    }
}
