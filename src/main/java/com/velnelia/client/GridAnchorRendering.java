/*
 * Loads a custom lattice shader when shaders are registered and uses it to draw up to six
 * translucent square faces around a given position. render draws nothing until registration has
 * run and its callback has assigned the shader. All faces go into one quad mesh, drawn in a single
 * call with the shader's Age uniform set to the given time.
 */
package com.velnelia.client;

import com.velnelia.tesseract.GridPortalGeometry;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Draws the grid anchor's lattice faces with a custom shader. */
final class GridAnchorRendering {
    /**
     * Written by the registration callback and read by render; null means drawing is skipped.
     */
    private static ShaderInstance lattice;

    private GridAnchorRendering() {
    }

    static void registerShaders(RegisterShadersEvent event) throws IOException {
        // Cleared first, so after a reload render stays idle until the new shader is delivered.
        lattice = null;
        var id = ResourceLocation.fromNamespaceAndPath("velnelia", "grid_anchor_lattice");
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id,
            DefaultVertexFormat.POSITION_TEX), shader -> lattice = shader);
    }

    static void render(Vec3 relative, float time) {
        if (lattice == null) return;
        var tesselator = Tesselator.getInstance();
        var buffer = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        double inner = 2.506D;
        double half = 1.49D;
        for (var direction : Direction.values()) {
            // A face is drawn only when the position's component along that direction is below
            // -2.506; its quad is centered 2.506 from the position along that direction.
            if (GridPortalGeometry.along(relative, direction) >= -inner) continue;
            var face = relative.relative(direction, inner);
            var width = GridPortalGeometry.width(direction);
            var height = GridPortalGeometry.height(direction);
            // Corners go around the square in order with UVs 0 to 1, giving a quad 2.98 wide in
            // the plane of the face's width and height axes.
            vertex(buffer, face.relative(width, -half).relative(height, -half), 0.0F, 0.0F);
            vertex(buffer, face.relative(width, half).relative(height, -half), 1.0F, 0.0F);
            vertex(buffer, face.relative(width, half).relative(height, half), 1.0F, 1.0F);
            vertex(buffer, face.relative(width, -half).relative(height, half), 0.0F, 1.0F);
        }
        var mesh = buffer.build();
        // With no face passing the test the mesh is null and nothing is drawn.
        if (mesh == null) return;
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so the translucent lattice hides nothing behind it;
        // culling is off so faces show from both sides.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(() -> lattice);
        lattice.safeGetUniform("Age").set(time);
        BufferUploader.drawWithShader(mesh);
    }

    private static void vertex(BufferBuilder buffer, Vec3 position,
            float u, float v) {
        // Vec3 doubles are narrowed to the float positions the vertex format takes.
        buffer.addVertex((float) position.x, (float) position.y, (float) position.z).setUv(u, v);
    }
}
