/*
 * Wraps each quad's vertex submission during block model rendering. When ChronalBlockColors
 * returns a palette for the position, the quad's colour is replaced by that palette, shaded by the
 * brightness of the original colour. The level comes from the chunk-region snapshot through the
 * nested accessor, or directly when the view is a Level. With neither, no tint is applied.
 */
package com.velnelia.mixin;

import com.velnelia.client.ChronalBlockColors;
import com.velnelia.item.EpochPalette;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ModelBlockRenderer.class)
public abstract class ChronalBlockModelTintMixin {
    @WrapOperation(method = "putQuadData", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/VertexConsumer;putBulkData(Lcom/mojang/blaze3d/vertex/PoseStack$Pose;Lnet/minecraft/client/renderer/block/model/BakedQuad;[FFFFF[IIZ)V"))
    private void velnelia$applyTint(VertexConsumer buffer, PoseStack.Pose pose, BakedQuad quad,
            float[] brightness, float red, float green, float blue, float alpha, int[] lightmap,
            int packedOverlay, boolean readAlpha, Operation<Void> original,
            @Local(argsOnly = true) BlockAndTintGetter view, @Local(argsOnly = true) BlockPos pos) {
        // Chunk meshes render from RenderChunkRegion snapshots rather than a Level, so the
        // accessor reaches the level behind them.
        Level level = view instanceof Region region
                ? region.velnelia$level()
                : view instanceof Level world ? world : null;
        EpochPalette shade = level == null ? null : ChronalBlockColors.tint(level, pos);
        if (shade != null) {
            // Example: a white input gives luminance 1, and 0.65 + 0.35 keeps the full palette
            // colour; a black input gives 0.65. The palette is therefore always shown at 65 to 100
            // percent brightness.
            float luminance = 0.2126f * red + 0.7152f * green + 0.0722f * blue;
            luminance = 0.65f + 0.35f * luminance;
            red = shade.red() * luminance;
            green = shade.green() * luminance;
            blue = shade.blue() * luminance;
        }
        // Alpha, brightness, lightmap and overlay pass through unchanged.
        original.call(buffer, pose, quad, brightness, red, green, blue, alpha,
                lightmap, packedOverlay, readAlpha);
    }

    @Mixin(RenderChunkRegion.class)
    public interface Region {
        @Accessor("level")
        Level velnelia$level();
    }
}
